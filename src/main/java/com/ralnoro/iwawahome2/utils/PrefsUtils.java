/*
 * The app's own preference file: the stored home area, first-run flags and the small values the
 * screens keep between starts (tutorial flags, update check, last blocked app, purchases). Every
 * write is committed at once, because some callers kill the process right after saving.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnoro.iwawahome2.enums.HomeArea;

public class PrefsUtils {

    private static final String PREFS_NAME = "iwawahome_prefs";

    private static final String KEY_HOME_AREA = "pref_home_area";
    private static final String KEY_CREATED_DEFAULT_DATA = "pref_created_default_data";
    private static final String KEY_LAUNCHER_SELECTION_DEMO = "pref_launcher_selection_demo";

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * area is the name of a HomeArea constant.
     */
    public static void saveHomeArea(Context context, String area) {
        saveStringData(context, KEY_HOME_AREA, area);
    }

    /**
     * The stored area; the login home when none has been stored yet.
     */
    public static HomeArea loadHomeArea(Context context) {
        String area = getPrefs(context).getString(KEY_HOME_AREA, HomeArea.LOGINHOME.toString());
        return HomeArea.valueOf(area);
    }

    public static void saveCreatedDefaultData(Context context, String created) {
        saveStringData(context, KEY_CREATED_DEFAULT_DATA, created);
    }

    public static boolean isCreatedDefaultData(Context context) {
        return "TRUE".equals(loadStringData(context, KEY_CREATED_DEFAULT_DATA));
    }

    public static void saveLauncherSelectionDemo(Context context, String value) {
        saveStringData(context, KEY_LAUNCHER_SELECTION_DEMO, value);
    }

    public static void saveJumpParents(Context context, String key, String page) {
        saveStringData(context, key, page);
    }

    public static void saveBooleanData(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static boolean loadBooleanData(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void saveStringData(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    /**
     * Null when the key is not stored.
     */
    public static String loadStringData(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    public static void saveIntData(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    public static int loadIntData(Context context, String key, int defaultValue) {
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static void saveLongData(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).commit();
    }

    public static long loadLongData(Context context, String key, long defaultValue) {
        return getPrefs(context).getLong(key, defaultValue);
    }

    public static void removeSharedPreferencesData(Context context, String key) {
        getPrefs(context).edit().remove(key).commit();
    }

    public static boolean isContainsPreference(Context context, String key) {
        return getPrefs(context).contains(key);
    }
}
