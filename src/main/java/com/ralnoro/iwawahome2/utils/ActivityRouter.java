/*
 * Resolves the page names that the screens navigate by ("kid_login_page", "parent_time", ...) to
 * explicit intents for the app's own activities.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a fixed table from page name to fully qualified class name, filled once when the class
 * loads. getIntent looks a name up and builds an intent naming that class inside the caller's
 * package. Nothing checks here that the class exists, so a wrong entry only shows up when the
 * intent is started.
 */
public class ActivityRouter {

    /**
     * Prefixes joined with the short names below, e.g. APPS plus "music.FolderSelectActivity"
     * gives "com.ralnoro.iwawahome2.apps.music.FolderSelectActivity".
     */
    private static final String UI = "com.ralnoro.iwawahome2.ui.";
    private static final String APPS = "com.ralnoro.iwawahome2.apps.";

    /**
     * Written only in the static block below; getIntent only reads it.
     */
    private static final Map<String, String> PAGES = new HashMap<String, String>();

    static {
        PAGES.put("welcome", UI + "WelcomeActivity");
        PAGES.put("homepage", UI + "HomePageActivity");
        PAGES.put("kid_login_page", UI + "KidLoginPageActivity");
        PAGES.put("kid_home_page", UI + "KidHomePageActivity");
        PAGES.put("kid_home_wheel_page", UI + "KidHomePageWheelActivity");
        PAGES.put("kid_home_card_page", UI + "KidHomePageCardActivity");
        PAGES.put("kid_allapps", UI + "KidAllAppsActivity");
        PAGES.put("rest_page", UI + "KidRestPageActivity");
        PAGES.put("retrieve_app", UI + "KidRetrieveAppActivity");
        PAGES.put("number_login_password", UI + "NumberLoginPasswordActivity");
        PAGES.put("pattern_login_password", UI + "PatternLoginPasswordActivity");
        // the forgot-password screen
        PAGES.put("reset_password", UI + "ResetPasswordActivity");
        PAGES.put("kid_account_edit", UI + "KidAccountEditActivity");
        PAGES.put("parent_homepage", UI + "ParentHomepageActivity");
        PAGES.put("parent_account", UI + "ParentAccountActivity");
        PAGES.put("parent_settings", UI + "ParentSettingsActivity");
        PAGES.put("parent_help", UI + "ParentHelpActivity");
        PAGES.put("parent_application", UI + "ParentApplicationActivity");
        PAGES.put("parent_internet", UI + "ParentInternetActivity");
        PAGES.put("parent_media", UI + "ParentMediaActivity");
        PAGES.put("parent_time", UI + "ParentTimeActivity");
        PAGES.put("parent_statistics", UI + "ParentStatisticsActivity");
        PAGES.put("parent_app_whitelist", UI + "ParentAppWhitelistActivity");
        // Entries from here on use the apps prefix, some with a subpackage such as music or
        // videoplayer.
        PAGES.put("music_folder_select", APPS + "music.FolderSelectActivity");
        PAGES.put("music_player", APPS + "music.MusicPlayerActivity");
        PAGES.put("music_empty", APPS + "music.MusicEmptyActivity");
        PAGES.put("video_player_folder_select", APPS + "videoplayer.VideoPlayerFolderSelectActivity");
        PAGES.put("video_player_preview", APPS + "videoplayer.VideoPlayerPreviewActivity");
        PAGES.put("video_player_empty", APPS + "videoplayer.VideoPlayerEmptyActivity");
        PAGES.put("kid_camera", APPS + "CameraActivity");
    }

    /**
     * An explicit intent for the activity of page name in this app; an unknown name is an error.
     */
    public static Intent getIntent(Context context, String name) {
        // Names are matched exactly, case included, so "Parent_time" returns null and is rejected
        // below.
        String className = PAGES.get(name);
        if (className == null) {
            throw new IllegalArgumentException("Unknown page: " + name);
        }
        Intent intent = new Intent();
        // The package comes from the caller's context while the class name keeps the fixed
        // com.ralnoro.iwawahome2 prefix, so the two can differ; "parent_time" names
        // com.ralnoro.iwawahome2.ui.ParentTimeActivity inside whatever package the context
        // reports.
        intent.setClassName(context.getPackageName(), className);
        return intent;
    }
}
