/*
 * Shows an empty music screen whose title is the folder name passed in the launching intent, and
 * the back button returns to the music folder selection screen.
 */
package com.ralnoro.iwawahome2.apps.music;

import android.media.AudioManager;
import android.os.Bundle;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.enums.MediaPathType;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;
import com.ralnoro.iwawahome2.ui.TitleBar;

/**
 * MusicEmptyActivity includes the following features:
 * <BR>
 * <BR>- show the folder name as title
 * <BR>- implement {@link TitleBar.OnBackClickListener}
 *
 */
public class MusicEmptyActivity extends ThemedHomeActivity implements TitleBar.OnBackClickListener {


    private TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_music_empty);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setOnBackClickListener(this);
        // Null if the intent has no folder-name extra, and that value is passed to the title bar
        // unchanged.
        String title = getIntent().getStringExtra(MediaPathType.FOLDERNAME.toString());
        titleBar.setTitleText(title);
    }

    @Override
    public boolean onBackClick() {
        restartWithTheme("music_folder_select");
        return false;
    }
}
