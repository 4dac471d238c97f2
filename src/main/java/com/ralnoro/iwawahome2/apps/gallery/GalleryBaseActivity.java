/*
 * Serves as the base screen for gallery activities. Each time the screen resumes it wires the
 * shared title bar and the camera button. It also builds the list of gallery items from the
 * MediaStore: getAllData picks one path or every storage root, runs an image query and optionally
 * a video query per path through queryIdImage and queryIdVideo, and turns each row into a
 * GalleryInfo. The two query methods choose a path-based or a bucket-id query by style type and
 * return a cursor that the caller must close.
 */
package com.ralnoro.iwawahome2.apps.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.GalleryInfo;
import com.ralnoro.iwawahome2.enums.MediaPathType;
import com.ralnoro.iwawahome2.media.Image;
import com.ralnoro.iwawahome2.media.Video;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;
import com.ralnoro.iwawahome2.ui.TitleBar;
import com.ralnoro.iwawahome2.utils.MediaQueries;
import com.ralnoro.iwawahome2.utils.StorageUtils;

import java.util.ArrayList;

public class GalleryBaseActivity extends ThemedHomeActivity implements View.OnClickListener, TitleBar.OnBackClickListener {
    public ContentResolver contentResolver;
    protected TitleBar titleBar;
    private ImageButton cameraButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the query methods, which pass it to runQuery.
        contentResolver = getContentResolver();
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, by which time a subclass has had onCreate to set its layout; this
        // class sets none itself.
        startHideBarsTimer();
    }

    private void startHideBarsTimer() {
        stopHideBarsTimer();
    }

    // Looks up the title bar and camera button and registers this activity as their listener.
    private void stopHideBarsTimer() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        cameraButton = (ImageButton) findViewById(R.id.gallery_btn_camera);
        // The camera button is only wired when the layout has a title bar, and in that case the
        // button is assumed to exist too.
        if (titleBar != null) {
            titleBar.setOnBackClickListener(this);
            titleBar.setOnClickListener(null);
            cameraButton.setOnClickListener(this);
        }
    }

    @Override
    public boolean onBackClick() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gallery_btn_camera :
                // Asks for the camera permission, then opens "kid_camera".
                requestCameraPermissions();
                break;
        }
    }


    /**
     * Items are appended per path, images first and then videos, with each query newest first by
     * DATE_ADDED, so the list as a whole is not sorted by date. Returns an empty list when nothing
     * matches or every query gives a null cursor.
     */
    public ArrayList<GalleryInfo> getAllData(String path, String styleType, int type) {
        ArrayList<GalleryInfo> galleryInfos = new ArrayList<GalleryInfo>();
        Cursor cursor;

        // read all images; bit 8 of type queries every storage path, bit 4 adds videos
        String basePath = path.substring(StorageUtils.storagePaths.get(0).length());
        for (int i=0, n=(type & 8)==0 ? 1 : StorageUtils.storagePaths.size(); i<n; i++) {
            // When only one path is queried, even with bit 8 set and a single storage root, path
            // is used unchanged.
            String realPath = n == 1 ? path : StorageUtils.storagePaths.get(i) + basePath;
            cursor = queryIdImage(realPath, styleType);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    String imageTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE));
                    int dateToken = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
                    String bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                    // Images carry no thumbnail path and are flagged as not being videos.
                    galleryInfos.add(new GalleryInfo(imageTitle, imagePath, null, bucketId, dateToken, false));
                }
                // Each cursor is closed before the next query reuses the variable.
                cursor.close();
            }

            // read all videos if needed
            if ((type & 4) != 0) {
                cursor = queryIdVideo(realPath, styleType);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                        String videoTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE));
                        int dateToken = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED));
                        String bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID));
                        // Each video gets a thumbnail path looked up from its file path.
                        String thumbPath = Video.readVideoThumbnailPath(videoPath);
                        galleryInfos.add(new GalleryInfo(videoTitle, videoPath, thumbPath, bucketId, dateToken, true));
                    }
                    cursor.close();
                }
            }
        }

        return galleryInfos;
    }


    /**
     * RECURSION queries by file path; any other style turns path into a bucket id and queries that
     * bucket. If the id cannot be generated, the exception is dropped and null is returned, so
     * callers must check for null and close any cursor they get. Rows come newest first.
     */
    public Cursor queryIdImage(String path, String styleType) {
        Cursor cursor = null;

        if (styleType.equals(MediaPathType.RECURSION.toString())) {
            cursor = MediaQueries.buildFileQueryTask(
                    2,
                    path,
                    Image.PROJECTION,
                    null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " DESC").runQuery(contentResolver);
        } else {
            String bucketId = null;
            try {
                bucketId = String.valueOf(MediaQueries.generateBucketId(path));
            } catch (Exception ignored) {
            }
            if (bucketId != null) {
                cursor = MediaQueries.buildVisualQueryTask(
                        2,
                        bucketId,
                        Image.PROJECTION,
                        null,
                        MediaStore.Images.ImageColumns.DATE_ADDED + " DESC").runQuery(contentResolver);
            }
        }
        return cursor;
    }

    /**
     * Makes the same choice as queryIdImage, using the video projection and the video date column.
     */
    public Cursor queryIdVideo(String path, String styleType) {
        Cursor cursor = null;

        if (styleType.equals(MediaPathType.RECURSION.toString())) {
            cursor = MediaQueries.buildFileQueryTask(
                    1,
                    path,
                    Video.PROJECTION,
                    null,
                    MediaStore.Video.VideoColumns.DATE_ADDED + " DESC").runQuery(contentResolver);
        } else {
            String bucketId = null;
            try {
                bucketId = String.valueOf(MediaQueries.generateBucketId(path));
            } catch (Exception ignored) {
            }
            if (bucketId != null) {
                cursor = MediaQueries.buildVisualQueryTask(
                        1,
                        bucketId,
                        Video.PROJECTION,
                        null,
                        MediaStore.Video.VideoColumns.DATE_ADDED + " DESC").runQuery(contentResolver);
            }
        }
        return cursor;
    }
}
