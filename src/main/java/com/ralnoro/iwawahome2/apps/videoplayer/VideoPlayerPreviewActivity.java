/*
 * Shows one video folder as a list next to a small VideoView preview and plays its videos one
 * after another. onCreate reads the bucket and active kid, builds the views, registers a storage
 * receiver and starts LoadVideosTask; its onPostExecute fills videos and starts playback at the
 * index saved for this kid and bucket. playItem is the single way to start a video: it sets
 * playState, playbackEnded, the seek bar and currentIndex, and the buttons, list clicks,
 * completion and full-screen result all go through it. handler5 carries a repeating message that
 * drives updateProgress while a video plays.
 */
package com.ralnoro.iwawahome2.apps.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.apps.gallery.VideoPlayActivity;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.MediaBucket;
import com.ralnoro.iwawahome2.enums.MediaPathType;
import com.ralnoro.iwawahome2.media.Video;
import com.ralnoro.iwawahome2.ui.ParentMediaPreview;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;
import com.ralnoro.iwawahome2.ui.TitleBar;
import com.ralnoro.iwawahome2.ui.TitleBar.OnBackClickListener;
import com.ralnoro.iwawahome2.utils.KidPreferences;
import com.ralnoro.iwawahome2.utils.MediaQueries;
import com.ralnoro.iwawahome2.utils.StorageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity for preview playing video, include a list video to play
 */
