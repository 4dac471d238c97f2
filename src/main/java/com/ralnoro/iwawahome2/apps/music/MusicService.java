/*
 * Runs music playback as a started service. A MediaBucket arriving in a start intent is queued to
 * a background HandlerThread, where a PlaylistLoadTask queries its songs and sorts them by title,
 * and applyPlayList then starts the first song. All playback control goes through the bit field
 * state: setState2 writes it and posts MSG_STATE_CHANGE and MSG_NOTIFY, and handleMessage then
 * starts or pauses the MediaPlayer, manages audio focus, the foreground notification and the
 * RemoteControlClient, and pushes state, song and playlist to registered PlaybackActivity objects.
 * Headset, media-button, storage and phone-call events feed in by setting or clearing the playing
 * bit.
 */
package com.ralnoro.iwawahome2.apps.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.MediaBucket;
import com.ralnoro.iwawahome2.media.Song;
import com.ralnoro.iwawahome2.utils.MediaQueries;
import com.ralnoro.iwawahome2.utils.StorageUtils;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as its own player listener, focus listener and Handler.Callback. onBind returns null, so
 * clients reach it only through start intents and the static getInstance.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, Handler.Callback,
        AudioFocusListener {
    private static final String TAG = MusicService.class.getSimpleName();

    /**
     * Set at the end of onCreate and cleared first thing in onDestroy, so getInstance returns null
     * outside that window.
     */
    private static MusicService instance = null;
    /**
     * True only between a successful prepare in playSong and the next setCurrentSong or playSong;
     * getPosition, seekToProgress and handleStateChange check it before touching the player.
     */
    private boolean prepared;
    /**
     * Songs that failed to open in a row; once every song of the list has failed, playSong stops
     * skipping.
     */
    private int failedSongs;
    private List<Song> playList;
    /**
     * Index into playList of currentSong; set to -1 while a new playlist loads.
     */
    private int currentIndex;
    private Song currentSong;
    private MediaBucket currentMedia;
    /**
     * Static, so the registered activities are shared by every service instance; they are called
     * back with playlist, state and song changes.
     */
    private static final ArrayList<PlaybackActivity> activities = new ArrayList<PlaybackActivity>(4);
    public static final Comparator<Song> TITLE_COMPARATOR = new Comparator<Song>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(Song s1, Song s2) {
            // Orders by title using the default locale's collation rather than raw char values.
            return collator.compare(s1.getTitle(), s2.getTitle());
        }
    };

    /**
     * Bound to the looper of the background HandlerThread, so every message handled by
     * handleMessage (state changes, media loading, prepare and notify) runs one at a time off the
     * main thread.
     */
    private Handler handler;
    private Looper looper;
    // bit flags: 1 busy, 2 playing, 4 media error, 8 playback error, 0x30 finish action
    private int state;
    private int streamType;
    // music player
    private MediaPlayer mediaPlayer = null;
    private AudioFocusHelper audioFocusHelper = null;
    /**
     * Monitor for reads and read-modify-writes of state from the public control methods.
     */
    private final Object[] lock = new Object[0];
    private FocusState focusState = FocusState.NoFocusNoDuck;
    /**
     * Set when a call clears the playing bit, so the end of the call resumes only playback that
     * the call itself paused.
     */
    private boolean pausedByCall;

    public static MusicService getInstance() {
        return instance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public static void addActivity(PlaybackActivity activity) {
        activities.add(activity);
    }

    public static void removeActivity(PlaybackActivity activity) {
        activities.remove(activity);
    }

    @Override
    public void onCreate() {
        log("Creating service...");
        // Background thread whose looper backs handler; the looper is quit in onDestroy.
        HandlerThread thread = new HandlerThread("IWawaMusicService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        streamType = AudioManager.STREAM_MUSIC;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Before API 8 there is no focus helper, so focus is treated as always held and
        // requestAudioFocus and abandonAudioFocus do nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            this.focusState = FocusState.Focused;
        }
        headsetReceiver = new HeadsetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Also handles the stock music app's service command broadcast, where a "pause" command
        // clears the playing bit.
        filter.addAction("com.android.music.musicservicecommand");
        registerReceiver(headsetReceiver, filter);

        IntentFilter scanFilter = new IntentFilter();
        scanFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        scanFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        scanFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        scanFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        scanFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Storage broadcasts carry a file URI, so the filter needs the file scheme or none of
        // these actions would match.
        scanFilter.addDataScheme("file");
        registerReceiver(mediaScanReceiver, scanFilter);
        // Listening to call state can throw SecurityException without the phone permission;
        // playback then simply does not pause for calls.
        try {
            phoneStateListener = new PhoneCallListener();
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
        }

        looper = thread.getLooper();
        handler = new Handler(looper, this);
        // Fallback artwork for songs that have no cover.
        defaultCover = BitmapFactory.decodeResource(this.getResources(), R.drawable.dummy_album_art);
        mediaButtonComponent = new ComponentName(this, MediaButtonReceiver.class);
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing here.
        if (intent != null) {
            // The load is only queued to the handler thread; the action below acts at once on the
            // current playlist and state.
            MediaBucket newMedia = intent.getParcelableExtra("media");
            if (newMedia != null) {
                setMedia(newMedia);
            }
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ralnoro.iwawa.iwawahome.musicplayer.action.TOGGLE_PLAYBACK")) {
                    processTogglePlaybackRequest();
                } else if (action.equals("com.ralnoro.iwawa.iwawahome.musicplayer.action.PLAY")) {
                    play();
                } else if (action.equals("com.ralnoro.iwawa.iwawahome.musicplayer.action.PAUSE")) {
                    pause();
                } else if (action.equals("com.ralnoro.iwawa.iwawahome.musicplayer.action.SKIP")) {
                    processSkipRequest();
                } else if (action.equals("com.ralnoro.iwawa.iwawahome.musicplayer.action.STOP")) {
                    processStopRequest();
                } else if (action.equals("com.ralnoro.iwawa.iwawahome.musicplayer.action.REWIND")) {
                    processRewindRequest();
                }
            }
            // Re-registers the media button receiver on every start that has an intent.
            MediaButtonReceiver.registerMediaButton(this);
        }
        // The system will not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Flips the playing bit under lock and returns the resulting state.
     */
    public int processTogglePlaybackRequest() {
        synchronized (lock) {
            if ((state & 2) != 0) {
                return pause();
            } else {
                return play();
            }
        }
    }

    /**
     * While the busy bit is set (a playlist is loading or storage changed) play is ignored and the
     * unchanged state is returned; otherwise only the playing bit changes and handleStateChange
     * does the real work later on the handler thread.
     */
    private int play() {
        synchronized (lock) {
            if ((state & 1) != 0) {
                return state;
            } else {
                return setState2(state | 2);
            }
        }
    }

    /**
     * Same busy guard as play; clears only the playing bit.
     */
    private int pause() {
        synchronized (lock) {
            if ((state & 1) != 0) {
                return state;
            } else {
                return setState2(state & ~2);
            }
        }
    }

    public Song processRewindRequest() {
        if (playList == null || playList.size() == 0) {
            return null;
        } else {
            // Adding size keeps the dividend non-negative, since Java's % keeps the sign: with 5
            // songs and currentIndex 0, (0 + 5 - 1) % 5 = 4 wraps to the last song.
            int newIndex = (currentIndex + playList.size() - 1) % playList.size();
            return setCurrentSong(newIndex, true);
        }
    }

    public Song processSkipRequest() {
        if (playList == null || playList.size() == 0) {
            return null;
        } else {
            // Wraps from the last song to the first: index 4 of 5 gives (4 + 1) % 5 = 0. Playing
            // is forced on by setCurrentSong.
            int newIndex = (currentIndex + 1) % playList.size();
            return setCurrentSong(newIndex, true);
        }
    }

    /**
     * Releases the player and focus at once on the calling thread, then asks the system to stop;
     * onDestroy undoes the rest of onCreate.
     */
    public void processStopRequest() {
        stopPlayer(true);
        abandonAudioFocus();
        if (remoteControlClient != null) {
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }
        stopSelf();
    }

    /**
     * Reuses an existing player by resetting it to idle so setDataSource can be called again; a
     * fresh player holds a partial wake lock while playing and reports prepare, completion and
     * errors back to this service.
     */
    private void setupMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } else {
            mediaPlayer.reset();
        }
    }

    /**
     * Configures MediaPlayer according to audio focus settings.
     */
    private void applyAudioFocus() {
        // Starts or pauses the player to match focusState; with a duckable loss it keeps playing
        // at 0.1 volume.
        if (mediaPlayer == null) {
            return;
        }
        if (focusState == FocusState.NoFocusNoDuck) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } else {
            if (focusState == FocusState.NoFocusCanDuck) {
                mediaPlayer.setVolume(0.1f, 0.1f); // we'll be relatively quiet
            } else {
                mediaPlayer.setVolume(1.0f, 1.0f); // we can be loud
            }
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    private void stopPlayer(boolean releasePlayer) {
        // Always drops foreground status and its notification; the player is released only when
        // releasePlayer is true, which pausing avoids so the prepared song can resume. A released
        // player is no longer prepared.
        stopForeground(true);
        if (releasePlayer && mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
    }

    private void requestAudioFocus() {
        // Skipped when focus is already held; focusState changes only if the system grants the
        // request.
        if (focusState != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus()) {
            focusState = FocusState.Focused;
        }
    }

    private void abandonAudioFocus() {
        if (focusState == FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            focusState = FocusState.NoFocusNoDuck;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        log("onCompletion");
        // Finish action 1 replays the same index; any other value advances with wrap-around, e.g.
        // index 2 of 3 moves to 0.
        if (finishAction(state) == 1) {
            setCurrentSong(currentIndex, true);
        } else {
            setCurrentSong((currentIndex + 1) % playList.size(), true);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Nothing to do here: playSong prepares synchronously and sets prepared itself.
        log("onPrepared");
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        log("onError, what: " + what + ", extra: " + extra);
        // Setting the playback-error bit also clears the playing bit inside setState2.
        this.setState2(state | 8);
        // The player is released outright, so the next playSong builds a new one; returning
        // true below keeps MediaPlayer from also calling onCompletion.
        stopPlayer(true);
        abandonAudioFocus();
        return true; // true indicates we handled the error
    }

    private Notification notification = null;
    private Notification.Builder notificationBuilder = null;

    private void updateNotification() {
        // Only refreshes an existing notification while playing. Id 3 matches startForeground, so
        // notify replaces the foreground notification's text instead of adding a second one.
        if (notificationBuilder == null || currentSong == null || (this.state & 2) == 0) {
            return;
        }
        Intent launchIntent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentText(currentSong.getTitle()).setContentIntent(contentIntent);
        // getNotification is the way to build before API 16.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = notificationBuilder.getNotification();
        } else {
            notification = notificationBuilder.build();
        }
        notificationManager.notify(3, notification);
    }

    /**
     * Builds a new builder each time playback starts; updateNotification reuses it for later song
     * changes.
     */
    private void startForegroundNotification(Song song) {
        Intent launchIntent = new Intent(getApplicationContext(), MusicPlayerActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // An empty title is used when no song is current yet.
        String title = song != null ? song.getTitle() : "";
        notificationBuilder = new Notification.Builder(getApplicationContext())
                .setAutoCancel(true)
                .setContentTitle("KidMusicPlayer")
                .setContentText(title)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_playing)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true);
        // From Android 8 a service goes foreground only with a notification in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("music",
                    "KidMusicPlayer", NotificationManager.IMPORTANCE_LOW));
            notificationBuilder.setChannelId("music");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = notificationBuilder.getNotification();
        } else {
            notification = notificationBuilder.build();
        }
        startForeground(3, notification);
    }

    @Override
    public void onGainedAudioFocus() {
        // Marks focus as held and, if the playing bit is set, resumes at full volume; the state
        // check is under lock so it matches the latest play or pause.
        Toast.makeText(getApplicationContext(), "gained audio focus.", Toast.LENGTH_SHORT).show();
        focusState = FocusState.Focused;
        // restart media player with new focus settings
        synchronized (lock) {
            if ((state & 2) != 0) {
                applyAudioFocus();
            }
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        Toast.makeText(getApplicationContext(), "lost audio focus." + (canDuck ? "can duck" : "no duck"),
                Toast.LENGTH_SHORT).show();
        // Only a player that is currently playing is adjusted: a duckable loss lowers the volume,
        // any other loss pauses it. The playing bit stays set, so a later gain resumes playback.
        focusState = canDuck ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
        // start/restart/pause media player with new focus settings
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            applyAudioFocus();
        }
    }

    public MediaBucket getCurrentMedia() {
        return currentMedia;
    }

    public void setMedia(MediaBucket newMedia) {
        // Loading happens later on the handler thread; callers get no result here.
        handler.sendMessage(handler.obtainMessage(MSG_LOAD_MEDIA, newMedia));
    }

    public List<Song> getPlayList() {
        // Returns the service's own list, not a copy; it is null while loading or after a storage
        // change.
        return playList;
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    public Song setCurrentSong(int index) {
        return setCurrentSong(index, false);
    }

    /**
     * Returns the new current song, or null with nothing changed when no playlist is loaded or the
     * index is out of range. With resume true, busy is cleared and playing set before the song
     * is queued. Pending MSG_PLAY messages are dropped so quick repeated calls prepare only the
     * last song, and the MSG_NOTIFY with arg1 -1 tells notifyStateAndSong to send only the song.
     */
    public Song setCurrentSong(int index, boolean resume) {
        Song song = null;
        if (playList != null && index >= 0 && index < playList.size()) {
            song = playList.get(index);
            currentSong = song;
            currentIndex = index;
            if (resume) {
                setState2((this.state & ~1) | 2);
            }
            // The player is reset or created only by playSong, on the handler thread.
            handler.removeMessages(MSG_PLAY);
            // Cleared before playSong runs, so getPosition reports 0 and seeks are ignored while
            // preparing.
            prepared = false;
            handler.sendMessage(handler.obtainMessage(MSG_PLAY, song));
            handler.sendMessage(handler.obtainMessage(MSG_NOTIFY, -1, 0, song));
        }
        return song;
    }

    /**
     * Flag values follow the state bits; passing 2 is how the receivers start or stop playback.
     */
    public void setFlag(int flag) {
        synchronized (lock) {
            setState2(state | flag);
        }
    }

    public void unsetFlag(int flag) {
        synchronized (lock) {
            setState2(state & ~flag);
        }
    }

    /**
     * An error bit wins over playing: 0x0A becomes 0x08. Messages are posted only on a real
     * change, carrying old and new state so handleStateChange can tell which bits flipped.
     */
    private int setState2(int newState) {
        // any error stops playback
        if ((newState & 0xc) != 0) {
            newState &= ~2;
        }
        int oldState = state;
        state = newState;
        if (newState != oldState) {
            handler.sendMessage(handler.obtainMessage(MSG_STATE_CHANGE, oldState, newState));
            handler.sendMessage(handler.obtainMessage(MSG_NOTIFY, newState, 0));
        }
        return newState;
    }

    public int getState() {
        synchronized (lock) {
            return state;
        }
    }

    public int setFinishAction(int action) {
        synchronized (lock) {
            // Replaces bits 4-5 with the action: action 1 on state 0x02 gives (0x02 & ~0x30) |
            // 0x10 = 0x12.
            return setState2((state & ~0x30) | (action << 4));
        }
    }

    public static int finishAction(int state) {
        // Extracts bits 4-5: state 0x12 gives 0x10 >> 4 = 1.
        return (state & 0x30) >> 4;
    }

    /**
     * Cycles across the repeat options.
     *
     * @return the new option
     */
    public int cycleFinishAction() {
        synchronized (lock) {
            // Only 0 and 1 alternate: 0 becomes 1, and 1 becomes 2, which wraps to 0; a stored 2
            // or 3 also resets to 0.
            int next = finishAction(state) + 1;
            return setFinishAction(next > 1 ? 0 : next);
        }
    }

    /**
     * Returns the position of playback.
     *
     * @return the playback position in ms.
     */
    public int getPosition() {
        // Returns 0 rather than querying a player that is unprepared or released.
        return (prepared && mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Seeks to the position specified.
     *
     * @param progress the progress (permille, e.g. 1000 = end of song)
     */
    public void seekToProgress(int progress) {
        if (prepared && mediaPlayer != null) {
            int duration = mediaPlayer.getDuration();
            // Computed in long so duration * progress cannot overflow int for long songs: a
            // duration of 240000 ms at progress 250 gives 60000 ms.
            long position = ((long) duration * progress) / 1000L;
            mediaPlayer.seekTo((int) position);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so static callers stop reaching this instance while it shuts down.
        instance = null;
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Quitting the looper drops queued state, play and notify messages, so none of them run
        // against the released player.
        looper.quit();
        stopPlayer(true);
        abandonAudioFocus();
        unregisterReceiver(mediaScanReceiver);

        try {
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (SecurityException e) {
        }
        MediaButtonReceiver.unregisterMediaButton(this);
        // Unregistering throws IllegalArgumentException if the receiver is not registered, hence
        // the catch.
        try {
            unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    enum FocusState {NoFocusNoDuck, NoFocusCanDuck, Focused}

    private void log(String msg) {
    }

    /**
     * Message codes for handleMessage. MSG_NOTIFY carries the state in arg1, or -1 for none, and
     * the song in obj, or null.
     */
    private final static int MSG_STATE_CHANGE = 1;
    private final static int MSG_LOAD_MEDIA = 2;
    private final static int MSG_PLAY = 3;
    private final static int MSG_NOTIFY = 4;

    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Audio becoming noisy, e.g. output leaving headphones, clears playing. A headset plug
            // with state extra 1 sets playing, while an unplug is left to the noisy broadcast.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                unsetFlag(2);
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                if (intent.getIntExtra("state", 0) == 1) {
                    setFlag(2);
                }
            } else if (action.equals("com.android.music.musicservicecommand")) {
                String command = intent.getStringExtra("command");
                if (command.equals("pause")) {
                    unsetFlag(2);
                }
            }
        }
    }

    public HeadsetReceiver headsetReceiver;
    public PhoneCallListener phoneStateListener;

    private class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook share one path, and pausedByCall is checked first, so a ring
            // followed by answering keeps the record taken at the ring.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    MediaButtonReceiver.setInCall(false);
                    if (pausedByCall) {
                        setFlag(2);
                        pausedByCall = false;
                    }
                }
                break;
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    MediaButtonReceiver.setInCall(true);
                    if (!pausedByCall) {
                        synchronized (lock) {
                            // Read and cleared under lock so the record matches the bit that is
                            // actually cleared.
                            pausedByCall = (MusicService.this.state & 2) != 0;
                            if (pausedByCall) {
                                unsetFlag(2);
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    private AudioManager audioManager;

    /**
     * A finished scan reloads the current bucket. Every other storage action cancels any load,
     * stops playback by setting busy and clearing playing, drops the playlist, and adds or removes
     * the intent's path in StorageUtils.
     */
    private BroadcastReceiver mediaScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                loadTask = new PlaylistLoadTask();
                loadTask.execute(new MediaBucket[]{currentMedia});
            } else {
                if (loadTask != null) {
                    loadTask.cancel(true);
                    loadTask = null;
                }
                // Busy stays set until a later playlist is applied, through setCurrentSong or
                // applyPlayList.
                MusicService.this.setState2(
                        (MusicService.this.state & ~2)
                                | 1);
                playList = null;
                notifyPlayListChanged(null);
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    StorageUtils.addStorage(intent.getData().getPath());
                } else {
                    StorageUtils.removeStorage(intent.getData().getPath());
                }
            }
        }
    };
    private RemoteControlClient remoteControlClient;
    private Bitmap defaultCover;
    private ComponentName mediaButtonComponent;
    private NotificationManager notificationManager;

    /**
     * Both null gives a media error, which handleStateChange turns into stopSelf. A bucket id
     * equal to the loaded one just re-sends the existing playlist, so playback is not restarted.
     * Anything else, including a null new bucket while one is loaded, starts a fresh load; a null
     * bucket ends in a media error too.
     */
    private void loadMedia(MediaBucket newMedia) {
        if (currentMedia == null && newMedia == null) {
            setFlag(4);
            notifyPlayListChanged(null);
        } else if (currentMedia != null && newMedia != null && currentMedia.getBucketId().equals(newMedia.getBucketId())) {
            if (currentMedia != null) {
                notifyPlayListChanged(playList);
            }
        } else {
            loadTask = new PlaylistLoadTask();
            loadTask.execute(new MediaBucket[]{newMedia});
        }
    }

    /**
     * Runs on the handler thread and blocks it during the synchronous prepare. On success it sets
     * prepared, registers the RemoteControlClient once, publishes metadata, starts sound only if
     * the playing bit is set, and clears an earlier playback error.
     */
    private void playSong(Song song) {
        try {
            prepared = false;
            setupMediaPlayer();
            mediaPlayer.setDataSource(song.getPath());
            mediaPlayer.prepare();
            prepared = true;
            failedSongs = 0;
            if (remoteControlClient == null) {
                Intent mbIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mbIntent.setComponent(mediaButtonComponent);
                remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, mbIntent, 0));
                audioManager.registerRemoteControlClient(remoteControlClient);
            }
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
            Bitmap bitmap = song.getCover(getApplicationContext());
            if (bitmap == null) {
                bitmap = defaultCover;
            }
            // The cover, or the default one, is handed to the metadata as an immutable RGB_565
            // copy.
            bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
            remoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, song.getArtist())
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, song.getAlbum())
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, song.getTitle())
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, song.getDuration())
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap)
                    .apply();
            if ((state & 2) != 0) {
                applyAudioFocus();
            }
            if ((state & 8) != 0) {
                setState2(state & ~8);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (++failedSongs < playList.size()) {
                processSkipRequest();
            } else {
                failedSongs = 0;
                setState2(this.state | 8);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            setState2(this.state | 8);
        }
        // Runs even after a failure; it returns early unless a song is current and playing.
        updateNotification();
    }

    /**
     * ts is the message's scheduled time, passed along to each activity. Looping from the end
     * means an activity that removes itself during its callback does not shift entries still to be
     * visited.
     */
    private void notifyStateAndSong(int state, Song song, long ts) {
        if (state != -1) {
            for (int i = activities.size() - 1; i != -1; i--) {
                activities.get(i).setState(ts, state);
            }
        }
        if (song != null) {
            for (int i = activities.size() - 1; i != -1; i--) {
                activities.get(i).setSong(ts, song);
            }
        }
    }

    private void handleStateChange(int oldState, int newState) {
        // XOR isolates the bits that changed: old 0x12 and new 0x10 give toggle 0x02, the pause
        // path. Starting requests focus and goes foreground before applying focus; pausing keeps
        // the player but leaves foreground. A newly set media-error bit stops the service.
        int toggle = oldState ^ newState;
        // play state changed
        if ((toggle & 2) != 0) {
            if ((newState & 2) != 0) {
                requestAudioFocus();
                startForegroundNotification(currentSong);
                // An unprepared player is started later by playSong, which checks the playing bit
                // after prepare.
                if (prepared) {
                    applyAudioFocus();
                }
                if (remoteControlClient != null) {
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }
            } else {
                if (prepared) {
                    mediaPlayer.pause();
                }
                stopPlayer(false);
                if (remoteControlClient != null) {
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                }
            }
        }
        // media error state set
        if ((toggle & 4) != 0 && (newState & 4) != 0) {
            stopSelf();
        }
    }

    private PlaylistLoadTask loadTask;

    /**
     * Raw AsyncTask: params arrive as Object[] and are cast back to MediaBucket[].
     */
    private class PlaylistLoadTask extends AsyncTask {
        private MediaBucket bucket;

        @Override
        protected void onPreExecute() {
            // Sets busy and clears playing so play and pause requests are ignored until the new
            // list is applied.
            MusicService.this.setState2((MusicService.this.state & ~2) | 1);
            currentSong = null;
            currentIndex = -1;
            playList = null;
            notifyPlayListChanged(null);
        }

        @Override
        protected Object doInBackground(Object[] paramsx) {
            MediaBucket[] params = (MediaBucket[]) paramsx;
            return queryMediaFiles(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyPlayList((List<Song>) result);
        }

        /**
         * Runs in the background and checks isCancelled between storages and rows, returning null
         * when cancelled. A null bucket yields null; otherwise the list may be empty.
         */
        protected List<Song> queryMediaFiles(MediaBucket... params) {
            bucket = params[0];
            List<Song> result = null;
            if (bucket != null) {
                String relativePath = null;
                try {
                    // relativePath is the bucket path with the first storage root cut off, e.g.
                    // /mnt/sdcard/Music gives /Music; if the cut fails it stays null.
                    relativePath = bucket.getPath().substring(StorageUtils.storagePaths.get(0).length());
                } catch (Exception ex) {
                }
                result = new ArrayList<Song>();
                // buckets flagged with 8 are looked up on every storage
                int count = (bucket.getMediaType() & 8) == 0
                        ? 1
                        : StorageUtils.storagePaths.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    // A bucket on a single storage is queried by its own path; a bucket on every
                    // storage joins each storage root with relativePath.
                    String bucketId = (count == 1) ? bucket.getPath()
                            : StorageUtils.storagePaths.get(i) + relativePath;
                    Cursor c = MediaQueries.buildFileQueryTask(
                            0,
                            bucketId,
                            Song.PROJECTION,
                            null, null).runQuery(getContentResolver());
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        do {
                            if (isCancelled()) {
                                c.close();
                                return null;
                            }
                            Song song = new Song(-1L);
                            song.populate(c);
                            String path = song.getPath();
                            String dir = MediaQueries.parsePath(path);
                            // Keeps only songs whose parsed directory equals the queried bucket
                            // path, ignoring case.
                            if (dir.equalsIgnoreCase(bucketId)) {
                                result.add(song);
                            }
                        } while (c.moveToNext());
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                // Sorted once after all storages are merged, so titles from different storages
                // interleave.
                Collections.sort(result, TITLE_COMPARATOR);
            }
            return result;
        }

        protected void applyPlayList(List<Song> result) {
            // Clearing loadTask first marks no load as pending for onDestroy and the scan
            // receiver.
            loadTask = null;
            playList = result;
            currentMedia = bucket;
            notifyPlayListChanged(result);
            // A null or empty list clears busy and sets media error, which stops the service;
            // otherwise the first song plays at once.
            if (result == null || result.size() == 0) {
                MusicService.this.setState2((MusicService.this.state & ~1) | 4);
            } else {
                setCurrentSong(0, true);
            }
        }
    }

    private void notifyPlayListChanged(List<Song> playList) {
        for (int i = activities.size() - 1; i != -1; i--) {
            activities.get(i).onUpdatePlayList(playList);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false for unknown codes lets the Handler fall back to its own handleMessage.
        switch (msg.what) {
            case MSG_STATE_CHANGE: {
                handleStateChange(msg.arg1, msg.arg2);
            }
            break;

            case MSG_LOAD_MEDIA: {
                MediaBucket newMedia = (MediaBucket) msg.obj;
                loadMedia(newMedia);
            }
            break;

            case MSG_PLAY: {
                Song song = (Song) msg.obj;
                playSong(song);
            }
            break;

            case MSG_NOTIFY: {
                Song song = (Song) msg.obj;
                notifyStateAndSong(msg.arg1, song, msg.getWhen());
            }
            break;

            default:
                return false;
        }
        return true;
    }
}
