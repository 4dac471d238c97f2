/*
 * Reads and writes string, int and boolean values in one private SharedPreferences file, whose
 * handle is cached in a static field on first use so that every getter and setter shares it.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

    /**
     * Read only when prefs is first created, so changing it after any get or save call does not
     * change which file is used.
     */
    public static String configFileName = "config";
    private static SharedPreferences prefs;

    public static void saveString(Context c, String key, String value) {
        if (prefs == null) {
            prefs = c.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
        }
        // commit writes synchronously, so the value is stored before this method returns, at the
        // cost of disk work on the calling thread.
        prefs.edit().putString(key, value).commit();
    }

    public static String getString(Context c, String key, String defaultValue) {
        if (prefs == null) {
            prefs = c.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
        }
        // defaultValue is returned only when the key is absent; a key stored with another type
        // makes SharedPreferences throw ClassCastException.
        return prefs.getString(key, defaultValue);
    }

    public static void saveInt(Context c, String key, int value) {
        if (prefs == null) {
            prefs = c.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
        }
        prefs.edit().putInt(key, value).commit();
    }

    public static int getInt(Context c, String key, int defaultValue) {
        if (prefs == null) {
            prefs = c.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
        }
        return prefs.getInt(key, defaultValue);
    }

    public static void setBool(Context c, String key, boolean value) {
        if (prefs == null) {
            prefs = c.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
        }
        prefs.edit().putBoolean(key, value).commit();
    }

    public static boolean getBool(Context c, String key, boolean defaultValue) {
        if (prefs == null) {
            prefs = c.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
        }
        return prefs.getBoolean(key, defaultValue);
    }
}
