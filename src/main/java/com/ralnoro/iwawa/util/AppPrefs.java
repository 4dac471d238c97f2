/*
 * Small app-wide flags kept in shared preferences: whether the built-in games listed in the assets
 * have already been unpacked, so that only the first launch of the games screen does it.
 */
package com.ralnoro.iwawa.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    private static final String PREFS_NAME = "iwawa_app_prefs";
    private static final String KEY_BUILDIN_GAMES_PARSED = "buildin_games_parsed";

    public static boolean isBuildinGamesParsed(Context context) {
        return getPrefs(context).getBoolean(KEY_BUILDIN_GAMES_PARSED, false);
    }

    public static void markBuildinGamesParsed(Context context) {
        getPrefs(context).edit().putBoolean(KEY_BUILDIN_GAMES_PARSED, true).commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
