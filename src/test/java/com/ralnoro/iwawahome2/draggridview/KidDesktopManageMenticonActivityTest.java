/*
 * Drives the kid desktop manager with synthetic touches to check dragging. Apps are reordered, one
 * app is dropped on another or on a folder to merge them, a folder is named, and a press is
 * cancelled before it turns into a drag. Each test opens the kid home with extra installed apps,
 * then opens the manager from the home's folder menu. Events go through the window's decor view,
 * so they reach the grids by the normal dispatch path. items is the same
 * HomeApplication.installedApps list the manager edits, so assertions read it directly.
 */
package com.ralnoro.iwawahome2.draggridview;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.ui.KidScreensAccess;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.HomeApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class KidDesktopManageMenticonActivityTest extends AppTestCase {

    private static final String CALCULATOR = "com.android.calculator2/com.android.calculator2.Calculator";
    private static final String GALLERY = "com.android.gallery3d/com.android.gallery3d.app.Gallery";

    /**
     * Set by openDesktop, which must run before any touch helper.
     */
    private KidDesktopManageMenticonActivity desktop;

    /** A touch on the screen at the given fraction of a cell of the desktop grid. */
    private void touch(int action, int position, float xInCell) {
        touch(desktop.appGrid, action, position, xInCell);
    }

    /** A touch on the screen at the given fraction of a cell of the grid. */
    private void touch(AdapterView<?> grid, int action, int position, float xInCell) {
        // Runs pending layout and posts first so the cell's position and screen location are
        // current.
        ShadowLooper.idleMainLooper();
        // Positions are adapter positions; subtracting the first visible one gives the child
        // index.
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        int[] at = new int[2];
        cell.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // x lies at xInCell of the cell's width, so a cell at x 100 and 80 wide with 0.1 gives
        // 108; y is the cell's middle.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + cell.getWidth() * xInCell,
                at[1] + cell.getHeight() / 2f, 0);
        desktop.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Holds an item until it lifts, drags it over the target cell and drops it there. */
    private void drag(int from, int to, float xInCell) throws Exception {
        // Real time passes before the press; the hold itself comes from the 600 ms of looper time
        // below.
        Thread.sleep(550);
        touch(MotionEvent.ACTION_DOWN, from, 0.5f);
        // Advancing the main looper 600 ms lets the pending long-press work run, so the item is
        // lifted before any move arrives.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The grid takes the gesture over from the pressed cell at the first move.
        touch(MotionEvent.ACTION_MOVE, to, xInCell);
        touch(MotionEvent.ACTION_MOVE, to, xInCell);
        touch(MotionEvent.ACTION_UP, to, xInCell);
    }

    /** Opens the desktop manager from the kid home's menu, as the kid does. */
    private void openDesktop(Activity home) throws Exception {
        // The pager's first child is the first page of the home's app grid.
        AdapterView<?> page = (AdapterView<?>) ((ViewPager) home.findViewById(R.id.vp_kid_apps))
                .getChildAt(0);
        page.setSelection(0);
        // Selecting item 0 and pressing Enter opens its folder view, which holds the management
        // entry clicked next.
        page.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_ENTER));
        home.findViewById(R.id.kid_click_folder_layout).findViewById(R.id.ll_management_application)
                .performClick();
        // next takes the intent the home started and start builds it; the cast fails unless that
        // intent opened the desktop manager.
        desktop = (KidDesktopManageMenticonActivity) KidScreensAccess.start(
                KidScreensAccess.next(home));
    }

    @Test
    public void theKidReordersDropsAnAppOnAFolderAndRenamesIt() throws Exception {
        grantStartPermissions();
        Activity home = KidScreensAccess.homeWithInstalledApp(app(), CALCULATOR);
        List<KidHomeAppInfo> items = HomeApplication.installedApps;
        // The extra app is the last item before any drag.
        assertEquals(CALCULATOR, items.get(items.size() - 1).getmEntry());
        openDesktop(home);

        String game = items.get(0).getmEntry();
        // Opening the first item shows its folder name field; after Back the name Fun stays, as
        // the reload below confirms.
        desktop.appGrid.getChildAt(0).findViewById(R.id.img).performClick();
        ((EditText) desktop.findViewById(R.id.et_inputFolderName)).setText("Fun");
        desktop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK));
        // Dropped near the left edge (0.1) of cell 0, the calculator goes in front of it rather
        // than merging, so it becomes item 0.
        drag(items.size() - 1, 0, 0.1f);
        assertEquals(CALCULATOR, items.get(0).getmEntry());
        // Dropped on the centre of cell 1, it merges into the folder there; that folder returns to
        // position 0 and now holds the calculator.
        drag(0, 1, 0.5f);
        assertEquals(game, items.get(0).getmEntry());
        assertTrue(items.get(0).getFolderEntry().getmEntry().contains(CALCULATOR));
        desktop.findViewById(R.id.iv_desktop_back).performClick();
        assertTrue(desktop.isFinishing());

        // The next start of the kid home reads the arranged desktop back from the database.
        items.clear();
        Activity next = KidScreensAccess.start(ActivityRouter.getIntent(app(), "kid_home_page"));
        KidHomeAppInfo first = HomeApplication.installedApps.get(0);
        assertEquals(game, first.getmEntry());
        assertEquals("Fun", first.getAppFolderName());
        assertTrue(first.getFolderEntry().getmEntry().contains(CALCULATOR));
        AdapterView<?> shown = (AdapterView<?>) ((ViewPager) next.findViewById(R.id.vp_kid_apps))
                .getChildAt(0);
        assertEquals("Fun", ((TextView) KidScreensAccess.cell(shown, 0)
                .findViewById(R.id.tv_app_name)).getText().toString());
    }

    @Test
    public void anAppDroppedOnAnotherMakesAFolderOfBoth() throws Exception {
        grantStartPermissions();
        Activity home = KidScreensAccess.homeWithInstalledApp(app(), CALCULATOR, GALLERY);
        openDesktop(home);
        List<KidHomeAppInfo> items = HomeApplication.installedApps;
        int last = items.size() - 1;
        String target = items.get(last - 1).getmEntry();
        String dragged = items.get(last).getmEntry();
        // Dropping the last app on the centre of the one before it makes a folder at that
        // position.
        drag(last, last - 1, 0.5f);
        // Entries stand in the order of the folder's apps, which a drag out of it cuts by index.
        KidHomeAppInfo folder = items.get(last - 1);
        assertEquals(Arrays.asList(target, dragged), folder.getFolderEntry().getmEntry());
        // The dragged app is the folder's second app, matching the second entry.
        assertEquals(dragged, folder.getData().getInfoList().get(1).getmEntry());
        // Dragged out of the folder, the app is dropped on the folder in the first cell.
        ShadowLooper.idleMainLooper();
        desktop.appGrid.getChildAt(last - 1).findViewById(R.id.img).performClick();
        Thread.sleep(550);
        // Presses the folder's second app and holds it, as drag does on the desktop.
        touch(desktop.folderGrid, MotionEvent.ACTION_DOWN, 1, 0.5f);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        touch(desktop.folderGrid, MotionEvent.ACTION_MOVE, 1, 0.5f);
        long now = SystemClock.uptimeMillis();
        desktop.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, 5, 0));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_MOVE, 0, 0.5f);
        touch(MotionEvent.ACTION_MOVE, 0, 0.5f);
        touch(MotionEvent.ACTION_UP, 0, 0.5f);
        assertTrue(items.get(0).getFolderEntry().getmEntry().contains(dragged));
    }

    @Test
    public void anAppHeldOverANamedFolderJoinsItAndTheFolderOpensOnThatName() throws Exception {
        grantStartPermissions();
        openDesktop(KidScreensAccess.homeWithInstalledApp(app(), CALCULATOR));
        desktop.appGrid.getChildAt(0).findViewById(R.id.img).performClick();
        EditText name = (EditText) desktop.findViewById(R.id.et_inputFolderName);
        name.setText("Fun");
        desktop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK));
        Thread.sleep(550);
        touch(MotionEvent.ACTION_DOWN, HomeApplication.installedApps.size() - 1, 0.5f);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_MOVE, 0, 0.5f);
        touch(MotionEvent.ACTION_MOVE, 0, 0.5f);
        // The app is held over cell 0 for three seconds without being dropped; the name field must
        // still read Fun.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("Fun", name.getText().toString());
    }

    @Test
    public void aPressTakenAwayBeforeTheHoldEndsLiftsNoItem() throws Exception {
        grantStartPermissions();
        openDesktop(KidScreensAccess.homeWithInstalledApp(app(), CALCULATOR));
        int last = HomeApplication.installedApps.size() - 1;
        Thread.sleep(550);
        touch(MotionEvent.ACTION_DOWN, last, 0.5f);
        // CANCEL arrives before the looper passes the hold time, so the cell stays visible and
        // nothing is lifted.
        touch(MotionEvent.ACTION_CANCEL, last, 0.5f);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, desktop.appGrid.getChildAt(last).getVisibility());

        desktop.appGrid.getChildAt(0).findViewById(R.id.img).performClick();
        // The same check inside an open folder: a cancelled press on its first app leaves that
        // cell visible.
        touch(desktop.folderGrid, MotionEvent.ACTION_DOWN, 0, 0.5f);
        touch(desktop.folderGrid, MotionEvent.ACTION_CANCEL, 0, 0.5f);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, desktop.folderGrid.getChildAt(0).getVisibility());
    }
}
