/*
 * Tests that the home-key entry activity forwards to the page of the stored home area and
 * finishes, and that the "back to Android" area gives the home role back and ends the process.
 * Set-up uses FirstRunSteps to make a kid offline, registers HomePageActivity as the preferred
 * home, and keeps the Intent the welcome screen then starts, which each press of the home key
 * replays. The process end is watched in two ways. endsProcess swaps in a SecurityManager that
 * refuses System.exit, so the test can check state after the exit attempt. ShadowProcess records
 * the kill.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Process;

import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomePageActivityTest extends AppTestCase {

    /** Thrown in place of the process's end, so the test sees what came before it. */
    private static final class ExitRefused extends SecurityException {
    }

    /** Whether step ends the process; System.exit is refused while it runs. */
    private static boolean endsProcess(Runnable step) {
        // Kept so the finally block can put it back and later tests run under the manager they
        // had.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only the exit is refused and
            // setSecurityManager in the finally block is allowed.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Thrown out of System.exit inside step, so the code after the exit call never
                // runs.
                throw new ExitRefused();
            }
        });
        try {
            step.run();
            // The step ran to its end without trying to exit.
            return false;
        } catch (RuntimeException e) {
            // The refusal can arrive wrapped in another runtime exception from the activity
            // lifecycle, so the whole cause chain is searched.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExitRefused) {
                    return true;
                }
            }
            // Any failure that is not the refused exit reaches the test unchanged.
            throw e;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private ComponentName homePage() {
        return new ComponentName(app(), HomePageActivity.class);
    }

    /** A kid made on the welcome form; the user then picks this app as the home app. */
    private Intent kidAndHomeKey() {
        FirstRunSteps.offline(app());
        grantStartPermissions();
        FirstRunSteps.createKid(app(), "Ann");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        // Registers HomePageActivity as the preferred MAIN/HOME activity before the welcome screen
        // starts.
        app().getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY,
                new ComponentName[]{homePage()}, homePage());
        // The next start routes through the home key.
        WelcomeActivity welcome = FirstRunSteps.launch(app()).get();
        // Lets the welcome screen's delayed work run for three simulated seconds so it starts its
        // next activity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // This Intent is what pressHome replays, so every press in a test goes through the same
        // routing.
        return shadowOf(welcome).getNextStartedActivity();
    }

    private Intent pressHome(Intent home) {
        Activity page = Robolectric.buildActivity(HomePageActivity.class, home).setup().get();
        // The home page only forwards, so it must already be finishing after setup.
        assertTrue(page.isFinishing());
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void homeKeyOpensThePageOfTheStoredArea() {
        Intent home = kidAndHomeKey();
        // Before any area is saved in this test, the home key leads to the login page.
        assertEquals(KidLoginPageActivity.class.getName(),
                pressHome(home).getComponent().getClassName());
        // Pairs each stored area with the page it must open, for example PARENTHOME with
        // ParentHomepageActivity.
        Object[][] areas = {
                {HomeArea.KIDHOME, KidHomePageActivity.class},
                {HomeArea.PARENTHOME, ParentHomepageActivity.class},
                {HomeArea.RESTHOME, KidRestPageActivity.class},
                {HomeArea.LOGINHOME, KidLoginPageActivity.class}};
        for (Object[] area : areas) {
            // The area is stored by its enum name, and the same home Intent is pressed again after
            // each save.
            PrefsUtils.saveHomeArea(app(), area[0].toString());
            // The area name is the assertion message, so a failure names the area that routed
            // wrongly.
            assertEquals(area[0].toString(), ((Class<?>) area[1]).getName(),
                    pressHome(home).getComponent().getClassName());
        }
    }

    @Test
    public void leavingKidModeHandsHomeBackToAndroidAndEndsTheProcess() {
        kidAndHomeKey();
        Activity login = Robolectric.buildActivity(KidLoginPageActivity.class,
                ActivityRouter.getIntent(app(), "kid_login_page")).setup().get();
        // The parent chose "back to Android".
        PrefsUtils.saveHomeArea(app(), HomeArea.BACKTOANDROID.toString());
        // Drops the Intents started during set-up, so the one read below comes from the exit path.
        shadowOf(app()).clearNextStartedActivities();
        final ActivityController<HomePageActivity> page = Robolectric.buildActivity(
                HomePageActivity.class, ActivityRouter.getIntent(app(), "homepage"));
        // Setup runs inside endsProcess because the home page tries to exit while it is being
        // created.
        assertTrue(endsProcess(new Runnable() {
            @Override
            public void run() {
                page.setup();
            }
        }));

        assertTrue(login.isFinishing());
        // The home page's component enabled setting is back to its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app().getPackageManager().getComponentEnabledSetting(homePage()));
        Intent android = shadowOf(app()).getNextStartedActivity();
        // An implicit home Intent with no component, so the system picks the home app.
        assertTrue(android.hasCategory(Intent.CATEGORY_HOME));
        assertNull(android.getComponent());
        // The app killed the background processes of its own package.
        assertEquals(app().getPackageName(), shadowOf((ActivityManager)
                app().getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void leavingKidModeWhileNotTheHomeExitsToTheLoginArea() {
        // Unlike kidAndHomeKey, no preferred home is registered here.
        FirstRunSteps.offline(app());
        grantStartPermissions();
        FirstRunSteps.createKid(app(), "Ann");
        PrefsUtils.saveHomeArea(app(), HomeArea.BACKTOANDROID.toString());
        final ActivityController<HomePageActivity> page = Robolectric.buildActivity(
                HomePageActivity.class, ActivityRouter.getIntent(app(), "homepage")).setup();
        // Setup returns normally here and the page is already finishing.
        assertTrue(page.get().isFinishing());
        // The exit attempt comes only during teardown (pause, stop, destroy), not during setup.
        assertTrue(endsProcess(new Runnable() {
            @Override
            public void run() {
                page.pause().stop().destroy();
            }
        }));
        // The stored area is reset to the login area before the process ends.
        assertEquals(HomeArea.LOGINHOME, PrefsUtils.loadHomeArea(app()));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
