/*
 * Name table of the default account: each field is a name key used in res/xml/configuration.xml
 * (the "nameid" of a home folder or built-in app) and holds the string resource shown for it.
 * FolderNameUtils looks keys up here by field name; "appname_null" names an app without a key.
 */
package com.ralnoro.iwawa.common.config;

import com.ralnoro.iwawa.iwawahome_lite.R;

public class DefaultAccountConfig {

    public static final int appname_null = R.string.cfg_appname_null;

    // home folders
    public static final int cfg_folder_game = R.string.cfg_folder_game;
    public static final int cfg_folder_web = R.string.cfg_folder_web;
    public static final int cfg_folder_camera = R.string.cfg_folder_camera;
    public static final int cfg_folder_story = R.string.cfg_folder_story;
    public static final int cfg_folder_other = R.string.cfg_folder_other;

    // built-in apps
    public static final int cfg_app_browser = R.string.cfg_app_browser;
    public static final int cfg_app_gallery = R.string.cfg_app_gallery;
    public static final int cfg_app_music = R.string.cfg_app_music;
    public static final int cfg_app_video = R.string.cfg_app_video;
    public static final int cfg_app_games = R.string.cfg_app_games;
    public static final int cfg_app_theme = R.string.cfg_app_theme;
    public static final int cfg_app_camera = R.string.cfg_app_camera;
}
