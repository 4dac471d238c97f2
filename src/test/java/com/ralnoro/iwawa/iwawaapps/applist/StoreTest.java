/*
 * The recommended-apps screen as the parent dashboard's "App store" tile opens it, with the
 * catalogue served by the stand-in server (stubs/.../iwawaapps/server, its catalogue/ folder: apps
 * Finger Paint (art) and ABC Letters (edu) for ages 3-5, Maze Run (game) for ages 6-9) on the
 * loopback address, the app pointed at it through the "iwawaapps_ages_url" setting.
 */
package com.ralnoro.iwawa.iwawaapps.applist;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnoro.iwawa.common.config.DefaultAccountConfig;
import com.ralnoro.iwawa.iwawaapps.server.AppCatalogueServer;
import com.ralnoro.iwawa.iwawaapps.ui.IWawaAppActivity;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.PackageCategory;
import com.ralnoro.iwawahome2.ui.ParentHomepageActivity;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.KidHomeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts with a running catalogue server and ends with every activity it opened torn
 * down; the helpers below drive the real screens through Robolectric by tapping tiles, spinners
 * and buttons rather than calling fragment methods directly.
 */
public class StoreTest extends AppTestCase {

    /**
     * A relative path, resolved against the process working directory, so the tests must run from
     * the module root for the folder to be found.
     */
    private static final File CATALOGUE = new File("stubs/com/ralnoro/iwawa/iwawaapps/server/catalogue");

