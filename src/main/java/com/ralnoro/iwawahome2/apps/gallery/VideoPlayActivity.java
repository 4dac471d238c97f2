/*
 * Plays one video full screen: either a single item, with its URI taken from the launching
 * intent's type string, or an entry from a list passed by a caller tagged "video_player". A list
 * caller gets the index, position, playing state and error flag back as a result when the screen
 * closes. Playback runs in a VideoView, and progressHandler drives two messages: a 500 ms progress
 * tick (message 2) and a 3 second auto-hide of the top and progress panels (message 3). The play
 * toggle, seek bar and panel switcher all feed into these two messages, and pauseState mirrors
 * whether playback is paused.
 */
package com.ralnoro.iwawahome2.apps.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.MediaBucket;
import com.ralnoro.iwawahome2.media.Video;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class VideoPlayActivity extends ThemedHomeActivity {

    private VideoView videoView;
    private CheckBox playToggle;
    private TextView progressText;
    private TextView durationText;
    private SeekBar seekBar;
    /**
     * Starts at 1 so the seek math has a nonzero divisor before onPrepared stores the real length
     * in milliseconds.
     */
    private long durationMs = 1;
    /**
     * The buffer behind timeFormatter; formatTime clears it before each format call, because
     * Formatter appends to it.
     */
    StringBuilder timeBuilder;
    Formatter timeFormatter;
    private LinearLayout topPanel;
    private LinearLayout progressPanel;
    private LinearLayout topLeftArea;

    private ImageButton backButton;
    private TextView titleView;
    boolean autoPlay = true;
    /**
     * 0 while playing and 1 while paused; written by the pause and resume paths and by
     * loadIntentVideo.
     */
    private int pauseState;
    private ImageButton switcherButton;

    private String callerTag;
    private MediaBucket bucket;
    private List<Video> videoList;
    /**
     * Index into videoList of the item being played; it wraps around on completion and is returned
     * to the caller.
     */
    private int playIndex;
    private int finishAction; // 1: loop the current video; otherwise play the next one
    /**
     * Set on the first playback error. It makes the next completion close the screen instead of
     * moving on, and it is reported back as is_error.
     */
    private boolean hasError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery_video);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Views must be looked up before loadIntentVideo, which writes to the title, seek bar and
        // play toggle.
        showPermissionDialog();
        loadIntentVideo();

        // Toggles both panels together, using the progress panel's visibility as the state of
        // both.
        switcherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressPanel.getVisibility() != View.VISIBLE) {
                    showControls();
                } else {
                    hideControls();
                }
            }
        });
        // Registered after loadIntentVideo, so that method's setChecked call never fires this
        // listener; that is why loadIntentVideo sets pauseState and the icon itself. Checked means
        // paused.
        playToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startHideBarsTimer();
                } else {
                    stopHideBarsTimer();
                }
            }
        });
    }

    // Pauses playback and stops the progress updates.
    private void startHideBarsTimer() {
        pauseState = 1;
        playToggle.setBackgroundResource(R.drawable.btn_video_play);
        videoView.pause();
        // Dropping pending ticks stops the seek bar and time text from advancing while paused.
        progressHandler.removeMessages(2);

        scheduleControlsHide();
    }

    // Resumes playback and restarts the progress updates.
    private void stopHideBarsTimer() {
        pauseState = 0;
        playToggle.setBackgroundResource(R.drawable.btn_video_pause);
        videoView.start();
        // Restarts the 500 ms tick loop, which only reschedules itself while the view is playing.
        progressHandler.sendEmptyMessage(2);

        scheduleControlsHide();
    }



    // Looks up the views and wires the seek bar and back listeners.
    private void showPermissionDialog() {
        switcherButton = (ImageButton) findViewById(R.id.gallery_switcher_layout);
        videoView = (VideoView) findViewById(R.id.gallery_videoplay);
        playToggle = (CheckBox) findViewById(R.id.gallery_video_icon);
        topPanel = (LinearLayout) findViewById(R.id.video_top_panel);
        topLeftArea = (LinearLayout) findViewById(R.id.video_top_left);
        progressPanel = (LinearLayout) findViewById(R.id.video_progress_panel);
        progressText = (TextView) findViewById(R.id.video_txt_progress);
        durationText = (TextView) findViewById(R.id.video_txt_duration);
        seekBar = (SeekBar) findViewById(R.id.video_seek_progress);

        backButton = (ImageButton)findViewById(R.id.gallery_video_back);
        titleView = (TextView)findViewById(R.id.gallery_video_title);

        timeBuilder = new StringBuilder();
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

        // The bar works in per-mille of the duration, so 250 means a quarter of the way through
        // whatever the length.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(seekListener);

        backButton.setOnClickListener(backClickListener);
        // The back button and the top-left area both return the result and close the screen.
        topLeftArea.setOnClickListener(backClickListener);
    }


    @SuppressLint("NewApi")
    private void loadIntentVideo() {
        Uri videoUri;
        String videoTitle;

        callerTag = getIntent().getStringExtra("who_call");
        // Only a "video_player" caller supplies a list, a starting index and a finish action; any
        // other launcher plays a single video.
        if (callerTag != null && callerTag.equals("video_player")) {
            bucket = getIntent().getParcelableExtra("video_bucket");
            videoList = getIntent().getParcelableArrayListExtra("video_list");
            playIndex = getIntent().getIntExtra("play_item", 0);
            finishAction = getIntent().getIntExtra("finish_action", 0);

            // With no list, the method returns before setting a URI, a title or any player
            // listener.
            if(videoList==null || videoList.size()==0)
                return;

            videoUri = videoList.get(playIndex).getUri();
            videoTitle = videoList.get(playIndex).getTitle();

            // In list mode playback starts paused unless the caller asks otherwise; outside list
            // mode autoPlay keeps its default of true.
            autoPlay = getIntent().getBooleanExtra("play_state", false);

            long duration = videoList.get(playIndex).getDuration();
            // Clamps the duration to 1 to avoid dividing by zero. Example: position 30000 ms of a
            // 120000 ms video puts the bar at 1000 * 30000 / 120000 = 250.
            duration = duration < 1 ? 1 : duration;
            long position = getIntent().getIntExtra("play_position", 0);
            seekBar.setProgress((int)(1000 * position / duration));
        } else {
            // The single-video path reads the URI from the intent's type string and the title from
            // the extras.
            videoUri = Uri.parse(getIntent().getType());
            videoTitle = getIntent().getExtras().getString("title");
        }

        titleView.setText(videoTitle);
        // Unchecked shows the toggle as playing, and checked as paused.
        playToggle.setChecked(!autoPlay);
        hasError = false;
        videoView.setVideoURI(videoUri);
        // The start position applies to both paths and is 0 when the extra is absent.
        videoView.seekTo(getIntent().getIntExtra("play_position", 0));
        videoView.start();
        if (autoPlay) {
            pauseState = 0;
        } else {
            // Playback is started anyway and then paused after 500 ms, while pauseState and the
            // play icon are set at once.
            videoView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoView.pause();
                }
            }, 500);
            pauseState = 1;
            playToggle.setBackgroundResource(R.drawable.btn_video_play);
        }
        videoView.setOnPreparedListener(preparedListener);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (callerTag != null && callerTag.equals("video_player")) {
                    // After an error, a list caller gets the result back and the screen closes
                    // instead of moving to the next item.
                    if (hasError) {
                        returnResultAndStop();
                        finish();
                    } else {
                        // finishAction 1 reloads the same URI and restarts it from 0.
                        if (finishAction == 1) {
                            videoView.setVideoURI(videoList.get(playIndex).getUri());
                            videoView.seekTo(0);
                            videoView.start();
                        } else {
                            hasError = false;
                            // Wraps around the list: with three videos, index 2 moves to (2 + 1) %
                            // 3 = 0.
                            playIndex = (playIndex + 1) % videoList.size();
                            titleView.setText(videoList.get(playIndex).getTitle());
                            videoView.setVideoURI(videoList.get(playIndex).getUri());
                            videoView.start();
                        }
                    }
                } else {
                    finish();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Only the first error returns false, which leaves VideoView's own error handling
                // in place; later errors return true and count as handled.
                if (!hasError) {
                    hasError = true;
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Only a "video_player" caller gets a result. The extras use the same keys loadIntentVideo
     * reads, so the caller can relaunch at the same spot.
     */
    private void returnResultAndStop() {
        if (callerTag != null && callerTag.equals("video_player")) {
            Intent data = new Intent();
            data.putExtra("play_item", playIndex);
            data.putExtra("play_state", videoView.isPlaying());
            data.putExtra("play_position", videoView.getCurrentPosition());
            data.putExtra("is_error", hasError);
            setResult(Activity.RESULT_OK, data);
            // Stopping comes after the state is read, because isPlaying and getCurrentPosition
            // query the live player.
            videoView.stopPlayback();
        }
    }

    /**
     * INVISIBLE keeps the panels' layout space, so the video does not shift when they hide.
     */
    private void hideControls() {
        progressPanel.setVisibility(View.INVISIBLE);
        topPanel.setVisibility(View.INVISIBLE);
    }

    private void showControls() {
        progressPanel.setVisibility(View.VISIBLE);
        topPanel.setVisibility(View.VISIBLE);

        scheduleControlsHide();
    }

    private void scheduleControlsHide() {
        // Removing any pending hide first makes each call restart the 3 second countdown rather
        // than queue another one.
        progressHandler.removeMessages(3);
        progressHandler.sendEmptyMessageDelayed(3, 3 * 1000);
    }

    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // From here on the real length replaces the placeholder 1 in the progress math; the
            // duration label shows whole seconds.
            durationMs = mp.getDuration();
            durationText.setText(DateUtils.formatElapsedTime(new StringBuilder(), durationMs / 1000));

            // The tick loop starts only once the player is ready.
            progressHandler.sendEmptyMessage(2);
        }
    };

    /**
     * Pushes the current position to the seek bar and time text once and returns it; called when a
     * drag ends.
     */
    private int updateProgress() {
        int position = videoView.getCurrentPosition();
        if (seekBar != null) {
            if (durationMs > 0) {
                // Example: 45000 ms into a 180000 ms video gives 1000 * 45000 / 180000 = 250.
                long pos = 1000L * position / durationMs;
                seekBar.setProgress((int) pos);
            }
            int percent = videoView.getBufferPercentage();
            // Scales the buffer percentage (0 to 100) to the bar's 0 to 1000 range, so 40% becomes
            // 400.
            seekBar.setSecondaryProgress(percent * 10);
        }

        if (progressText != null) {
            progressText.setText(formatTime(position));
        }

        return position;
    }

    /**
     * Turns milliseconds into clock text and drops fractions of a second. Example: 3725000 ms is
     * 3725 s, which gives 1 h, 2 min, 5 s and "1:02:05"; 65000 ms gives "01:05".
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        timeBuilder.setLength(0);
        return hours > 0 ?
                timeFormatter.format("%d:%02d:%02d", hours , minutes, seconds).toString() :
                timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        // True only while a finger is on the bar, so progress set by the tick loop or by
        // updateProgress never triggers a seek.
        private Boolean isTracking = false;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isTracking) {
                // Reverses the per-mille scale: progress 250 on a 120000 ms video seeks to 30000
                // ms.
                long newposition = (durationMs * progress) / 1000;
                videoView.seekTo((int)newposition);
                if (progressText != null) {
                    progressText.setText(formatTime((int)newposition));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isTracking = true;
            // The panels stay up while dragging; the hide is scheduled again when the drag ends.
            progressHandler.removeMessages(3);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            updateProgress();
            isTracking = false;
            progressHandler.sendEmptyMessageDelayed(3, 3 * 1000);
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            returnResultAndStop();
            finish();
        }
    };

    @Override
    protected void onPause() {
        // Only a playing video is paused; the pause path also drops the pending progress ticks.
        if (videoView.isPlaying()) {
            startHideBarsTimer();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending progress ticks before playback is stopped.
        progressHandler.removeMessages(2);
        videoView.stopPlayback();
    }

    @Override
    public void onBackPressed() {
        // The result is set and playback stopped before finishing and the default back handling
        // run.
        returnResultAndStop();
        finish();
        super.onBackPressed();
    }

    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2 : // handle progress
                    int pos = videoView.getCurrentPosition();
                    // A tick reschedules itself 500 ms later only while the video plays and the
                    // duration is known, so a pause or a completion ends the loop until message 2
                    // is sent again.
                    if (videoView.isPlaying()) {
                        if (durationMs > 0) {
                            progressText.setText(formatTime(pos));
                            long pos2 = 1000L * pos / durationMs;
                            seekBar.setProgress((int) pos2);
                            Message msg2 = obtainMessage(2);
                            sendMessageDelayed(msg2, 500);
                        }
                    }
                    break;
                // Arrives 3 seconds after scheduleControlsHide or after the end of a seek-bar
                // drag.
                case 3:
                    progressPanel.setVisibility(View.INVISIBLE);
                    topPanel.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };
}
