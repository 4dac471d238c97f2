/*
 * Shows, as a grid, the video folders the active kid may open, and sends a tap to an empty-folder
 * screen or a preview screen. onCreate registers a receiver for media mount, removal and scanner
 * events, then starts BucketLoadTask. On a worker thread that task merges the database's enabled
 * folders with each kid's movies folder and with subfolders found by content queries, counts each
 * folder's videos and hands the list to the UI thread. ThumbnailLoadTask then finds one cover
 * video per folder, refreshing the grid after each one. Both tasks and FolderAdapter share the
 * buckets list and the bucketVideos map.
 */
package com.ralnoro.iwawahome2.apps.videoplayer;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.MediaBucket;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.MediaPathType;
import com.ralnoro.iwawahome2.media.Video;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VideoPlayerFolderSelectActivity extends ThemedHomeActivity implements TitleBar.OnBackClickListener {

    private static final String logTag = VideoPlayerFolderSelectActivity.class.getSimpleName();

    /**
     * The rows of the grid, indexed by position in both the adapter and the click handler. It is
     * cleared and filled only on the UI thread, but ThumbnailLoadTask iterates it from a worker
     * thread.
     */
    private List<MediaBucket> buckets = new LinkedList<MediaBucket>();

    /**
     * Cover videos keyed by the path queried first for a bucket, which getView looks up with
     * bucket.getPath(). Each list holds at most one video that has a thumbnail.
     */
    private HashMap<String, List<Video>> bucketVideos = new HashMap<String, List<Video>>();

    /**
     * Read once in initData. queryBuckets calls equals on it, so a null id would throw inside the
     * loader.
     */
    private String activeKidId;

    private TitleBar titleBar;
    private GridView gridView;
    private FolderAdapter folderAdapter;
    private ProgressBar progressBar;
    private ContentResolver contentResolver;
    /**
     * References to the running tasks, so the receiver and onDestroy can cancel them. Each is set
     * to null when its task finishes or is cancelled here.
     */
    private BucketLoadTask bucketLoader = null;
    private ThumbnailLoadTask thumbnailLoader = null;

    @Override
    public boolean onBackClick() {
        // Back in the title bar behaves like the system back key, which finishes the activity.
        onBackPressed();
        return false;
    }

    //receiver media change action.
    private BroadcastReceiver mediaChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                // Loads still running are dropped; the new task's onPreExecute clears the current
                // lists before it queries again.
                if (bucketLoader != null) {
                    bucketLoader.cancel(true);
                }
                if (thumbnailLoader != null) {
                    thumbnailLoader.cancel(true);
                }
                bucketLoader = new BucketLoadTask();
                bucketLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (bucketLoader != null) {
                    bucketLoader.cancel(true);
                    bucketLoader = null;
                }

                if (thumbnailLoader != null) {
                    thumbnailLoader.cancel(true);
                    thumbnailLoader = null;
                }

                //bucketVideos init
                bucketVideos.clear();
                buckets.clear();
                //refresh view
                folderAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.VISIBLE);

                // The filter admits only mounted, unmounted, removed and bad-removal actions here,
                // so every non-mount action drops the volume's path from the storage list.
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    StorageUtils.addStorage(intent.getData().getPath());
                } else {
                    StorageUtils.removeStorage(intent.getData().getPath());
                }
            }
            Log.d(logTag, "media change receiver: " + action);
        }
    };

    private int columnCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_video_folder_selection);

        // Must run before initViews, which sets the adapter created here on the grid. It also
        // fills StorageUtils.storagePaths, which both loaders index from 0.
        initData();

        initViews();

        //register MEDIA mount or un-mount broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Media broadcasts carry a file: URI as data, and a filter with no data scheme would not
        // match them.
        intentFilter.addDataScheme("file");
        registerReceiver(mediaChangeReceiver, intentFilter);

        // The first load. Later loads come only from scanner-finished broadcasts.
        bucketLoader = new BucketLoadTask();
        bucketLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver is unregistered before the tasks are cancelled, so no broadcast can start a
        // new task after this point. cancel(true) also interrupts the worker, and the loops check
        // isCancelled to stop early.
        unregisterReceiver(mediaChangeReceiver);

        if (bucketLoader != null) {
            bucketLoader.cancel(true);
            bucketLoader = null;
        }

        if (thumbnailLoader != null) {
            thumbnailLoader.cancel(true);
            thumbnailLoader = null;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void initData() {
        activeKidId = getDatabase().getActiveKidId();
        folderAdapter = new FolderAdapter();
        this.contentResolver = this.getContentResolver();

        // Fills the storage path list that every later path computation starts from.
        StorageUtils.determineStorageOptions(this);
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        // The title comes from the "app_name" extra, passed through getName.
        titleBar.setTitleText(getName(getIntent().getStringExtra("app_name")));
        titleBar.setOnBackClickListener(this);
        progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
        gridView = (GridView) this.findViewById(R.id.grdv_folders);

        updateColumnCount();
        gridView.setNumColumns(this.columnCount);
        gridView.setAdapter(folderAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MediaBucket bucket = buckets.get(position);
                // A folder counted at zero opens the empty screen with only its name. Any other
                // folder opens the preview with the whole bucket as an extra.
                if (bucket.getMediaCount() == 0) {
                    Intent intent = ActivityRouter.getIntent(VideoPlayerFolderSelectActivity.this, "video_player_empty");
                    intent.putExtra(MediaPathType.FOLDERNAME.toString(), bucket.getBucketDisplayName());
                    startActivity(intent);
                    transitionAnimation();
                } else {
                    Intent intent = ActivityRouter.getIntent(VideoPlayerFolderSelectActivity.this, "video_player_preview");
                    intent.putExtra("video_bucket",bucket);
                    intent.putExtra(MediaPathType.FOLDERNAME.toString(), bucket.getBucketDisplayName());
                    startActivity(intent);
                    transitionAnimation();
                }
            }
        });
    }

    /**
     * Portrait gives 2 columns and landscape 4. It is computed only once, in initViews.
     */
    private void updateColumnCount() {
        if (isPortrait())
            columnCount = 2;
        else
            columnCount = 4;
    }

    /**
     * Binds each bucket to a cell with its name, its count in brackets and a cover. getItem and
     * getItemId return placeholders, so the click handler reads buckets directly.
     */
    private class FolderAdapter extends BaseAdapter {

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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Cells are recycled. Child views are looked up once and kept in the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.gridview_media_folder_item, parent,
                        false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.txt_name);
                holder.countView = (TextView) convertView.findViewById(R.id.txt_count);
                holder.coverView = (ImageView) convertView.findViewById(R.id.iv_cover);
                holder.maskView = (ImageView) convertView.findViewById(R.id.iv_mask);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if(isGamedroid()){
                holder.nameView.setTextSize(getResources().getDimension(R.dimen.parent_internet_column1_textsize));
                holder.countView.setTextSize(getResources().getDimension(R.dimen.parent_internet_column1_textsize));
            }
            MediaBucket bucket = buckets.get(position);
            holder.nameView.setText(bucket.getBucketDisplayName());
            holder.countView.setText("(" + bucket.getMediaCount() + ")");
            Context context = getApplicationContext();
            // Until ThumbnailLoadTask stores a video for this path, the cell shows the placeholder
            // drawable. The thumbnail is fetched again here on the UI thread.
            List<Video> videos = bucketVideos.get(bucket.getPath());
            if (videos != null && videos.size() > 0) {
                holder.coverView.setImageBitmap(videos.get(0).getThumbnail(context));
            } else {
                holder.coverView.setImageResource(R.drawable.ic_shipinqueshi);
            }
            holder.maskView.setVisibility(View.GONE);
            return convertView;
        }

        private class ViewHolder {
            public TextView nameView;
            public TextView countView;
            public ImageView coverView;
            public ImageView maskView;
        }
    }

    /**
     * Builds the full folder list off the UI thread and then starts thumbnail loading.
     */
    private class BucketLoadTask extends AsyncTask<Void, Void, List<MediaBucket>> {

        @Override
        protected void onPreExecute() {
            //clear old data
            bucketVideos.clear();
            buckets.clear();
            //refresh view
            folderAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<MediaBucket> doInBackground(Void... arg0) {
            return queryBuckets();
        }

        @Override
        protected void onPostExecute(List<MediaBucket> buckets) {
            showBuckets(buckets);
        }

        /**
         * The resulting order is the active kid's movies folder, then other kids' movies folders
         * that exist in the database, then the public movies folder, then every other folder
         * sorted by name. Only the first entry is kept when its count is zero.
         */
        protected List<MediaBucket> queryBuckets() {
            long shd = System.currentTimeMillis();
            List<MediaBucket> mediaDirs = getDatabase().getKidMedia(activeKidId,
                    AccessStatus.ENABLE.toString());

            // Enabled database folders keyed by lowercase path, so matching ignores case. Entries
            // are removed as they are placed, and whatever is left forms the sorted tail.
            HashMap<String, MediaBucket> mediaMap = new HashMap<String, MediaBucket>();
            if (mediaDirs != null && mediaDirs.size() > 0) {
                for (MediaBucket dir : mediaDirs) {
                    mediaMap.put(dir.getPath().toLowerCase(), dir);
                }
            }

            // DCIM, music and pictures folders, both the per-kid and the public ones, are removed
            // from the map and never listed.
            String[] systemDirs = new String[]{StorageEnvironment.dirDcim, StorageEnvironment.dirMusic, StorageEnvironment.dirPictures};

            List<MediaBucket> buckets = new LinkedList<MediaBucket>();
            String path = null;
            List<Kid> kids = getDatabase().loadKids();
            if (kids != null) {
                String kidName = null;
                String displayName = null;
                String videoFormat = getString(R.string.user_video);
                for (Kid kid : kids) {
                    if (isCancelled()) {
                        return null;
                    }
                    kidName = kid.getName();
                    // The trailing separator is part of the key, so a database path matches only
                    // if it also ends with one.
                    path = StorageEnvironment.getKidDirectory(StorageUtils.storagePaths.get(0), kidName, StorageEnvironment.dirMovies).getAbsolutePath() + File.separator;
                    MediaBucket kidBucket = null;
                    try {
                        // If formatting the name with the kid's name fails, the bucket falls back
                        // to the plain movies directory name.
                        displayName = activeKidId.equals(kid.getId()) ? getString(R.string.my_video)
                                : String.format(videoFormat, kidName);
                    } catch (Exception e) {
                        // string format errors, ignore it, use default display name
                        displayName = StorageEnvironment.dirMovies;
                        e.printStackTrace();
                    }

                    String keyPath = path.toLowerCase();
                    // An existing database entry is reused and renamed. The active kid always gets
                    // a bucket, created with RECURSION type and count 0 when missing. Other kids
                    // without an entry get no bucket.
                    if (mediaMap.containsKey(keyPath)) {
                        kidBucket = mediaMap.get(keyPath);
                        kidBucket.setBucketDisplayName(displayName);
                        mediaMap.remove(keyPath);
                    } else {
                        if (activeKidId.equals(kid.getId())) {
                            String bucketId = String.valueOf(MediaQueries.generateBucketId(path));
                            kidBucket = new MediaBucket(null, bucketId, displayName,
                                    StorageEnvironment.dirMovies, path, MediaPathType.RECURSION.toString(), 0);
                        }
                    }

                    if (kidBucket != null) {
                        // Bit 8 marks kid buckets. Later loops test it to query the same relative
                        // folder on every storage path, and only on the first path for other
                        // buckets.
                        kidBucket.setMediaType(8);
                        // current kid folder first
                        if (activeKidId.equals(kid.getId())) {
                            // Inserting at index 0 keeps the active kid first whatever the kid
                            // order is.
                            buckets.add(0, kidBucket);
                        } else {
                            buckets.add(kidBucket);
                        }
                    }

                    //remove similar paths from media map
                    for (String systemDir : systemDirs) {
                        path = StorageEnvironment.getKidDirectory(StorageUtils.storagePaths.get(0), kidName, systemDir).getAbsolutePath() + File.separator;
                        path = path.toLowerCase();
                        if (mediaMap.containsKey(path)) {
                            mediaMap.remove(path);
                        }
                    }
                }
            }

            for (String systemDir : systemDirs) {
                path = StorageEnvironment.getPublicDirectory(StorageUtils.storagePaths.get(0), systemDir).getAbsolutePath() + File.separator;
                path = path.toLowerCase();
                if (mediaMap.containsKey(path)) {
                    mediaMap.remove(path);
                }
            }

            // The public movies folder is listed only if the database has it enabled, placed after
            // the kid buckets.
            path = StorageEnvironment.getPublicDirectory(StorageUtils.storagePaths.get(0), StorageEnvironment.dirMovies).getAbsolutePath() + File.separator;
            path = path.toLowerCase();
            if (mediaMap.containsKey(path)) {
                MediaBucket publicBucket = mediaMap.get(path);
                publicBucket.setBucketDisplayName(getString(R.string.public_video));
                buckets.add(publicBucket);
                mediaMap.remove(path);
            }

            // From here on, path holds the first storage root, which discovered folders are
            // remapped onto.
            path = StorageUtils.storagePaths.get(0);
            // Discovers subfolders of each placed bucket. samePath is the bucket path relative to
            // the first root it starts with. For example, with roots /r0 and /r1, bucket
            // /r0/k/Movies/ gives /k/Movies/, and /r1/k/Movies/ is scanned too.
            for (MediaBucket bucket : buckets) {
                if (isCancelled()) {
                    return null;
                }
                String keyPath = bucket.getPath();
                String samePath = "";
                for (String paths : StorageUtils.storagePaths) {
                    if (keyPath.startsWith(paths)) {
                        samePath = bucket.getPath().substring(paths.length());
                        break;
                    }
                }
                for (String paths : StorageUtils.storagePaths) {
                    if (isCancelled()) {
                        return null;
                    }
                    String storagePath = paths + samePath;

                    // Column 1 of each row is parsed into the folder that holds the file.
                    Cursor cursor = MediaQueries.buildFileQueryTask(1,
                            storagePath, Video.BUCKET_PROJECTION, null, null).runQuery(
                            contentResolver);

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            if (isCancelled()) {
                                cursor.close();
                                return null;
                            }
                            String mediaPath = MediaQueries.parsePath(cursor.getString(1));
                            // Files directly in the scanned folder are skipped. Each deeper folder
                            // becomes one NORMAL bucket remapped onto root 0, so
                            // /r1/k/Movies/Trip/ and /r0/k/Movies/Trip/ collapse to the same key.
                            // A key already in the map keeps its existing bucket.
                            if (!storagePath.equalsIgnoreCase(mediaPath)) {
                                String title = MediaQueries.parseBucketName(mediaPath);
                                // map the folder onto the first storage path
                                mediaPath = path + mediaPath.substring(paths.length());

                                if (!mediaMap.containsKey(mediaPath.toLowerCase())) {
                                    String bucketid = String.valueOf(MediaQueries.generateBucketId(mediaPath));
                                    MediaBucket folderBucket = new MediaBucket(null, bucketid, title, StorageEnvironment.dirMovies,
                                            mediaPath, MediaPathType.NORMAL.toString(), 0);
                                    // A subfolder inherits the parent's type, so a kid folder's
                                    // subfolders are also counted across all storages.
                                    folderBucket.setMediaType(bucket.getMediaType());
                                    mediaMap.put(mediaPath.toLowerCase(), folderBucket);
                                }
                            }

                        } while (cursor.moveToNext());
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // Buckets without bit 8 stop after the first storage path.
                    if ((bucket.getMediaType() & 8) == 0x0) {
                        break;
                    }
                }
            }

            // The unplaced database folders and the discovered subfolders, sorted by name, follow
            // the fixed entries.
            List<MediaBucket> list = new ArrayList<MediaBucket>(mediaMap.values());
            Collections.sort(list, ParentMediaActivity.BUCKET_NAME_COMPARATOR);
            buckets.addAll(list);
            long shd1 = System.currentTimeMillis();
            Log.d(logTag, "load use time0: " + (shd1 - shd) + "ms");
            list = new ArrayList<MediaBucket>();
            int index = 0;
            // Counts the videos of each bucket. Each storage variant's count is added to the
            // bucket through addMediaCount. A variant whose bucket id cannot be generated is
            // skipped and adds nothing.
            for (MediaBucket dir : buckets) {
                if (isCancelled()) {
                    return null;
                }
                String samePath = null;
                for (String paths : StorageUtils.storagePaths) {
                    if (dir.getPath().startsWith(paths)) {
                        samePath = dir.getPath().substring(paths.length());
                        break;
                    }
                }
                int loops = ((dir.getMediaType() & 8) == 0x0) ? 1
                        : StorageUtils.storagePaths.size();
                String dirPath;
                String bucket_id = null;
                for (int i = 0; i < loops; i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    // A single-loop bucket is counted at its own path. A kid bucket is counted at
                    // each root plus samePath.
                    dirPath = (loops == 1) ? dir.getPath() : (StorageUtils.storagePaths.get(i) + samePath);
                    bucket_id = null;
                    try {
                        bucket_id = String.valueOf(MediaQueries.generateBucketId(dirPath));
                    } catch (Exception e) {
                        continue;
                    }
                    if (bucket_id == null) {
                        continue;
                    }
                    int mediaCount = MediaQueries.getVisualMediaCount(contentResolver,
                            1, bucket_id);
                    dir.addMediaCount(mediaCount);
                }
                // the first bucket is always shown, the others only when they hold videos
                if ((index == 0) || dir.getMediaCount() > 0) {
                    list.add(dir);
                }
                index++;
            }
            long shd2 = System.currentTimeMillis();
            Log.d(logTag, "load use time1: " + (shd2 - shd) + "ms");
            // Only the filtered list is returned. showBuckets appends it to the field that
            // onPreExecute cleared.
            return list;
        }

        protected void showBuckets(List<MediaBucket> buckets) {
            // Runs on the UI thread from onPostExecute. The spinner is hidden and the loader
            // reference is released before thumbnails start.
            progressBar.setVisibility(View.GONE);

            VideoPlayerFolderSelectActivity.this.buckets.addAll(buckets);
            folderAdapter.notifyDataSetChanged();

            bucketLoader = null;

            // load thumbnails after the adapter is notified.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    thumbnailLoader = new ThumbnailLoadTask();
                    thumbnailLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

    }

    /**
     * For each bucket, finds a video whose thumbnail is available and publishes progress after
     * each find, so covers appear one folder at a time.
     */
    private class ThumbnailLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            return loadVideosForBuckets();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            clearThumbnailLoader(aVoid);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            refreshAdapter(values);
        }

        /**
         * Returns as soon as one video with a thumbnail is found per bucket. Buckets with no such
         * video get no map entry and keep the placeholder cover.
         */
        protected Void loadVideosForBuckets() {
            List<Video> videos = null;
            Context context = getApplicationContext();
            String rootStoragePath = StorageUtils.storagePaths.get(0);
            for (MediaBucket bucket : buckets) {
                if (isCancelled()) {
                    break;
                }
                videos = new ArrayList<Video>();
                String folderPath = null;
                String samePath = null;
                String firstPath = null;
                int loops = ((bucket.getMediaType() & 8) == 0x0) ? 1
                        : StorageUtils.storagePaths.size();
                for (int i = 0; i < loops; i++) {
                    // samePath is needed only when more than one storage path is searched. A
                    // single-loop bucket uses its own path directly.
                    if (bucket.getPath().startsWith(StorageUtils.storagePaths.get(i))) {
                        samePath = bucket.getPath().substring(
                                StorageUtils.storagePaths.get(i).length());
                        break;
                    }
                }

                int count = 0;
                for (int i = 0; i < loops; i++) {
                    if (isCancelled()) {
                        return null;
                    }

                    folderPath = (loops == 1) ? bucket.getPath()
                            : (StorageUtils.storagePaths.get(i) + samePath);
                    if (i == 0) {
                        // The map key is the first variant, root 0 plus samePath for kid buckets,
                        // which equals bucket.getPath() when the bucket lies under root 0.
                        firstPath = new String(folderPath);
                    }

                    Cursor cursor = MediaQueries.buildFileQueryTask(1,
                            folderPath, Video.PROJECTION, null, null).runQuery(contentResolver);

                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            if (isCancelled()) {
                                cursor.close();
                                return null;
                            }

                            String filepath = MediaQueries.parsePath(cursor.getString(1));

                            // Only files directly in the folder can become its cover, because
                            // subfolders have their own buckets.
                            if (filepath.equalsIgnoreCase(folderPath)) {
                                if (addVideoWithThumbnail(cursor, context, videos)) {
                                    count++;
                                    // Stops at the first row that yields a thumbnail, so the
                                    // stored list never holds more than one video.
                                    break;
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (count > 0) {
                        bucketVideos.put(firstPath, videos);
                        // onProgressUpdate runs on the UI thread and calls notifyDataSetChanged,
                        // so getView picks up the new cover.
                        publishProgress();
                        // The remaining storage variants of this bucket are not searched once a
                        // cover is found.
                        break;
                    }
                }
            }
            return null;
        }

        protected void refreshAdapter(Void... params) {
            //notify view to update.
            folderAdapter.notifyDataSetChanged();
        }

        /**
         * Runs only on normal completion. On cancel the caller sets the reference to null itself.
         */
        protected void clearThumbnailLoader(Void param) {
            thumbnailLoader = null;
        }

        /**
         * Builds a Video from the current cursor row, and adds it to the list only when a
         * thumbnail can be produced for it.
         */
        private boolean addVideoWithThumbnail(Cursor cursor, Context context, List<Video> videos) {
            boolean res = false;
            // copy data from cursor to new object.
            Video video = new Video(-1l);
            video.populate(cursor);
            if (video.getThumbnail(context) != null) {
                res = true;
                videos.add(video);
            }
            return res;
        }
    }

}
