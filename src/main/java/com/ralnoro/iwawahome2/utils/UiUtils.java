/*
 * Small UI helpers: a process-wide guard against repeated taps, and the list of the built-in
 * background skins shipped in the assets.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UiUtils {

    private static final long DEFAULT_CLICK_INTERVAL = 600;

    /**
     * Time of the last accepted tap, shared by every caller.
     */
    private static long lastClickTime;

    /**
     * True when this tap comes sooner than the default interval after the last accepted one.
     */
    public static boolean isFastDoubleClick() {
        return isFastDoubleClick(DEFAULT_CLICK_INTERVAL);
    }

    /**
     * True when this tap comes less than interval ms after the last accepted one; a tap that is
     * let through becomes the new reference.
     */
    public static boolean isFastDoubleClick(long interval) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < interval) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static String[] getBgDrawable(Context context, int skinType) {
        return getBgDrawable(context, skinType, 0);
    }

    /**
     * Asset paths of the built-in backgrounds, one "root/skin_x/bg.png" per skin directory. The
     * card theme (2) reads card_theme/bg, the others bg. Portrait variants (directories ending in
     * "_port") are not listed; the loaders pick them themselves.
     */
    public static String[] getBgDrawable(Context context, int skinType, int theme) {
        String root = theme == 2 ? "card_theme/bg" : "bg";
        List<String> paths = new ArrayList<String>();
        try {
            String[] skins = context.getAssets().list(root);
            if (skins != null) {
                Arrays.sort(skins);
                for (String skin : skins) {
                    // A listing may name the files below the folders ("skin_s1/bg.png").
                    skin = skin.split("/")[0];
                    String path = root + "/" + skin + "/bg.png";
                    if (skin.startsWith("skin") && !skin.endsWith("_port") && !paths.contains(path)) {
                        paths.add(path);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return paths.toArray(new String[paths.size()]);
    }
}
