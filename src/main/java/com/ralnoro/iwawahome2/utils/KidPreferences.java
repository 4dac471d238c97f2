/*
 * Stores per-kid settings in a SharedPreferences file named preferences_ plus the kid's name, so
 * kids with the same name share one file. The typed getters and setters all open that file through
 * preferencesForKid. Setters write with apply(), which returns before the write reaches disk.
 * Deleting and renaming work on the XML file directly, in a shared_prefs directory beside the
 * app's files directory.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ralnoro.iwawahome2.beans.Kid;

import java.io.File;

public class KidPreferences
{
    /**
     * Clears the preferences with a synchronous commit before deleting the file, so the cleared
     * state is written first. The result of delete() is not checked.
     */
    public static void deleteKidPreferences(Context context, Kid kid)
    {
        String name = preferenceFileName(kid.getName());
        SharedPreferences preferences = context.getSharedPreferences(name, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();

        String preferenceFile = preferencesDirectory(context)
                + File.separator + name + ".xml";
        File file = new File(preferenceFile);
        file.delete();
    }


    /**
     * Builds both XML paths the same way deleteKidPreferences does and calls renameTo once. Its
     * boolean result is ignored, so a failed move goes unnoticed.
     */
    public static void renameKidPreferences(Context context, Kid kid,
                                            String newName)
    {
        String preferenceFile = preferencesDirectory(context)
                + File.separator + preferenceFileName(newName) + ".xml";

        String oldFile = preferencesDirectory(context)
                + File.separator + preferenceFileName(kid.getName()) + ".xml";

        File oldName = new File(preferenceFile);
        File newNameFile = new File(oldFile);

        oldName.renameTo(newNameFile);
    }

    public static boolean getBooleanPreference(Context context, Kid kid,
                                               String key, boolean defaultValue)
    {
        SharedPreferences prefs = preferencesForKid(context, kid);
        return prefs.getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, Kid kid,
                                            String key, boolean value)
    {
        preferencesForKid(context, kid).edit().putBoolean(key, value)
                .apply();
    }

    public static int getIntPreference(Context context, Kid kid,
                                       String key, int defaultValue)
    {
        SharedPreferences prefs = preferencesForKid(context, kid);
        return prefs.getInt(key, defaultValue);
    }

    public static void setIntPreference(Context context, Kid kid,
                                        String key, int value)
    {
        preferencesForKid(context, kid).edit().putInt(key, value).apply();
    }

    public static String getStringPreference(Context context, Kid kid,
                                             String key, String defaultValue)
    {
        SharedPreferences prefs = preferencesForKid(context, kid);
        return prefs.getString(key, defaultValue);
    }

    public static void setStringPreference(Context context, Kid kid,
                                           String key, String value)
    {
        preferencesForKid(context, kid).edit().putString(key, value).apply();
    }

    public static void removePreference(Context context, Kid kid, String key)
    {
        preferencesForKid(context, kid).edit().remove(key).apply();
    }

    private static String preferenceFileName(String kidName)
    {
        return "preferences_" + kidName;
    }

    /**
     * Takes the parent of getFilesDir() and appends shared_prefs.
     */
    private static String preferencesDirectory(Context context)
    {
        String path = context.getFilesDir().getParent() + File.separator
                + "shared_prefs";

        return path;
    }

    /**
     * Uses MODE_MULTI_PROCESS on Honeycomb and later so that writes from other processes are
     * reloaded; on older versions it uses mode 0.
     */
    private static SharedPreferences preferencesForKid(Context context,
                                                       Kid kid)
    {
        int mode = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            mode = Context.MODE_MULTI_PROCESS;
        }

        return context.getSharedPreferences(
                preferenceFileName(kid.getName()), mode);
    }
}
