/*
 * Shows an empty video screen whose title is the folder name passed in the launching intent, and
 * the back button returns to the video folder selection screen. MusicEmptyActivity's twin for the
 * route "video_player_empty": the same screen, with its own way back.
 */
package com.ralnoro.iwawahome2.apps.videoplayer;

import com.ralnoro.iwawahome2.apps.music.MusicEmptyActivity;

public class VideoPlayerEmptyActivity extends MusicEmptyActivity {

    @Override
    public boolean onBackClick() {
        restartWithTheme("video_player_folder_select");
        return false;
    }
}