    /**
     * Some tests stop this server and put a new one in its place on the same port; stopAll stops
     * whichever instance is current at the end.
     */
    private AppCatalogueServer catalogue;
    /**
     * Every activity built through open is kept here so stopAll can destroy it.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startCatalogue() throws Exception {
        // Port 0 lets the system pick a free port; start returns the URL that is saved into the
        // setting below.
        catalogue = new AppCatalogueServer(CATALOGUE);
        String agesUrl = catalogue.start("127.0.0.1", 0);
        // The saved URL is never rewritten later, so any test that restarts the server must reuse
        // the same port for the app to find it again; commit writes synchronously, before any
        // screen reads the setting.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("iwawaapps_ages_url", agesUrl).commit();
    }

    @After
    public void stopAll() {
        catalogue.stop();
        // the fragments stay on the EventBus until their activity is destroyed
        for (ActivityController<?> controller : opened) {
            // The controllers were left resumed by setup, so they step back through pause and stop
            // before destroy.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void storeTileListsTheCatalogueByAgeAndTheSpinnersFilterIt() {
        IWawaAppActivity store = openStore();
        // The catalogue is fetched on background threads, so the test polls until all three
        // catalogue apps are laid out.
        waitFor(() -> shownApps(store).size() == 3);

        // The list is compared in order, so this also checks the grid's ordering.
        assertEquals(Arrays.asList("Finger Paint", "ABC Letters", "Maze Run"), shownApps(store));
        View maze = row(store, "Maze Run");
        // The label uses an en dash, not a hyphen.
        assertEquals("Ages 6–9", text(maze, R.id.txt_age));
        assertEquals("Games", text(maze, R.id.txt_category));
        // None of the catalogue packages is installed in this test, so every row offers Get.
        assertEquals("Get", text(maze, R.id.download_button));

        // Age 4 lies inside the 3-5 range of the first two apps and outside Maze Run's 6-9.
        select(store, R.id.spinner_age, "Age 4");
        assertEquals(Arrays.asList("Finger Paint", "ABC Letters"), shownApps(store));
        // The category filter narrows the age-filtered list; it does not replace it.
        select(store, R.id.spinner_category, "Education");
        assertEquals(Collections.singletonList("ABC Letters"), shownApps(store));
    }

    @Test
    public void retryBringsTheCatalogueOnceItIsBack() throws Exception {
        // The port is read before stopping so the new server answers at the URL already saved in
        // the setting.
        int port = catalogue.getPort();
        catalogue.stop();
        // With nothing listening, the screen's first catalogue request fails.
        IWawaAppActivity store = openStore();
        View panel = page(store, AppListFragment.class);
        waitFor(() -> panel.findViewById(R.id.message_container).isShown());
        assertEquals("Could not get the list", text(panel, R.id.txt_message));

        // A stopped server is not reused; a new instance is started on the old port.
        catalogue = new AppCatalogueServer(CATALOGUE);
        catalogue.start("127.0.0.1", port);
        // The action button of the error message issues the request again.
        panel.findViewById(R.id.btn_message_action).performClick();
        waitFor(() -> shownApps(store).size() >= 3);
        // An extra looper run lets the list settle before the exact order is checked.
        idle();

        assertEquals(Arrays.asList("Finger Paint", "ABC Letters", "Maze Run"), shownApps(store));
        assertFalse(panel.findViewById(R.id.message_container).isShown());
    }

    @Test
    public void groupsWithoutAppsShowNothingFoundAndStopTheSpinner() throws Exception {
        // A catalogue folder with the real ages.json but empty app lists for both groups, so every
        // group answers with no apps.
        File folder = Files.createTempDirectory("catalogue").toFile();
        new File(folder, "apps").mkdir();
        Files.copy(new File(CATALOGUE, "ages.json").toPath(), new File(folder, "ages.json").toPath());
        Files.write(new File(folder, "apps/g3.json").toPath(), "[]".getBytes("UTF-8"));
        Files.write(new File(folder, "apps/g6.json").toPath(), "[]".getBytes("UTF-8"));
        int port = catalogue.getPort();
        catalogue.stop();
        catalogue = new AppCatalogueServer(folder);
        catalogue.start("127.0.0.1", port);

        IWawaAppActivity store = openStore();
        View panel = page(store, AppListFragment.class);
        // The empty result reaches the UI only through the main looper, and waitFor merely sleeps,
        // so the condition runs the looper itself on each poll.
        waitFor(() -> {
            idle();
            return panel.findViewById(R.id.message_container).isShown();
        });
        assertEquals("Nothing found", text(panel, R.id.txt_message));
        // The loading indicator must be hidden once the empty result has been shown.
        assertFalse(panel.findViewById(R.id.progress_container).isShown());
    }

    /** Ages are inclusive ranges, -1 (all ages) and "all" match everything, both filters apply. */
    @Test
    public void ageAndCategoryFiltersCombine() {
        IWawaAppActivity store = openStore();
        waitFor(() -> shownApps(store).size() == 3);
        View panel = page(store, AppListFragment.class);

        // Age 5 is the upper bound of 3-5 and still matches, so the ranges are inclusive at the
        // top.
        select(store, R.id.spinner_age, "Age 5");
        assertEquals(Arrays.asList("Finger Paint", "ABC Letters"), shownApps(store));
        // Age 6 is the lower bound of 6-9: Maze Run matches and the 3-5 apps drop out.
        select(store, R.id.spinner_age, "Age 6");
        assertEquals(Collections.singletonList("Maze Run"), shownApps(store));

        select(store, R.id.spinner_category, "Art");
        // Art at age 6 matches nothing, because Maze Run is a game.
        assertEquals(Collections.emptyList(), shownApps(store));
        assertEquals("Nothing found", text(panel, R.id.txt_message));
        assertTrue(panel.findViewById(R.id.message_container).isShown());
        // Unlike the load error, the empty-filter message offers no action button.
        assertFalse(panel.findViewById(R.id.btn_message_action).isShown());

        select(store, R.id.spinner_age, "All ages");
        // All ages lifts only the age filter; Art still applies and leaves the single art app.
        assertEquals(Collections.singletonList("Finger Paint"), shownApps(store));
        select(store, R.id.spinner_category, "All categories");
        assertEquals(3, shownApps(store).size());
    }

