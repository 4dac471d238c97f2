/*
 * Drives the gallery screens under Robolectric, from the folder grid through the picture grid and
 * the swiping viewer to the video player, and also the background picker and media-scan reloads.
 * Each test builds the kid's album with album(), which keeps the video b and the picture c in
 * fields so later checks can compare their paths. grid() finds a grid and has its shadow lay out
 * the adapter rows so counts and item clicks work. Screens are chained by taking the intent each
 * activity started from its shadow and building the next activity from it.
 */
package com.ralnoro.iwawahome2.apps.gallery;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.MediaFiles;
import com.ralnoro.iwawahome2.beans.GalleryInfo;
import com.ralnoro.iwawahome2.beans.GalleryObject;
import com.ralnoro.iwawahome2.utils.StorageEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends AppTestCase {

    /**
     * Set by album() and compared against the paths that adapters and result intents report.
     */
    private File b, c;

    /** The active kid Ann's album: pictures a (oldest) and c, video b (newest). */
    private void album() throws Exception {
        grantStartPermissions();
        MediaFiles.install();
        MediaFiles.kid(db(), "Ann");
        File dcim = StorageEnvironment.getKidDirectory("Ann", StorageEnvironment.dirDcim);
        MediaFiles.picture(dcim, "a.png", 100);
        b = MediaFiles.video(dcim, "b.mp4", 300);
        c = MediaFiles.picture(dcim, "c.png", 200);
    }

    /**
     * Without populateItems a freshly set-up grid has no child views, so performItemClick and the
     * cell readers in MediaFiles would find nothing.
     */
    private static AbsListView grid(Activity activity, int id) {
        AbsListView grid = (AbsListView) activity.findViewById(id);
        shadowOf(grid).populateItems();
        return grid;
    }

    @Test
    public void theKidOpensItsAlbumNewestFirstAndViewsAPicture() throws Exception {
        album();
        Intent home = new Intent().setClassName(app(), GalleryFolderActivity.class.getName())
                .putExtra("app_name", "cfg_app_gallery");
        GalleryFolderActivity folders =
                Robolectric.buildActivity(GalleryFolderActivity.class, home).setup().get();
        final AbsListView folderGrid = grid(folders, R.id.gallery_folder_gridview);
        // The album count of 3 includes the video, and My Pictures holds nothing yet.
        assertEquals(Arrays.asList("My Album (3)", "My Pictures (0)"),
                MediaFiles.cells(folderGrid));
        // The newest file is the cover; a video's cover is its thumbnail, made in the background.
        MediaFiles.waitFor(() -> ((GalleryObject) folderGrid.getAdapter().getItem(0))
                .getLastFileVideoPath() != null);
        // b was written with the largest value, 300, so it is the newest file and becomes the
        // cover.
        assertEquals(b.getPath(), ((GalleryObject) folderGrid.getAdapter().getItem(0))
                .getmLastFilePath());

        shadowOf(folderGrid).performItemClick(0);
        // The folder click only records a started intent, so the gallery is built from it by hand.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(folders).getNextStartedActivity()).setup().get();
        AbsListView pictures = grid(gallery, R.id.gallery_gridview);
        assertEquals(3, pictures.getCount());
        // Files of the same date sort as equals, both ways, or the sort may throw.
        GalleryInfo one = new GalleryInfo("d", "d.png", null, "1", 100, false);
        GalleryInfo two = new GalleryInfo("e", "e.png", null, "1", 100, false);
        assertEquals(0, gallery.dateComparator.compare(one, two));
        // In newest-first order the items are b (300), c (200) and a (100), so position 1 is the
        // picture c, which the viewer title later shows.
        shadowOf(pictures).performItemClick(1);

        Intent view = shadowOf(gallery).getNextStartedActivity();
        GalleryHorizontalActivity viewer = Robolectric.buildActivity(
                GalleryHorizontalActivity.class, view).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.gallery_viewpager);
        // The viewer opens on the page that was clicked in the grid.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(0, viewer.sortComparator.compare(one, two));
        ViewGroup strip = (ViewGroup) viewer.findViewById(R.id.gallery_hlistview);
        // The title and thumbnail strip stay hidden until the picture is tapped.
        assertEquals(View.INVISIBLE, strip.getVisibility());
        // A tap on the picture shows its title and the strip of the album, newest first.
        page(pager, false).findViewById(R.id.gallery_item_layout).performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals("c", ((TextView) viewer.findViewById(R.id.gallery_image_title)).getText());
        ViewGroup thumbnails = (ViewGroup) strip.getChildAt(0);
        assertEquals(3, thumbnails.getChildCount());
        thumbnails.getChildAt(0).performClick();
        // The first thumbnail is the newest file, the video b, so the pager moves to page 0.
        assertEquals(0, pager.getCurrentItem());

        // Runs queued main-thread work so the pages exist and their play buttons have their final
        // visibility before page() searches them.
        ShadowLooper.idleMainLooper();
        page(pager, true).findViewById(R.id.gallery_item_video).performClick();
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class,
                shadowOf(viewer).getNextStartedActivity()).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.gallery_videoplay);
        assertEquals(b.getPath(), shadowOf(video).getVideoURIString());
        // The player was handed b's path and starts playback as soon as it is set up.
        assertTrue(video.isPlaying());

        // Opened without a chosen item, the viewer plays a video page all the same.
        Intent unchosen = new Intent(view);
        // A copy of the viewer intent minus the chosen item, so the viewer must fall back to its
        // default page.
        unchosen.removeExtra("gallery_select");
        GalleryHorizontalActivity browser = Robolectric.buildActivity(
                GalleryHorizontalActivity.class, unchosen).setup().get();
        ShadowLooper.idleMainLooper();
        page((ViewPager) browser.findViewById(R.id.gallery_viewpager), true)
                .findViewById(R.id.gallery_item_video).performClick();
        assertEquals(VideoPlayActivity.class.getName(),
                shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        // A video that a scan adds gets its thumbnail in the reloaded list as well.
        File d = MediaFiles.video(b.getParentFile(), "d.mp4", 400);
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
                android.net.Uri.fromFile(b.getParentFile())));
        // The scan reload and thumbnail work run off the test thread, so this polls until the new
        // row has both arrived and got its video thumbnail.
        MediaFiles.waitFor(() -> pictures.getCount() == 4
                && ((GalleryInfo) pictures.getAdapter().getItem(0)).getVideoUri() != null);
        assertEquals(d.getPath(), ((GalleryInfo) pictures.getAdapter().getItem(0)).getUri());
    }

    /** The first page shown whose play button is visible (a video's), or else the first. */
    private static View page(ViewPager pager, boolean video) {
        // With video false the first child is returned; with true, children whose play button is
        // not visible are skipped; null comes back when none match.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (!video || page.findViewById(R.id.gallery_item_video).getVisibility()
                    == View.VISIBLE) {
                return page;
            }
        }
        return null;
    }

    @Test
    public void theBackgroundPickerReturnsTheChosenPicture() throws Exception {
        album();
        // As the theme screens ask for a background.
        Intent pick = new Intent(app(), GalleryFolderActivity.class)
                .putExtra("select_background", 1012);
        ActivityController<GalleryFolderActivity> folders =
                Robolectric.buildActivity(GalleryFolderActivity.class, pick).setup();
        // The camera button is hidden while picking.
        assertEquals(View.GONE,
                folders.get().findViewById(R.id.gallery_btn_camera).getVisibility());
        shadowOf(grid(folders.get(), R.id.gallery_folder_gridview)).performItemClick(0);
        ShadowActivity.IntentForResult request =
                shadowOf(folders.get()).getNextStartedActivityForResult();
        // The folder screen starts the gallery for a result, passing the same request code on.
        assertEquals(1012, request.requestCode);

        GalleryActivity gallery =
                Robolectric.buildActivity(GalleryActivity.class, request.intent).setup().get();
        AbsListView pictures = grid(gallery, R.id.gallery_gridview);
        // Only the two pictures are listed while picking; the video b is left out.
        assertEquals(2, pictures.getCount());
        // Position 0 is the newest picture, c, and choosing it ends the gallery at once.
        shadowOf(pictures).performItemClick(0);
        assertTrue(gallery.isFinishing());
        // The gallery's result is handed back to the folder screen by hand, which then finishes
        // with it.
        shadowOf(folders.get()).receiveResult(request.intent, shadowOf(gallery).getResultCode(),
                shadowOf(gallery).getResultIntent());

        assertTrue(folders.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(folders.get()).getResultCode());
        // The chosen path travels back under the "gallery_select" extra.
        assertEquals(c.getPath(),
                shadowOf(folders.get()).getResultIntent().getStringExtra("gallery_select"));
    }

    @Test
    public void aGalleryOpenedWithoutAFolderOutlastsAMediaScan() throws Exception {
        album();
        // The intent names no folder, unlike the ones the folder screen starts.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(app(), GalleryActivity.class)).setup().get();
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
                android.net.Uri.fromFile(b.getParentFile())));
        ShadowLooper.idleMainLooper();
        // After the scan broadcast and the queued work run, the grid is still empty and the
        // activity has not crashed.
        assertEquals(0, grid(gallery, R.id.gallery_gridview).getCount());
    }
}
