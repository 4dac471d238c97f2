/*
 * The kid's camera (route "kid_camera"). The camera itself is the device's: this screen hands the
 * capture to the system's ACTION_IMAGE_CAPTURE intent, with the output file in the active kid's
 * DCIM folder (iWawa/Users/<kid>/DCIM, the kid's "my album"), passed through the FileProvider. A
 * taken photo is handed to the media scanner so the gallery lists it; then the screen closes.
 */
package com.ralnoro.iwawahome2.apps;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;
import com.ralnoro.iwawahome2.utils.StorageEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraActivity extends ThemedHomeActivity {

    private static final int REQUEST_CAPTURE = 1;
    private static final String STATE_PHOTO_PATH = "photo_path";

    /**
     * The file the camera writes to; kept across a recreation while the camera is open.
     */
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The camera was already started before this screen was recreated.
            photoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
            return;
        }
        File dir = getCaptureDirectory();
        dir.mkdirs();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        File photo = new File(dir, name);
        photoPath = photo.getAbsolutePath();

        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            // No camera app on the device.
            finish();
        }
    }

    /**
     * The active kid's DCIM folder; with no kid at all, the device's public DCIM folder.
     */
    private File getCaptureDirectory() {
        Kid kid = getKid();
        File dir = kid == null ? null : StorageEnvironment.getKidDirectory(kid.getName(), StorageEnvironment.dirDcim);
        return dir != null ? dir : StorageEnvironment.getPublicDirectory(StorageEnvironment.dirDcim);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PHOTO_PATH, photoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        if (photoPath != null) {
            File photo = new File(photoPath);
            if (resultCode == RESULT_OK && photo.length() > 0) {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{photoPath},
                        new String[]{"image/jpeg"}, null);
            } else if (photo.exists() && photo.length() == 0) {
                // A cancelled capture may leave an empty file behind.
                photo.delete();
            }
        }
        finish();
    }
}
