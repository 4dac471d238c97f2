/*
 * Steps the kid-side tests share: the first run as a new user does it (welcome form, app
 * retrieval, on to the login page), the device set up as the child lock asks (this app the
 * default home, usage access on), and following the activities the screens start.
 */
package com.ralnoro.iwawahome2.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.enums.AccessStatus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public final class KidFlow {

    /** An installed app that the bundled app list (raw/file_default) names. */
    public static final String CALCULATOR = "com.android.calculator2";
    public static final String CALCULATOR_MAIN = "com.android.calculator2.Calculator";

    private KidFlow() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The device as the tests find it: the welcome screen's permissions granted, offline (no remote updater or catalogue calls), a
     * calculator installed, and this app the default home with usage access, so the child-lock
     * overlay stays away.
     */
    public static void device() {
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        install(CALCULATOR, CALCULATOR_MAIN, "Calculator");
        setLauncherDefault(true);
    }

    /** Makes this app the preferred home with usage access, or takes both back. */
    public static void setLauncherDefault(boolean on) {
        Application app = app();
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ComponentName homePage = new ComponentName(app, HomePageActivity.class);
        if (on) {
            app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY,
                    new ComponentName[]{homePage}, homePage);
        } else {
            app.getPackageManager().clearPackagePreferredActivities(app.getPackageName());
        }
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * The first run: the welcome form saves a kid of this name, the retrieval page imports the
     * installed apps, and the Intent it starts (the login page) is returned.
     */
    public static Intent firstRun(String name) throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ((EditText) welcome.findViewById(R.id.et_name)).setText(name);
        tap(welcome.findViewById(R.id.bt_save));
        Activity retrieve = next(welcome);
        Intent login = null;
        for (int i = 0; i < 100 && login == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            login = shadowOf(retrieve).getNextStartedActivity();
        }
        assertNotNull("the retrieval page goes on", login);
        return login;
    }

    /** Builds and starts the activity the Intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Installs a launcher app, as a user would from the store. */
    public static void install(String pkg, String activity, String label) {
        Application app = app();
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = pkg;
        appInfo.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = appInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName name = new ComponentName(pkg, activity);
        ActivityInfo activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
        activityInfo.nonLocalizedLabel = label;
        activityInfo.icon = android.R.drawable.sym_def_app_icon;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, launcher);
    }

    /** Wall-clock time of the last tap (the app's double-tap guards read the wall clock). */
    private static long lastTap;

    /**
     * Installs a learning app (package pkg, activity pkg.Main) and enables it for the active
     * kid, stored as the parent's application list stores it: with its category, which no home
     * folder gathers.
     */
    public static void installForKid(DatabaseManager db, String pkg, String label) {
        install(pkg, pkg + ".Main", label);
        AppInfo app = new AppInfo();
        app.setEntry(pkg + "/" + pkg + ".Main");
        app.setCategory("LEARNING");
        app.addOrAlterAuthStatus(db.getActiveKidId(), AccessStatus.ENABLE.toString());
        db.insertApps(Collections.singletonList(app));
    }

    /** A tap as a user makes it: a second after the last one, so no double-tap guard drops it. */
    public static void tap(View view) throws InterruptedException {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        pauseBeforeTap();
        assertTrue("tapped view is shown", view.isShown());
        view.performClick();
    }

    /**
     * Waits until a second has passed on the wall clock since the last tap, as a user does before
     * the next one, and counts that tap from now: the app drops a tap within 600 ms of the last
     * one (UiUtils.isFastDoubleClick), which a fast run otherwise makes.
     */
    public static void pauseBeforeTap() throws InterruptedException {
        long wait = lastTap + 1100 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        lastTap = System.currentTimeMillis();
    }

    /** The cell (parent of a text view of this id) that shows the text, or null. */
    public static View cell(View root, int textId, String text) {
        if (root.getId() == textId && root instanceof TextView
                && text.contentEquals(((TextView) root).getText())) {
            return (View) root.getParent();
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = cell(group.getChildAt(i), textId, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the digits on the number keyboard inside root, then lets the check run. */
    public static void type(View root, String digits) {
        int[] keys = {R.id.mbtn_num0, R.id.mbtn_num1, R.id.mbtn_num2, R.id.mbtn_num3,
                R.id.mbtn_num4, R.id.mbtn_num5, R.id.mbtn_num6, R.id.mbtn_num7, R.id.mbtn_num8,
                R.id.mbtn_num9};
        for (char digit : digits.toCharArray()) {
            root.findViewById(keys[digit - '0']).performClick();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Draws a pattern (cells numbered 1-9 row by row) across the pattern view with one finger. */
    public static void draw(View view, String cells) {
        float cellWidth = view.getWidth() / 3f;
        float cellHeight = view.getHeight() / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            int cell = cells.charAt(i) - '1';
            float x = (cell % 3 + 0.5f) * cellWidth;
            float y = (cell / 3 + 0.5f) * cellHeight;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y, 0));
            if (i == cells.length() - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + i + 1,
                        MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lets the screen run for about ms, drawing a frame every 16 ms as a display does (Robolectric
     * lays views out but draws nothing, and some animations step on each drawn frame).
     */
    public static void frames(Activity activity, int ms) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (int t = 0; t < ms; t += 16) {
            root.draw(canvas);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The control a user needs is laid out with a size and shows whole: inside the window and
     * not cut off by a parent.
     */
    public static void assertShownWhole(String what, View view) {
        Rect shown = new Rect();
        assertTrue(what + " shows whole", view != null && view.isShown()
                && view.getGlobalVisibleRect(shown) && view.getWidth() > 0
                && shown.width() == view.getWidth() && shown.height() == view.getHeight());
    }

    /** Runs what is due on the main looper (layout after a change, posted clicks). */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper run until the condition holds (background tasks report back). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Opens the activity that from started last. */
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        return open(intent);
    }
}
