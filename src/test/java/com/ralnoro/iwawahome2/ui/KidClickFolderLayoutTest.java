/*
 * Tests opening a folder on the kid home with the Enter key. The folder's apps appear in an
 * overlay of pages of nine over the home. Tapping the first app launches its main activity, and
 * the management button opens the icon-arrangement screen. The folder is the last entry of
 * HomeApplication.installedApps, and its position is used both to select the grid cell and to read
 * the expected app list.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.draggridview.KidDesktopManageMenticonActivity;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.HomeApplication;

import org.junit.Test;

import java.util.List;

import static com.ralnoro.iwawahome2.ui.KidScreens.cell;
import static com.ralnoro.iwawahome2.ui.KidScreens.next;
import static com.ralnoro.iwawahome2.ui.KidScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class KidClickFolderLayoutTest extends AppTestCase {

    @Test
    public void enterOnAFolderShowsItsAppsInPagesOverTheHome() throws Exception {
        grantStartPermissions();
        KidScreens.firstKid("Ann");
        Activity home = start(ActivityRouter.getIntent(app(), "kid_home_page"));
        // The last installed entry is taken as the folder; its index is also its position in the
        // first home page's grid.
        int folder = HomeApplication.installedApps.size() - 1;
        KidHomeAppInfo item = HomeApplication.installedApps.get(folder);
        List<FolderAppInfo> apps = item.getData().getInfoList();

        ViewPager homePager = (ViewPager) home.findViewById(R.id.vp_kid_apps);
        AdapterView<?> page = (AdapterView<?>) homePager.getChildAt(0);
        // Selects the folder's cell so that the Enter key below acts on it.
        page.setSelection(folder);
        page.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_ENTER));

        KidClickFolderLayout pages = (KidClickFolderLayout) home.findViewById(
                R.id.kid_click_folder_layout);
        assertTrue(pages.isShowing());
        ViewPager folderPager = (ViewPager) pages.findViewById(R.id.vp_folder_apps);
        // Pages hold nine apps each, rounded up: for example, 10 apps give (10 + 8) / 9 = 2 pages.
        assertEquals((apps.size() + 8) / 9, folderPager.getAdapter().getCount());
        AdapterView<?> first = (AdapterView<?>) folderPager.getChildAt(0);
        assertEquals(apps.get(0).getAppName(),
                ((TextView) cell(first, 0).findViewById(R.id.app_name)).getText().toString());
        // Lets wall-clock time pass the app's 600 ms double-tap window before the app button is
        // tapped.
        Thread.sleep(650);
        cell(first, 0).findViewById(R.id.btn_app).performClick();
        Intent launched = next(home);
        // The launched Intent names the folder's first app's main class.
        assertEquals(apps.get(0).getAppMainClassName(), launched.getComponent().getClassName());

        // The management button starts KidDesktopManageMenticonActivity from the home activity.
        pages.findViewById(R.id.ll_management_application).performClick();
        Intent arrange = next(home);
        assertEquals(KidDesktopManageMenticonActivity.class.getName(),
                arrange.getComponent().getClassName());
    }
}
