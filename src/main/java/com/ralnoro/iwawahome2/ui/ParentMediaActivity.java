/*
 * Lets a parent see every folder that holds images, videos or audio, and choose per folder whether
 * the kid passed in the intent may use it. onCreate registers a storage broadcast receiver and
 * starts MediaLoadTask. That task merges MediaStore query results with the folders saved in the
 * database into the shared buckets list that MediaAdapter draws. Checkbox changes only alter the
 * in-memory buckets; onPause writes them back to the database, and onMediaDeleted prunes folders
 * the preview has emptied. Mount, unmount and removal broadcasts clear the list and update
 * StorageUtils, and a scanner-finished broadcast reloads it.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.MediaBucket;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.MediaPathType;
import com.ralnoro.iwawahome2.media.Image;
import com.ralnoro.iwawahome2.media.Song;
import com.ralnoro.iwawahome2.media.Video;
import com.ralnoro.iwawahome2.utils.MediaQueries;
import com.ralnoro.iwawahome2.utils.StorageEnvironment;
import com.ralnoro.iwawahome2.utils.StorageUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParentMediaActivity extends AdSupportActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		ParentMediaPreview.MediaDeletedListener,
		TitleBar.OnBackClickListener {

	private static final String logTag = ParentMediaActivity.class
			.getSimpleName();

	private ListView listView;
	private View progressContainer;

	private ContentResolver contentResolver;
	private MediaAdapter adapter;
	/**
	 * The running load, or null; it is cleared when the load finishes or is cancelled, so onStop
	 * and the receiver only cancel a live task.
	 */
	private MediaLoadTask loadTask;

	private ParentMediaPreview preview;
	/**
	 * Rows shown by MediaAdapter, in display order; onPostExecute replaces the whole list, while
	 * onPause, onMediaDeleted and the receiver read or change it on the main thread.
	 */
	private List<MediaBucket> buckets = new ArrayList<MediaBucket>();
	/**
	 * Whose access is being edited; it is read from the intent in onCreate and needed by every row
	 * and by the load, so nothing else is set up when it is absent.
	 */
	private Kid kid;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The checkbox tag is the row's bucket; the new status is only recorded in memory and
		// reaches the database in onPause. Binding in getView can also land here through
		// setChecked, which then writes back the status the row shows.
		MediaBucket bucket = (MediaBucket) buttonView.getTag();
		if (bucket != null) {
			String status = isChecked ? AccessStatus.ENABLE.toString()
					: AccessStatus.DISABLE.toString();
			bucket.addOrAlterAuthStatus(kid.getId(), status);
		}
	}

	@Override
	public void onClick(View v) {
		// Posting defers the popup to the view's message queue, so it is built after the current
		// click dispatch has returned.
		v.post(new Runnable() {
			public void run() {
				showPopupMenu(v);
			}
		});
	}

	private void showPopupMenu(View anchor) {
		// The anchor's tag is the row's bucket, set in getView. The first item of the inflated
		// menu is greyed out for a bucket with no media; opening hands the bucket to the preview
		// overlay, and any other item is reported as unhandled.
		final MediaBucket bucket = (MediaBucket) anchor.getTag();
		PopupMenu popupMenu = new PopupMenu(this, anchor);
		popupMenu.getMenuInflater().inflate(R.menu.parent_media_popup,
				popupMenu.getMenu());
		if (bucket.getMediaCount() == 0) {
			popupMenu.getMenu().getItem(0).setEnabled(false);
		}

		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						boolean handled = false;
						switch (item.getItemId()) {
						case R.id.menu_open:
							preview.setMediaBucket(bucket);
							preview.show();
							handled = true;
							break;
						}
						return handled;
					};
				});

		popupMenu.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parent_media);
		kid = getIntent().getParcelableExtra("kid");
		// Without a kid the page redirects and returns before any views, receiver or load exist,
		// which onDestroy relies on.
		if (kid == null) {
			goToPage("parent_homepage");
		} else {
			initData();
			initViews();
			onViewsInitialized();

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);

			// Media broadcasts carry the mount point as a file URI; a filter without a data scheme
			// would match none of them, and the receiver reads that path from getData().
			filter.addDataScheme("file");

			registerReceiver(mediaReceiver, filter);

			loadTask = new MediaLoadTask();
			// Runs on the shared thread pool rather than the serial default executor, so it does
			// not wait behind other AsyncTasks.
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Persists every bucket on each pause: one with a real id is updated; otherwise the id
		// returned by insertMedia is stored on it, so the next pause updates instead of inserting
		// again.
		if (buckets != null) {
			for (MediaBucket bucket : buckets) {
				if (bucket.getId() != null
						&& !bucket.getId().equals(DatabaseManager.defaultId)) {
					getDatabase().updateMedia(bucket);
				} else {
					bucket.setId(getDatabase().insertMedia(bucket));
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		ImageLoader.getInstance().stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			// Cancelling with interruption lets doInBackground stop at its next isCancelled check;
			// onPostExecute then never runs. A load left running while the screen is stopped
			// fills the list for its return.
			loadTask.cancel(true);
			loadTask = null;
		}
		// the receiver is only registered when a kid was passed in
		if (kid != null) {
			unregisterReceiver(mediaReceiver);
		}
	}

	@Override
	public boolean onBackClick() {
		// A showing preview swallows the title bar back click and false is returned; otherwise
		// true goes back to TitleBar.
		if (preview.isShowing()) {
			preview.dismiss();
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		if (preview.isShowing()) {
			preview.dismiss();
		} else {
			goToPage("parent_homepage");
		}
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView icon;
		TextView nameText;
		TextView pathText;
		CheckBox authBox;
		ImageView overflowButton;
	}

	/**
	 * Reads the outer buckets field on every call, so replacing or editing that list only needs
	 * notifyDataSetChanged; getItem returns null, so rows reach their bucket through view tags
	 * instead.
	 */
	private class MediaAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return buckets.size();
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
				convertView = getLayoutInflater().inflate(
						R.layout.listview_parent_media_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.txt_name);
				holder.pathText = (TextView) convertView
						.findViewById(R.id.txt_path);
				holder.authBox = (CheckBox) convertView
						.findViewById(R.id.chk_auth);
				// Listeners are attached once per inflated row; binding below only swaps tags, so
				// recycled rows need no new listeners.
				holder.authBox.setOnCheckedChangeListener(ParentMediaActivity.this);
				holder.overflowButton = (ImageView) convertView
						.findViewById(R.id.iv_overflow);
				holder.overflowButton.setOnClickListener(ParentMediaActivity.this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MediaBucket bucket = (MediaBucket) buckets.get(position);
			String count = "(" + bucket.getMediaCount() + ")";
			holder.nameText.setText(bucket.getBucketDisplayName() + count);
			if (bucket.getPathShow() != null) {
				holder.pathText.setText(bucket.getPathShow());
			} else {
				holder.pathText.setText(bucket.getPath());
			}
			// Tags are set before setChecked, so any change callback that binding triggers is
			// applied to this row's bucket, not to the one the recycled view showed before.
			holder.authBox.setTag(bucket);
			holder.overflowButton.setTag(bucket);

			// The icon and path arrays are matched by index: entry i of paths gets icon i.
			int[] resources = { R.drawable.ic_xiangce,
					R.drawable.ic_shipin,
					R.drawable.ic_yinyue,
					R.drawable.ic_tuku };
			String[] paths = { StorageEnvironment.dirDcim,
					StorageEnvironment.dirMovies,
					StorageEnvironment.dirMusic,
					StorageEnvironment.dirPictures };
			String status = bucket.getAuthStatus(kid.getId());
			// Only an explicit ENABLE, in any letter case, checks the box; null or any other
			// status leaves it unchecked.
			if (status != null
					&& status.equalsIgnoreCase(AccessStatus.ENABLE.toString())) {
				holder.authBox.setChecked(true);
			} else {
				holder.authBox.setChecked(false);
			}
			boolean isMovableBox = true;
			int imageId = R.drawable.ic_morenwenjian;
			// A bucket whose path equals one of this kid's fixed folders on the first storage gets
			// that folder's icon and a disabled checkbox, since the load always enables those
			// folders. Paths are compared ignoring case, with the trailing separator the load also
			// appends; for example the kid's DCIM path matches index 0 and shows ic_xiangce.
			for (int i=0; i<paths.length;i++) {
				String p = StorageEnvironment.getKidDirectory(StorageUtils.storagePaths.get(0), kid.getName(), paths[i]).getAbsolutePath() + File.separator;
				if (p.equalsIgnoreCase(bucket.getPath())) {
					isMovableBox = false;
					imageId = resources[i];
				}
			}
			if (!isMovableBox) {
				holder.authBox.setEnabled(false);
			} else {
				holder.authBox.setEnabled(true);
			}
			
			// Only if no kid folder matched, a public folder on the first storage picks the icon
			// but leaves the checkbox enabled; any other bucket keeps ic_morenwenjian.
			if (imageId == R.drawable.ic_morenwenjian) {
				for (int i=0; i<paths.length;i++) {
					String p = StorageEnvironment.getPublicDirectory(StorageUtils.storagePaths.get(0), paths[i]).getAbsolutePath() + File.separator;
					if (p.equalsIgnoreCase(bucket.getPath())) {
						imageId = resources[i];
					}
				}
			}
			holder.icon.setImageResource(imageId);
			
			return convertView;
		}

	}

	/**
	 * Builds the bucket list off the main thread; it returns null as soon as it sees cancellation.
	 */
	private class MediaLoadTask extends
			AsyncTask<Void, Void, List<MediaBucket>> {

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background work. The shown rows are saved first,
			// so the load reads the parent's latest choices, then they disappear behind the
			// progress view at once.
			getDatabase().insertMediaList(buckets);
			buckets.clear();
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.GONE);
			progressContainer.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<MediaBucket> doInBackground(Void... params) {
			// The storage roots are read from a copy, since a media broadcast may change the
			// shared list on the main thread while this load runs.
			List<String> roots = new ArrayList<String>(StorageUtils.storagePaths);

			// map collects buckets that have media in this scan; mapDB holds saved buckets not yet
			// matched. Both are keyed by lower-cased folder path, so folders differing only in
			// case merge into one bucket.
			Map<String, MediaBucket> map = new HashMap<>();
			Map<String, MediaBucket> mapDB = new HashMap<String, MediaBucket>();

			List<MediaBucket> list = getDatabase().loadAllMedia(true);
			if (list != null) {
				for (MediaBucket bucket : list) {
					mapDB.put(bucket.getPath().toLowerCase(), bucket);
				}
			}

			// 图片
			Cursor cursor = MediaQueries.buildQueryTask(2,
					Image.BUCKET_PROJECTION, null, null).runQuery(contentResolver);
			// Empty or missing cursors skip the loop; moveToFirst is only called once the count is
			// known to be above zero.
			if (cursor != null && cursor.getCount() > 0) {
				int idxPath = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int idxBucketId = cursor
						.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				int idxBucketName = cursor
						.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				cursor.moveToFirst();
				do {
					// Checked per row, so a cancelled load stops early and still closes its
					// cursor.
					if (isCancelled()) {
						cursor.close();
						return null;
					}
					String path = cursor.getString(idxPath);
					String parsedPath = MediaQueries.parsePath(path);
					String key = parsedPath.toLowerCase();
					MediaBucket bucket;
					// A saved bucket met for the first time has its stored count reset to 1 and
					// then counts up with the scan, and it moves from mapDB to map, so it is
					// neither deleted later nor matched twice. An unsaved folder becomes a new
					// bucket with a null id, which onPause inserts.
					if (map.containsKey(key)) {
						map.get(key).incMediaCount();
					} else if (mapDB.containsKey(key)) {
						bucket = mapDB.get(key);
						bucket.setMediaCount(1);
						bucket.setMediaType(2);
						map.put(key, bucket);
						mapDB.remove(key);
					} else {
						String name = cursor.getString(idxBucketName);
						bucket = new MediaBucket(null,
								cursor.getString(idxBucketId),
								name,
								name,
								parsedPath,
								MediaPathType.NORMAL.toString(), 1);
						bucket.setMediaType(2);
						map.put(key, bucket);
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}

			// 视频
			cursor = MediaQueries.buildQueryTask(1,
					Video.BUCKET_PROJECTION, null, null).runQuery(contentResolver);
			if (cursor != null && cursor.getCount() > 0) {
				int idxPath = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int idxBucketId = cursor
						.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				int idxBucketName = cursor
						.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				cursor.moveToFirst();
				do {
					if (isCancelled()) {
						cursor.close();
						return null;
					}
					String path = cursor.getString(idxPath);
					String parsedPath = MediaQueries.parsePath(path);
					String key = parsedPath.toLowerCase();
					MediaBucket bucket;
					// A folder already found by the image query keeps its count, adds the videos
					// to it and then gets setMediaType(4).
					if (map.containsKey(key)) {
						bucket = map.get(key);
						bucket.incMediaCount();
						bucket.setMediaType(4);
					} else if (mapDB.containsKey(key)) {
						bucket = mapDB.get(key);
						bucket.setMediaCount(1);
						bucket.setMediaType(4);
						map.put(key, bucket);
						mapDB.remove(key);
					} else {
						String name = cursor.getString(idxBucketName);
						bucket = new MediaBucket(null,
								cursor.getString(idxBucketId),
								name,
								name,
								parsedPath,
								MediaPathType.NORMAL.toString(), 1);
						bucket.setMediaType(4);
						map.put(key, bucket);
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}

			// 音频
			cursor = MediaQueries.buildQueryTask(0,
					Song.PATH_PROJECTION, null, null).runQuery(contentResolver);
			if (cursor != null && cursor.getCount() > 0) {
				int idxData = cursor
						.getColumnIndex(MediaStore.Audio.Media.DATA);

				cursor.moveToFirst();
				do {
					if (isCancelled()) {
						cursor.close();
						return null;
					}
					String path = cursor.getString(idxData);
					String parsedPath = MediaQueries.parsePath(path);
					String key = parsedPath.toLowerCase();
					MediaBucket bucket;
					if (map.containsKey(key)) {
						bucket = map.get(key);
						bucket.incMediaCount();
						bucket.setMediaType(1);
					} else if (mapDB.containsKey(key)) {
						bucket = mapDB.get(key);
						bucket.setMediaCount(1);
						bucket.setMediaType(1);
						map.put(key, bucket);
						mapDB.remove(key);
					} else {
						// Audio rows carry only a file path, so the bucket id is generated from
						// the folder path and the name is parsed from the file path.
						String bucketName = MediaQueries.parseBucketName(path);
						bucket = new MediaBucket(null,
								String.valueOf(MediaQueries
										.generateBucketId(parsedPath)), bucketName,
								bucketName, parsedPath,
								MediaPathType.NORMAL.toString(), 1);
						bucket.setMediaType(1);
						map.put(key, bucket);
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}

			// Adds eight fixed folders: for each of the four dirPaths, first the kid's copy (j ==
			// 0), then the public copy (j == 1). The title arrays line up with dirPaths by index.
			List<MediaBucket> mediaBuckets = new ArrayList<>();
			int[] dirAllTitleResources = { R.string.user_album,
					R.string.user_music, R.string.user_pictures,
					R.string.user_video };
			int[] dirPublicTitleResources = { R.string.public_album,
					R.string.public_music, R.string.public_pictures,
					R.string.public_video };
			String[] dirPaths = { StorageEnvironment.dirDcim,
					StorageEnvironment.dirMusic,
					StorageEnvironment.dirPictures,
					StorageEnvironment.dirMovies };
			for (int i = 0; i < dirPaths.length; i++) {
				String dirTitle = getString(dirAllTitleResources[i]);

				for (int j = 0; j < 2; j++) {
					if (isCancelled()) {
						return null;
					}
					MediaBucket bucket = null;
					String dirPathShow="";
					String dirPathCurrent="";
					// Every storage root contributes to one bucket: k == 0 finds or makes it, and
					// later roots add their counts. For example, roots labelled Internal and SD
					// give pathShow "[Internal&SD]" followed by the folder path below the first
					// root.
					for (int k = 0; k < roots.size(); k++) {
						if(isCancelled()){
							return null;
						}
						String dirPath;
						if (j == 0) {
							dirPath = StorageEnvironment
									.getKidDirectory(roots.get(k),
											kid.getName(), dirPaths[i])
									.getAbsolutePath() + File.separator;
						} else {
							dirPath = StorageEnvironment
									.getPublicDirectory(roots.get(k), dirPaths[i])
									.getAbsolutePath() + File.separator;
						}

						int count = 0;

						// The album index counts both the image and the video query; the other
						// indexes count one query each.
						switch (i) {
						case 0:
							count = MediaQueries.getMediaFileCount(
									contentResolver, 2, dirPath)
									+ MediaQueries.getMediaFileCount(
											contentResolver,
											1, dirPath);
							break;
						case 1:
							count = MediaQueries.getMediaFileCount(
									contentResolver, 0, dirPath);
							break;
						case 2:
							count = MediaQueries.getMediaFileCount(
									contentResolver, 2, dirPath);
							break;
						case 3:
							count = MediaQueries.getMediaFileCount(
									contentResolver, 1, dirPath);
							break;
						}

						String key = dirPath.toLowerCase();
						
						// The fixed folder takes over a scanned or saved bucket at the same path,
						// renamed and marked RECURSION, or a new one is made. Removing it from map
						// or mapDB keeps it out of the normal list and out of the deletions below.
						if (k == 0) {
							String name;
							if (j == 0) {
								try {
									// dirTitle is a format string filled with the kid's name; if
									// formatting throws, the plain dirPaths value becomes the
									// name.
									name = String.format(dirTitle, kid.getName());
								} catch (Exception e) {
									e.printStackTrace();
									name = dirPaths[i];
								}
							} else {
								name = getString(dirPublicTitleResources[i]);
							}
							// Each fixed type (14, 9, 10, 12) has the 8 bit set, which
							// onMediaDeleted tests to keep these rows even when empty; the public
							// copy calls unsetMediaType(8) below.
							int type = 8;
							switch (i) {
							case 0:
								type = 14;
								break;
							case 1:
								type = 9;
								break;
							case 2:
								type = 10;
								break;
							case 3:
								type = 12;
								break;
							}
							if (map.containsKey(key)) {
								bucket = map.get(key);
								bucket.setBucketDisplayName(name);
								bucket.setPathType(MediaPathType.RECURSION.toString());
								map.remove(key);
							} else if (mapDB.containsKey(key)) {
								bucket = mapDB.get(key);
								bucket.setBucketDisplayName(name);
								bucket.setPathType(MediaPathType.RECURSION.toString());
								mapDB.remove(key);
							} else {
								bucket = new MediaBucket(null,
										String.valueOf(MediaQueries
												.generateBucketId(dirPath)), name,
										dirPaths[i], dirPath,
										MediaPathType.RECURSION.toString(), 0);
							}
							// The stored count is replaced with the first root's fresh count.
							bucket.setMediaCount(count);
							bucket.setMediaType(type);
							dirPathShow = "["+StorageUtils.storageLabels.get(roots.get(k));
							// Path below the storage root; for example root /mnt/a and dirPath
							// /mnt/a/x/DCIM/ give /x/DCIM/.
							dirPathCurrent = dirPath.substring(roots.get(k).length());
							if (j == 0) {
								// The kid's own folders are always enabled for that kid, which
								// matches the disabled checkbox in getView.
								bucket.addOrAlterAuthStatus(kid.getId(), AccessStatus.ENABLE.toString());
							} else {
								bucket.unsetMediaType(8);
								// public directories only use the first storage
								break;
							}
						} else {
							// Scanned folders whose path contains this root's folder path are
							// dropped from map, so they are not listed again beside the merged
							// bucket.
							bucket.addMediaCount(count);

							ArrayList<String> temp = new ArrayList<String>(map.keySet());
							for (String str : temp) {
								if (str.contains(key)) {
									map.remove(str);
								}
							}
							dirPathShow += "&"+StorageUtils.storageLabels.get(roots.get(k));
						}
					}
					
					dirPathShow += "]"+dirPathCurrent;
					bucket.setPathShow(dirPathShow);

					mediaBuckets.add(bucket);
				}
			}

			// Saved buckets left in mapDB matched neither a scanned nor a fixed folder, so their
			// rows and kid access entries are deleted.
			if (mapDB.size() > 0) {
				Collection<MediaBucket> buckets = mapDB.values();
				for (MediaBucket bucket : buckets) {
					if (isCancelled()) {
						return null;
					}
					getDatabase().deleteMedia(bucket.getId());
					getDatabase().deleteMediaAuthKids(bucket.getId());
				}
			}

			// Scanned folders whose path contains a fixed folder's path are removed, so subfolders
			// of the fixed folders are not listed on their own.
			for (MediaBucket bucket : mediaBuckets) {
				String key = bucket.getPath().toLowerCase();

				ArrayList<String> temp = new ArrayList<String>(map.keySet());
				for (String str : temp) {
					if (isCancelled()) {
						return null;
					}
					if (str.contains(key)) {
						map.remove(str);
					}
				}
			}

			// The remaining scanned folders are sorted by display name and appended after the
			// fixed folders.
			List<MediaBucket> normalBuckets = new ArrayList<>(map.values());

			Collections.sort(normalBuckets, BUCKET_NAME_COMPARATOR);
			
			for (MediaBucket bucket : normalBuckets) {
				// The first storage root that prefixes the path is replaced by its label; for
				// example /mnt/a/y/ under a root labelled Internal shows [Internal]/y/. With no
				// matching root, pathShow is not set here and getView shows the raw path.
				for(String dirPath:roots){
					if (bucket.getPath().startsWith(dirPath)) {
						String dirPathCurrent = bucket.getPath().substring(dirPath.length());
						bucket.setPathShow("["+StorageUtils.storageLabels.get(dirPath)+"]"+dirPathCurrent);
						break;
					}
				}
			}
			mediaBuckets.addAll(normalBuckets);

			return mediaBuckets;
		}

		@Override
		protected void onPostExecute(List<MediaBucket> result) {
			// Clearing loadTask marks that no load is running; buckets is replaced by the result,
			// and the adapter picks it up on notifyDataSetChanged.
			loadTask = null;
			buckets = result;
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
			progressContainer.setVisibility(View.GONE);
		}

	}

	@Override
	public void onMediaDeleted(MediaBucket bucket) {
		// Called by the preview after deletions. An emptied bucket closes the preview; if its type
		// lacks the 8 bit, it is deleted from the database when it has a real id and dropped from
		// the list, while fixed folders stay at zero. The adapter is refreshed in every case so
		// the shown count follows.
		if (bucket.getMediaCount() == 0) {
			preview.dismiss();
			if ((bucket.getMediaType() & 8) == 0) {
				if (bucket.getId() != null
						&& !bucket.getId().equals(DatabaseManager.defaultId)) {
					getDatabase().deleteMediaAuthKids(bucket.getId());
					getDatabase().deleteMedia(bucket.getId());
				}
				buckets.remove(bucket);
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void initData() {
		adapter = new MediaAdapter();
		contentResolver = getContentResolver();

		// Fills StorageUtils.storagePaths and labels, which both getView and the load read, so it
		// runs before the views and the load exist.
		StorageUtils.determineStorageOptions(this);
	}

	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Scanner finished starts a new load. Any other action dismisses the preview, cancels
			// the load, clears the list behind the progress view and adds or removes the storage
			// root from the intent's path. The list stays hidden until a later scanner-finished
			// broadcast reloads it.
			if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				loadTask = new MediaLoadTask();
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				if (preview.isShowing()) {
					preview.dismiss();
				}
				if (loadTask != null) {
					loadTask.cancel(true);
					loadTask = null;
				}
				buckets.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				progressContainer.setVisibility(View.VISIBLE);
				
				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					StorageUtils.addStorage(intent.getData().getPath());
				} else {
					StorageUtils.removeStorage(intent.getData().getPath());
				}
			}
			logMessage("action: " + intent.getAction());
		}
	};

	private void initViews() {
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setMode(4);
		titleBar.setTitle1Text(kid.getName());
		titleBar.setOnBackClickListener(this);
		listView = (ListView) findViewById(R.id.lst_media);
		listView.setAdapter(adapter);
		preview = (ParentMediaPreview) findViewById(R.id.preview);
		preview.setOnMediaDeletedListener(this);
		progressContainer = findViewById(R.id.progressContainer);
	}

	private void logMessage(String msg) {
		Log.d(logTag, msg);
	}
	
	/**
	 * Last orientation handled; starting undefined makes the first configuration change always
	 * rebuild.
	 */
	private int orientation = Configuration.ORIENTATION_UNDEFINED;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation) {
			// A new adapter makes the list inflate fresh rows for the new configuration. The first
			// visible row and its offset are then restored, with the offset reduced by
			// listview_top_padding before use.
			int first = listView.getFirstVisiblePosition();
			View firstView = listView.getChildAt(0);

			int offet = firstView != null ? firstView.getTop()
					: 0;
			offet -= getResources().getDimensionPixelSize(
					R.dimen.listview_top_padding);
			adapter = new MediaAdapter();
			listView.setAdapter(adapter);
			listView.setSelectionFromTop(first, offet);

			preview.invalidate();

			orientation = newConfig.orientation;
		}
	}

	/**
	 * Orders by display name with a Collator for the default locale, so names sort by language
	 * rules rather than by char code.
	 */
	public static final Comparator<MediaBucket> BUCKET_NAME_COMPARATOR = new Comparator<MediaBucket>() {

		private final Collator collator = Collator.getInstance();

		public int compare(MediaBucket object1, MediaBucket object2) {
			return collator.compare(object1.getBucketDisplayName(),
					object2.getBucketDisplayName());
		}
	};

}
