/*
 * Shows a grid of the music folders the active kid may open, and starts the player (or an
 * empty-folder screen) when one is tapped. onCreate builds the views and starts BucketLoadTask,
 * which works on a background thread: it merges database-enabled folders, per-kid music folders,
 * the public music folder and subfolders found by media queries, counts the songs directly in each
 * folder and drops empty ones. When it finishes it fills the shared buckets list and starts
 * CoverLoadTask, which stores one covered song per folder in coversByPath and refreshes the grid
 * each time. onStart reads MusicService so the adapter can animate the playing folder, and a
 * broadcast receiver reacts to storage and media-scanner events.
 */
package com.ralnoro.iwawahome2.apps.music;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.MediaBucket;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.MediaPathType;
import com.ralnoro.iwawahome2.media.Song;
import com.ralnoro.iwawahome2.ui.ParentMediaActivity;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;
import com.ralnoro.iwawahome2.ui.TitleBar;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.MediaQueries;
import com.ralnoro.iwawahome2.utils.StorageEnvironment;
import com.ralnoro.iwawahome2.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * @brief Activity to choice folder where stores song's info.
 */
public class FolderSelectActivity extends ThemedHomeActivity implements TitleBar.OnBackClickListener {

    /**
     * Log tag for the two load-timing messages and for each storage broadcast received.
     */
    private final static String TAG3 = FolderSelectActivity.class.getSimpleName();

    /**
     * Container of buckets
     */
    private List<MediaBucket> buckets = new LinkedList<MediaBucket>();

    /**
     * the adapter for grid view
     */
    private FolderAdapter adapter;

    /**
     * {@link ContentResolver}
     */
    private ContentResolver contentResolver;

    /**
     * current bucket
     */
    private MediaBucket playingBucket;

    /**
     * if media service is playing
     */
    private boolean playing;

    /**
     * current index
     */
    private int selectedIndex = -1;

    /**
     * the progress bar shown while loading
     */
    private ProgressBar progressBar;

    /**
     * Grid view widget
     */
    private GridView gridView;

    /**
     * The current kid's id
     */
    private String kidId;

    /**
     * Back clicks on this title bar reach onBackClick, which runs the same path as the hardware
     * back key.
     */
    private TitleBar titleBar;

    /**
     * Order matters here: stopHideBarsTimer creates the adapter, kidId and contentResolver before
     * showPermissionDialog gives the adapter to the grid and before the load task reads them. The
     * receiver is registered before loading starts, so a scan that finishes during the first load
     * still triggers a reload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set Activity Volume Stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The layout must be set before showPermissionDialog looks up the title bar, progress bar
        // and grid view.
        setContentView(R.layout.activity_music_folder_selection);
        // Also prepares StorageUtils before either load task reads StorageUtils.storagePaths,
        // whose first entry is treated as the main storage root throughout.
        stopHideBarsTimer();

        showPermissionDialog();

        // register sd state change receiver
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Storage broadcasts carry a file: data URI, and an IntentFilter with no data scheme does
        // not match intents that carry data, so without this line none of the actions above would
        // arrive.
        iFilter.addDataScheme("file");
        registerReceiver(mediaReceiver, iFilter);

        bucketLoadTask = new BucketLoadTask();
        // The thread-pool executor lets this task run beside other AsyncTasks instead of queuing
        // behind them on the serial default executor.
        bucketLoadTask.executeOnExecutor(BucketLoadTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Playback state is read each time the activity becomes visible, because the player screen
     * opened from here can change it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playingBucket = null;
        playing = false;
        // Resetting to -1 makes getView search again for the row of the playing bucket on its next
        // bind.
        selectedIndex = -1;
        if (MusicService.hasInstance()) {
            MediaBucket tempBucket = MusicService.getInstance().getCurrentMedia();
            playingBucket = tempBucket;

            // Only bit value 2 of the service state is tested; if it is set, the selected row's
            // mask animation runs.
            playing = (MusicService.getInstance().getState() & 2) != 0;
        }

        // Rebinds the visible rows so that the mask and animation match the state just read.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the shared ImageLoader's work while this screen is hidden.
        ImageLoader.getInstance().stop();
    }

    /**
     * Cancelling with interruption lets both tasks leave early, because their loops check
     * isCancelled between cursor rows. Clearing the fields keeps later code from touching a
     * finished task.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mediaReceiver);

        if (bucketLoadTask != null) {
            bucketLoadTask.cancel(true);
            bucketLoadTask = null;
        }

        if (coverLoadTask != null) {
            coverLoadTask.cancel(true);
            coverLoadTask = null;
        }
    }

    /**
     * Leaving the folder list sends a stop request to any running MusicService before the activity
     * closes, so playback does not continue.
     */
    @Override
    public void onBackPressed() {
        if (MusicService.hasInstance()) {
            MusicService.getInstance().processStopRequest();
        }

        finish();
    }