    @Test
    public void getOpensTheStorePageAndOpenStartsAnInstalledApp() {
        // With the market package installed, Get targets it explicitly, as the getPackage check
        // below shows.
        install("com.android.vending", "Play Store");
        // Finger Paint is installed and its row shows Open instead of Get.
        ComponentName paint = install("org.example.paint", "Finger Paint");
        IWawaAppActivity store = openStore();
        waitFor(() -> shownApps(store).size() == 3);

        assertEquals("Open", text(row(store, "Finger Paint"), R.id.download_button));
        row(store, "ABC Letters").findViewById(R.id.download_button).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent is read in
        // the order of the clicks.
        Intent market = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=org.example.letters", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());

        row(store, "Finger Paint").findViewById(R.id.download_button).performClick();
        Intent launch = shadowOf(store).getNextStartedActivity();
        assertEquals(paint, launch.getComponent());
        // The launch is checked for NEW_TASK as well as for its component.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // the app is installed while the screen is open: the system's broadcast turns Get to Open
        install("org.example.letters", "ABC Letters");
        store.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:org.example.letters")));
        // The idle lets the screen's receiver handle the broadcast and redraw the row.
        idle();
        assertEquals("Open", text(row(store, "ABC Letters"), R.id.download_button));
    }

    /** Without an app for market:// links, the icon and Get open the store's web page. */
    @Test
    public void withoutAStoreAppGetOpensTheWebPage() {
        // With activity checks on, starting an intent that no activity resolves fails, so a market
        // intent cannot be opened and the screen must fall back.
        shadowOf(app()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // A browser registered for https VIEW intents gives the fallback somewhere to resolve.
        packages().addActivityIfNotPresent(browser);
        packages().addIntentFilterForActivity(browser, web);
        IWawaAppActivity store = openStore();
        waitFor(() -> shownApps(store).size() == 3);

        // The icon is tapped here instead of Get; both are expected to take the same path.
        row(store, "Maze Run").findViewById(R.id.iv_app_icon).performClick();
        Intent page = shadowOf(store).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=org.example.maze&hr=en_US",
                page.getDataString());
    }

    @Test
    public void installedDefaultAppsOpenOrUninstallAndTheEmptyListLeadsToTheCatalogue() {
        ComponentName paint = install("org.example.paint", "Finger Paint");
        // A second installed package that is not in the default category list, so it must not be
        // listed.
        install("org.example.other", "Other");
        // Seeded before the insert below; openStore's own seedParent call then finds the parent
        // and does nothing.
        seedParent();
        db().insertDefaultAppCategoryList(Collections.singletonList(
                new PackageCategory("org.example.paint", "art")));
        IWawaAppActivity store = openStore();
        ViewPager pager = (ViewPager) store.findViewById(R.id.pager);
        // Page 1 of the pager holds the installed default apps.
        pager.setCurrentItem(1);
        idle();
        View page = page(store, AppsFragment.class);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler_view);

        // Two children: the section header and one app row.
        assertEquals(2, list.getChildCount());
        assertEquals("Installed", text(list.getChildAt(0), R.id.txt_section_title));
        assertEquals("1", text(list.getChildAt(0), R.id.txt_info));
        View row = list.getChildAt(1);
        assertEquals("Finger Paint", text(row, R.id.txt_name));
        assertEquals("Open", text(row, R.id.btn_action));

        row.findViewById(R.id.btn_action).performClick();
        assertEquals(paint, shadowOf(store).getNextStartedActivity().getComponent());
        row.findViewById(R.id.btn_delete).performClick();
        Intent uninstall = shadowOf(store).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:org.example.paint", uninstall.getDataString());

