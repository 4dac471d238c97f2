/*
 * Display names of home folders and built-in apps. A name table class (DefaultAccountConfig) maps
 * a key to a string resource through a public static int field of the same name.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;

import java.lang.reflect.Field;

public class FolderNameUtils {

    /**
     * The string that table gives key; null when the table has no such key.
     */
    public static String getAppName(Context context, String key, Class<?> table) {
        int resId = getStringId(key, table);
        if (resId == 0) {
            return null;
        }
        return context.getString(resId);
    }

    /**
     * The string that table gives name, or name itself (a folder the user renamed) when the table
     * has no such key.
     */
    public static String getFolderName(Context context, String name, Class<?> table) {
        String folderName = getAppName(context, name, table);
        return folderName != null ? folderName : name;
    }

    private static int getStringId(String key, Class<?> table) {
        if (key == null || table == null) {
            return 0;
        }
        try {
            Field field = table.getField(key);
            return field.getInt(null);
        } catch (NoSuchFieldException e) {
            return 0;
        } catch (IllegalAccessException e) {
            return 0;
        }
    }
}
