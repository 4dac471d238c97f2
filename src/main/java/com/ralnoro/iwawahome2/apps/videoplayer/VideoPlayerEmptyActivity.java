/*
 * Shows an empty video screen whose title is the folder name passed in the launching intent, and
 * the back button returns to the video folder selection screen. MusicEmptyActivity's twin for the
 * route "video_player_empty".
 */
package com.ralnoro.iwawahome2.apps.videoplayer;

import android.media.AudioManager;
import android.os.Bundle;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.enums.MediaPathType;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;
import com.ralnoro.iwawahome2.ui.TitleBar;

/**
 * VideoPlayerEmptyActivity includes the following features:
 * <BR>
 * <BR>- show the folder name as title
 * <BR>- implement {@link TitleBar.OnBackClickListener}
 *
 */
public class VideoPlayerEmptyActivity extends ThemedHomeActivity implements TitleBar.OnBackClickListener {

    private TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the media stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The music empty screen's layout: a title bar only.
        setContentView(R.layout.activity_music_empty);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setOnBackClickListener(this);
        String title = getIntent().getStringExtra(MediaPathType.FOLDERNAME.toString());
        titleBar.setTitleText(title);
    }

    @Override
    public boolean onBackClick() {
        restartWithTheme("video_player_folder_select");
        return false;
    }
}
