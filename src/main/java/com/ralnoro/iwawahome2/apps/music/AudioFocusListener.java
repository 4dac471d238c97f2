/*
 * Callbacks through which AudioFocusHelper reports focus gains and losses, the loss telling
 * whether ducking is allowed.
 */
package com.ralnoro.iwawahome2.apps.music;

public interface AudioFocusListener {

    /**
     * Triggered when the client gains audio focus
     */
    public void onGainedAudioFocus();

    /**
     * Triggered when the client loses audio focus
     *
     * @param canDuck whether the client should lower the volume, or pause playback
     */
    public void onLostAudioFocus(boolean canDuck);

}
