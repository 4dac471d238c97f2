/*
 * Drives the parent's per-kid settings screens under Robolectric and checks each stored change
 * through the kid-side code that reads it: the kid home's entries, the app filter service, the
 * time-limit check and the browser's site loader. Each test seeds the default account and a kid,
 * opens a screen through ActivityRouter with that kid as the "kid" extra, and acts on its views.
 * Several tests then pause the screen before reading the database, because they expect the change
 * to be stored by then. All helpers share the Robolectric main looper, which is idled after clicks
 * so posted work and dialogs show. Lists filled by background loaders are awaited by polling.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnoro.iwawa.common.config.DefaultAccountConfig;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.beans.Favorite;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.ScheduleRule;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.enums.TimeLimitMode;
import com.ralnoro.iwawahome2.enums.WebAccessMode;
import com.ralnoro.iwawahome2.services.MyAppFilterService;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.KidHomeUtils;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.TimeLimitUtils;
import com.ralnoro.iwawahome2.utils.WebsiteLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The parent's per-kid screens, each opened as the dashboard opens it (route plus the "kid"
 * extra), and each checked on the kid side that reads what it stores.
 */
public class ParentKidControlsTest extends AppTestCase {

    /**
     * Package of the fake launcher app that installLauncherApp registers; its kid home entry is
     * this package, a slash, and the package plus ".Main".
     */
    private static final String PAINT = "com.example.paint";
    /**
     * The built-in browser as a flattened ComponentName, in the same form the kid home entries and
     * the component opened from the overflow menu are compared in.
     */
    private static final String BROWSER_ENTRY = "com.ralnoro.iwawa.iwawahome_lite/"
            + "com.ralnoro.iwawahome2.apps.browser.BrowserActivity";

    /** The first run's seeding (ApplicationImpl) and the welcome form's first kid. */
    private Kid seedKid() {
        // Seeds the account from R.xml.configuration before any kid exists; addKid then stores the
        // first kid on top of it.
        KidHomeUtils.createDefaultAccount(app(), db(), R.xml.configuration,
                DefaultAccountConfig.class);
        // The kid is returned already active, because addKid makes every kid it adds the active
        // one.
        return addKid("Ann");
    }

    /** A kid as the welcome form stores it, made active. */
    private Kid addKid(String name) {
        DatabaseManager db = db();
        Kid kid = new Kid();
        kid.setName(name);
        kid.setParentId(db.getParentId());
        kid.setPasswordType("NONE");
        kid.setGender("BOY");
        kid.setAvatar("0");
        kid.setBirthday("2018-05-01");
        kid.setTimeLimitMode("WEEKLY");
        kid.setWebAccessMode("LIMIT");
        kid.setBackground("bg/skin_default");
        kid.setDesktopTheme("frame/skin_default");
        kid.setLoginTheme("0");
        // insertKid hands back the new row's id as a string, and every later call keys the kid's
        // default data on it.
        String id = db.insertKid(kid);
        // Each added kid becomes the active kid, so a test that adds a second kid has to set the
        // active kid back itself afterwards.
        db.setActiveKid(id);
        KidHomeUtils.addKidDefaultData(app(), db, R.xml.configuration, id, kid.getName());
        // The default whitelist is stored with ENABLE status, which is what the app filter test
        // starts from.
        KidHomeUtils.createDefaultWhitelist(app(), db, R.xml.configuration, id,
                AccessStatus.ENABLE.toString());
        // Reloads the kid, so the object later passed as the extra carries the stored fields and
        // the id, not just the ones set above.
        return db.loadKid(id);
    }

