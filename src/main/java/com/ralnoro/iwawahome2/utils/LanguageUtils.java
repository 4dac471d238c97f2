/*
 * Maps between language codes and display names using the language_codes and language_names
 * arrays, read in parallel: the same index in each must describe the same language.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;

import com.ralnoro.iwawa.iwawahome_lite.R;

public class LanguageUtils
{
    /**
     * Tries an exact code match first, then compares only the part before the first underscore.
     * For example, "en_GB" against an array holding "en_US" but not "en_GB" returns the index of
     * "en_US". Returns -1 when neither pass matches; currentLanguage must not be null.
     */
    public static int getLanguageCodesIndex(Context context,
                                            String currentLanguage)
    {
        int currentLanguageIndex;
        String[] languageArray = context.getResources().getStringArray(
                R.array.language_codes);
        for (currentLanguageIndex = 0; currentLanguageIndex < languageArray.length; currentLanguageIndex++)
        {
            if (currentLanguage.equals(languageArray[currentLanguageIndex]))
            {
                return currentLanguageIndex;
            }
        }

        // Fall back to matching only the language part before "_"
        String[] current = currentLanguage.split("_");
        for (currentLanguageIndex = 0; currentLanguageIndex < languageArray.length; currentLanguageIndex++)
        {
            String[] temp = languageArray[currentLanguageIndex].split("_");
            if (current[0].equals(temp[0]))
            {
                return currentLanguageIndex;
            }
        }
        return -1;
    }

    public static int getLanguageNameIndex(Context context,
                                           String currentLanguage)
    {
        int currentLanguageIndex;
        String[] languageArray = context.getResources().getStringArray(
                R.array.language_names);
        for (currentLanguageIndex = 0; currentLanguageIndex < languageArray.length; currentLanguageIndex++)
        {
            if (currentLanguage.equals(languageArray[currentLanguageIndex]))
            {
                return currentLanguageIndex;
            }
        }
        return -1;
    }

    /**
     * Turns a display name into its code; an unknown name yields an empty string.
     */
    public static String getLanguageCodes(Context context,
                                          String currentLanguage)
    {
        int currentLanguageIndex = getLanguageNameIndex(context,
                currentLanguage);
        if (currentLanguageIndex == -1)
        {
            return "";
        }
        return context.getResources().getStringArray(R.array.language_codes)[currentLanguageIndex];
    }

    /**
     * Turns a code into its display name, and falls back to the english string resource when no
     * code matches, not even by the language part.
     */
    public static String getLanguageName(Context context,
                                         String currentLanguage)
    {
        int currentLanguageIndex = getLanguageCodesIndex(context,
                currentLanguage);
        if (currentLanguageIndex == -1)
        {
            return context.getString(R.string.english);
        }

        return context.getResources().getStringArray(R.array.language_names)[currentLanguageIndex];
    }
}
