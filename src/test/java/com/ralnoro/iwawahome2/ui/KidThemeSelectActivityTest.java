/*
 * Drives a first-run kid from the grid home into the folder that holds the theme app, opens that
 * app, and picks the third theme card with its music switch. It then checks that back finishes the
 * old home and starts the card home, and that the choice and the music flag are stored for the
 * active kid. Screens are chained by taking the Intent the previous screen started (next) and
 * building it (start), so each step relies on the click before it having started an activity.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.ralnoro.iwawahome2.utils.KidPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.ralnoro.iwawahome2.ui.KidScreens.cell;
import static com.ralnoro.iwawahome2.ui.KidScreens.next;
import static com.ralnoro.iwawahome2.ui.KidScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class KidThemeSelectActivityTest extends AppTestCase {

    /**
     * Matched against each folder entry's main class name, and expected again as the component of
     * the Intent that the folder cell starts.
     */
    private static final String THEME_APP = "com.ralnoro.iwawahome2.ui.KidThemeSelectActivity";

    @Test
    public void theKidPicksTheCardHomeWithMusicAndBackRestartsIt() throws Exception {
        grantStartPermissions();
        KidScreens.firstKid("Ann");
        Activity home = start(ActivityRouter.getIntent(app(), "kid_home_page"));

        // The theme app sits in one of the home's folders; the folder opens its apps.
        int folder = -1;
        int inFolder = -1;
        // The outer loop stops after the first home item whose info list holds the theme app.
        // inFolder is the app's index inside that list, and it is the position tapped later in the
        // folder's own grid.
        for (int i = 0; i < HomeApplication.installedApps.size() && folder < 0; i++) {
            KidHomeAppInfo item = HomeApplication.installedApps.get(i);
            for (FolderAppInfo app : item.getData().getInfoList()) {
                if (THEME_APP.equals(app.getAppMainClassName())) {
                    folder = i;
                    inFolder = item.getData().getInfoList().indexOf(app);
                }
            }
        }
        ViewPager pager = (ViewPager) home.findViewById(R.id.vp_kid_apps);
        // Only the pager's first child is searched, so the folder must sit on the first page.
        // cell() lays the grid out at 1080 by 4000 so its children exist before they are indexed.
        AdapterView<?> page = (AdapterView<?>) pager.getChildAt(0);
        cell(page, folder).findViewById(R.id.ibtn_app_press).performClick();
        Activity folderApps = start(next(home));
        cell((GridView) folderApps.findViewById(R.id.gv_kid_apps), inFolder)
                .findViewById(R.id.ibtn_app).performClick();
        Intent themeIntent = next(folderApps);
        assertEquals(THEME_APP, themeIntent.getComponent().getClassName());

        ActivityController<KidThemeSelectActivity> screen =
                Robolectric.buildActivity(KidThemeSelectActivity.class, themeIntent).setup();
        Activity themes = screen.get();
        GridView cards = (GridView) themes.findViewById(R.id.kid_hometheme_gallery);
        KidFlow.assertShownWhole("the first theme card", cards.getChildAt(0));
        // Position 2 is the third card. Tapping its frame makes theme 2 the choice that the final
        // assertion reads back through getThemeSelect().
        cell(cards, 2).findViewById(R.id.hometheme_gv_kuang).performClick();
        // Waits 150 ms of real time between the frame tap and the music tap on the same card.
        Thread.sleep(150);
        cell(cards, 2).findViewById(R.id.hometheme_gv_music).performClick();
        // The kid leaves for a moment and comes back before going back home.
        screen.pause().stop().restart().start().resume();
        themes.onBackPressed();

        assertTrue(home.isFinishing());
        Intent restarted = next(themes);
        assertEquals(KidHomePageCardActivity.class.getName(),
                restarted.getComponent().getClassName());
        // The theme is read from the database's active kid, and the music flag from that kid's
        // preferences with a default of false, so the screen must have written both.
        Kid kid = db().loadActiveKid();
        assertEquals(2, kid.getThemeSelect());
        assertTrue(KidPreferences.getBooleanPreference(app(), kid, "card_background_music",
                false));
    }
}
