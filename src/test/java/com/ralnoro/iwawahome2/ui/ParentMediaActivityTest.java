/*
 * Tests the parent's media screen for a kid under Robolectric, on a storage root, kids and media
 * files created through MediaFiles. The screen is opened through the "parent_media" route with the
 * kid as extra and is ready once its folder list becomes visible. Folder ticks are per kid and are
 * read back through the kid's gallery screen. Two tests hold AsyncTask loads in a list by
 * overriding ShadowPausedAsyncTask's executor, then run them by hand, to check what happens while
 * folders are still loading. The preview test covers paging, playback, deletion and recreation
 * with the preview open.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.VideoView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.MediaFiles;
import com.ralnoro.iwawahome2.apps.gallery.GalleryFolderActivity;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.StorageEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ParentMediaActivityTest extends AppTestCase {

    /** Parent media for the kid, as the parent home opens it, once its folders are loaded. */
    private ActivityController<ParentMediaActivity> parentMedia(Kid kid) throws Exception {
        Intent intent = ActivityRouter.getIntent(app(), "parent_media").putExtra("kid", kid);
        ActivityController<ParentMediaActivity> controller =
                Robolectric.buildActivity(ParentMediaActivity.class, intent).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.lst_media);
        // The folder list is hidden until loading ends, so its visibility marks the loaded state.
        MediaFiles.waitFor(() -> list.getVisibility() == View.VISIBLE);
        return controller;
    }

    /** Turns the pager to the position and gives the page that holds the view. */
    private static View page(ViewPager pager, int position, int viewId) {
        // Turns without smooth scrolling. The pager's child order need not match page positions,
        // so the page is picked by the view it holds; null means no page holds that view.
        pager.setCurrentItem(position, false);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(viewId) != null) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** The folders of the active kid's gallery, opened as the kid home opens it. */
    private List<String> galleryFolders() {
        // The "app_name" extra is set as the kid home sets it when it launches the gallery, which
        // lists the folders of the active kid.
        Intent home = new Intent().setClassName(app(), GalleryFolderActivity.class.getName())
                .putExtra("app_name", "cfg_app_gallery");
        return MediaFiles.cells((AbsListView) Robolectric.buildActivity(GalleryFolderActivity.class,
                home).setup().get().findViewById(R.id.gallery_folder_gridview));
    }

    @Test
    public void aFolderTickedForAKidShowsInThatKidsGalleryWithItsCount() throws Exception {
        grantStartPermissions();
        File root = MediaFiles.install();
        Kid bob = MediaFiles.kid(db(), "Bob");
        Kid ann = MediaFiles.kid(db(), "Ann");
        // A picture in the kid's own camera directory shows as its camera album row, ticked and
        // disabled, with a count of 1.
        MediaFiles.picture(StorageEnvironment.getKidDirectory("Ann", StorageEnvironment.dirDcim),
                "a.png", 100);
        File holiday = new File(root, "Holiday");
        MediaFiles.picture(holiday, "c.png", 300);
        MediaFiles.video(holiday, "d.mp4", 400);
        MediaFiles.audio(holiday, "e.mp3", 500);

        ActivityController<ParentMediaActivity> annMedia = parentMedia(ann);
        ListView list = (ListView) annMedia.get().findViewById(R.id.lst_media);
        KidFlow.assertShownWhole("the media folder list", list);
        CheckBox annAlbum = (CheckBox) MediaFiles.cell(list, "Ann's camera album(1)")
                .findViewById(R.id.chk_auth);
        assertTrue(annAlbum.isChecked());
        assertFalse(annAlbum.isEnabled());
        // The parent list counts all three media files of the folder, so it reads "Holiday(3)".
        CheckBox holidayBox = (CheckBox) MediaFiles.cell(list, "Holiday(3)")
                .findViewById(R.id.chk_auth);
        assertFalse(holidayBox.isChecked());
        holidayBox.performClick();
        // A media scan that ends meanwhile reloads the list with the tick kept.
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(root)));
        ShadowLooper.idleMainLooper();
        MediaFiles.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertTrue(((CheckBox) MediaFiles.cell(list, "Holiday(3)").findViewById(R.id.chk_auth))
                .isChecked());
        annMedia.pause().stop().destroy();

        // The other kid's list shows the same folder unticked, because the tick was stored only
        // for the first kid.
        ListView bobList = (ListView) parentMedia(bob).get().findViewById(R.id.lst_media);
        assertFalse(((CheckBox) MediaFiles.cell(bobList, "Holiday(3)").findViewById(R.id.chk_auth))
                .isChecked());

        // The gallery counts the pictures of a ticked folder.
        assertTrue(galleryFolders().contains("Holiday (1)"));
        // After switching the active kid, that kid's gallery no longer lists the folder.
        db().setActiveKid(bob.getId());
        assertFalse(galleryFolders().toString().contains("Holiday"));
    }

    @Test
    public void leavingWhileTheFoldersLoadShowsThemOnReturn() throws Exception {
        grantStartPermissions();
        File root = MediaFiles.install();
        MediaFiles.picture(new File(root, "Holiday"), "c.png", 300);
        Intent intent = ActivityRouter.getIntent(app(), "parent_media")
                .putExtra("kid", MediaFiles.kid(db(), "Ann"));
        List<Runnable> loads = new ArrayList<>();
        // AsyncTasks are queued instead of run, so the whole lifecycle below passes while the
        // folders are still loading.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<ParentMediaActivity> controller =
                Robolectric.buildActivity(ParentMediaActivity.class, intent).setup();
        controller.pause().stop().restart().start().resume();
        // Running the held loads only after the screen is resumed again must still fill and show
        // the list.
        for (Runnable load : loads) {
            load.run();
        }
        final ListView list = (ListView) controller.get().findViewById(R.id.lst_media);
        MediaFiles.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertTrue(MediaFiles.cell(list, "Holiday(1)") != null);
    }

    @Test
    public void thePreviewShowsAndPlaysAFoldersFilesAndDeletesOne() throws Exception {
        grantStartPermissions();
        File root = MediaFiles.install();
        Kid ann = MediaFiles.kid(db(), "Ann");
        File holiday = new File(root, "Holiday");
        File picture = MediaFiles.picture(holiday, "c.png", 300);
        File movie = MediaFiles.video(holiday, "d.mp4", 400);
        MediaFiles.audio(holiday, "e.mp3", 500);
        ActivityController<ParentMediaActivity> controller = parentMedia(ann);
        ParentMediaActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.lst_media);

        // A delete confirmed while the folder loads deletes nothing, and a preview closed then
        // loads the folder once it is opened again.
        List<Runnable> loads = new ArrayList<>();
        // Holds the loads started from here on, so the preview's folder load stays pending while
        // the delete is confirmed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        openPreview(list);
        activity.findViewById(R.id.ibtn_delete).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(picture.exists());
        // Tapping the preview closes it before it is opened a second time.
        activity.findViewById(R.id.preview).performClick();
        openPreview(list);
        // Restores the thread pool so that loads started later run normally, then runs the held
        // loads.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for (Runnable load : loads) {
            load.run();
        }
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.preview_pager);
        // All three files of the folder become preview pages.
        MediaFiles.waitFor(() -> pager.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview).getVisibility());

        // Pages in title order: c.png (shown from MediaStore), d.mp4, e.mp3.
        final ImageView image = (ImageView) pager.getChildAt(0).findViewById(R.id.iv_image);
        assertTrue(pager.getChildAt(0).findViewById(R.id.iv_video_play_pause) == null);
        // Waits until the picture page shows something other than the load-failure drawable.
        MediaFiles.waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId()
                != R.drawable.image_load_fail);
        View videoPage = page(pager, 1, R.id.iv_video_play_pause);
        videoPage.findViewById(R.id.iv_video_play_pause).performClick();
        VideoView video = (VideoView) videoPage.findViewById(R.id.video_player);
        // The prepared callback is called by hand with a player for the movie. The video must be
        // playing from a MediaStore video URI.
        shadowOf(video).getOnPreparedListener().onPrepared(MediaFiles.prepared(movie));
        assertTrue(shadowOf(video).getVideoURIString()
                .startsWith("content://media/external/video/media/"));
        assertTrue(video.isPlaying());
        ImageView play = (ImageView) page(pager, 2, R.id.iv_audio_play_pause)
                .findViewById(R.id.iv_audio_play_pause);
        // Tapping the audio page's button switches its drawable to the pause icon.
        play.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.btn_music_pause,
                shadowOf(play.getDrawable()).getCreatedFromResId());

        // A tap on the first thumbnail selects the picture, which is then deleted.
        ViewGroup strip = (ViewGroup) activity.findViewById(R.id.gallery_thumbnail);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(0).performClick();
        activity.findViewById(R.id.ibtn_delete).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmed delete removes the file and its page, and the folder row in the list now
        // counts 2.
        ShadowLooper.idleMainLooper();
        assertFalse(picture.exists());
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(MediaFiles.cell(list, "Holiday(2)") != null);

        // The system restores the preview's pages when it brings the screen back.
        controller.recreate();
        ShadowLooper.idleMainLooper();
    }

    private static void openPreview(ListView list) {
        // The preview is opened through the folder row's overflow menu and its open item.
        MediaFiles.cell(list, "Holiday").findViewById(R.id.iv_overflow).performClick();
        ShadowLooper.idleMainLooper();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener()
                .onMenuItemClick(menu.getMenu().findItem(R.id.menu_open));
    }
}
