/*
 * Icon density helpers for game icons (the same buckets and sizes as the launcher grid uses), an
 * installed-app check, and the choice of an app store on Chinese-language devices.
 */
package com.ralnoro.iwawa.util;

import android.content.Context;
import android.text.TextUtils;

import com.ralnoro.iwawahome2.draggridview.AppGridUtils;

public class AppIconUtils {

    /**
     * App stores common on devices sold in mainland China, most preferred first.
     */
    private static final String[] ZH_STORES = {
            "com.tencent.android.qqdownloader",
            "com.qihoo.appstore",
            "com.baidu.appsearch",
            "com.wandoujia.phoenix2",
            "com.xiaomi.market",
            "com.huawei.appmarket",
            "com.oppo.market",
            "com.bbk.appstore",
            "com.meizu.mstore"
    };

    public static String getDensityName(Context context) {
        return AppGridUtils.getDensityName(context);
    }

    public static int getIconSize(String densityName) {
        return AppGridUtils.getIconSize(densityName);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                context.getPackageManager().getApplicationInfo(packageName, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the package of the first installed store of ZH_STORES, or null when none is
     * installed.
     */
    public static String findZhOptimalStore(Context context) {
        for (String store : ZH_STORES) {
            if (isAppInstalled(context, store)) {
                return store;
            }
        }
        return null;
    }
}