    /** An installed app with a launcher activity, as the package manager lists it. */
    private void installLauncherApp(String pkg, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Gives the package an existing file as its source path.
        info.applicationInfo.sourceDir = File.createTempFile(pkg, ".apk").getPath();
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The ActivityInfo returned here is the one the package manager reports, so the label set
        // on it is the name the application list shows and row() searches for.
        ActivityInfo activity = shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        activity.applicationInfo = info.applicationInfo;
        activity.nonLocalizedLabel = label;
        // The MAIN action with the LAUNCHER category makes this activity a launcher entry, which
        // is what puts it in the application list and, once ticked, on the kid home.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Opens a per-kid screen as ParentHomepageActivity.launchKidActivity does. */
    private <T extends Activity> ActivityController<T> open(Class<T> cls, String route, Kid kid) {
        // The route is resolved the way the dashboard resolves it. The assert below checks that it
        // names the expected class, so a wrong route fails here instead of building a different
        // screen.
        Intent intent = ActivityRouter.getIntent(app(), route);
        intent.putExtra("kid", kid);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, and idling the looper then delivers whatever
        // those posted.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Runs the main looper until the condition holds (the loaders work on background threads). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 200 times with 20 ms sleeps, about four seconds in all. It idles the main
        // looper on each pass so that loader results posted back to the main thread get delivered.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more after the loop, so a condition that became true on
        // the last pass still passes; otherwise the test fails with "timed out".
        assertTrue("timed out", condition.call());
    }

    /** The shown row of the list entry whose name is the text, scrolled into view. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A ListView only has child views for the visible positions. setSelection scrolls
            // entry i into view, and its child index is i minus the first visible position: with
            // position 5 first shown, entry 7 is child 2.
            list.setSelection(i);
            ShadowLooper.idleMainLooper();
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            if (text.equals(((TextView) row.findViewById(R.id.txt_name)).getText().toString())) {
                return row;
            }
        }
        // Reached only when no entry's name text equals the searched text.
        throw new AssertionError("no row " + text);
    }

    /** The entries the kid home shows, on its pages and in its folders. */
    private List<String> kidHomeEntries() {
        // Building the activity refills the static HomeApplication.installedApps list that is read
        // below. Entries with folder data also add their members, so an app placed inside a folder
        // still counts as shown.
        Robolectric.buildActivity(KidHomePageActivity.class).setup();
        List<String> entries = new ArrayList<String>();
        for (KidHomeAppInfo app : com.ralnoro.iwawahome2.utils.HomeApplication.installedApps) {
            entries.add(app.getmEntry());
            if (app.getData() != null) {
                for (FolderAppInfo member : app.getData().getInfoList()) {
                    entries.add(member.getmEntry());
                }
            }
        }
        return entries;
    }

    /** The app filter as MyAppFilterService.startAppFilterService starts it for the kid. */
    private MyAppFilterService startFilter(Kid kid) {
        // Stores the kid home as the current area before starting the filter, matching the state
        // in which the filter is started for the kid.
        PrefsUtils.saveHomeArea(app(), HomeArea.KIDHOME.toString());
        MyAppFilterService.startAppFilterService(app(), kid.getId(), false);
        // startAppFilterService only sends an intent. Robolectric records it, and it is then run
        // by buildService and startCommand so the test holds a live service instance.
        Intent intent = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(MyAppFilterService.class, intent).create()
                .startCommand(0, 1).get();
    }

    /** Brings the package to the foreground; true when the filter sends the kid home for it. */
    private boolean filterBlocks(String pkg) {
        UsageStatsManager usage = (UsageStatsManager) app().getSystemService("usagestats");
        // Records a foreground event in the shadow UsageStatsManager, then advances the looper by
        // one second so that delayed work the filter posted gets to run.
        shadowOf(usage).addEvent(pkg, System.currentTimeMillis(),
                UsageEvents.Event.MOVE_TO_FOREGROUND);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        boolean home = false;
        // Drains every queued activity start and counts any start of HomePageActivity. Starts
        // queued by earlier calls are consumed too, so they cannot leak into the next check.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            home |= next.getComponent().getClassName().equals(HomePageActivity.class.getName());
        }
        return home;
    }

