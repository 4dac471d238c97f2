/*
 * Music player screen that mirrors and controls the playback held by the MusicService singleton.
 * onCreate loads the disk animation and binds the views. onStart then either syncs with a running
 * service or starts it with the intent's media bucket. The callbacks onStateChanged, onSongChanged
 * and onUpdatePlayList redraw the cover, the disk, the buttons and the song list, while clicks,
 * list taps and seek-bar drags are sent to the service. The fields currentSong, currentIndex and
 * playList are shared with SongAdapter. showPermissionDialog keeps the seek bar moving by
 * reposting message 10 to itself while playing.
 */
package com.ralnoro.iwawahome2.apps.music;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.MediaBucket;
import com.ralnoro.iwawahome2.enums.MediaPathType;
import com.ralnoro.iwawahome2.media.Song;
import com.ralnoro.iwawahome2.ui.TitleBar;

import java.util.List;

/**
 * MusicPlayerActivity shows the cover art and a disk that animates while playing, and lists the songs of the current play list,
 * it includes the following features:
 * <BR>
 * <BR>- implement {@link View.OnClickListener}
 * <BR>- implement {@link Handler.Callback}
 * <BR>- implement {@link SeekBar.OnSeekBarChangeListener }
 * <BR>- implement {@link TitleBar.OnBackClickListener }
 * <BR>- play/pause the current song, select previous/next song and cycle the finish action
 * <BR>- show the disk animation while playing
 * <BR>- show the song list, highlighting the current song
 * <BR>- seek
 * <BR>- return to the music folder selection when back key pressed
 *
 * */
public class MusicPlayerActivity extends PlaybackActivity implements Handler.Callback,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, TitleBar.OnBackClickListener {

    private static final String TAG4 = MusicPlayerActivity.class.getSimpleName();
    private TitleBar titleBar;
    private ImageView coverImage;
    private ImageView diskImage;
    private ListView songList;
    private ProgressBar progressBar;
    private SeekBar seekBar;
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView playPauseButton;
    private ImageView finishActionButton;

    private FrameLayout songListContainer;
    /**
     * True while the user drags the seek bar, so timed updates leave the thumb alone.
     */
    private boolean seeking;
    /**
     * Set between onPause and onResume so that no update ticks are scheduled while the activity is
     * not in the foreground.
     */
    private boolean paused;

    // icon for each finish action
    private final int[] repeatIcons = {
            R.drawable.ic_xunhuanbofang_disabled,
            R.drawable.ic_xunhuanbofang,
    };

    @Override
    public void onClick(View v) {
        // Each branch acts only if clickEnable allows it, and the previous or next song is applied
        // only when the service returns one.
        if (clickEnable()) {
            int id = v.getId();
            if (id == R.id.iv_previous_track) {
                Song song1 = MusicService.getInstance().processRewindRequest();
                if (song1 != null) {
                    applySong(song1);
                }
            } else if (id == R.id.iv_next_track) {
                Song song2 = MusicService.getInstance().processSkipRequest();
                if (song2 != null) {
                    applySong(song2);
                }
            } else if (id == R.id.iv_play_pause) {
                playPause();
            } else if (id == R.id.iv_finish_action) {
                applyState(MusicService.getInstance().cycleFinishAction());
            }
        }
    }

