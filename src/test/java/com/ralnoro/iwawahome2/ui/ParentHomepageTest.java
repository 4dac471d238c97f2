/*
 * The parent dashboard ("parent_homepage") as the kid side opens it: its tiles, the kid picker,
 * back and exit, the title bar, help, and the ads with their remove-ads purchase.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.ralnoro.iwawa.iwawaapps.ui.IWawaAppActivity;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.PurchaseHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow makes the point where the exit path ends the app's process throw
 * StopAtKillShadow.Killed, which the exit test catches.
 */
@Config(shadows = StopAtKillShadow.class)
public class ParentHomepageTest extends ParentTestSupport {

    /** The dashboard that the kid login page opens once the parent password is right. */
    private ActivityController<ParentHomepageActivity> startDashboard() {
        // Follows the real way in: the login page's parent button, "1234" typed on the overlay,
        // then OK. Every test that uses it must seed that password. startNext builds the dashboard
        // from the Intent the login page started.
        KidLoginPageActivity login = open(KidLoginPageActivity.class, "kid_login_page");
        login.findViewById(R.id.ibtn_parent).performClick();
        View overlay = login.findViewById(R.id.numberlogin_layout);
        type(overlay, "1234");
        overlay.findViewById(R.id.mbtn_ok).performClick();
        idle(300);
        return startNext(login, ParentHomepageActivity.class);
    }

    private ParentHomepageActivity dashboard() {
        return startDashboard().get();
    }

    /**
     * Returns the remove-ads view from the first list row that holds one, or null when no row has
     * it. The tests read null as the offer being gone.
     */
    private static View noAdsTile(Activity dashboard) {
        for (View entry : entries((RecyclerView) dashboard.findViewById(R.id.recycler_view))) {
            if (entry.findViewById(R.id.mllyt_no_more_ads) != null) {
                return entry.findViewById(R.id.mllyt_no_more_ads);
            }
        }
        return null;
    }

