/*
 * Shows a grid of photos and videos from a folder passed in the launching Intent, and either opens
 * a full-screen viewer or returns the tapped item to the caller. onCreate runs startHideBarsTimer,
 * which builds the grid, reads the Intent, loads and sorts galleryInfos, and starts
 * VideoThumbnailTask to create missing video thumbnails in the background. A media broadcast
 * receiver updates StorageUtils and, when a scan finishes on a relevant volume, cancels the task
 * and reloads the list through handler3. galleryInfos is shared by the adapter, the click
 * listener, the handler and the background task.
 */
package com.ralnoro.iwawahome2.apps.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.GalleryInfo;
import com.ralnoro.iwawahome2.enums.MediaPathType;
import com.ralnoro.iwawahome2.media.Video;
import com.ralnoro.iwawahome2.utils.BitmapUtils;
import com.ralnoro.iwawahome2.utils.MediaQueries;
import com.ralnoro.iwawahome2.utils.StorageUtils;
import com.ralnoro.iwawahome2.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class GalleryActivity extends GalleryBaseActivity {

    private GridView gridView;
    private ArrayList<GalleryInfo> galleryInfos;
    private String mediaPath;
    private String recursion;
    private int numColumns;
    private boolean isVideo = true;
    private GalleryAdapter adapter;
    private VideoThumbnailTask thumbnailTask;
    private String folderName;
    /**
     * Stays 0 unless the Intent extras carry "select_background"; the value 1012 switches the
     * screen into pick mode, where a tap returns the item instead of opening the viewer.
     */
    private int selectBackground = 0;
    /**
     * Bit flags passed to getAllData and forwarded to the viewer; the receiver tests bit 8 and
     * pick mode clears bit 4.
     */
    private int mediaType;
    private String originalPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        startHideBarsTimer();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addDataScheme("file");
        // Registered after setup so the receiver always finds mediaPath and adapter in place;
        // onDestroy unregisters it.
        registerReceiver(mediaReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        titleBar.setTitleText(folderName);
    }

    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                // Reloads when bit 8 of mediaType is set, or when mediaPath lies under the scanned
                // volume, e.g. "/sdcard/DCIM" under "/sdcard".
                if ((mediaType & 8) != 0 || (mediaPath != null && mediaPath.startsWith(intent.getData().getPath()))) {

                    // The running task iterates galleryInfos, so it is cancelled before the list
                    // is replaced.
                    if (null != thumbnailTask) {
                        thumbnailTask.cancel(true);
                        thumbnailTask = null;
                    }
                    handler3.sendEmptyMessage(1);
                }
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                StorageUtils.addStorage(intent.getData().getPath());
            } else
                StorageUtils.removeStorage(intent.getData().getPath());
        }
    };
    /**
     * Runs on the main thread, so the list rebuild and the notifyDataSetChanged calls never
     * overlap with grid drawing.
     */
    private Handler handler3 = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 1:
                galleryInfos = null;
                adapter.notifyDataSetChanged();
                // Reads the same mediaPath, recursion and mediaType that stopHideBarsTimer settled
                // on, so pick-mode filtering still applies after a rescan.
                galleryInfos = getAllData(mediaPath, recursion, mediaType);
                Collections.sort(galleryInfos, dateComparator);
                adapter.items = galleryInfos;
                adapter.notifyDataSetChanged();
                // The receiver cancelled the task for the old list, so the new one gets its own.
                thumbnailTask = new VideoThumbnailTask();
                thumbnailTask.execute();
                break;
            }
        }
    };

    private void startHideBarsTimer() {
        folderName = getIntent().getStringExtra(MediaPathType.FOLDERNAME.toString());
        StorageUtils.determineStorageOptions(GalleryActivity.this);
        showPermissionDialog();
        // Must run before stopHideBarsTimer, which sets the adapter and click listener on
        // gridView.
        initGridView();
        stopHideBarsTimer();
        // mediaPath is only known after stopHideBarsTimer; without it galleryInfos is never built,
        // so the task is not started.
        if (null != mediaPath && !mediaPath.equals("")) {

            thumbnailTask = new VideoThumbnailTask();
            thumbnailTask.execute();
        }
    }

    /**
     * Returns null for a path with no ".", e.g. "/sdcard/Pictures", leaving mediaPath unchanged;
     * otherwise the result of MediaQueries.parsePath is used.
     */
    private String resolvePath(String path) {
        String pathString = "";
        if (path.lastIndexOf(".") < 0) {
            return null;
        }
        pathString = MediaQueries.parsePath(path);
        return pathString;
    }

    private void stopHideBarsTimer() {
        try {
            // getExtras() returns null when the Intent has no extras; the catch then keeps the
            // screen out of pick mode.
            selectBackground = getIntent().getExtras().getInt("select_background");
        } catch (Exception e) {
            selectBackground = 0;
        }
        // The folder path travels in the Intent's type field rather than as an extra, and the
        // viewer receives it the same way.
        mediaPath = getIntent().getType();
        if (null != mediaPath && !mediaPath.equals("")) {
            // If extras are missing, the first line throws and the rest are skipped: isVideo stays
            // true, recursion null and mediaType 0, since the default of 2 is never reached.
            try {
                isVideo = getIntent().getExtras().getBoolean("is_video");
                recursion = getIntent().getExtras().getString(MediaPathType.RECURSION.toString());
                mediaType = getIntent().getIntExtra("extra.media_type", 2);
            } catch (Exception e) {

            }

            // Picking a background: videos are left out
            if (selectBackground == 1012) {
                isVideo = false;
                mediaType = mediaType & (~4);
            }

            // resolvePath is called twice; the first call only decides whether the path is
            // replaced.
            if (resolvePath(mediaPath) != null) {
                originalPath = mediaPath;
                mediaPath = resolvePath(mediaPath);
            }
            galleryInfos = getAllData(mediaPath, recursion, mediaType);
            Collections.sort(galleryInfos, dateComparator);
            adapter = new GalleryAdapter(galleryInfos);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!UiUtils.isFastDoubleClick()) {
                        // In pick mode the grid is hidden and a progress bar shown before
                        // finishing, which also makes onBackClick skip its own finish.
                        if (selectBackground == 1012) {
                            // Return the chosen item to the caller instead of opening the viewer
                            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                            gridView.setVisibility(View.GONE);
                            Intent intent = new Intent();
                            intent.putExtra("gallery_select", galleryInfos.get(position).getUri());
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else {
                            Intent intent = new Intent(GalleryActivity.this, GalleryHorizontalActivity.class);
                            // CLEAR_TOP reuses an existing viewer instance in the task instead of
                            // stacking another.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setType(mediaPath);
                            intent.putExtra("extra.media_type", mediaType);
                            intent.putExtra(MediaPathType.RECURSION.toString(), recursion);
                            intent.putExtra("gallery_select", galleryInfos.get(position).getUri());
                            intent.putExtra("is_video", isVideo);
                            // The viewer gets the same path, flags and recursion, so it can
                            // rebuild the same list and use position to start at the tapped item.
                            intent.putExtra("position", position);
                            startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    private void showPermissionDialog() {
    }

    private void initGridView() {
        gridView = (GridView) findViewById(R.id.gallery_gridview);
        setColumnCount();
        gridView.setNumColumns(numColumns);
    }

    View.OnClickListener cameraClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.gallery_btn_camera:
                requestCameraPermissions();
                break;

            default:
                break;
            }
        }
    };

    /**
     * Puts larger getData values first, e.g. 5 before 3; equal values compare as 0.
     */
    Comparator<GalleryInfo> dateComparator = new Comparator<GalleryInfo>() {
        public int compare(GalleryInfo lhs, GalleryInfo rhs) {

            return lhs.getData() > rhs.getData() ? -1 : (lhs.getData() == rhs.getData() ? 0 : 1);
        }
    };

    /**
     * Holds the list reference passed at construction; handler3 hands it the reloaded list after
     * a rescan.
     */
    private class GalleryAdapter extends BaseAdapter {
        private List<GalleryInfo> items;
        private LayoutInflater inflater = null;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions displayOptions;

        public GalleryAdapter(List<GalleryInfo> items) {
            this.items = items;
            inflater = LayoutInflater.from(GalleryActivity.this);

            // Images are reset before loading, cached on disk, rotated by EXIF, stretched to the
            // view and decoded as RGB_565, which uses half the memory of ARGB_8888.
            displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
                    .cacheOnDisc(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(10)).build();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {
            public RelativeLayout layout;
            public ImageView isVideoIcon;
            public ImageView photo;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            GalleryInfo info = items.get(position);
            // Reuses recycled row views through ViewHolder so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.gallery_gridview_item, null);
                holder.layout = (RelativeLayout) convertView.findViewById(R.id.gallery_item_layout);
                holder.photo = (ImageView) convertView.findViewById(R.id.gallery_item_photo);
                holder.isVideoIcon = (ImageView) convertView.findViewById(R.id.gallery_item_isvideo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The icon visibility is set on every bind because a recycled view may still carry the
            // previous item's state; INVISIBLE keeps its layout space.
            if (info.getIsVideo()) {
                holder.isVideoIcon.setVisibility(View.VISIBLE);
                // A video shows the saved thumbnail path that VideoThumbnailTask writes into
                // getVideoUri, not the video file itself.
                imageLoader.displayImage("file://" + info.getVideoUri(), holder.photo, displayOptions, null);
            } else {
                holder.isVideoIcon.setVisibility(View.INVISIBLE);
                imageLoader.displayImage("file://" + info.getUri(), holder.photo, displayOptions, null);
            }
            return convertView;
        }
    }

    @Override
    public boolean onBackClick() {
        // In pick mode the grid is already GONE after a tap, so back does not finish a second
        // time.
        if (gridView.getVisibility() == View.VISIBLE) {
            finish();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        Log.e("GalleryActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        Log.e("GalleryActivity", "onDestroy");
        super.onDestroy();
        // Matches the registerReceiver in onCreate; the thumbnail task is cancelled too so it does
        // not touch the list after the screen is gone.
        unregisterReceiver(mediaReceiver);
        if (null != thumbnailTask) {
            thumbnailTask.cancel(true);
            thumbnailTask = null;
        }
    }

    /**
     * Must run before gridView.setNumColumns in initGridView: 3 columns in portrait, 5 in
     * landscape.
     */
    private void setColumnCount() {
        if (isPortrait()) {
            numColumns = 3;
        } else {
            numColumns = 5;
        }
    }

    /**
     * Creates and saves thumbnails for videos that lack one, then prunes stale thumbnail files.
     */
    public class VideoThumbnailTask extends AsyncTask<Void, Integer, Void> {
        protected Void doInBackground(Void... unused) {
            int count = 0;
            List<String> videoThumbnailList = new ArrayList<String>();
            Iterator<GalleryInfo> iter = galleryInfos.iterator();
            while (iter.hasNext()) {
                GalleryInfo info = iter.next();
                // Checked once per item, so cancel(true) from the receiver or onDestroy stops the
                // loop at the next item.
                if (isCancelled()) {
                    return null;
                }
                if (info.getIsVideo()) {
                    Bitmap videoThumbnailBitmap = null;
                    // Only videos without a stored thumbnail are processed; the bitmap is recycled
                    // once saved, since the grid loads the saved file.
                    if (info.getVideoUri() == null) {
                        videoThumbnailBitmap = Video.getVideoThumbnail(info.getUri());
                        String thumbnailUrI = Video.saveVideoThumbnail(info.getUri(), videoThumbnailBitmap);
                        info.setVideoUri(thumbnailUrI);
                        BitmapUtils.recycledBitmap(videoThumbnailBitmap);
                        videoThumbnailBitmap = null;
                        count++;
                    }
                    // Every video's thumbnail path is collected, new or old, as the list of files
                    // to keep.
                    videoThumbnailList.add(info.getVideoUri());
                }
            }
            // One progress update is sent only after the whole loop and only if a thumbnail was
            // created, so the grid refreshes at most once.
            if (count != 0) {
                publishProgress(0);
            }

            // Drop stale thumbnails that no longer belong to a listed video
            if (null != galleryInfos && galleryInfos.size() != 0) {
                // The folder is taken from the first item, e.g. "/sdcard/DCIM/a.jpg" gives
                // "/sdcard/DCIM/.thumbnails/".
                String thumbnailDir = galleryInfos.get(0).getUri();
                thumbnailDir = thumbnailDir.substring(0, thumbnailDir.lastIndexOf("/")) + "/" + ".thumbnails/";
                Video.removeVideoThumbnail(videoThumbnailList, thumbnailDir);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... unused) {
            // Runs on the main thread, so the refresh is safe here, unlike in doInBackground.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