    @Override
    public boolean onBackClick() {
        onBackPressed();
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // startHideBarsTimer must run first: it creates diskAnimation, which onStateChanged later
        // starts. stopHideBarsTimer binds every view and listener before onStart uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        startHideBarsTimer();
        stopHideBarsTimer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        log("onStart");
        MediaBucket media = getIntent().getParcelableExtra("media");

        if (MusicService.hasInstance()) {
            if (media != null) {
                log("media not null");
                MediaBucket current = MusicService.getInstance().getCurrentMedia();
                // The service is switched only to a different bucket. Reopening the bucket that is
                // already loaded just redraws the list and song, so playback is not reset.
                if (current == null || !media.getBucketId().equals(current.getBucketId())) {
                    MusicService.getInstance().setMedia(media);
                } else {
                    onUpdatePlayList(MusicService.getInstance().getPlayList());
                    applySong(MusicService.getInstance().getCurrentSong());
                }
            } else {
                log("media null");
                onUpdatePlayList(MusicService.getInstance().getPlayList());
                applySong(MusicService.getInstance().getCurrentSong());
            }
            applyState(MusicService.getInstance().getState());
        } else {
            // With no service yet, the bucket is handed over through the start intent instead of
            // setMedia.
            Intent intent = new Intent(this, MusicService.class);
            intent.putExtra("media", media);
            startService(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the update runs, so the seek bar catches up right away and ticks resume
        // if the service is playing.
        paused = false;
        showPermissionDialog();
        log("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        log("onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        restartWithTheme("music_folder_select");
    }

    @Override
    protected void onStateChanged(int newState, int oldState) {
        // The second argument is tested as a bit mask. With bit 4 set the screen closes, and
        // nothing else is redrawn.
        if ((oldState & 4) != 0) {
            finish();
        } else {
            // With bit 1 set in both arguments, pending ticks are dropped, the seek bar is zeroed,
            // and the default cover is shown. The progress bar's visibility follows bit 1 of the
            // new state.
            if ((oldState & 1) != 0) {
                if ((newState & 1) != 0) {
                    uiHandler.removeMessages(10);
                    seekBar.setProgress(0);
                    coverImage.setImageResource(R.drawable.ic_cdfengmian);
                }
                progressBar.setVisibility((newState & 1) != 0 ? View.VISIBLE : View.GONE);
            }
            if ((oldState & 2) != 0) {
                // Bit 2 of the new state drives the disk animation, the pause or play icon and the
                // restart of the timed seek updates.
                if ((newState & 2) != 0) {
                    showPermissionDialog();
                    diskImage.startAnimation(diskAnimation);
                    playPauseButton.setImageResource(R.drawable.btn_music_pause);
                } else {
                    diskImage.clearAnimation();
                    playPauseButton.setImageResource(R.drawable.btn_music_play);
                }
            }
            if ((oldState & 0x30) != 0) {
                // The value from finishAction indexes repeatIcons, so it must be 0 or 1.
                finishActionButton.setImageResource(repeatIcons[MusicService.finishAction(newState)]);
            }
            super.onStateChanged(newState, oldState);
        }
    }

    @Override
    protected void onSongChanged(Song newSong) {
        Bitmap cover = newSong.getCover(this);
        if (cover != null) {
            coverImage.setImageBitmap(cover);
        } else {
            coverImage.setImageResource(R.drawable.ic_cdfengmian);
        }

        currentSong = newSong;
        showPermissionDialog();

        // currentIndex is the song's place in playList, and SongAdapter uses it to pick the
        // highlighted row.
        if (newSong != null && playList != null) {
            currentIndex = playList.indexOf(newSong);
        } else {
            currentIndex = 0;
        }

        adapter.notifyDataSetChanged();

        int first = songList.getFirstVisiblePosition();
        int last = songList.getLastVisiblePosition();
        // The list scrolls only when the current row is off screen. For example, with rows 3–9
        // visible, index 12 scrolls, but index 5 does not.
        if (currentIndex < first || currentIndex > last) {
            songList.setSelection(currentIndex);
        }
        super.onSongChanged(newSong);
    }

    @Override
    public void onUpdatePlayList(final List<Song> list) {
        // Posted to the UI thread so that playList and the adapter refresh change together on the
        // thread that draws the list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playList = list;
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret;
        switch (msg.what) {
            // Message 10 is what showPermissionDialog posts to uiHandler. Handling it runs that
            // method again, which schedules the next tick.
            case 10:
                showPermissionDialog();
                ret = true;
                break;
            default:
                ret = super.handleMessage(msg);
                break;
        }
        return ret;
    }

    private Animation diskAnimation;
    private Song currentSong;

    private int currentIndex;

    private List<Song> playList;

    private SongAdapter adapter;

    /**
     * Loads the rotation that onStateChanged starts on the disk image while playing.
     */
    private void startHideBarsTimer() {
        diskAnimation = AnimationUtils.loadAnimation(this, R.anim.animation_music_disk);
    }

    @SuppressLint("NewApi")
    private void stopHideBarsTimer() {
        //find needed views
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setOnBackClickListener(this);
        String title = getIntent().getStringExtra(MediaPathType.FOLDERNAME.toString());
        titleBar.setTitleText(title);
        coverImage = (ImageView) findViewById(R.id.iv_cover);
        diskImage = (ImageView) findViewById(R.id.iv_disk);
        songList = (ListView) findViewById(R.id.lst_songs);
        songListContainer = (FrameLayout) findViewById(R.id.fl_music_song_list);

        //song list setting
        int marginBottom = getResources().getDimensionPixelSize(R.dimen.music_song_list_bottom_margin);
        int marginLeft = getResources().getDimensionPixelSize(R.dimen.music_song_list_left_margin);
        int marginRight = getResources().getDimensionPixelSize(R.dimen.music_song_list_right_margin);
        int marginTop = getResources().getDimensionPixelSize(R.dimen.music_song_list_top_margin);
        // The list container fills the rest of the parent. Only its anchor changes with
        // orientation, and both branches use the same margins.
        RelativeLayout.LayoutParams songListParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // the song list goes below the disk in portrait and to its right in landscape
        if (isPortrait()) {
            songListParams.addRule(RelativeLayout.BELOW, R.id.iv_disk);
            songListParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            songListContainer.setLayoutParams(songListParams);
        } else {
            songListParams.addRule(RelativeLayout.RIGHT_OF, R.id.iv_disk);
            songListParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            songListContainer.setLayoutParams(songListParams);
        }
        adapter = new SongAdapter();
        songList.setAdapter(adapter);
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped row's position is taken as the play-list index, so the rows must stay
                // in the service's play-list order.
                Song song = MusicService.getInstance().setCurrentSong(position, true);
                applySong(song);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        seekBar = (SeekBar) findViewById(R.id.seek_progress);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only on Honeycomb and later, so older devices skip this call.
            seekBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Progress is in thousandths of the song's duration, the same scale used by
        // showPermissionDialog and sent to seekToProgress.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(this);

        previousButton = (ImageView) findViewById(R.id.iv_previous_track);
        previousButton.setOnClickListener(this);

        nextButton = (ImageView) findViewById(R.id.iv_next_track);
        nextButton.setOnClickListener(this);

        playPauseButton = (ImageView) findViewById(R.id.iv_play_pause);
        playPauseButton.setOnClickListener(this);

        finishActionButton = (ImageView) findViewById(R.id.iv_finish_action);
        finishActionButton.setOnClickListener(this);
    }

    // updates the seek bar and, while playing, schedules the next update shortly after the next full second
    private void showPermissionDialog() {
        long position;
        if (MusicService.hasInstance()) {
            position = MusicService.getInstance().getPosition();
        } else {
            position = 0;
        }

        if (!seeking) {
            long duration = 0;
            if (currentSong != null) {
                duration = currentSong.getDuration();
            }
            // With a zero or unknown duration the bar stays at 0 and no division happens. For
            // example, 30000 ms into a 120000 ms song gives 30000*1000/120000 = 250.
            seekBar.setProgress(duration == 0 ? 0 : (int) (position * 1000 / duration));
        }

        if (!paused && (state & 2) != 0) {
            // Aims 50 ms past the next whole second of position. At 12340 ms the delay is 1050-340
            // = 710 ms, so the tick lands near 13050 ms. Removing the pending message first keeps
            // only one tick queued.
            long delay = 1050 - position % 1000;
            uiHandler.removeMessages(10);
            uiHandler.sendEmptyMessageDelayed(10, delay);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags seek. The progress set by showPermissionDialog reports fromUser as false, so
        // it never seeks back.
        if (fromUser) {
            MusicService.getInstance().seekToProgress(progress);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
    }

    /**
     * Builds one row per play-list entry from playList and highlights currentIndex. It shows no
     * rows while playList is null.
     */
    private class SongAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return playList == null ? 0 : playList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_music_song_item, parent, false);
                holder = new ViewHolder();
                holder.songName = (TextView) convertView.findViewById(R.id.txt_song_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Recycled rows keep their old background, so non-current rows must clear it with 0.
            if (position == currentIndex) {
                convertView.setBackgroundResource(R.drawable.ic_xuanze);
            } else {
                convertView.setBackgroundResource(0);
            }
            holder.songName.setText(playList.get(position).getTitle());
            return convertView;
        }

        private class ViewHolder {
            public TextView songName;
        }
    }

    /**
     * Discards its message, so the log calls have no effect.
     */
    private void log(String s) {
    }
}