    @Test
    public void kidSidePasswordOpensTheDashboard() {
        seedParent("1234");
        addKid("Ann", "NONE", null);
        KidLoginPageActivity login = open(KidLoginPageActivity.class, "kid_login_page");
        login.findViewById(R.id.ibtn_parent).performClick();
        View overlay = login.findViewById(R.id.numberlogin_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        type(overlay, "4321");
        overlay.findViewById(R.id.mbtn_ok).performClick();
        idle(300);
        assertEquals(app().getString(R.string.pwd_wrong_password),
                ((TextView) overlay.findViewById(R.id.title)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        type(overlay, "1234");
        overlay.findViewById(R.id.mbtn_ok).performClick();
        idle(300);
        assertEquals(ParentHomepageActivity.class.getName(),
                className(shadowOf(login).getNextStartedActivity()));
        assertEquals(HomeArea.PARENTHOME, PrefsUtils.loadHomeArea(app()));
    }

    @Test
    public void tilesOpenTheirScreensAndBackLeadsToTheLoginPage() {
        seedParent("1234");
        String annId = addKid("Ann", "NONE", null);
        ParentHomepageActivity dashboard = dashboard();
        // A LinkedHashMap keeps insertion order, so comparing the key lists checks both which
        // tiles exist and their order. Exit maps to null and is skipped in the click loop because
        // it ends the app.
        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("App store", IWawaAppActivity.class.getName());
        expected.put("Applications", ParentApplicationActivity.class.getName());
        expected.put("Internet", ParentInternetActivity.class.getName());
        expected.put("Media", ParentMediaActivity.class.getName());
        expected.put("Time limits", ParentTimeActivity.class.getName());
        expected.put("Statistics", ParentStatisticsActivity.class.getName());
        expected.put("App whitelist", ParentAppWhitelistActivity.class.getName());
        expected.put("Accounts", ParentAccountActivity.class.getName());
        expected.put("Settings", ParentSettingsActivity.class.getName());
        expected.put("Help", ParentHelpActivity.class.getName());
        expected.put("Exit", null);
        Map<String, View> tiles = tiles(dashboard);
        assertEquals("no phone tile without the call app", new ArrayList<String>(expected.keySet()),
                new ArrayList<String>(tiles.keySet()));
        for (Map.Entry<String, String> tile : expected.entrySet()) {
            if (tile.getValue() == null) {
                continue;
            }
            tiles.get(tile.getKey()).performClick();
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(tile.getKey(), tile.getValue(), className(started));
            Kid kid = started.getParcelableExtra("kid");
            // Only the per-kid tiles must carry the single kid as the "kid" extra. Every other
            // tile must carry none, and both cases are compared by id.
            boolean perKid = tile.getKey()
                    .matches("Applications|Internet|Media|Time limits|Statistics|App whitelist");
            assertEquals(tile.getKey(), perKid ? annId : null, kid == null ? null : kid.getId());
        }

        // the title bar of a screen opened here shows its mode and leads back here
        ParentAccountActivity account = open(ParentAccountActivity.class, "parent_account");
        TitleBar titleBar = account.findViewById(R.id.title_bar);
        ViewGroup bar = (ViewGroup) titleBar.getChildAt(0);
        assertEquals(app().getResources().getStringArray(R.array.mode_names)[1],
                ((TextView) bar.getChildAt(1)).getText().toString());
        bar.performClick();
        Intent back = shadowOf(account).getNextStartedActivity();
        assertEquals(ParentHomepageActivity.class.getName(), className(back));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(account.isFinishing());

        // Back from the dashboard starts the kid login page, finishes the dashboard and stores
        // LOGINHOME.
        dashboard.onBackPressed();
        idle(0);
        assertEquals(KidLoginPageActivity.class.getName(),
                className(shadowOf(dashboard).getNextStartedActivity()));
        assertTrue(dashboard.isFinishing());
        assertEquals(HomeArea.LOGINHOME, PrefsUtils.loadHomeArea(app()));
    }

    @Test
    public void withSeveralKidsATileAsksWhichKid() {
        seedParent("1234");
        addKid("Ann", "NONE", null);
        String bobId = addKid("Bob", "NONE", null);
        ParentHomepageActivity dashboard = dashboard();
        // With two kids, a per-kid tile starts nothing at once and shows the kids dialog instead.
        // The dialog's third child is the list, and item 1 is the second kid, whose id the started
        // screen must carry.
        tiles(dashboard).get("Internet").performClick();
        idle(0);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        Fragment picker = dashboard.getFragmentManager().findFragmentByTag("kids-dialog");
        ListView kids = (ListView) ((ViewGroup) picker.getView()).getChildAt(2);
        assertEquals(2, kids.getAdapter().getCount());
        shadowOf(kids).performItemClick(1);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ParentInternetActivity.class.getName(), className(started));
        assertEquals(bobId, ((Kid) started.getParcelableExtra("kid")).getId());
    }

    @Test
    public void exitLeavesForTheOtherHomeAppWhenThereIsOne() {
        seedParent("1234");
        addKid("Ann", "NONE", null);
        ParentHomepageActivity dashboard = dashboard();
        // a second home app on the device (this app's own home activity is disabled until set)
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.Home");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, home);
        ComponentName own = new ComponentName(app(), HomePageActivity.class);
        app().getPackageManager().setComponentEnabledSetting(own,
                android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        // Exit has to end in the kill, so reaching fail() means the process was never ended.
        try {
            tiles(dashboard).get("Exit").performClick();
            fail("the app did not end its process");
        } catch (StopAtKillShadow.Killed expected) {
            // killAppAndGoHome has come to its end
        }
        // After the kill, the home area is BACKTOANDROID, a HOME Intent has been started, and the
        // app's home activity is back to its default enabled state.
        assertEquals(HomeArea.BACKTOANDROID, PrefsUtils.loadHomeArea(app()));
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app().getPackageManager().getComponentEnabledSetting(own));
    }

    @Test
    public void helpShowsTheBundledManual() throws Exception {
        seedParent("1234");
        addKid("Ann", "NONE", null);
        ParentHomepageActivity dashboard = dashboard();
        tiles(dashboard).get("Help").performClick();
        ParentHelpActivity help = openNext(dashboard, ParentHelpActivity.class);
        WebView page = help.findViewById(R.id.wv_help);
        // The help page loads the English manual from the app's assets, and the next line checks
        // that this asset is really packaged.
        assertEquals("file:///android_asset/manual/en/index.html",
                shadowOf(page).getLastLoadedUrl());
        assertNotNull(app().getAssets().open("manual/en/index.html"));
    }

    @Test
    public void removeAdsIsRefusedByTheBillingStandIn() {
        seedParent("1234");
        addKid("Ann", "NONE", null);
        ParentHomepageActivity dashboard = dashboard();
        idle(0);
        noAdsTile(dashboard).performClick();
        assertEquals(app().getString(R.string.cant_make_purchases), ShadowToast.getTextOfLatestToast());
        assertFalse(PurchaseHelper.havePurchase(app(), "NO_MORE_ADS"));
        assertNotNull(noAdsTile(dashboard));
    }

    @Test
    public void theBannerGoneWithThePurchaseStaysGoneOnRotation() {
        seedParent("1234");
        addKid("Ann", "NONE", null);
        // With paid set to true the billing service answers as paid, so the tap takes the banner
        // out of its parent.
        InAppBillingService.paid = true;
        ActivityController<ParentHomepageActivity> controller = startDashboard();
        ParentHomepageActivity dashboard = controller.get();
        View banner = dashboard.findViewById(R.id.ad_view);
        noAdsTile(dashboard).performClick();
        assertNull(banner.getParent());

        // After a configuration change to portrait, the dashboard must still have no banner view.
        Configuration turned = new Configuration(dashboard.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(turned);
        assertNull(dashboard.findViewById(R.id.ad_view));
    }

    @Test
    public void aPaidAnswerKeepsTheAdsOffAfterARestart() {
        seedParent("1234");
        addKid("Ann", "NONE", null);
        InAppBillingService.paid = true;
        // offline: the dashboard makes no banner
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        ParentHomepageActivity dashboard = dashboard();
        idle(0);
        // The paid answer saves the NO_MORE_ADS purchase and removes the tile from the list.
        noAdsTile(dashboard).performClick();
        assertTrue(PurchaseHelper.havePurchase(app(), "NO_MORE_ADS"));
        assertNull(noAdsTile(dashboard));

        // the next start: the billing service answers unpaid again, the saved purchase holds
        InAppBillingService.paid = false;
        dashboard.finish();
        ParentHomepageActivity again = open(ParentHomepageActivity.class, "parent_homepage");
        assertNull(noAdsTile(again));
        again.onBackPressed();
        assertEquals(KidLoginPageActivity.class.getName(),
                className(shadowOf(again).getNextStartedActivity()));
    }
}