public class VideoPlayerPreviewActivity extends ThemedHomeActivity implements
		Handler.Callback, OnClickListener, OnSeekBarChangeListener,
		OnBackClickListener {

	private static final String TAG5 = VideoPlayerPreviewActivity.class
			.getSimpleName();

	/**
	 * Toggles between 0 and 1 from the finish-action button. With 1, completion replays the
	 * current video; with 0, it moves to the next one. The value also indexes finishActionIcons
	 * and is passed to the full-screen player.
	 */
	private int finishActionMode = 0;
	/**
	 * Set from the full-screen player's result. When true, the next error callback is consumed and
	 * the flag is cleared.
	 */
	private boolean playError = false;

	/** index of the current video in the list */
	private int currentIndex = -1;
	/**
	 * Set when a storage change affects this bucket. The next media-scanner-finished broadcast
	 * then reloads the list once and clears the flag.
	 */
	private boolean pendingRescan = false;// 是否需要再次加载视频

	private TitleBar titleBar;
	private ContentResolver contentResolver;
	private ListView videoList;
	// 播放相关
	private VideoView videoView;
	private ProgressBar progressBar;
	private ImageView previousButton;
	private ImageView nextButton;
	private ImageView playPauseButton;
	private SeekBar seekBar;
	private ImageView finishActionButton;
	private FrameLayout playlistContainer;
	private FrameLayout previewContainer;

	private MediaBucket bucket;
	private List<Video> videos;
	private VideoAdapter videoAdapter;
	private LoadVideosTask loadTask;
	private String folderName;
	private Kid activeKid;
	/**
	 * True after a playback error. Completion then only stops and shows the play icon,
	 * togglePlayPause restarts the current video from 0, and seek-bar drags are ignored. playItem
	 * resets it.
	 */
	private boolean playbackEnded;
	// 0: playing, 1: paused
	private int playState;
	/**
	 * Delivers UPDATE_PROGRESS_MSG to handleMessage on the UI thread. updateProgress keeps at most
	 * one such message pending.
	 */
	private Handler handler5 = new Handler(this);
	private final int[] finishActionIcons = {
			R.drawable.ic_xunhuanbofang_disabled,
			R.drawable.ic_xunhuanbofang };


	// 是否滑动进度条
	private boolean seekTracking;


	/**
	 * Previous and next wrap around the list. With 5 videos and currentIndex 0, previous gives
	 * (0+5-1)%5 = 4, and next from 4 gives 0. Adding the size before subtracting keeps the
	 * remainder non-negative.
	 */
	@Override
	public void onClick(View v) {
		// Drops the click when the inherited clickEnable check refuses it.
		if (!clickEnable()) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.iv_previous) {
			if (videos != null && videos.size() > 0) {
				final int index = (currentIndex + videos.size() - 1)
						% videos.size();
				playItem(index, true, 0);
			}
		} else if (id == R.id.iv_next) {
			if (videos != null && videos.size() > 0) {
				final int index = (currentIndex + 1) % videos.size();
				playItem(index, true, 0);
			}
		} else if (id == R.id.iv_play_pause) {
			togglePlayPause();
		} else if (id == R.id.iv_finish_action) {
			// Steps 0 → 1 → 0 and shows the matching icon.
			finishActionMode++;
			if (finishActionMode > 1) {
				finishActionMode = 0;
			}
			finishActionButton.setImageResource(finishActionIcons[finishActionMode]);
		} else if (id == R.id.iv_fullscreen) {
			openFullscreen();
		}
	}

	@Override
	public boolean onBackClick() {
		// Sends the title-bar back arrow down the same path as the hardware back key.
		onBackPressed();
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only the progress tick is handled. Returning false for any other message leaves it to
		// the Handler's own handling.
		switch (msg.what) {
		case LoadVideosTask.UPDATE_PROGRESS_MSG:
			updateProgress();
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_video_player_preview);
		initData();
		initViews();

		// register receiver to deal with media change
		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Media broadcasts carry a file: URI, so the filter needs this scheme to match them at
		// all.
		mediaFilter.addDataScheme("file");
		registerReceiver(mediaReceiver, mediaFilter);

		// 启动任务:读取视屏资源
		loadTask = new LoadVideosTask();
		// Started after initViews because onPreExecute uses videoAdapter and progressBar.
		loadTask.execute();
	}

	@Override
	protected void onPause() {
		// 暂停播放
		if (videoView.isPlaying()) {
			// Pauses through togglePlayPause so that playState, the icon and the progress ticks
			// stay in step.
			togglePlayPause();
		}
		// 保存播放位置
		if (currentIndex >= 0) {
			// Saves the current index under the active kid and bucket id.
			// LoadVideosTask.onPostExecute reads it back the next time the folder is loaded.
			KidPreferences.setIntPreference(this, activeKid,
					bucket.getBucketId(), currentIndex);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mediaReceiver);
		videoView.stopPlayback();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one openFullscreen uses. Missing extras fall back to index 0,
		// paused, position 0.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// 接受全屏播放返回结果,并播放
			int index = data.getIntExtra("play_item", 0);
			boolean state = data.getBooleanExtra("play_state", false);
			int position = data.getIntExtra("play_position", 0);
			// Set before playItem so that an error while reloading the returned item is swallowed
			// by the error listener.
			playError = data.getBooleanExtra("is_error", false);
			playItem(index, state, position);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Back always returns to the folder-select screen below it instead of finishing normally.
		restartWithTheme("video_player_folder_select");
	}


	/**
	 * 加载数据：从应用要播放的目录播放
	 */
	private void initData() {
		// The active kid and bucket are used as keys for the saved play index. The bucket also
		// drives LoadVideosTask and the media receiver.
		activeKid = getDatabase().loadActiveKid();
		contentResolver = getContentResolver();
		bucket = (MediaBucket) getIntent().getParcelableExtra("video_bucket");
		folderName = getIntent().getStringExtra(
				MediaPathType.FOLDERNAME.toString());
	}


	@SuppressLint("NewApi")
	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setOnBackClickListener(this);
		// 设置 视频目录名称
		String folderName = getIntent().getStringExtra(
				MediaPathType.FOLDERNAME.toString());
		titleBar.setTitleText(folderName);
		// 视频列表
		videoList = (ListView) findViewById(R.id.lst_videos);
		videoList.setItemsCanFocus(true);
		videoAdapter = new VideoAdapter();
		videoList.setAdapter(videoAdapter);
		// Tapping a row always starts that video from the beginning.
		videoList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// reset the ellipsize mode so the marquee restarts
				TextView text = ((ViewHolder) view.getTag()).titleView;
				text.setEllipsize(TruncateAt.END);
				text.setEllipsize(TruncateAt.MARQUEE);
				playItem(position, true, 0);
			}
		});

		// 视频播放相关初始化
		videoView = (VideoView) findViewById(R.id.video_player);
		videoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// After an error the video only stops, with the screen allowed to sleep.
						// Otherwise it repeats the same video in single-loop mode, or moves to the
						// next one with wrap-around.
						if (playbackEnded) {
							videoView.setKeepScreenOn(false);
							playState = 1;
							handler5.removeMessages(1);
							playPauseButton
									.setImageResource(R.drawable.btn_music_play);
						} else if (finishActionMode == 1) {
							// 单曲循环
							playItem(currentIndex, true, 0);
						} else {
							// 顺序播放下一个
							playItem((currentIndex + 1) % videos.size(), true,
									0);
						}
					}
				});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Marks the player paused and ended. If playError or an earlier end was already
				// set, returns true to consume the error and clears playError. Otherwise returns
				// false, which leaves the error to VideoView's default handling; a later
				// completion callback then takes the stop branch.
				playState = 1;
				if (playError || playbackEnded) {
					playbackEnded = true;
					playError = false;
					return true;
				} else {
					playbackEnded = true;
					return false;
				}
			}
		});

		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch-down on the preview opens full screen. Returning true consumes all
				// touch events on it.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					openFullscreen();
				}
				return true;
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		seekBar = (SeekBar) findViewById(R.id.seek_progress);
		// Draws the seek bar with a software layer on API 11 and above.
		if (Build.VERSION.SDK_INT >= 11)
			seekBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Progress is kept in thousandths of the duration. playItem, updateProgress and
		// onProgressChanged all use this 0..1000 scale.
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(this);

		previousButton = (ImageView) findViewById(R.id.iv_previous);
		previousButton.setOnClickListener(this);

		nextButton = (ImageView) findViewById(R.id.iv_next);
		nextButton.setOnClickListener(this);

		playPauseButton = (ImageView) findViewById(R.id.iv_play_pause);
		playPauseButton.setOnClickListener(this);

		finishActionButton = (ImageView) findViewById(R.id.iv_finish_action);
		finishActionButton.setImageResource(finishActionIcons[finishActionMode]);
		finishActionButton.setOnClickListener(this);

		View fullscreenButton = findViewById(R.id.iv_fullscreen);
		fullscreenButton.setOnClickListener(this);

		playlistContainer = (FrameLayout) findViewById(R.id.fl_video_song);
		previewContainer = (FrameLayout) findViewById(R.id.flyt_preview);

		// Sets up the portrait layout once at start; onConfigurationChanged handles later
		// rotations.
		applyPortraitLayout();
	}

	/**
	 * 播放
	 * 
	 * @param：index 播放索引（可播放视屏列表）<br>
	 * @param：play 是否播放<br>
	 * @param：position 开始播放视频位置
	 */
	private void playItem(int index, boolean play, int position) {
		// Empty lists and out-of-range indexes, such as -1 or a stale saved index, are ignored.
		if (videos == null || videos.size() == 0) {
			return;
		}
		if (index < 0 || index >= videos.size()) {
			return;
		}
		if (play) {
			playState = 0;
		} else {
			playState = 1;
		}
		playbackEnded = false;

		// The video is started even when play is false. In that case a runnable pauses it 500 ms
		// later.
		videoView.setVideoURI(videos.get(index).getUri());
		videoView.seekTo(position);
		videoView.start();
		if (playState == 0) {
			videoView.setKeepScreenOn(true);
			playPauseButton.setImageResource(R.drawable.btn_music_pause);
			// The first progress tick comes after one second. updateProgress then schedules the
			// ticks that follow.
			handler5.sendEmptyMessageDelayed(LoadVideosTask.UPDATE_PROGRESS_MSG,
					1000);
		} else {
			videoView.postDelayed(new Runnable() {
				@Override
				public void run() {
					videoView.pause();
				}
			}, 500);
			videoView.setKeepScreenOn(false);
			playPauseButton.setImageResource(R.drawable.btn_music_play);
			handler5.removeMessages(LoadVideosTask.UPDATE_PROGRESS_MSG);
		}
		long duration = videos.get(index).getDuration();
		// Example: position 30000 of a 120000 ms duration gives 30000*1000/120000 = 250. The 1000L
		// keeps the product in long range, and a zero duration gives 0.
		int p = duration == 0 ? 0 : (int) ((position * 1000L) / duration);
		seekBar.setProgress(p);
		// Set before notifyDataSetChanged so that the adapter highlights the new row.
		currentIndex = index;
		videoAdapter.notifyDataSetChanged();

		// 选择项可见
		int first = videoList.getFirstVisiblePosition();
		int last = videoList.getLastVisiblePosition();
		// Scrolls only when the playing row is outside the visible range.
		if (currentIndex < first || currentIndex > last) {
			videoList.setSelection(currentIndex);
		}
	}

	/**
	 * 暂停 或者 播放
	 */
	private void togglePlayPause() {
		if (videos == null || videos.size() == 0) {
			return;
		}
		// After an end or error, play restarts the current video from 0 instead of resuming.
		if (playbackEnded) {
			playItem(currentIndex, true, 0);
		} else {
			playbackEnded = false;
			if (playState == 0) {
				videoView.pause();
				videoView.setKeepScreenOn(false);
				playState = 1;
				handler5.removeMessages(LoadVideosTask.UPDATE_PROGRESS_MSG);
				playPauseButton.setImageResource(R.drawable.btn_music_play);
			} else {
				videoView.start();
				videoView.setKeepScreenOn(true);
				// Restarts the tick loop, which the pause branch had removed.
				updateProgress();
				playState = 0;
				playPauseButton.setImageResource(R.drawable.btn_music_pause);
			}
		}
	}


	/**
	 * Reads the playback position, mirrors it on the seek bar, and reschedules itself while the
	 * video plays.
	 */
	private void updateProgress() {
		if (videos == null || videos.size() == 0) {
			handler5.removeMessages(LoadVideosTask.UPDATE_PROGRESS_MSG);
			return;
		}
		long pos = videoView.getCurrentPosition();
		// Leaves the bar alone while the user is dragging it, so the drag is not overwritten.
		if (!seekTracking) {
			long duration = videos.get(currentIndex).getDuration();
			// A zero duration is changed to 1 so the division below cannot divide by zero.
			duration = duration == 0 ? 1 : duration;
			int p = duration == 0 ? 0 : (int) (1000 * pos / duration);
			seekBar.setProgress(p);
		}
		if (videoView.isPlaying()) {
			// Aligns the next tick just after the next whole second. At pos 2300 the offset is
			// 700, so the tick fires 750 ms later, near 3050. Because it reschedules only while
			// playing, pausing or ending stops the loop.
			long offset = 1000 - pos % 1000;
			handler5.removeMessages(LoadVideosTask.UPDATE_PROGRESS_MSG);
			handler5.sendEmptyMessageDelayed(
					LoadVideosTask.UPDATE_PROGRESS_MSG, offset + 50);
		}
	}

	/**
	 * 打开为全屏
	 */
	private void openFullscreen() {
		// 开始全屏播放
		if (videos != null && videos.size() > 0) {
			// Hands the list, index, play state, position and finish mode to the full-screen
			// player. The result comes back in onActivityResult with request code 1.
			Intent it = new Intent(this, VideoPlayActivity.class);
			it.putExtra("video_bucket", bucket);
			it.putParcelableArrayListExtra("video_list",
					(ArrayList<Video>) videos);
			it.putExtra("play_item", currentIndex);
			it.putExtra("play_state", videoView.isPlaying());
			it.putExtra("play_position", videoView.getCurrentPosition());
			it.putExtra("finish_action", finishActionMode);
			it.putExtra("who_call", "video_player");
			// Playback stops here so that only the full-screen player plays. onActivityResult
			// restarts it from the returned position.
			videoView.stopPlayback();
			startActivityForResult(it, 1);
			transitionAnimation();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags seek, and only while not ended. Example: 250 of 1000 on a 120000 ms
		// video seeks to 30000; the long cast keeps the product from overflowing.
		if (!fromUser || playbackEnded) {
			return;
		}
		videoView.seekTo((int) ((long) videoView.getDuration() * progress / 1000));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// While this is true, updateProgress does not move the bar.
		seekTracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		seekTracking = false;
		// After an end, a drag cannot leave the bar away from the start.
		if (playbackEnded) {
			seekBar.setProgress(0);
		}
	}

	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A scanner-finished broadcast reloads the list only if an earlier storage change
			// marked it as pending.
			if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				if (pendingRescan) {
					pendingRescan = false;
					loadTask = new LoadVideosTask();
					loadTask.execute();
				}
			} else {
				// Reacts when the bucket's media type has bit 8 set, or when the bucket path lies
				// under the changed volume. It then stops playback, stops the ticks, cancels any
				// running load and waits for the scanner.
				if ((bucket.getMediaType() & 8) != 0
						|| bucket.getPath().startsWith(
								intent.getData().getPath())) {
					videoView.stopPlayback();
					handler5
							.removeMessages(LoadVideosTask.UPDATE_PROGRESS_MSG);
					if (loadTask != null) {
						loadTask.cancel(true);
						loadTask = null;
					}
					pendingRescan = true;
				}
				// Keeps StorageUtils.storagePaths in step with the system: mounted adds the path,
				// and every other action here removes it.
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					StorageUtils.addStorage(intent.getData().getPath());
				} else {
					StorageUtils.removeStorage(intent.getData().getPath());
				}
			}
			Log.d(TAG5, "media change receiver: " + action);
		}
	};

	private class ViewHolder {
		public ImageView thumbnail;
		public TextView titleView;
	}

	private class LoadVideosTask extends AsyncTask<Void, List<Video>, List<Video>> {

		/**
		 * The completion listener removes message 1 directly, which is this same value.
		 */
		public static final int UPDATE_PROGRESS_MSG = 1;

		@Override
		protected void onPreExecute() {
			// Clearing videos empties the list. playItem and togglePlayPause then do nothing until
			// loading finishes.
			videos = null;
			videoAdapter.notifyDataSetChanged();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<Video> doInBackground(Void... v) {
			List<Video> items = new ArrayList<Video>();
			// Without bit 8 only the bucket itself is queried. With it, every storage root is
			// queried for the same relative folder.
			int count = (bucket.getMediaType() & 8) == 0 ? 1
					: StorageUtils.storagePaths.size();
			String relativePath = null;
			for (int i = 0; i < count; i++) {
				if (bucket.getPath().startsWith(StorageUtils.storagePaths.get(i))) {
					// Example: root "/a" and bucket "/a/Movies" give "/Movies". Another root "/b"
					// is then queried as "/b/Movies".
					relativePath = bucket.getPath().substring(
							StorageUtils.storagePaths.get(i).length());
					break;
				}
			}
			for (int i = 0; i < count; i++) {
				if (isCancelled()) {
					return null;
				}
				String bucketId = null;
				// A single storage uses the bucket's own id. Otherwise the id is generated from
				// each root path, and a storage whose id generation throws is skipped.
				if (count == 1) {
					bucketId = bucket.getBucketId();
				} else {
					try {
						String path = StorageUtils.storagePaths.get(i)
								+ relativePath;
						bucketId = String.valueOf(MediaQueries
								.generateBucketId(path));
					} catch (Exception ex) {
					}
				}
				if (bucketId != null) {
					Cursor cursor = MediaQueries
							.buildVisualQueryTask(1, bucketId,
									Video.PROJECTION, null, null)
							.runQuery(contentResolver);
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						do {
							// Cancellation is checked for every row, and the cursor is closed
							// before returning null.
							if (isCancelled()) {
								cursor.close();
								return null;
							}
							Video item = new Video(-1);
							item.populate(cursor);
							items.add(item);
						} while (cursor.moveToNext());
					}
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			if (items.size() > 0) {
				// Videos from all storages are merged and sorted by title, so the saved index
				// refers to this sorted order.
				Collections.sort(items, ParentMediaPreview.TITLE_COMPARATOR);
			}
			return items;
		}

		@Override
		protected void onPostExecute(List<Video> results) {
			progressBar.setVisibility(View.GONE);
			// Clearing loadTask marks that no load is running for the media receiver. A cancelled
			// task does not reach this method.
			loadTask = null;
			videos = results;
			if (videos != null && videos.size() > 0) {
				int index = KidPreferences.getIntPreference(
						VideoPlayerPreviewActivity.this, activeKid,
						bucket.getBucketId(), 0);
				// A saved index beyond the current list, for example after files were deleted,
				// falls back to the first video.
				if (index >= videos.size()) {
					index = 0;
				}
				playItem(index, true, 0);
			} else {
				// With no videos the screen goes back to folder selection.
				restartWithTheme("video_player_folder_select");
			}
		}
	}

	/**
	 * Rows reuse their views through ViewHolder. The playing row gets the selected background, and
	 * every other row gets its title ellipsis set back to END, so the marquee set on click stays
	 * only on the current row.
	 */
	private class VideoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return videos == null ? 0 : videos.size();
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
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.listview_video_item, parent, false);
				holder = new ViewHolder();
				holder.thumbnail = (ImageView) convertView
						.findViewById(R.id.iv_thumbnail);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.txt_video_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position == currentIndex) {
				convertView
						.setBackgroundResource(R.drawable.ic_xuanze);
			} else {
				convertView.setBackgroundResource(0);
				holder.titleView.setEllipsize(TruncateAt.END);
			}
			Video video = videos.get(position);
			Bitmap bitmap = video.getThumbnail(VideoPlayerPreviewActivity.this);
			if (bitmap != null) {
				holder.thumbnail.setImageBitmap(bitmap);
			} else {
				// Falls back to the load-failed image when no thumbnail bitmap is returned.
				holder.thumbnail.setImageResource(R.drawable.image_load_fail);
			}
			holder.titleView.setText(video.getTitle());
			return convertView;
		}
	}

	/**
	 * In landscape the list sits to the right of the preview with all four margins, and the
	 * preview takes a fixed width. In portrait the list sits below a full-width preview with no
	 * top margin.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int musicSongListBottomMargin = this.getResources()
				.getDimensionPixelSize(R.dimen.music_song_list_bottom_margin);
		int musicSongListLeftMargin = this.getResources()
				.getDimensionPixelSize(R.dimen.music_song_list_left_margin);
		int musicSongListRightMargin = this.getResources()
				.getDimensionPixelSize(R.dimen.music_song_list_right_margin);
		int musicSongListTopMargin = this.getResources()
				.getDimensionPixelSize(R.dimen.music_song_list_top_margin);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.flyt_preview);
			layoutParams.setMargins(musicSongListLeftMargin,
					musicSongListTopMargin, musicSongListRightMargin,
					musicSongListBottomMargin);
			playlistContainer.setLayoutParams(layoutParams);
			
			// Edits the preview's existing layout params object in place instead of creating a new
			// one.
			layoutParams = (LayoutParams) previewContainer.getLayoutParams();
			layoutParams.width = getResources().getDimensionPixelSize(R.dimen.video_player_preview_window_width);
			layoutParams.height = LayoutParams.MATCH_PARENT;
			layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.music_song_list_right_margin);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.flyt_preview);
			layoutParams.setMargins(musicSongListLeftMargin, 0,
					musicSongListRightMargin, musicSongListBottomMargin);
			playlistContainer.setLayoutParams(layoutParams);

			layoutParams = (LayoutParams) previewContainer.getLayoutParams();
			layoutParams.width = LayoutParams.MATCH_PARENT;
			layoutParams.height = LayoutParams.WRAP_CONTENT;
			layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.music_song_list_top_margin);
			layoutParams.leftMargin = 0;
		}
	}

	/**
	 * Repeats the portrait branch of onConfigurationChanged for the first layout. In landscape it
	 * leaves the inflated layout unchanged.
	 */
	private void applyPortraitLayout() {
		if (isPortrait()) {
			int margin = this.getResources().getDimensionPixelSize(R.dimen.music_song_list_bottom_margin);
			int leftMargin = this.getResources().getDimensionPixelSize(R.dimen.music_song_list_left_margin);
			int rightMargin = this.getResources().getDimensionPixelSize(R.dimen.music_song_list_right_margin);
			int topMargin = this.getResources().getDimensionPixelSize(R.dimen.music_song_list_top_margin);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.flyt_preview);
			layoutParams.setMargins(leftMargin, 0, rightMargin, margin);
			playlistContainer.setLayoutParams(layoutParams);

			layoutParams = (LayoutParams) previewContainer.getLayoutParams();
			layoutParams.width = LayoutParams.MATCH_PARENT;
			layoutParams.height = LayoutParams.WRAP_CONTENT;
			layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.music_song_list_top_margin);
			layoutParams.leftMargin = 0;
		}
	}
	
}