    /**
     * Reads the active kid id from the database, which filters the enabled folders and picks the
     * "my music" entry. It also creates the adapter and content resolver, and sets up storage
     * options in StorageUtils.
     */
    private void stopHideBarsTimer() {
        kidId = getDatabase().getActiveKidId();
        adapter = new FolderAdapter();
        contentResolver = getContentResolver();
        StorageUtils.determineStorageOptions(this);
    }

    /**
     * Binds the title bar, progress bar and grid. The title comes from the "app_name" extra passed
     * through getName.
     */
    private void showPermissionDialog() {
        titleBar = (TitleBar)findViewById(R.id.title_bar);
        titleBar.setTitleText(getName(getIntent().getStringExtra("app_name")));
        titleBar.setOnBackClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        gridView = (GridView) findViewById(R.id.grdv_folders);
        // The column count must be computed before setNumColumns reads it. It is computed only
        // once, here.
        updateColumnCount();
        gridView.setNumColumns(columnCount);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes buckets directly. The adapter's getCount is buckets.size(),
                // so grid positions and list indexes stay aligned.
                MediaBucket bucket = buckets.get(position);
                // Only the first loaded folder can have zero songs, because loadBuckets keeps
                // index 0 even when it is empty. Tapping it stops any running service and opens
                // the "music_empty" route instead of the player.
                if (bucket.getMediaCount() == 0) {
                    if (MusicService.hasInstance()) {
                        stopService(new Intent(FolderSelectActivity.this, MusicService.class));
                    }

                    Intent tempIntent = ActivityRouter.getIntent(FolderSelectActivity.this, "music_empty");
                    tempIntent.putExtra(MediaPathType.FOLDERNAME.toString(), bucket.getBucketDisplayName());
                    startActivity(tempIntent);
                } else {
                    Intent intent = ActivityRouter.getIntent(FolderSelectActivity.this, "music_player");
                    intent.putExtra(MediaPathType.FOLDERNAME.toString(), bucket.getBucketDisplayName());
                    // The whole bucket is passed as the "media" extra, so the player receives its
                    // path and type. This putExtra overload requires MediaBucket to be Parcelable
                    // or Serializable.
                    intent.putExtra("media", bucket);
                    startActivity(intent);
                    transitionAnimation();
                }
            }
        });
    }

    /**
     * Update the column counts for grid view
     */
    private void updateColumnCount() {
        // Portrait shows two columns and landscape shows four.
        if (isPortrait()) {
            columnCount = 2;
        } else {
            columnCount = 4;
        }
    }

    /**
     * The adapter for Grid View
     */
    private class FolderAdapter extends BaseAdapter {
        private DisplayMetrics metrics;

        /**
         * The grid always reflects the shared buckets list. Every change to that list is followed
         * by notifyDataSetChanged on the UI thread.
         */
        @Override
        public int getCount() {
            return buckets.size();
        }

        /**
         * The click listener reads buckets by position, so items are not fetched through getItem
         * or getItemId.
         */
        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Uses the ViewHolder pattern: views are looked up once per inflated row, then reused
         * through the tag when the grid recycles the row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.gridview_media_folder_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.txt_name);
                viewHolder.countView = (TextView) convertView.findViewById(R.id.txt_count);
                viewHolder.coverView = (ImageView) convertView.findViewById(R.id.iv_cover);
                viewHolder.maskView = (ImageView) convertView.findViewById(R.id.iv_mask);
                // The playing animation is set as the mask background only when a row is inflated.
                // Recycled rows keep it, which is why the cast to AnimationDrawable below holds.
                viewHolder.maskView.setBackgroundResource(R.drawable.anim_music_playing);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            metrics = getResources().getDisplayMetrics();
            // On that device type, both labels use the one-column text size dimension.
            if (isGamedroid()) {
                viewHolder.nameView.setTextSize(getResources().getDimension(R.dimen.parent_internet_column1_textsize));
                viewHolder.countView.setTextSize(getResources().getDimension(R.dimen.parent_internet_column1_textsize));
            }

            MediaBucket bucket = buckets.get(position);
            viewHolder.nameView.setText(bucket.getBucketDisplayName());
            viewHolder.countView.setText("(" + bucket.getMediaCount() + ")");

            Context appContext = getApplicationContext();
            // Covers are keyed by the bucket path. CoverLoadTask stores each under the first
            // folder it queried, which for both single-root and all-root buckets equals
            // bucket.getPath(). Until a cover is found, the placeholder icon is shown.
            List<Song> tSongs = coversByPath.get(bucket.getPath());
            if (tSongs != null && tSongs.size() > 0) {
                viewHolder.coverView.setImageBitmap(tSongs.get(0).getCover(appContext));
            } else {
                viewHolder.coverView.setImageResource(R.drawable.ic_biaoshi);
            }

            // check playing bucket position once
            if (selectedIndex == -1 && playingBucket != null
                    && playingBucket.getBucketId().equals(buckets.get(position).getBucketId())) {
                selectedIndex = position;
            }

            // The drawable travels with a recycled view, so rows that are not selected must stop
            // it explicitly. Otherwise a reused view would keep animating in the wrong position.
            AnimationDrawable animDrawable = (AnimationDrawable) viewHolder.maskView.getBackground();
            if (position == selectedIndex) {
                viewHolder.maskView.setVisibility(View.VISIBLE);
                if (playing) {
                    if (!animDrawable.isRunning()) {
                        animDrawable.start();
                    }
                } else {
                    if (animDrawable.isRunning()) {
                        animDrawable.stop();
                    }
                }
            } else {
                if (animDrawable.isRunning()) {
                    animDrawable.stop();
                }
                viewHolder.maskView.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches the four child views of one grid cell, stored in the cell's tag.
         */
        private class ViewHolder {
            public TextView nameView, countView;
            public ImageView coverView, maskView;
        }
    }

    /**
     * the cover's container
     */
    private HashMap<String, List<Song>> coversByPath = new HashMap<String, List<Song>>();

    /**
     * the container to mark if the album has cover
     */
    private HashMap<Long, Boolean> albumHasCover = new HashMap<Long, Boolean>();

    /**
     * task to load cover
     */
    private CoverLoadTask coverLoadTask = null;

    /**
     * To load music cover
     */
    private class CoverLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on a background thread and only writes coversByPath and the album-cover cache.
         */
        @Override
        protected Void doInBackground(Void... params) {
            return loadCovers(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onCoversLoaded(result);
        }

        /**
         * Runs on the UI thread after each publishProgress, so covers appear one folder at a time
         * rather than all at the end.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            refreshAdapter(values);
        }

        /**
         * Searches each folder for one song whose album has a cover. A bucket with media-type bit
         * 8 set is searched at the same relative path under every storage root, and others only at
         * their own path. For example, with roots "/mnt/sdcard" and "/mnt/ext" and path
         * "/mnt/sdcard/x/Music/", subPath is "/x/Music/", and the folders queried are
         * "/mnt/sdcard/x/Music/" and then "/mnt/ext/x/Music/". The search stops at the first root
         * that yields a covered song.
         */
        protected Void loadCovers(Void... params) {
            Context appContext = FolderSelectActivity.this.getApplicationContext();
            String dcimPath = StorageUtils.storagePaths.get(0);

            for (MediaBucket bucket : buckets) {
                if (this.isCancelled()) {
                    break;
                }

                String subPath = null;
                try {
                    // If the bucket path does not start with the first root, substring may throw;
                    // the error is printed and subPath stays null.
                    subPath = bucket.getPath().substring(dcimPath.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int validCount = 0;
                String video_covers_key = null;
                List<Song> covers = new ArrayList<Song>();
                int folderCount = (bucket.getMediaType() & 8) == 0 ? 1 : StorageUtils.storagePaths
                        .size();
                for (int i = 0; i < folderCount; i++) {
                    if (this.isCancelled()) {
                        return null;
                    }

                    String db_like_path = null;
                    if (folderCount == 1) {
                        db_like_path = bucket.getPath();
                    } else {
                        db_like_path = StorageUtils.storagePaths.get(i) + subPath;
                    }

                    if (i == 0) {
                        // The key comes from the first root's folder, so it matches
                        // bucket.getPath(), the key the adapter uses, even when the cover is found
                        // under a later root.
                        video_covers_key = new String(db_like_path);
                    }

                    // In this projection, column 1 is read as the file path and column 5 as the
                    // album id.
                    Cursor cursor = MediaQueries.buildFileQueryTask(0,
                            db_like_path, Song.PROJECTION, null, null).runQuery(contentResolver);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        do {
                            if (this.isCancelled()) {
                                cursor.close();
                                return null;
                            }

                            String real_file = cursor.getString(1);
                            // Only rows whose folder, derived by parsePath, equals the queried
                            // folder are used. Files in deeper subfolders are ignored here, as
                            // they are when counting.
                            if (MediaQueries.parsePath(real_file).equalsIgnoreCase(db_like_path)) {
                                if (addAlbumSong(cursor, appContext, covers)) {
                                    validCount++;
                                    // One covered song is enough for a folder, so scanning its
                                    // cursor ends at the first success.
                                    break;
                                }
                            }
                        } while (cursor.moveToNext());
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    // Publishing per folder triggers a grid refresh. The break skips the remaining
                    // roots once this folder has a cover.
                    if (validCount > 0) {
                        coversByPath.put(video_covers_key, covers);
                        publishProgress();
                        break;
                    }
                }
            }

            return null;
        }

        protected void refreshAdapter(Void... values) {
            adapter.notifyDataSetChanged();
        }

        protected void onCoversLoaded(Void result) {
            coverLoadTask = null;
        }

        /**
         * add a song to album song list
         */
        private boolean addAlbumSong(Cursor cursor, Context context, List<Song> results) {
            // if the certain album has no cover, to do nothing.
            long albumId = cursor.getLong(5);
            // albumHasCover caches each album's result across all folders of this task and of
            // later loads, because it is never cleared. An album known to lack a cover is rejected
            // without building a Song.
            if (albumHasCover.containsKey(albumId) && !albumHasCover.get(albumId)) {
                return false;
            }

            // if the album of the song is already in result list, do nothing.
            boolean inList = false;
            // Keeps each album at most once in a folder's list.
            for (Song album : results) {
                if (albumId == album.getAlbumId()) {
                    inList = true;
                    break;
                }
            }

            // to check if the song has a cover, or if has been populate once,
            // use the already-saved result to add song.
            if (!inList) {
                Song song = new Song(-1);
                song.populate(cursor);

                // A cached true skips decoding the cover again. Otherwise getCover decides, and
                // its answer is cached as true or false for every later song of that album.
                if (albumHasCover.containsKey(albumId)) {
                    results.add(song);
                    return true;
                } else {
                    if (song.getCover(context) != null) {
                        results.add(song);
                        albumHasCover.put(albumId, true);
                        return true;
                    } else {
                        albumHasCover.put(albumId, false);
                    }
                }
            }

            return false;
        }
    }

    /**
     * task to load buckets
     */
    private BucketLoadTask bucketLoadTask = null;

    /**
     * Async task child class to load buckets.
     */
    private class BucketLoadTask extends AsyncTask<Void, Void, List<MediaBucket>> {

        @Override
        protected List<MediaBucket> doInBackground(Void... params) {
            return loadBuckets(params);
        }

        @Override
        protected void onPostExecute(List<MediaBucket> result) {
            onBucketsLoaded(result);
        }

        /**
         * Runs on the UI thread before the background load. The shared lists are emptied here, so
         * the grid shows nothing and the spinner shows while the new list is built.
         */
        @Override
        protected void onPreExecute() {
            // clear all covers before (re)load covers
            coversByPath.clear();

            // remove all items before we load them from the users repo
            buckets.clear();
            adapter.notifyDataSetChanged();

            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Builds the folder list in four steps. It claims each kid's music folder and the public
         * music folder, drops picture and video folders, adds subfolders found on every storage
         * root, then counts songs and drops empty folders. All map keys are lower-cased full paths
         * ending in a separator, so lookups ignore case.
         */
        protected List<MediaBucket> loadBuckets(Void... params) {
            // get all music categories from database
            long timeStamp = System.currentTimeMillis();

            // Only media the database marks as enabled for the active kid takes part. Folders
            // missing from this map appear only if they are the active kid's own music folder or
            // are subfolders discovered below.
            List<MediaBucket> dbBackets = getDatabase().getKidMedia(kidId, AccessStatus.ENABLE.toString());
            HashMap<String, MediaBucket> bucketMap = new HashMap<String, MediaBucket>();
            if (dbBackets != null && dbBackets.size() > 0) {
                for (MediaBucket bucket : dbBackets) {
                    bucketMap.put(bucket.getPath().toLowerCase(), bucket);
                }
            }

            // DCIM, Movies and Pictures folders, for each kid and under the public root, are
            // removed from the map so they never show up as music folders.
            String[] excepts = { StorageEnvironment.dirDcim, StorageEnvironment.dirMovies,
                    StorageEnvironment.dirPictures };
            List<MediaBucket> temps = new LinkedList<MediaBucket>();
            List<Kid> kids = getDatabase().loadKids();
            if (kids != null) {
                String userMusic = getString(R.string.user_music);

                for (Kid kid : kids) {
                    if (this.isCancelled()) {
                        return null;
                    }

                    String kidName = kid.getName();

                    // Each kid's music folder is placed under the first storage root. The trailing
                    // separator makes the key comparable with the stored paths.
                    String path = StorageEnvironment
                            .getKidDirectory(StorageUtils.storagePaths.get(0), kidName, StorageEnvironment.dirMusic)
                            .getAbsolutePath()
                            + File.separator;
                    String tKey = path.toLowerCase();

                    String kidMusic = null;
                    try {
                        // The active kid's folder is labelled with my_music, and other kids'
                        // folders get user_music formatted with the kid's name. If formatting
                        // fails, the folder name dirMusic is shown instead.
                        if (kidId.equals(kid.getId())) {
                            kidMusic = getString(R.string.my_music);
                        } else {
                            kidMusic = String.format(userMusic, kidName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        kidMusic = StorageEnvironment.dirMusic;
                    }

                    MediaBucket bucket = null;
                    // Another kid's folder is listed only when enabled in the database. The active
                    // kid's folder is always listed, built fresh with a count of 0 and the
                    // RECURSION path type if the database has no entry for it.
                    if (bucketMap.containsKey(tKey)) {
                        bucket = bucketMap.get(tKey);
                        bucket.setBucketDisplayName(kidMusic);
                        bucketMap.remove(tKey);
                    } else if (kidId.equals(kid.getId())) {
                        // Add default my music anyway
                        String bucketId = String.valueOf(MediaQueries.generateBucketId(path));
                        bucket = new MediaBucket(null, bucketId, kidMusic, StorageEnvironment.dirMusic, path,
                                MediaPathType.RECURSION.toString(), 0);
                    }

                    if (bucket != null) {
                        // Bit 8 marks the folder to be searched under every storage root when
                        // finding subfolders, counting songs and loading covers. The active kid's
                        // folder goes to index 0, so it comes first and stays even when empty.
                        bucket.setMediaType(8);
                        if (kidId.equals(kid.getId())) {
                            temps.add(0, bucket);
                        } else {
                            temps.add(bucket);
                        }
                    }

                    for (int i = 0; i < excepts.length; i++) {
                        String pathExcept = StorageEnvironment
                                .getKidDirectory(StorageUtils.storagePaths.get(0), kidName, excepts[i])
                                .getAbsolutePath() + File.separator;
                        String tExcept = pathExcept.toLowerCase();
                        if (bucketMap.containsKey(tExcept)) {
                            bucketMap.remove(tExcept);
                        }
                    }
                }
            }

            for (int i = 0; i < excepts.length; i++) {
                String pathExcept = StorageEnvironment.getPublicDirectory(StorageUtils.storagePaths.get(0), excepts[i])
                        .getAbsolutePath()
                        + File.separator;
                String tExcept = pathExcept.toLowerCase();
                if (bucketMap.containsKey(tExcept)) {
                    bucketMap.remove(tExcept);
                }
            }

            String path = StorageEnvironment
                    .getPublicDirectory(StorageUtils.storagePaths.get(0), StorageEnvironment.dirMusic).getAbsolutePath()
                    + File.separator;
            String tKey = path.toLowerCase();
            // The public music folder is listed after the kid folders, under the public_music
            // label, and only if it is enabled in the database.
            if (bucketMap.containsKey(tKey)) {
                MediaBucket bucket = bucketMap.get(tKey);
                bucket.setBucketDisplayName(getString(R.string.public_music));
                temps.add(bucket);
                bucketMap.remove(tKey);
            }

            // For each fixed folder on every root, each file's folder, unless it is the top folder
            // itself, becomes a bucket re-based onto the first root. For example,
            // "/mnt/ext/x/Music/Pop" becomes "/mnt/sdcard/x/Music/Pop". The bucket is added only
            // if the map lacks that key, so enabled database entries win, and it inherits the
            // parent's media type.
            String dcimPath = StorageUtils.storagePaths.get(0);
            for (MediaBucket bucket : temps) {
                if (this.isCancelled()) {
                    return null;
                }

                String subPath = bucket.getPath().substring(dcimPath.length());
                for (String path2 : StorageUtils.storagePaths) {
                    if (this.isCancelled()) {
                        return null;
                    }

                    String folder = path2 + subPath;
                    Cursor cursor = MediaQueries.buildFileQueryTask(0, folder,
                            Song.PATH_PROJECTION, null, null).runQuery(contentResolver);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            if (this.isCancelled()) {
                                cursor.close();
                                return null;
                            }

                            String file = MediaQueries.parsePath(cursor.getString(1));
                            if (folder.equalsIgnoreCase(file)) {
                                continue;
                            }

                            String parent_file = path2;
                            String parent = dcimPath + file.substring(parent_file.length());
                            String tParent = parent.toLowerCase();
                            if (!bucketMap.containsKey(tParent)) {
                                String bucketId = String.valueOf(MediaQueries.generateBucketId(file));
                                String bucketName = MediaQueries.parseBucketName(file);
                                MediaBucket tempBucket = new MediaBucket(null, bucketId, bucketName,
                                        StorageEnvironment.dirMovies, parent, MediaPathType.NORMAL.toString(), 0);
                                tempBucket.setMediaType(bucket.getMediaType());
                                bucketMap.put(tParent, tempBucket);
                            }
                        } while (cursor.moveToNext());
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // Whatever is left in the map (unclaimed enabled folders plus discovered subfolders)
            // is sorted by name and appended after the fixed kid and public entries.
            List<MediaBucket> checkBuckets = new ArrayList<MediaBucket>(bucketMap.values());
            Collections.sort(checkBuckets, ParentMediaActivity.BUCKET_NAME_COMPARATOR);
            temps.addAll(checkBuckets);

            Log.d(TAG3, "loading using time0: " + (System.currentTimeMillis() - timeStamp) + "ms");

            // Counts only the files directly in each folder, across every root for bit-8 buckets.
            // For example, a folder with 3 songs on the first root and 2 on the second ends with a
            // count of 5.
            List<MediaBucket> result = new ArrayList<MediaBucket>();
            int index = 0;
            for (MediaBucket bucket : temps) {
                if (this.isCancelled()) {
                    return null;
                }

                String subPath = null;
                try {
                    subPath = bucket.getPath().substring(dcimPath.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int folderCount = (bucket.getMediaType() & 8) == 0 ? 1 : StorageUtils.storagePaths
                        .size();
                for (int i = 0; i < folderCount; i++) {
                    if (this.isCancelled()) {
                        return null;
                    }

                    // Reuses the path variable from the public-music step; that value is no longer
                    // needed here.
                    path = null;
                    if (folderCount == 1) {
                        path = bucket.getPath();
                    } else {
                        path = StorageUtils.storagePaths.get(i) + subPath;
                    }

                    Cursor cursor = MediaQueries.buildFileQueryTask(0, path,
                            Song.PROJECTION, null, null).runQuery(contentResolver);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            if (this.isCancelled()) {
                                cursor.close();
                                return null;
                            }

                            String file = cursor.getString(1);
                            if (MediaQueries.parsePath(file).equalsIgnoreCase(path)) {
                                bucket.incMediaCount();
                            }
                        } while (cursor.moveToNext());
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // The first entry is kept even with no songs, which is the case the click listener
                // sends to the empty-folder screen. Every other empty folder is dropped.
                if (index == 0 || bucket.getMediaCount() > 0) {
                    result.add(bucket);
                }
                index++;
            }

            Log.d(TAG3, "loading using time1: " + (System.currentTimeMillis() - timeStamp) + "ms");

            return result;
        }

        /**
         * Call the AsyncTask for covers
         */
        protected void onBucketsLoaded(List<MediaBucket> result) {
            progressBar.setVisibility(View.GONE);

            // add buckets to main list
            buckets.addAll(result);
            adapter.notifyDataSetChanged();

            bucketLoadTask = null;

            // This already runs on the UI thread, so runOnUiThread starts the cover task right
            // away. It begins only after buckets is filled, because loadCovers iterates that list.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Task to generate buckets' cover
                    coverLoadTask = new CoverLoadTask();
                    coverLoadTask.executeOnExecutor(CoverLoadTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    /**
     * {@link BroadcastReceiver} to handle sd status change events
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        // A finished media scan cancels both tasks and starts a fresh load. Any other storage
        // event cancels both tasks, empties the grid and shows the spinner, then updates
        // StorageUtils with the path from the intent's data URI. No reload is started for these events; the list stays empty until a
        // later scan-finished broadcast arrives.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                // Loads still running are dropped, so only the fresh load fills the list.
                if (bucketLoadTask != null) {
                    bucketLoadTask.cancel(true);
                }
                if (coverLoadTask != null) {
                    coverLoadTask.cancel(true);
                }
                bucketLoadTask = new BucketLoadTask();
                bucketLoadTask.executeOnExecutor(BucketLoadTask.THREAD_POOL_EXECUTOR);
            } else {
                if (bucketLoadTask != null) {
                    bucketLoadTask.cancel(true);
                    bucketLoadTask = null;
                }

                if (coverLoadTask != null) {
                    coverLoadTask.cancel(true);
                    coverLoadTask = null;
                }

                coversByPath.clear();
                buckets.clear();
                adapter.notifyDataSetChanged();

                progressBar.setVisibility(View.VISIBLE);

                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    StorageUtils.addStorage(intent.getData().getPath());
                } else {
                    StorageUtils.removeStorage(intent.getData().getPath());
                }
            }

            Log.d(TAG3, "media change receiver: " + action);
        }
    };

    /**
     * Set by updateColumnCount, either 2 or 4, before the grid reads it.
     */
    private int columnCount = 0;

    /**
     * Delegates to onBackPressed, so the title-bar back button also stops the music service and
     * finishes the activity.
     */
    @Override
    public boolean onBackClick() {
        onBackPressed();
        return false;
    }
}
