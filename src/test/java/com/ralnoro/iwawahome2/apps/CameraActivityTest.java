/*
 * Follows the gallery's camera button to a saved photo. The gallery starts CameraActivity; that
 * activity asks for ACTION_IMAGE_CAPTURE with an output Uri. The test writes bytes to that Uri as
 * a device camera would, then hands back RESULT_OK. A new gallery must then list the kid's album
 * with one picture. MediaFiles.install supplies the MediaStore and storage, and the kid is saved
 * before the gallery opens.
 */
package com.ralnoro.iwawahome2.apps;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AbsListView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.MediaFiles;
import com.ralnoro.iwawahome2.apps.gallery.GalleryFolderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraActivityTest extends AppTestCase {

    /**
     * Each call builds a new gallery, so the final check reads the folders afresh rather than from
     * the screen opened before the photo existed.
     */
    private GalleryFolderActivity gallery() {
        Intent home = new Intent().setClassName(app(), GalleryFolderActivity.class.getName())
                .putExtra("app_name", "cfg_app_gallery");
        return Robolectric.buildActivity(GalleryFolderActivity.class, home).setup().get();
    }

    @Test
    public void aPhotoTakenFromTheGalleryGoesToTheKidsAlbum() throws Exception {
        grantStartPermissions();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        MediaFiles.install();
        MediaFiles.kid(db(), "Ann");
        GalleryFolderActivity gallery = gallery();
        gallery.findViewById(R.id.gallery_btn_camera).performClick();
        Intent route = shadowOf(gallery).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), route.getComponent().getClassName());

        CameraActivity camera =
                Robolectric.buildActivity(CameraActivity.class, route).setup().get();
        // The capture request is the next activity started for a result by the camera screen.
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The device's camera writes the photo where it is told.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app().getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Delivers onActivityResult for that captured request, with its request code, RESULT_OK
        // and no data, as the camera app returns when it wrote to EXTRA_OUTPUT.
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());

        // MediaFiles.cells joins a cell's name and count with a space, so "My Album (1)" is the
        // album name with a count text of "(1)".
        assertTrue(MediaFiles.cells((AbsListView) gallery().findViewById(
                R.id.gallery_folder_gridview)).contains("My Album (1)"));
    }
}
