/*
 * Shows a grid of media folders for the active kid, built from the kid's enabled media buckets in
 * the database plus folders found on each storage. Each visit to the screen reloads the folder
 * list on the main thread. It then binds the list to a grid adapter and starts a background task
 * that makes missing video thumbnails and refreshes the grid when done. The galleryObjects list is
 * shared by the loader, the adapter, the thumbnail task and the media-scan handler. Storage mount
 * and unmount broadcasts update the storage list, and a finished media scan rebuilds the grid.
 * Tapping a folder opens GalleryActivity, either normally or as a picker whose result is passed
 * back to this screen's caller.
 */
package com.ralnoro.iwawahome2.apps.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.GalleryObject;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.MediaBucket;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.MediaPathType;
import com.ralnoro.iwawahome2.media.Image;
import com.ralnoro.iwawahome2.media.Video;
import com.ralnoro.iwawahome2.ui.ParentMediaActivity;
import com.ralnoro.iwawahome2.ui.TitleBar;
import com.ralnoro.iwawahome2.utils.BitmapUtils;
import com.ralnoro.iwawahome2.utils.MediaQueries;
import com.ralnoro.iwawahome2.utils.StorageEnvironment;
import com.ralnoro.iwawahome2.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class GalleryFolderActivity extends GalleryBaseActivity implements TitleBar.OnBackClickListener {
    /**
     * All kids from the database, loaded once in onCreate; each kid contributes its own picture
     * folders in loadFolders.
     */
    private List<Kid> kids;
    private GridView gridView;
    private int columnCount;
    /**
     * Refreshed from the database on every resume before folders are loaded; loadFolders compares
     * each kid's id against it.
     */
    private String activeKidId;
    private FolderAdapter adapter;
    private ThumbnailTask thumbnailTask;
    private ImageButton cameraButton2;
    /**
     * The rows shown by the grid, in display order. It is replaced wholesale by loadFolders and
     * briefly set to null by handler4, which is why getCount guards against null.
     */
    private ArrayList<GalleryObject> galleryObjects;
    /**
     * Launch mode read from the intent extras; 1012 switches the screen into a picker that hides
     * the camera, asks GalleryActivity for a result and changes which media-type bits buckets get.
     */
    private int source = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_folder);

        kids = getDatabase().loadKids();
        // getInt yields 0 for an absent key, so "parent_applications" is consulted only when
        // "select_background" is missing or zero. A launch with no extras at all throws here and
        // falls back to 0.
        try {
            source = getIntent().getExtras().getInt("select_background");
            if (source == 0) {
                source = getIntent().getExtras().getInt("parent_applications");
            }
        } catch (Exception e) {
            source = 0;
        }

        // Fills StorageUtils.storagePaths, which loadFolders indexes from 0 and therefore needs to
        // be non-empty.
        StorageUtils.determineStorageOptions(this);

        // Media broadcasts carry file: URIs, so the data scheme must be added or none of these
        // actions would match. The receiver is unregistered in onDestroy.
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_MOUNTED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        f.addAction(Intent.ACTION_MEDIA_REMOVED);
        f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        f.addDataScheme("file");
        registerReceiver(mediaReceiver, f);
    }

    @Override
    protected void onResume() {
        // Everything below reruns on each resume, so folders, adapter and thumbnails reflect media
        // added while the screen was hidden.
        super.onResume();
        startHideBarsTimer();
    }

    private void startHideBarsTimer() {
        // Must run first: it looks up gridView and sets its column count, which the next call
        // needs before it can attach an adapter.
        showPermissionDialog();

        stopHideBarsTimer();
        // The task reads galleryObjects, so it is started only after the folders have been loaded
        // on this thread.
        thumbnailTask = new ThumbnailTask();
        thumbnailTask.execute();
    }

    private void stopHideBarsTimer() {
        // Loads synchronously on the UI thread and then installs a fresh adapter, so every resume
        // rebuilds the grid from scratch.
        activeKidId = getDatabase().getActiveKidId();

        galleryObjects = loadFolders();

        adapter = new FolderAdapter();
        gridView.setAdapter(adapter);

        if (isPortrait()) {
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                GalleryObject galleryObject =  galleryObjects.get(position);
                Intent intent = new Intent(GalleryFolderActivity.this,
                        GalleryActivity.class);
                // Folders with no media do not pass their path as the intent type, so the next
                // screen gets no folder path for them.
                if (galleryObject.getMediaCount() == 0) {
                    intent.setType("");
                } else {
                    intent.setType(galleryObject.getPath());
                }
                intent.putExtra(MediaPathType.RECURSION.toString(),
                        galleryObject.getPathType());
                intent.putExtra("extra.media_type", galleryObject.getMediaType());
                intent.putExtra(MediaPathType.FOLDERNAME.toString(),
                        galleryObject.getBucketDisplayName());
                intent.putExtra("is_video",
                        galleryObject.getIsLastFileVideo().booleanValue());
                // In picker mode the result comes back through onActivityResult with the same
                // request code. Otherwise GalleryActivity starts in a new task and nothing is
                // returned.
                if (source == 1012) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("select_background", 1012);
                    GalleryFolderActivity.this.startActivityForResult(intent, 1012);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                transitionAnimation();
            }
        });
    }

    private void showPermissionDialog() {
        // The title comes from the "app_name" extra of the launching intent, passed through
        // getName.
        titleBar.setTitleText(getName(getIntent().getStringExtra("app_name")));

        gridView = (GridView) findViewById(R.id.gallery_folder_gridview);
        updateColumnCount();
        gridView.setNumColumns(columnCount);

        cameraButton2 = (ImageButton) findViewById(R.id.gallery_btn_camera);
        cameraButton2.setOnClickListener(cameraClickListener);

        // Picker mode has no camera shortcut; in every other mode the button launches the kid
        // camera.
        if (source == 1012) {
            cameraButton2.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBackClick() {
        onBackPressed();
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.gallery_btn_camera:
                    requestCameraPermissions();
                    break;
            }
        }
    };

    /**
     * Builds the ordered folder list in three groups. First come the kid picture folders, with the
     * active kid's two at the front. Next come the public picture folders, and last every
     * remaining database bucket sorted by name. Each bucket is then turned into a GalleryObject
     * holding a media count and the newest file as its cover. Video and music folders are dropped
     * from the database map so they never appear as extra rows.
     */
    private ArrayList<GalleryObject> loadFolders() {
        HashMap<String, MediaBucket> bucketHashMap = new HashMap<>();
        List<MediaBucket> mediaBuckets = getDatabase().getKidMedia(
                activeKidId, AccessStatus.ENABLE.toString());

        if (mediaBuckets != null && mediaBuckets.size() > 0) {
            for (MediaBucket bucket : mediaBuckets) {
                // Keys are lower-cased so folder paths match regardless of case. If two buckets
                // differ only in case, the later one overwrites the earlier.
                bucketHashMap.put(bucket.getPath().toLowerCase(), bucket);
            }
        }

        int[] albumStrs = {R.string.user_album, R.string.user_pictures};
        int[] albumStrsFirstKid = {R.string.my_album, R.string.my_pictures};

        String[] picDirs = {StorageEnvironment.dirDcim,
                StorageEnvironment.dirPictures};
        String[] videoDirs = {StorageEnvironment.dirMusic,
                StorageEnvironment.dirMovies};
        List<MediaBucket> kidBuckets = new LinkedList<>();
        if (kids != null) {
            for (Kid kid : kids) {
                for (int i = 0; i < picDirs.length; i++) {
                    String bucketDisplayName;
                    try {
                        // The active kid's folders use the plain "my" strings; other kids get a
                        // format string filled with their name. If formatting fails, the raw
                        // directory name is used as the label.
                        if (activeKidId.equals(kid.getId())) {
                            bucketDisplayName = getString(albumStrsFirstKid[i]);
                        } else {
                            bucketDisplayName = String.format(
                                    getString(albumStrs[i]), kid.getName());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        bucketDisplayName = picDirs[i];
                    }
                    String mediaPath = StorageEnvironment.getKidDirectory(
                            StorageUtils.storagePaths.get(0), kid.getName(),
                            picDirs[i]).getAbsolutePath()
                            + File.separator;

                    MediaBucket mediaBucket = null;
                    // A matched bucket is removed from the map so it is not listed again in the
                    // leftover group at the end.
                    if (bucketHashMap.containsKey(mediaPath.toLowerCase())) {
                        mediaBucket = bucketHashMap.get(mediaPath
                                .toLowerCase());
                        mediaBucket.setBucketDisplayName(bucketDisplayName);
                        bucketHashMap.remove(mediaPath.toLowerCase());
                    } else if (activeKidId.equals(kid.getId())) {
                        String bucketId = String.valueOf(MediaQueries
                                .generateBucketId(mediaPath));
                        mediaBucket = new MediaBucket(null, bucketId,
                                bucketDisplayName, picDirs[i], mediaPath,
                                MediaPathType.RECURSION.toString(), 0);
                    }

                    if (mediaBucket != null) {
                        // The type is a bit set read later: 10 has bit 8 set, so in picker mode
                        // the kid folder is searched on every storage. Otherwise it becomes 4,
                        // which lacks bit 8 but has bit 4. The folder is then searched only on its
                        // own path, but for videos as well as images.
                        mediaBucket.setMediaType(10);
                        if (source != 1012) {
                            mediaBucket.setMediaType(4);
                        }

                        if (activeKidId.equals(kid.getId())) {
                            // Inserting at index i keeps the active kid's two folders first, in
                            // order, whatever its place in kids. Example: kids A then B with B
                            // active gives [A0, A1], then [B0, A0, A1], then [B0, B1, A0, A1].
                            // Index i is always valid because B's bucket 0 is always added before
                            // its bucket 1.
                            kidBuckets.add(i, mediaBucket);
                        } else {
                            kidBuckets.add(mediaBucket);
                        }
                    }
                }

                for (int i = 0; i < videoDirs.length; i++) {
                    String mediaPath = StorageEnvironment.getKidDirectory(
                            StorageUtils.storagePaths.get(0), kid.getName(),
                            videoDirs[i]).getAbsolutePath()
                            + File.separator;
                    if (bucketHashMap.containsKey(mediaPath.toLowerCase())) {
                        bucketHashMap.remove(mediaPath.toLowerCase());
                    }
                }
            }
        }

        int[] publicStrs = {R.string.public_album, R.string.public_pictures};
        for (int i = 0; i < picDirs.length; i++) {
            int bucketDisplayName = publicStrs[i];
            String mediaPath = StorageEnvironment.getPublicDirectory(
                    StorageUtils.storagePaths.get(0), picDirs[i])
                    .getAbsolutePath()
                    + File.separator;
            if (bucketHashMap.containsKey(mediaPath.toLowerCase())) {
                MediaBucket mediaBucket = bucketHashMap.get(mediaPath
                        .toLowerCase());
                mediaBucket.setBucketDisplayName(getString(bucketDisplayName));
                // Public folders get 2 in picker mode, which has neither bit 4 nor bit 8, so only
                // images on the bucket's own path are counted. Outside picker mode they get 4,
                // like the kid folders.
                mediaBucket.setMediaType(2);
                if (source != 1012) {
                    mediaBucket.setMediaType(4);
                }

                kidBuckets.add(mediaBucket);
                bucketHashMap.remove(mediaPath.toLowerCase());
            }
        }

        for (int i = 0; i < videoDirs.length; i++) {
            String mediaPath = StorageEnvironment.getPublicDirectory(
                    StorageUtils.storagePaths.get(0), videoDirs[i])
                    .getAbsolutePath()
                    + File.separator;
            if (bucketHashMap.containsKey(mediaPath.toLowerCase())) {
                bucketHashMap.remove(mediaPath.toLowerCase());
            }
        }

        List<MediaBucket> list2 = new ArrayList<>();
        // Whatever is still in the map did not match any kid or public folder; these rows are
        // sorted by name and placed last.
        list2.addAll(bucketHashMap.values());
        Collections.sort(list2, ParentMediaActivity.BUCKET_NAME_COMPARATOR);

        kidBuckets.addAll(list2);

        // prefixStorage is not read further down.
        String prefixStorage = StorageUtils.storagePaths.get(0);

        ArrayList<GalleryObject> galleryObjects = new ArrayList<GalleryObject>();
        int rowIndex = 0;
        for (MediaBucket bucket : kidBuckets) {
            GalleryObject galleryObject = new GalleryObject(null,
                    bucket.getBucketId(), bucket.getBucketDisplayName(),
                    bucket.getPath(),
                    bucket.getPathType(), 0, null, false, 0);

            galleryObject.setMediaType(bucket.getMediaType());

            int itemCount = 0;
            // buckets flagged with 8 are looked up on every storage, others only on their own path
            int sdCount = (bucket.getMediaType() & 8) == 0 ? 1
                    : StorageUtils.storagePaths.size();
            // For a bucket searched on every storage, the part of its path after the storage root
            // is reused on each root. Example: storages "/s1" and "/s2" with path "/s1/DCIM/" give
            // relativePart "/DCIM/", then queries on "/s1/DCIM/" and "/s2/DCIM/". If no root
            // matches, relativePart stays empty and each storage root itself is queried.
            String relativePart = "";
            for (int i = 0; i < sdCount; i++) {
                if (bucket.getPath().startsWith(
                        StorageUtils.storagePaths.get(i))) {
                    relativePart = bucket.getPath().substring(
                            StorageUtils.storagePaths.get(i).length());
                    break;
                }
            }
            for (int i = 0; i < sdCount; i++) {
                // With one pass the bucket path is used as is, so single-storage buckets need no
                // prefix match.
                String localPath = sdCount == 1 ? bucket.getPath()
                        : StorageUtils.storagePaths.get(i) + relativePart;

                Cursor cursor = queryIdImage(localPath, bucket.getPathType());
                if (cursor != null && cursor.getCount() > 0) {
                    // Only the first row is read as the cover candidate; it replaces the current
                    // cover only if it was added later. The item count still adds every row of the
                    // cursor.
                    cursor.moveToFirst();
                    Image image = new Image(-1);
                    image.populate(cursor);
                    if (galleryObject.getmLastFileAddTime() < image
                            .getDateAdded()) {
                        galleryObject.setmLastFilePath(image.getPath());
                        galleryObject.setmLastFileAddTime((int) image
                                .getDateAdded());
                    }
                    itemCount += cursor.getCount();
                }
                if (cursor != null) {
                    cursor.close();
                }

                // Video is queried only for buckets with bit 4 set, that is outside picker mode.
                if ((bucket.getMediaType() & 4) != 0) {
                    Cursor videoCursor = queryIdVideo(localPath,
                            bucket.getPathType());
                    if (videoCursor != null && videoCursor.getCount() > 0) {
                        videoCursor.moveToFirst();
                        Video video = new Video(-1);
                        video.populate(videoCursor);

                        // The first video found always becomes the cover, even over a newer image.
                        // After that, only a later video can replace it, so a folder holding any
                        // video always shows a video cover.
                        if (!galleryObject.getIsLastFileVideo()) {
                            galleryObject.setmLastFilePath(video.getPath());
                            galleryObject.setmLastFileAddTime((int) video
                                    .getDateAdded());
                            // The stored thumbnail path may be absent; ThumbnailTask later makes
                            // thumbnails for exactly those video covers.
                            galleryObject.setLastFileVideoPath(Video
                                    .readVideoThumbnailPath(video.getPath()));
                            galleryObject.setIsLastFileVideo(true);
                        } else {
                            if (galleryObject.getmLastFileAddTime() < video
                                    .getDateAdded()) {
                                galleryObject.setmLastFilePath(video.getPath());
                                galleryObject.setmLastFileAddTime((int) video
                                        .getDateAdded());
                                galleryObject.setLastFileVideoPath(Video
                                        .readVideoThumbnailPath(video.getPath()));
                            }
                        }

                        itemCount += videoCursor.getCount();
                    }

                    if (videoCursor != null) {
                        videoCursor.close();
                    }
                }
            }

            // the first two folders are always listed, the rest only when they hold media
            if (rowIndex++ < 2 || itemCount > 0) {
                galleryObject.setMediaCount(itemCount);
                galleryObjects.add(galleryObject);
            }
        }

        return galleryObjects;
    }

    /**
     * Binds each GalleryObject to a grid cell showing its name, its count in brackets and a cover
     * image loaded asynchronously by Universal Image Loader. A play overlay is shown when the
     * cover comes from a video.
     */
    private class FolderAdapter extends BaseAdapter {
        private DisplayMetrics displayMetrics;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Reset before loading clears a recycled cell's old cover before the new one arrives.
         * RGB_565 halves bitmap memory compared with ARGB_8888, and covers fade in over 300 ms.
         */
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).cacheOnDisc(true).considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300)).build();

        public FolderAdapter() {

        }

        @Override
        public int getCount() {
            return galleryObjects == null ? 0 : galleryObjects.size();
        }

        @Override
        public Object getItem(int i) {
            return galleryObjects.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            ViewHolder viewholder;
            // Cells are recycled by the GridView; the ViewHolder caches the child views so
            // findViewById runs only when a new cell is inflated.
            if (view == null) {
                view = getLayoutInflater()
                        .inflate(R.layout.gridview_gallery_folder_item, viewgroup,
                                false);
                viewholder = new ViewHolder();
                viewholder.nameView = (TextView) view
                        .findViewById(R.id.txt_name);
                viewholder.countView = (TextView) view
                        .findViewById(R.id.txt_count);
                viewholder.coverView = (ImageView) view
                        .findViewById(R.id.iv_cover);
                viewholder.videoView = (ImageView) view.findViewById(R.id.iv_video);
                view.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) view.getTag();
            }

            Resources resources = getResources();
            displayMetrics = resources.getDisplayMetrics();

            // Text size is set on every bind, including recycled cells, so it is not inherited
            // from an earlier layout.
            if (isGamedroid()) {
                viewholder.nameView
                        .setTextSize(
                                resources.getDimension(R.dimen.parent_internet_column1_textsize));
                viewholder.countView
                        .setTextSize(
                                resources.getDimension(R.dimen.parent_internet_column1_textsize));
            }

            GalleryObject galleryObject =  galleryObjects.get(i);

            viewholder.nameView
                    .setText(galleryObject.getBucketDisplayName());
            viewholder.countView.setText("("
                    + galleryObject.getMediaCount() + ")");

            RelativeLayout.LayoutParams layoutpParams = (RelativeLayout.LayoutParams) viewholder.videoView
                    .getLayoutParams();
            int leftMargin = (int)getResources().getDimension(R.dimen.music_folder_cover_left_margin);
            int height = (int) getResources().getDimension(R.dimen.music_folder_cover_height);
            int width = (int) getResources().getDimension(R.dimen.music_folder_cover_width);

            // The video overlay is offset by half the cover's height and width from the cell's
            // top-left corner.
            layoutpParams.topMargin = height/2;
            layoutpParams.leftMargin = width/2;
            String lastImageUri;
            // Image covers load the file itself, while video covers load the saved thumbnail file.
            // If a video's thumbnail has not been made yet, the placeholder shows until
            // ThumbnailTask refreshes the grid.
            if (!galleryObject.getIsLastFileVideo()) {
                viewholder.videoView.setVisibility(View.GONE);
                if (galleryObject.getmLastFilePath() != null && !galleryObject.getmLastFilePath().equals("")) {
                    lastImageUri = "file://" + galleryObject.getmLastFilePath();
                } else {
                    lastImageUri = null;
                }
            } else {
                viewholder.videoView.setVisibility(View.VISIBLE);

                if (galleryObject.getLastFileVideoPath() != null && !galleryObject.getLastFileVideoPath().equals("")) {
                    lastImageUri = "file://" + galleryObject.getLastFileVideoPath();
                } else {
                    lastImageUri = null;
                }
            }

            if (lastImageUri == null) {
                lastImageUri = "drawable://" + R.drawable.ic_photo_na;
            }

            imageLoader.displayImage(lastImageUri, viewholder.coverView,
                    displayOptions, null);
            return view;
        }

        private class ViewHolder {
            public TextView nameView;
            public TextView countView;
            public ImageView coverView;
            public ImageView videoView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mediaReceiver);
        // cancel(true) also interrupts the worker; the loop checks isCancelled before each folder,
        // so it stops at the next folder boundary.
        if (thumbnailTask != null) {
            thumbnailTask.cancel(true);
            thumbnailTask = null;
        }
    }

    private class ThumbnailTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the UI thread and changes GalleryObject fields in place; the UI sees them
            // only after publishProgress triggers notifyDataSetChanged.
            for (GalleryObject o: galleryObjects) {
                if (isCancelled()) {
                    return null;
                }
                // Only video covers whose thumbnail path was not found during loading are
                // processed, so each run only creates the thumbnails still missing.
                if (o.getIsLastFileVideo() && o.getLastFileVideoPath() == null &&
                        o.getmLastFilePath() != null && !o.getmLastFilePath().equals("")) {
                    // get video thumbnail
                    Bitmap bmpThumb= Video.getVideoThumbnail(o.getmLastFilePath());
                    // save the video thumbnail
                    String thumbPath = Video.saveVideoThumbnail(o.getmLastFilePath(), bmpThumb);
                    o.setLastFileVideoPath(thumbPath);
                    // The bitmap is recycled once it has been saved to disk, since the cell later
                    // loads the thumbnail from its file path.
                    BitmapUtils.recycledBitmap(bmpThumb);
                }
            }
            // Progress is published once after all folders, so the grid redraws a single time
            // instead of once per thumbnail.
            publishProgress(0);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            updateView(progress);
        }

        protected void updateView(Integer... progress) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent intent) {
        Log.e("GalleryFolderActivity", "onActivityResult");
        switch (requestCode) {
            // Picker mode: when GalleryActivity reports success, its result intent is passed
            // unchanged to this screen's caller and this screen closes. A cancel leaves the folder
            // grid open.
            case 1012:
                Log.e("GalleryFolderActivity", "AVATAR_SELECT_REQUEST_CODE=" + resultCode);
                if (resultCode == RESULT_OK) {
                    Log.e("GalleryFolderActivity", "RESULT_OK=" + resultCode);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void updateColumnCount() {
        if (isPortrait()) {
            // Portrait shows 2 columns and landscape 4. It is read on every resume, so a rotation
            // that recreates the activity picks up the new count.
            columnCount = 2;
        } else {
            columnCount = 4;
        }
    }

    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every event stops the thumbnail task, which reads the list. A finished scan then
            // rebuilds the list through handler4; mount and unmount events only change the storage
            // list and do not reload folders themselves.
            if (thumbnailTask != null) {
                thumbnailTask.cancel(true);
                thumbnailTask = null;
            }
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                handler4.sendEmptyMessage(1);
            } else {
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    // The intent data path is the storage root added to or removed from
                    // StorageUtils.storagePaths, which the next loadFolders uses for paths and
                    // per-storage queries.
                    StorageUtils.addStorage(intent.getData().getPath());
                } else {
                    StorageUtils.removeStorage(intent.getData().getPath());
                }
            }
        }
    };

    private Handler handler4 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Clearing the list and notifying first makes getCount return 0, so the grid
                    // empties before the synchronous reload. The second notify then shows the new
                    // rows.
                    galleryObjects = null;
                    adapter.notifyDataSetChanged();

                    galleryObjects = loadFolders();
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };
}
