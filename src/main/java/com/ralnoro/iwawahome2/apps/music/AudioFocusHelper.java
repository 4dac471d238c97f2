/*
 * Wraps AudioManager focus calls for music playback and turns focus changes into the two
 * AudioFocusListener callbacks. requestFocus and abandonFocus report whether the system granted
 * the call, and the listener decides whether to resume, duck or pause.
 */
package com.ralnoro.iwawahome2.apps.music;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusListener focusListener;

    public AudioFocusHelper(Context context, AudioFocusListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focusListener = listener;
    }

    /**
     * Requests audio focus.
     *
     * @return true if successful
     */
    public boolean requestFocus() {
        // Asks for lasting focus on the music stream; later changes arrive in onAudioFocusChange
        // on this object.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Abandons audio focus.
     *
     * @return true if successful
     */
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Forwards audio focus changes to the listener.
        if (focusListener == null) {
            return;
        }
        // Permanent and transient loss both map to a loss with no ducking, so the listener pauses
        // in either case; other change codes are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusListener.onLostAudioFocus(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusListener.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                focusListener.onGainedAudioFocus();
                break;
        }
    }
}
