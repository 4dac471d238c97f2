package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.Random;

public class SoundPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    private static final String TAG = SoundPlayer.class.getSimpleName();
    private SoundPool soundPool;
    private MediaPlayer mediaPlayer;
    private HashMap<Integer, Integer> soundIds;
    private Context context;
    private AudioManager audioManager;
    private int[] soundResIds;
    private int[] musicResIds;
    private boolean soundEnabled;
    private boolean musicEnabled;
    private int currentMusicIndex = -1;
    private Random random;
    private boolean soundLoaded = false;
    private boolean musicLoaded = false;

    public SoundPlayer(Context context, boolean bSound, boolean bMusic, int[] soundResIds,
                       int[] musicResIds) {
        this.context = context;
        random = new Random();
        soundEnabled = bSound;
        this.soundResIds = soundResIds;
        musicEnabled = bMusic;
        this.musicResIds = musicResIds;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void initialize() {
        initSound();
        initMusic();
    }

    public void initSound() {
        if (!soundLoaded) {
            if (soundEnabled && soundResIds != null && soundResIds.length > 0) {
                soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                soundIds = new HashMap<Integer, Integer>();
                for (int i = 0; i < soundResIds.length; ++i) {
                    soundIds.put(soundResIds[i], soundPool.load(context, soundResIds[i], 1));
                }
                soundLoaded = true;
            } else {
                soundEnabled = false;
            }
        }
    }

    public void initMusic() {
        if (!musicLoaded) {
            if (musicEnabled && musicResIds != null && musicResIds.length > 0) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                musicLoaded = true;
            } else {
                musicEnabled = false;
            }
        }
    }

    public void release() {
        releaseSound();
        releaseMusic();
    }

    private void releaseSound() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (soundIds != null) {
            soundIds.clear();
            soundIds = null;
        }
        soundLoaded = false;
    }

    private void releaseMusic() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        musicLoaded = false;
    }

    public void setEnable(boolean bSound, boolean bMusic) {
        soundEnabled = bSound;
        musicEnabled = bMusic;
    }

    public void setSoundEnable(boolean bSound) {
        soundEnabled = bSound;
    }

    public void setMusicEnable(boolean bMusic) {
        musicEnabled = bMusic;
    }

    public int playSound(int soundResId) {
        return playSound(soundResId, 0);
    }

    /**
     * @param loop 0 - play once, -1 - loop forever
     */
    public int playSound(int soundResId, int loop) {
        int streamId = 0;
        if (soundEnabled && soundLoaded) {
            float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float leftVolume = maxVolume / curVolume;
            float rightVolume = leftVolume;
            streamId = soundPool.play(soundIds.get(soundResId), leftVolume, rightVolume, 1, loop,
                    1.0f);
        }

        return streamId;
    }

    public void pauseSound(int streamId) {
        if (soundEnabled && soundLoaded) {
            soundPool.pause(streamId);
        }
    }

    public void resumeSound(int streamId) {
        if (soundEnabled && soundLoaded) {
            soundPool.resume(streamId);
        }
    }

    public void stopSound(int streamId) {
        if (soundEnabled && soundLoaded) {
            soundPool.stop(streamId);
        }
    }

    public void playMusic(int resId) {
        musicResIds = new int[]{resId};
        stopMusic();
        playMusic();
    }

    public void playMusic() {
        if (musicEnabled && musicLoaded) {
            int newMusicIndex;
            int size = musicResIds.length;
            if (size < 2) {
                newMusicIndex = 0;
            } else {
                do {
                    newMusicIndex = random.nextInt(size);
                } while (newMusicIndex == currentMusicIndex);
            }
            currentMusicIndex = newMusicIndex;

            try {
                mediaPlayer.reset();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                AssetFileDescriptor fileDescriptor =
                        context.getResources().openRawResourceFd(musicResIds[currentMusicIndex]);
                mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
                        fileDescriptor.getStartOffset(), fileDescriptor.getDeclaredLength());
                if (size < 2) {
                    mediaPlayer.setLooping(true);
                } else {
                    mediaPlayer.setLooping(false);
                }
                mediaPlayer.prepareAsync();

                log("play music");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void pauseMusic() {
        if (musicEnabled && musicLoaded && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void resumeMusic() {
        if (musicEnabled && musicLoaded && mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void stopMusic() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            log("stop music");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (musicEnabled && mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            log("start music");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        log("onCompletion");
        playMusic();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "play background music error, force to stop.");
        releaseMusic();
        return true;
    }

    // Debug logging is disabled.
    private void log(String msg) {
    }
}
