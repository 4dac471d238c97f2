/*
 * Reads and writes boolean flags in one shared preferences file; both accessors open it through
 * getPreferences, so they always use the same file name and mode.
 */
package com.ralnoro.register;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    public static void setBooleanValue(Context context, String name, boolean value) {
        SharedPreferences prefs = getPreferences(context);
        // apply() writes asynchronously, so this returns before the flag reaches disk.
        prefs.edit().putBoolean(name, value).apply();
    }

    public static boolean getBooleanValue(Context context, String name, boolean defaultValue) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(name, defaultValue);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("register_preferences", Context.MODE_MULTI_PROCESS);
    }
}
