/*
 * Receives the media buttons of headsets and remote controls once MusicService has registered it
 * with AudioManager, and turns each key press into a start intent with one of MusicService's
 * player actions. Presses are ignored during a phone call, which MusicService reports through
 * setInCall.
 */
package com.ralnoro.iwawahome2.apps.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {

    private static final String ACTION_PREFIX = "com.ralnoro.iwawa.iwawahome.musicplayer.action.";

    private static volatile boolean inCall;

    public static void registerMediaButton(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(new ComponentName(context, MediaButtonReceiver.class));
    }

    public static void unregisterMediaButton(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(context, MediaButtonReceiver.class));
    }

    public static void setInCall(boolean isInCall) {
        inCall = isInCall;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || inCall) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the press is used, so a press and its release act once.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = "TOGGLE_PLAYBACK";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = "PLAY";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "PAUSE";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "SKIP";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "REWIND";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = "STOP";
                break;
            default:
                return;
        }
        context.startService(new Intent(context, MusicService.class).setAction(ACTION_PREFIX + action));
        // The key is handled here, so other players down the ordered broadcast do not get it.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