    /** The shown item view of a RecyclerView position. */
    private static View item(RecyclerView list, int position) {
        // RecyclerView only binds holders near the visible range. Scrolling first and idling lets
        // the holder be laid out; otherwise findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the row's time picker, sets the time and presses OK. */
    private static void pickTime(View row, int textId, int hour, int minute) {
        row.findViewById(textId).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker, and the positive button hands that time to the screen's
        // time-set callback.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The sites the kid's browser lists: its WebsiteLoader for the kid's stored mode. */
    private List<String> browserSites(Kid kid) {
        DatabaseManager db = db();
        // loadInBackground is called directly on the test thread. The mode passed in is the one
        // stored for the kid, so the result shows what the stored settings allow, not what the
        // screen currently displays.
        List<Favorite> sites = new WebsiteLoader(app(), kid.getId(),
                db.getKidWebAccessMode(kid.getId()), db).loadInBackground();
        List<String> names = new ArrayList<String>();
        // A null result counts as no sites. Each site is written as its name, a space, then its
        // stored URL.
        for (Favorite site : sites == null ? new ArrayList<Favorite>() : sites) {
            names.add(site.getName() + " " + site.getUrl());
        }
        return names;
    }

    /** Fills the add/edit dialog and presses OK. */
    private static void editSite(String name, String address) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_address)).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles 200 ms of looper time so that delayed work after OK, such as closing the dialog,
        // has run.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** Opens a row's overflow menu and picks the item. */
    private static void menu(View row, int itemId) {
        row.findViewById(R.id.iv_overflow).performClick();
        ShadowLooper.idleMainLooper();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // ShadowPopupMenu exposes the menu's click listener. Calling it with the found item acts
        // as if that item had been picked.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(
                popup.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    /** The name, share, minutes and count shown in a statistics row. */
    private static String usageRow(RecyclerView list, int position) {
        View row = item(list, position);
        List<CharSequence> texts = new ArrayList<CharSequence>();
        // The fixed order of the ids gives the joined text as name, share, time, count, which is
        // the form the statistics test compares.
        for (int id : new int[]{R.id.txt_name, R.id.txt_percent, R.id.txt_time, R.id.txt_count}) {
            texts.add(((TextView) row.findViewById(id)).getText());
        }
        return TextUtils.join(", ", texts);
    }

    @Test
    public void applicationsTickedForAKidAreTheAppsOfItsHome() throws Exception {
        // Paint is installed before seeding, so it appears in the list but starts unticked. The
        // two asserts below record the starting state: browser on the home, Paint not on it.
        installLauncherApp(PAINT, "Paint");
        Kid kid = seedKid();
        List<String> shown = kidHomeEntries();
        assertTrue(shown.toString(), shown.contains(BROWSER_ENTRY));
        assertFalse(shown.toString(), shown.contains(PAINT + "/" + PAINT + ".Main"));

        ActivityController<ParentApplicationActivity> controller =
                open(ParentApplicationActivity.class, "parent_application", kid);
        final ListView list = (ListView) controller.get().findViewById(R.id.lst_apps);
        // The list stays hidden until its loader delivers, so its visibility marks the loaded
        // state.
        waitFor(() -> list.getVisibility() == View.VISIBLE);

        View paint = row(list, "Paint");
        ((CheckBox) paint.findViewById(R.id.chk_auth)).setChecked(true);
        // Opening from the menu starts Paint's launcher activity. Uninstall sends ACTION_DELETE
        // with a "package:" URI for it.
        menu(paint, R.id.menu_open);
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PAINT + ".Main", opened.getComponent().getClassName());
        menu(paint, R.id.menu_uninstall);
        Intent uninstall = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + PAINT, uninstall.getDataString());

        View browser = row(list, app().getString(R.string.cfg_app_browser));
        menu(browser, R.id.menu_open);
        assertEquals(BROWSER_ENTRY, shadowOf(controller.get()).getNextStartedActivity()
                .getComponent().flattenToString());
        CheckBox browserBox = (CheckBox) browser.findViewById(R.id.chk_auth);
        // The seeded whitelist ticks the browser by default.
        assertTrue(browserBox.isChecked());
        browserBox.setChecked(false);

        // The ticks are only checked after leaving the screen, through back, pause and stop.
        controller.get().onBackPressed();
        controller.pause().stop();

