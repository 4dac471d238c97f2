/*
 * Base screen for activities that follow MusicService. While started it is registered with the
 * service, which calls setState, setSong and onUpdatePlayList from its own thread; state and song
 * are posted to uiHandler and applied on the main thread. applyState passes the new state and the
 * bits that changed to onStateChanged, and applySong passes a new song to onSongChanged.
 */
package com.ralnoro.iwawahome2.apps.music;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.ralnoro.iwawahome2.media.Song;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;

import java.util.List;

public class PlaybackActivity extends ThemedHomeActivity implements Handler.Callback {

    // Subclasses use message 10 for their own ticks.
    private static final int MSG_SET_STATE = 1;
    private static final int MSG_SET_SONG = 2;

    protected Handler uiHandler = new Handler(this);
    /**
     * The service state last applied: bit 1 busy, 2 playing, 4 media error, 8 playback error,
     * 0x30 finish action.
     */
    protected int state;
    /**
     * Uptime of the last registration. Events the service stamped earlier are stale, since a
     * starting screen reads the current state and song from the service itself.
     */
    private volatile long registeredAt;

    @Override
    protected void onStart() {
        super.onStart();
        registeredAt = SystemClock.uptimeMillis();
        MusicService.addActivity(this);
    }

    @Override
    protected void onStop() {
        MusicService.removeActivity(this);
        uiHandler.removeMessages(MSG_SET_STATE);
        uiHandler.removeMessages(MSG_SET_SONG);
        super.onStop();
    }

    /**
     * Called on the service's thread with the time the change was posted.
     */
    public void setState(long uptime, int newState) {
        if (uptime < registeredAt) {
            return;
        }
        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_SET_STATE, newState, 0));
    }

    /**
     * Called on the service's thread with the time the song was chosen.
     */
    public void setSong(long uptime, Song song) {
        if (uptime < registeredAt) {
            return;
        }
        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_SET_SONG, song));
    }

    /**
     * Called by the service, on its own thread, with the new play list or null while loading;
     * subclasses that show the list move to the main thread themselves.
     */
    public void onUpdatePlayList(List<Song> list) {
    }

    /**
     * For example state 0x12 followed by 0x10 gives onStateChanged(0x10, 0x02).
     */
    protected void applyState(int s) {
        int toggled = state ^ s;
        state = s;
        onStateChanged(s, toggled);
    }

    protected void applySong(Song song) {
        if (song != null) {
            onSongChanged(song);
        }
    }

    protected void onStateChanged(int newState, int toggled) {
    }

    protected void onSongChanged(Song song) {
    }

    protected void playPause() {
        applyState(MusicService.getInstance().processTogglePlaybackRequest());
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SET_STATE:
                applyState(msg.arg1);
                return true;
            case MSG_SET_SONG:
                applySong((Song) msg.obj);
                return true;
            default:
                return false;
        }
    }
}
