/*
 * Drives the video player screens under Robolectric: three videos go into a kid's movies folder,
 * the folder grid is opened, and a tap starts the preview. The preview and full-screen player are
 * then checked by the content URI their VideoView was given. The helpers build each activity and
 * block on MediaFiles.waitFor until the grid has cells or the video plays, so no assertion runs
 * against a half-loaded screen. Expected URIs are built from the row ids MediaStore assigned, so
 * the checks follow whatever ids the store chose. A folder with no videos must route to the empty
 * screen instead.
 */
package com.ralnoro.iwawahome2.apps.videoplayer;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.MediaFiles;
import com.ralnoro.iwawahome2.apps.gallery.VideoPlayActivity;
import com.ralnoro.iwawahome2.utils.StorageEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoPlayerTest extends AppTestCase {

    /** The video folders, opened as the kid home opens them, once they are loaded. */
    private VideoPlayerFolderSelectActivity folders() throws Exception {
        // Carries the same app_name extra the kid home puts on it when opening the video app.
        Intent home = new Intent()
                .setClassName(app(), VideoPlayerFolderSelectActivity.class.getName())
                .putExtra("app_name", "cfg_app_video");
        VideoPlayerFolderSelectActivity folders = Robolectric.buildActivity(
                VideoPlayerFolderSelectActivity.class, home).setup().get();
        final AbsListView grid = (AbsListView) folders.findViewById(R.id.grdv_folders);
        // Waits until the grid shows at least one folder; an empty grid would make the cell-text
        // and item-click checks below fail.
        MediaFiles.waitFor(() -> grid.getCount() > 0);
        return folders;
    }

    /** The preview started by the intent, once it plays. */
    private ActivityController<VideoPlayerPreviewActivity> preview(Intent intent)
            throws Exception {
        // The controller, not the activity, is returned so a test can later pause, stop and
        // destroy it and then build a fresh preview from the same intent.
        ActivityController<VideoPlayerPreviewActivity> preview =
                Robolectric.buildActivity(VideoPlayerPreviewActivity.class, intent).setup();
        final VideoView video = (VideoView) preview.get().findViewById(R.id.video_player);
        // Returns only once the VideoView reports playing, so the URI read afterwards is the one
        // actually set for playback.
        MediaFiles.waitFor(video::isPlaying);
        return preview;
    }

    /** The content URI of the video with the title, as MediaStore gives it. */
    private String uri(String title) {
        // Looks up the row id by title; the tests look up "a", "b" and "c" for a.mp4, b.mp4 and
        // c.mp4.
        Cursor cursor = app().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "title = ?",
                new String[]{title}, null);
        cursor.moveToFirst();
        // Builds the item URI as the collection URI plus "/" and the id; for example, id 2 gives
        // the collection URI ending in "/2".
        String uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + cursor.getLong(0);
        cursor.close();
        return uri;
    }

    private static String playing(ActivityController<? extends android.app.Activity> screen,
            int id) {
        // Reads back the URI last handed to the shadow VideoView, which is how the tests tell
        // which video is playing without decoding anything.
        return shadowOf((VideoView) screen.get().findViewById(id)).getVideoURIString();
    }

    @Test
    public void aFolderPlaysInThePreviewAndFullScreenAndResumesWhereItWas() throws Exception {
        grantStartPermissions();
        MediaFiles.install();
        MediaFiles.kid(db(), "Ann");
        File movies = StorageEnvironment.getKidDirectory("Ann", StorageEnvironment.dirMovies);
        // Files are created out of title order (b, a, c), so playing a, then b, then c shows the
        // player orders by title, not by creation order or size.
        MediaFiles.video(movies, "b.mp4", 100);
        MediaFiles.video(movies, "a.mp4", 200);
        MediaFiles.video(movies, "c.mp4", 300);
        VideoPlayerFolderSelectActivity folders = folders();
        AbsListView grid = (AbsListView) folders.findViewById(R.id.grdv_folders);
        // A single folder cell whose label carries the video count, 3.
        assertEquals(Arrays.asList("My Videos (3)"), MediaFiles.cells(grid));
        shadowOf(grid).performItemClick(0);
        // This intent is reused for both preview starts below, as a second tap on the folder would
        // give.
        Intent open = shadowOf(folders).getNextStartedActivity();

        // Title order: a, b, c; the first plays, next moves on.
        ActivityController<VideoPlayerPreviewActivity> preview = preview(open);
        assertEquals(uri("a"), playing(preview, R.id.video_player));
        preview.get().findViewById(R.id.iv_next).performClick();
        assertEquals(uri("b"), playing(preview, R.id.video_player));
        // Full teardown before rebuilding from the same intent; resuming at b afterwards shows the
        // position outlived the activity.
        preview.pause().stop().destroy();

        // Opened again, it resumes at b; full screen plays on to c and hands it back.
        preview = preview(open);
        assertEquals(uri("b"), playing(preview, R.id.video_player));
        preview.get().findViewById(R.id.iv_fullscreen).performClick();
        ShadowActivity.IntentForResult full =
                shadowOf(preview.get()).getNextStartedActivityForResult();
        ActivityController<VideoPlayActivity> player =
                Robolectric.buildActivity(VideoPlayActivity.class, full.intent).setup();
        VideoView fullVideo = (VideoView) player.get().findViewById(R.id.gallery_videoplay);
        assertEquals(uri("b"), playing(player, R.id.gallery_videoplay));
        // Ends b by calling the completion listener directly; the player moves on to the next
        // title, c.
        shadowOf(fullVideo).getOnCompletionListener().onCompletion(null);
        assertEquals(uri("c"), playing(player, R.id.gallery_videoplay));
        player.get().findViewById(R.id.gallery_video_back).performClick();
        // Robolectric does not pass results between activities on its own, so the player's result
        // code and intent are delivered to the preview by hand.
        shadowOf(preview.get()).receiveResult(full.intent, shadowOf(player.get()).getResultCode(),
                shadowOf(player.get()).getResultIntent());
        assertEquals(uri("c"), playing(preview, R.id.video_player));

        // Back returns to the folders below instead of stacking new ones.
        preview.get().onBackPressed();
        Intent back = shadowOf(preview.get()).getNextStartedActivity();
        assertEquals(VideoPlayerFolderSelectActivity.class.getName(),
                back.getComponent().getClassName());
        // CLEAR_TOP brings the existing folder screen forward instead of pushing another copy.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void anEmptyFolderOpensTheEmptyScreen() throws Exception {
        grantStartPermissions();
        MediaFiles.install();
        MediaFiles.kid(db(), "Ann");
        VideoPlayerFolderSelectActivity folders = folders();
        AbsListView grid = (AbsListView) folders.findViewById(R.id.grdv_folders);
        // The count reads 0 when the kid's folder has no videos.
        assertEquals(Arrays.asList("My Videos (0)"), MediaFiles.cells(grid));
        shadowOf(grid).performItemClick(0);
        Intent open = shadowOf(folders).getNextStartedActivity();
        // An empty folder starts VideoPlayerEmptyActivity instead of the preview.
        assertEquals(VideoPlayerEmptyActivity.class.getName(), open.getComponent().getClassName());

        VideoPlayerEmptyActivity empty =
                Robolectric.buildActivity(VideoPlayerEmptyActivity.class, open).setup().get();
        // The title bar: its back icon and the folder's name; a tap goes back to the folders.
        ViewGroup bar = (ViewGroup) ((ViewGroup) empty.findViewById(R.id.title_bar)).getChildAt(0);
        assertEquals("My Videos", ((TextView) bar.getChildAt(1)).getText());
        bar.performClick();
        assertEquals(VideoPlayerFolderSelectActivity.class.getName(),
                shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        // The empty screen finishes itself after starting the folders, so it does not stay beneath
        // them.
        assertTrue(empty.isFinishing());
    }
}
