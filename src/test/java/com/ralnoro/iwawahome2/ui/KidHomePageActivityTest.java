/*
 * Drives the kid home grid end to end under Robolectric. A first-run kid logs in with ten extra
 * enabled apps, and the test checks the pager's page count, an app launch, a launch of an
 * uninstalled app, a folder and its app, and the head prompt. The KidFlow helpers and
 * AppTestCase's db() and app() carry all the setup. The same ConfirmLayout is cancelled once and
 * confirmed once, and confirming must start the login page and finish the home.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KidHomePageActivityTest extends AppTestCase {

    @Test
    public void gridHomePagesAppsLaunchFoldersOpenAndTheHeadLeavesToLogin() throws Exception {
        KidFlow.device();
        Intent login = KidFlow.firstRun("Ann");
        // The parent enables ten learning apps, which have no folder of their own.
        for (int i = 0; i < 10; i++) {
            // The apps are added before the login page opens, so the grid built after the head tap
            // already holds them.
            KidFlow.installForKid(db(), "com.example.learn" + i, "Learn " + i);
        }
        KidLoginPageActivity loginPage = KidFlow.open(login);
        KidFlow.tap(loginPage.findViewById(R.id.llt_loginhead));
        KidHomePageActivity home = KidFlow.next(loginPage);

        // Five folders and ten apps: two pages of twelve in portrait, one indicator icon each.
        ViewPager pager = (ViewPager) home.findViewById(R.id.vp_kid_apps);
        // Five folders plus ten apps make fifteen items. At twelve a page that is twelve on the
        // first page and three on the second, so two pages.
        assertEquals(2, pager.getAdapter().getCount());
        ViewGroup indicator = (ViewGroup) home.findViewById(R.id.kid_indicator);
        // The indicator's first child holds the icons, one per pager page.
        assertEquals(2, ((ViewGroup) indicator.getChildAt(0)).getChildCount());

        KidFlow.tap(KidFlow.cell(pager, R.id.tv_app_name, "Learn 0").findViewById(R.id.ibtn_app_press));
        Intent launched = shadowOf(home).getNextStartedActivity();
        assertEquals("com.example.learn0", launched.getComponent().getPackageName());
        assertEquals("com.example.learn0.Main", launched.getComponent().getClassName());
        // An app removed since the grid was built starts nothing, and the home stays.
        shadowOf(app()).checkActivities(true);
        shadowOf(app().getPackageManager()).removePackage("com.example.learn1");
        KidFlow.tap(KidFlow.cell(pager, R.id.tv_app_name, "Learn 1").findViewById(R.id.ibtn_app_press));
        assertNull(shadowOf(home).getNextStartedActivity());
        // Checking is turned off again so the folder launch below is not matched against the
        // package manager.
        shadowOf(app()).checkActivities(false);

        // "Others" is a folder cell in the same grid, and its tap opens KidAllAppsActivity rather
        // than an app.
        KidFlow.tap(KidFlow.cell(pager, R.id.tv_app_name, "Others").findViewById(R.id.ibtn_app_press));
        KidAllAppsActivity folder = KidFlow.next(home);
        View calculator = KidFlow.cell(folder.findViewById(R.id.gv_kid_apps), R.id.tv_app_name,
                "Calculator");
        assertNotNull("the folder shows its apps", calculator);
        // Folder cells use ibtn_app, while home grid cells use ibtn_app_press.
        KidFlow.tap(calculator.findViewById(R.id.ibtn_app));
        assertEquals(KidFlow.CALCULATOR,
                shadowOf(folder).getNextStartedActivity().getComponent().getPackageName());

        KidFlow.tap(home.findViewById(R.id.iv_kidhome_head_layout));
        // The head tap shows this prompt. The same instance is reused for the second tap below.
        ConfirmLayout prompt = (ConfirmLayout) home.findViewById(R.id.confirm_layout);
        KidFlow.tap(prompt.getmIvCancel());
        // Once the prompt is cancelled, Enter goes on to the app grid again.
        assertFalse(home.onKeyDown(KeyEvent.KEYCODE_ENTER,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        KidFlow.tap(home.findViewById(R.id.iv_kidhome_head_layout));
        assertTrue(prompt.isShowing());
        KidFlow.tap(prompt.findViewById(R.id.btn_ok));
        assertEquals(KidLoginPageActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Confirming starts the login page and also finishes the home.
        assertTrue(home.isFinishing());
    }
}
