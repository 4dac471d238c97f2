package com.ralnoro.iwawahome2.ui;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.media.Media;
import com.ralnoro.iwawahome2.media.Video;
import com.ralnoro.iwawahome2.ui.widget.InterceptTouchSeekBar;

public class MediaPreviewFragment extends Fragment implements Handler.Callback,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = MediaPreviewFragment.class.getSimpleName();

    private static final int MSG_HIDE_CONTROLS = 0;
    private static final int MSG_UPDATE_VIDEO_PROGRESS = 1;

    private static final int PLAY_STATE_STOPPED = 0;
    private static final int PLAY_STATE_PLAYING = 1;

    private static final int CONTROL_TIMEOUT = 3000;// milliseconds

    private ImageView imageView;
    private View progressPanel; // Video Panel
    private VideoView videoView; // Video Panel

    private TextView elapsedText; // Video Panel
    private TextView durationText; // Video Panel
    private InterceptTouchSeekBar seekBar; // Video Panel

    private ImageView playPauseButton;
    private Animation diskAnimation; // Audio Player
    private Animation fadeInAnimation; // Video Player
    private Animation fadeOutAnimation; // Video Player

    private boolean isSeeking;
    private boolean controlsVisible; // Video Player
    private long videoDuration; // Video Player
    private final StringBuilder formatBuilder = new StringBuilder();
    private MediaPlayer audioPlayer; // Audio Player

    private int playState = PLAY_STATE_STOPPED; // Common
    private Media media; // Common
    private Handler handler = new Handler(this); // Common

    public MediaPreviewFragment() {
    }

    public MediaPreviewFragment(Media media) {
        this.media = media;
        Bundle args = new Bundle();
        args.putParcelable("media", media);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        media = getArguments().getParcelable("media");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_video_play_pause) {
            if (videoView == null) {
                initVideoPlayer();
            } else if (playState == PLAY_STATE_STOPPED) {
                startVideoPlayback();
                videoView.start();
            } else {
                toggleVideoPlayback();
            }
        } else if (id == R.id.iv_audio_play_pause) {
            if (audioPlayer == null) initAudioPlayer();
            else {
                toggleAudioPlayback();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && videoView != null) {
            elapsedText.setText(DateUtils.formatElapsedTime(formatBuilder,
                    progress * videoDuration / 1000000L));
            videoView.seekTo((int) (progress * videoDuration / 1000L));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isSeeking = false;
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean handled = true;
        switch (message.what) {
            case MSG_HIDE_CONTROLS:
                setControlsVisible(false, true);
                break;
            case MSG_UPDATE_VIDEO_PROGRESS:
                updateVideoProgress();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int mediaType = media.getType();

        if (mediaType == 1) {
            return createAudioView(inflater, container);
        }

        if (mediaType == 4) {
            return createVideoView(inflater, container);
        }

        return createImageView(inflater, container);
    }

    public void pause() {
        if (playState == PLAY_STATE_PLAYING) {
            if (videoView != null && videoView.isPlaying()) toggleVideoPlayback();
            if (audioPlayer != null && audioPlayer.isPlaying()) toggleAudioPlayback();
        }
    }

    public void stop() {
        if (playState == PLAY_STATE_PLAYING) {
            if (videoView != null) {
                videoView.stopPlayback();
                videoView = null;
            }
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.release();
                audioPlayer = null;
            }
        }
    }

    // ************************************ Audio Preview **********************************

    private View createAudioView(LayoutInflater inflater, ViewGroup container) {
        View preview = inflater.inflate(R.layout.parent_audio_preview, container, false);
        diskAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_music_disk);
        imageView = (ImageView) preview.findViewById(R.id.iv_image);
        playPauseButton = ((ImageView) preview.findViewById(R.id.iv_audio_play_pause));
        playPauseButton.setOnClickListener(this);
        return preview;
    }

    private void initAudioPlayer() {
        if (audioPlayer == null) {
            audioPlayer = new MediaPlayer();
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    audioPlayer.start();
                    onAudioStarted();
                }
            });
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onAudioStopped();
                }
            });
            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    onAudioStopped();
                    return false;
                }
            });

            try {
                audioPlayer.setDataSource(media.getPath());
                audioPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onAudioStopped() {
        playState = PLAY_STATE_STOPPED;
        imageView.clearAnimation();
        playPauseButton.setImageResource(R.drawable.btn_music_play);
    }

    private void onAudioStarted() {
        playState = PLAY_STATE_PLAYING;
        imageView.setAnimation(diskAnimation);
        playPauseButton.setImageResource(R.drawable.btn_music_pause);
    }

    private void toggleAudioPlayback() {
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
                onAudioStopped();
            } else {
                audioPlayer.start();
                onAudioStarted();
            }
        }
    }

    // ************************************ Video Preview **********************************

    private View createVideoView(LayoutInflater inflater, ViewGroup container) {
        View preview = inflater.inflate(R.layout.parent_video_preview, container, false);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

        // preview image
        imageView = (ImageView) preview.findViewById(R.id.iv_image);
        Bitmap thumbnail = ((Video) media).getThumbnail(getContext());
        if (thumbnail != null) {
            imageView.setImageBitmap(thumbnail);
        } else {
            imageView.setImageResource(R.drawable.image_load_fail);
        }
        playPauseButton = (ImageView) preview.findViewById(R.id.iv_video_play_pause);
        playPauseButton.setOnClickListener(this);
        return preview;
    }

    @SuppressWarnings("deprecation")
    private void initVideoPlayer() {
        View preview = getView();

        // video view
        videoView = (VideoView) preview.findViewById(R.id.video_player);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
                videoDuration = mp.getDuration();
                durationText.setText(DateUtils.formatElapsedTime(formatBuilder,
                        videoDuration / 1000L));
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                resetVideoState();
                return false;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                resetVideoState();
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!controlsVisible) {
                        setControlsVisible(true, true);
                        handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, CONTROL_TIMEOUT);
                    } else {
                        toggleVideoPlayback();
                    }
                }

                return true;
            }
        });


        progressPanel = preview.findViewById(R.id.progress_panel);
        progressPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        progressPanel.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        progressPanel.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return true;
            }
        });
        elapsedText = ((TextView) preview.findViewById(R.id.txt_progress));
        durationText = (TextView) preview.findViewById(R.id.txt_duration);
        videoDuration = ((Video) media).getDuration();
        durationText.setText(DateUtils.formatElapsedTime(formatBuilder, videoDuration / 1000L));

        seekBar = (InterceptTouchSeekBar) preview.findViewById(R.id.seek_progress);
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(this);

        startVideoPlayback();
        videoView.setVideoURI(media.getUri());
        videoView.seekTo(0);

    }

    private void setControlsVisible(boolean visible, boolean animation) {
        if (videoView == null || playState == PLAY_STATE_STOPPED) return;
        controlsVisible = visible;
        handler.removeMessages(MSG_HIDE_CONTROLS);

        int visibility = visible ? View.VISIBLE : View.GONE;
        playPauseButton.setVisibility(visibility);
        progressPanel.setVisibility(visibility);
        if (animation) {
            if (visible) {
                playPauseButton.startAnimation(fadeInAnimation);
                progressPanel.startAnimation(fadeInAnimation);
            } else {
                playPauseButton.startAnimation(fadeOutAnimation);
                progressPanel.startAnimation(fadeOutAnimation);
            }
        }
        if (visible) updateVideoProgress();
    }

    private void resetVideoState() {
        playState = PLAY_STATE_STOPPED;
        videoView.setVisibility(View.GONE);
        progressPanel.setVisibility(View.GONE);
        playPauseButton.setImageResource(R.drawable.btn_music_play);
        playPauseButton.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
    }

    private void startVideoPlayback() {
        playState = PLAY_STATE_PLAYING;
        playPauseButton.setImageResource(R.drawable.btn_music_pause);
        playPauseButton.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
    }

    private void toggleVideoPlayback() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.pause();
                playPauseButton.setImageResource(R.drawable.btn_music_play);
                setControlsVisible(true, !controlsVisible);
            } else {
                videoView.start();
                updateVideoProgress();
                playPauseButton.setImageResource(R.drawable.btn_music_pause);
                handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, CONTROL_TIMEOUT);
            }
        }
    }

    private void updateVideoProgress() {
        if (videoView != null) {
            long position = videoView.getCurrentPosition();
            if (!isSeeking) {
                seekBar.setProgress(videoDuration == 0 ? 0 : (int) (position * 1000 / videoDuration));
            }
            elapsedText.setText(DateUtils.formatElapsedTime(formatBuilder, position / 1000L));
            if (controlsVisible && videoView.isPlaying()) {
                // Update progress every second.
                long delay = DateUtils.SECOND_IN_MILLIS - position % DateUtils.SECOND_IN_MILLIS + 50L;
                handler.removeMessages(MSG_UPDATE_VIDEO_PROGRESS);
                handler.sendEmptyMessageDelayed(MSG_UPDATE_VIDEO_PROGRESS, delay);
            }
        }
    }

    // ************************************ Image Preview **********************************

    private View createImageView(LayoutInflater inflater, ViewGroup container) {
        View preview = inflater.inflate(R.layout.parent_image_preview, container, false);
        imageView = (ImageView) preview.findViewById(R.id.iv_image);

        ImageLoader.getInstance().displayImage(media.getUri().toString(), imageView);

        return preview;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisible() && !isVisibleToUser) {
            if (videoView != null) {
                videoView.stopPlayback();
                resetVideoState();
            }

            if (audioPlayer != null) {
                stop();
                onAudioStopped();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
        // A paused or finished player is left by stop() and released here.
        if (audioPlayer != null) audioPlayer.release();
    }

}