        // the system uninstalls it and broadcasts the removal (the shadow keeps the launcher
        // filter of a removed package unless its activity goes first)
        packages().removeActivity(paint);
        packages().removePackage("org.example.paint");
        store.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:org.example.paint")));
        idle();
        // With its only app gone, the list hides and the empty message takes its place.
        assertFalse(list.isShown());
        assertEquals("No apps yet. Get some first.", text(page, R.id.txt_message));
        page.findViewById(R.id.btn_message_action).performClick();
        idle();
        // The empty message's action switches the pager back to the catalogue page.
        assertEquals(0, pager.getCurrentItem());
    }

    // helpers

    private void seedParent() {
        // Guarded so repeated calls create the first-run account only once.
        if (db().getParentId() == null) {
            grantStartPermissions();
            KidHomeUtils.createDefaultAccount(app(), db(), R.xml.configuration,
                    DefaultAccountConfig.class);
        }
    }

    /** The first run's account, the parent dashboard, then a tap on its "App store" tile. */
    private IWawaAppActivity openStore() {
        seedParent();
        // Opened through the router's intent, the same way the app reaches the dashboard.
        ParentHomepageActivity home = open(ParentHomepageActivity.class,
                ActivityRouter.getIntent(app(), "parent_homepage"));
        RecyclerView tiles = (RecyclerView) home.findViewById(R.id.recycler_view);
        View tile = null;
        // The loop does not break, so the last matching tile wins; only tiles already laid out are
        // searched.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if ("App store".equals(text(tiles.getChildAt(i), R.id.tv_name))) {
                tile = tiles.getChildAt(i).findViewById(R.id.iv_icon);
            }
        }
        assertNotNull("no store tile", tile);
        tile.performClick();
        // The click only records the intent; the test builds the next activity from it.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(IWawaAppActivity.class.getName(), next.getComponent().getClassName());
        return open(IWawaAppActivity.class, next);
    }

    private <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    private static ShadowPackageManager packages() {
        // Static, so the static install helper can use it.
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** Installs a package with a launcher activity; returns that activity. */
    private static ComponentName install(String pkg, String label) {
        // The package gets both an application label and a launcher activity, so label lookups and
        // launch intents both resolve for it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        packages().installPackage(info);
        // The activity is named after the package plus ".Main", for example
        // org.example.paint.Main.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = packages().addActivityIfNotPresent(main);
        activity.nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages().addIntentFilterForActivity(main, launcher);
        return main;
    }

    private static View page(IWawaAppActivity store, Class<? extends Fragment> cls) {
        // The first fragment of the class wins; its view is null if the fragment has not created
        // one.
        for (Fragment fragment : store.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /** Names of the apps the catalogue grid shows, in order. */
    private static List<String> shownApps(IWawaAppActivity store) {
        // Runs the looper first so pending adapter updates are applied before the rows are read.
        idle();
        RecyclerView grid = (RecyclerView) page(store, AppListFragment.class)
                .findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        // The grid's visibility is part of the loop condition, so a hidden grid yields an empty
        // list even if it still holds child views; only laid-out children are counted, not the
        // whole adapter.
        for (int i = 0; grid.isShown() && i < grid.getChildCount(); i++) {
            names.add(text(grid.getChildAt(i), R.id.txt_app_name));
        }
        return names;
    }

    private static View row(IWawaAppActivity store, String name) {
        RecyclerView grid = (RecyclerView) page(store, AppListFragment.class)
                .findViewById(R.id.recycler_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(text(grid.getChildAt(i), R.id.txt_app_name))) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Picks the spinner entry with the given label, as a user does. */
    private static void select(IWawaAppActivity store, int spinnerId, String label) {
        Spinner spinner = (Spinner) store.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // The label is compared with the adapter item through equals, so the items must be the
            // label strings themselves.
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // The idle lets the spinner's selection listener run and the grid refilter.
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    private static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // Returns null when the root has no view with that id.
        return view == null ? null : view.getText().toString();
    }

    /** Runs the main looper's work, frames included. */
    private static void idle() {
        // Runs tasks due within the next 50 ms of looper time, not only those already due.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** Lets the catalogue requests (xUtils threads) finish, up to 10 s. */
    private static void waitFor(BooleanSupplier condition) {
        // 200 polls of 50 ms give about 10 s; the condition is checked once more after the loop so
        // a late success still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