        // A freshly built kid home shows the ticked Paint and no longer the unticked browser.
        shown = kidHomeEntries();
        assertTrue(shown.toString(), shown.contains(PAINT + "/" + PAINT + ".Main"));
        assertFalse(shown.toString(), shown.contains(BROWSER_ENTRY));
    }

    @Test
    public void whitelistedPackagesAreLetThroughByTheAppFilter() throws Exception {
        installLauncherApp(PAINT, "Paint");
        Kid kid = seedKid();
        // Paint is not whitelisted at first, so bringing it to the front makes the filter send the
        // kid home.
        startFilter(kid);
        assertTrue(filterBlocks(PAINT));

        ActivityController<ParentAppWhitelistActivity> controller =
                open(ParentAppWhitelistActivity.class, "parent_app_whitelist", kid);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler_view);
        // The row at position 1 holds the package input and add button, and the test expects the
        // input to be prefilled with Paint's package.
        View add = item(list, 1);
        TextView input = (TextView) add.findViewById(R.id.txt_package);
        assertEquals(PAINT, input.getText().toString());
        // Adding clears the input and grows the list to 4. From then on the filter lets Paint
        // through without the screen being paused.
        add.findViewById(R.id.btn_add).performClick();
        assertEquals("", input.getText().toString());
        assertEquals(4, list.getAdapter().getItemCount());
        assertFalse(filterBlocks(PAINT));

        // A package already on the list only shows the "already exists" toast. A blank input adds
        // nothing, so the count stays at 4.
        input.setText(PAINT);
        add.findViewById(R.id.btn_add).performClick();
        assertEquals(app().getString(R.string.package_already_exist),
                ShadowToast.getTextOfLatestToast());
        input.setText(" ");
        add.findViewById(R.id.btn_add).performClick();
        assertEquals(4, list.getAdapter().getItemCount());

        // The new entry sits at position 3. Deleting it asks for confirmation, and after OK the
        // list is back to 3 items and the filter blocks Paint again.
        View paint = item(list, 3);
        assertEquals(PAINT, ((TextView) paint.findViewById(R.id.txt_package)).getText().toString());
        paint.findViewById(R.id.btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(filterBlocks(PAINT));
    }

    @Test
    public void timeRulesSetForAKidAreTheRulesItsTimeCheckApplies() throws Exception {
        Kid kid = seedKid();
        DatabaseManager db = db();
        // A freshly seeded kid has no limit in force for today.
        assertEquals(TimeLimitUtils.ALLOWED, TimeLimitUtils.timeLimitCheck(db, kid.getId()));

        ActivityController<ParentTimeActivity> controller =
                open(ParentTimeActivity.class, "parent_time", kid);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler_view);
        // In the seeded mode, forbidding the row at position 1 makes today forbidden once the
        // screen is paused.
        item(list, 1).findViewById(R.id.rbtn_forbid).performClick();
        controller.pause();
        assertEquals(TimeLimitUtils.FORBIDDEN_TODAY,
                TimeLimitUtils.timeLimitCheck(db, kid.getId()));

        controller.resume();
        // Position 0 holds the mode buttons. In daily mode each day has its own row, with today's
        // row at 1 plus getTodayIndex.
        item(list, 0).findViewById(R.id.rbtn_daily).performClick();
        ShadowLooper.idleMainLooper();
        int today = 1 + TimeLimitUtils.getTodayIndex();
        item(list, today).findViewById(R.id.rbtn_limited).performClick();
        // Picking 07:00 as the end time leaves the shown end at 20:00, per the assert below.
        pickTime(item(list, today), R.id.txt_end_time, 7, 0);
        TextView end = (TextView) item(list, today).findViewById(R.id.txt_end_time);
        assertEquals("20:00", end.getText().toString());
        // A start and end of 00:00 are accepted. Spinner selections 1, 5 and 2 are expected to be
        // stored as session length 15, rest 60 and 2 sessions.
        pickTime(item(list, today), R.id.txt_start_time, 0, 0);
        pickTime(item(list, today), R.id.txt_end_time, 0, 0);
        ((Spinner) item(list, today).findViewById(R.id.spn_session_length)).setSelection(1);
        ((Spinner) item(list, today).findViewById(R.id.spn_session_rest)).setSelection(5);
        ((Spinner) item(list, today).findViewById(R.id.spn_session_times)).setSelection(2);
        ShadowLooper.idleMainLooper();
        controller.pause();

        assertEquals(TimeLimitMode.DAILY.toString(), db.getKidTimeLimitMode(kid.getId()));
        ScheduleRule rule = TimeLimitUtils.getTodayTimeLimit(db, kid.getId());
        assertEquals("00:00-00:00 15/60/2", rule.getStartTime() + "-" + rule.getEndTime() + " "
                + rule.getSessionLength() + "/" + rule.getSessionRestLength() + "/"
                + rule.getSessionTimes());
        // With the stored 00:00 to 00:00 range, the check reports that the current time lies after
        // the allowed range.
        assertEquals(TimeLimitUtils.AFTER_TIME_RANGE,
                TimeLimitUtils.timeLimitCheck(db, kid.getId()));
    }

    @Test
    public void anOpenTimeDialogIsRestoredAfterTheProcessWasKilled() throws Exception {
        Kid kid = seedKid();
        ActivityController<ParentTimeActivity> controller =
                open(ParentTimeActivity.class, "parent_time", kid);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler_view);
        item(list, 0).findViewById(R.id.rbtn_daily).performClick();
        ShadowLooper.idleMainLooper();
        int today = 1 + TimeLimitUtils.getTodayIndex();
        item(list, today).findViewById(R.id.rbtn_limited).performClick();
        // Tapping the start time opens the time dialog, which is still showing when the state is
        // saved.
        item(list, today).findViewById(R.id.txt_start_time).performClick();
        ShadowLooper.idleMainLooper();
        Bundle state = new Bundle();
        // State is saved after stop, as the system does before it may kill the process.
        controller.pause().stop().saveInstanceState(state);

        // A new activity built from the same intent with the saved bundle stands in for the
        // process being restarted; the dialog fragment with tag "start_time_dialog" must be
        // restored and showing.
        ActivityController<ParentTimeActivity> restored = Robolectric
                .buildActivity(ParentTimeActivity.class, controller.getIntent()).setup(state);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) restored.get().getFragmentManager()
                .findFragmentByTag("start_time_dialog");
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void turningTheScreenBeforeTheSitesAreListedKeepsTheList() throws Exception {
        // Only create and start run before the configuration change, so the site loader is still
        // running when the screen turns.
        ActivityController<ParentInternetActivity> controller = Robolectric.buildActivity(
                ParentInternetActivity.class, ActivityRouter.getIntent(app(), "parent_internet")
                        .putExtra("kid", seedKid())).create().start();
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned).resume().visible();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler_view);
        // The single item is the row at position 0 that holds the mode buttons and the add button;
        // reaching it proves the load still finished after the turn.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void theKidsBrowserListsExactlyTheSitesAllowedForIt() throws Exception {
        Kid kid = seedKid();
        ActivityController<ParentInternetActivity> controller =
                open(ParentInternetActivity.class, "parent_internet", kid);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        item(list, 0).findViewById(R.id.btn_add).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A blank name and then an empty address each set an error on their field and add nothing,
        // so the list stays at one item.
        editSite(" ", "localhost/a");
        assertEquals(app().getString(R.string.the_name_cannot_be_empty),
                ((EditText) dialog.findViewById(R.id.et_name)).getError());
        editSite("Zoo", "");
        assertEquals(app().getString(R.string.url_cannot_be_empty),
                ((EditText) dialog.findViewById(R.id.et_address)).getError());
        assertEquals(1, list.getAdapter().getItemCount());
        // A valid name and address close the dialog. The next two adds put three sites under the
        // mode row.
        editSite("Zoo", "localhost/zoo");
        assertFalse(dialog.isShowing());
        item(list, 0).findViewById(R.id.btn_add).performClick();
        ShadowLooper.idleMainLooper();
        editSite("Games", "127.0.0.1/games");
        item(list, 0).findViewById(R.id.btn_add).performClick();
        ShadowLooper.idleMainLooper();
        editSite("Chat", "127.0.0.1/chat");

        ((CheckBox) item(list, 2).findViewById(R.id.chk_auth)).setChecked(false);
        menu(item(list, 3), R.id.menu_edit);
        editSite("Animals", "localhost/animals");
        controller.pause();
        assertEquals("[Animals http://localhost/animals, Chat http://127.0.0.1/chat]",
                browserSites(kid).toString());

        controller.resume();
        // Deletes the site at position 1, Chat, then switches to full mode. Full mode lists the
        // unticked Games too, and the asserts here run without pausing the screen.
        menu(item(list, 1), R.id.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        item(list, 0).findViewById(R.id.rbtn_full).performClick();
        assertEquals("[Animals http://localhost/animals, Games http://127.0.0.1/games]",
                browserSites(kid).toString());
        item(list, 0).findViewById(R.id.rbtn_forbid).performClick();
        // Forbidden mode lists no site at all.
        assertEquals("[]", browserSites(kid).toString());
    }

    @Test
    public void aKidWithoutAWebModeTakesTheModeAndSitesThatTheParentPicks() throws Exception {
        Kid kid = seedKid();
        // Clears the stored web mode. The screen is then opened with the reloaded kid, so the
        // extra carries no mode either.
        db().saveKidWebAccessMode(kid.getId(), null);
        ActivityController<ParentInternetActivity> controller =
                open(ParentInternetActivity.class, "parent_internet", db().loadKid(kid.getId()));
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        item(list, 0).findViewById(R.id.btn_add).performClick();
        ShadowLooper.idleMainLooper();
        editSite("Zoo", "localhost/zoo");

        ((CheckBox) item(list, 1).findViewById(R.id.chk_auth)).setChecked(false);
        item(list, 0).findViewById(R.id.rbtn_limited).performClick();
        controller.pause();
        assertEquals(WebAccessMode.LIMIT.toString(), db().getKidWebAccessMode(kid.getId()));
        assertEquals("[]", browserSites(kid).toString());
    }

    @Test
    public void statisticsShowTheKidsRecordedUseByRangeAndClearIt() throws Exception {
        installLauncherApp(PAINT, "Paint");
        Kid kid = seedKid();
        DatabaseManager db = db();
        // One day in milliseconds, 86,400,000.
        long day = 24 * 60 * 60 * 1000L;
        long now = System.currentTimeMillis();
        // Records Paint for 30 minutes two days ago and for 60 minutes twenty days ago, and an
        // uninstalled package for 10 minutes three days ago.
        db.insertKidAppCount(kid.getId(), PAINT, now - 2 * day, now - 2 * day + 30 * 60000);
        db.insertKidAppCount(kid.getId(), PAINT, now - 20 * day, now - 20 * day + 60 * 60000);
        db.insertKidAppCount(kid.getId(), "com.example.chat", now - 3 * day,
                now - 3 * day + 10 * 60000);

        ActivityController<ParentStatisticsActivity> controller =
                open(ParentStatisticsActivity.class, "parent_statistics", kid);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler_view);
        // Three items are the filter row at position 0 plus one row per app. The default range
        // takes 30 and 10 minutes, so Paint has 30 of 40, 75%, and the other app 25%. The
        // uninstalled app is shown by its package name.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Paint, 75%, 30 min, 1 times", usageRow(list, 1));
        assertEquals("com.example.chat, 25%, 10 min, 1 times", usageRow(list, 2));

        ((Spinner) item(list, 0).findViewById(R.id.spn_filter)).setSelection(2);
        ShadowLooper.idleMainLooper();
        waitFor(() -> list.getAdapter().getItemCount() == 3
                && usageRow(list, 1).equals("Paint, 90%, 90 min, 2 times"));

        // Clearing leaves only the filter row and removes every recorded use of the kid from the
        // database.
        controller.get().findViewById(R.id.btn_clear_data).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, db.getKidAppCount(kid.getId()).getCount());
    }

    @Test
    public void settingsForOneKidLeaveTheOtherKidAndTheActiveKidAsTheyWere() throws Exception {
        installLauncherApp(PAINT, "Paint");
        Kid ann = seedKid();
        Kid bob = addKid("Bob");
        DatabaseManager db = db();
        // Adding the second kid made it active, so the first kid is made active again before the
        // second kid is edited.
        db.setActiveKid(ann.getId());

        ActivityController<ParentApplicationActivity> apps =
                open(ParentApplicationActivity.class, "parent_application", bob);
        final ListView list = (ListView) apps.get().findViewById(R.id.lst_apps);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        ((CheckBox) row(list, "Paint").findViewById(R.id.chk_auth)).setChecked(true);
        apps.pause();
        ActivityController<ParentTimeActivity> time =
                open(ParentTimeActivity.class, "parent_time", bob);
        RecyclerView rules = (RecyclerView) time.get().findViewById(R.id.recycler_view);
        item(rules, 1).findViewById(R.id.rbtn_forbid).performClick();
        time.pause();

        // Edits made for the second kid change neither the active kid nor the first kid's apps or
        // time rules.
        assertEquals(ann.getId(), db.getActiveKidId());
        assertTrue(enabled(bob, PAINT));
        assertFalse(enabled(ann, PAINT));
        assertEquals(TimeLimitUtils.FORBIDDEN_TODAY,
                TimeLimitUtils.timeLimitCheck(db, bob.getId()));
        assertEquals(TimeLimitUtils.ALLOWED, TimeLimitUtils.timeLimitCheck(db, ann.getId()));
    }

    /** Whether the kid's enabled apps, as the kid home and the app filter read them, hold pkg. */
    private boolean enabled(Kid kid, String pkg) {
        for (AppInfo app : db().getKidApps(kid.getId(), AccessStatus.ENABLE.toString())) {
            // Matches the package followed by a slash, so another package whose name merely starts
            // with the same text does not count.
            if (app.getEntry().startsWith(pkg + "/")) {
                return true;
            }
        }
        return false;
    }
}
