/*
 * Keeps the last games catalogue JSON in a file in the app's private files folder, so the grid has
 * a list to show on the next launch before the online request answers.
 */
package com.ralnoro.iwawa.iwawagames.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.ralnoro.iwawa.iwawagames.download.DownloadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class GameCacheStore {

    private static final String CACHE_FILE_NAME = "iwawagames_cache.json";

    /**
     * Returns the cached catalogue, or null when there is none or it cannot be parsed.
     */
    public static List<DownloadInfo> getCachedDownloadInfos(Context context) {
        File file = new File(context.getFilesDir(), CACHE_FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        String stored = FileUtils.readFileToString(file);
        if (stored == null) {
            return null;
        }
        try {
            return JSON.parseArray(stored, DownloadInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveDownloadInfosToCache(Context context, String json) {
        File file = new File(context.getFilesDir(), CACHE_FILE_NAME);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(json.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
