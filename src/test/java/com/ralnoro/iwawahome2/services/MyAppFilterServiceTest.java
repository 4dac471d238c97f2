/*
 * Drives MyAppFilterService through Robolectric's usage-stats shadow and reads which activity it
 * starts. toForeground adds a MOVE_TO_FOREGROUND event and then advances the main looper one
 * second, so the service sees the event before the asserts. logInWithChildLock must run first. It
 * makes this app the preferred home, allows usage-stats access and logs the kid in, which leaves
 * the filter service running and the started-activity queue empty. One test covers a blocked app,
 * a single parent pass and the usage record. The other covers an allowed app that is blocked once
 * the kid's session time is used up.
 */
package com.ralnoro.iwawahome2.services;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Process;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.ui.DynamicAuthPasswordActivity;
import com.ralnoro.iwawahome2.ui.HomePageActivity;
import com.ralnoro.iwawahome2.ui.KidRestPageActivity;
import com.ralnoro.iwawahome2.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyAppFilterServiceTest extends AppTestCase {

    /**
     * Package that no rule allows unless a test inserts it as an app.
     */
    private static final String GAME = "com.other.game";

    @Test
    public void anAppNotAllowedIsBlockedTheParentLetsItThroughOnceAndItsSessionIsRecorded() {
        String kidId = KidSession.createFirstKid("Ann");
        db().saveParentLoginPassword("1234");
        logInWithChildLock();
        // Events start ten minutes back, so every offset used below, up to four minutes, still
        // lies before the current time.
        long t0 = System.currentTimeMillis() - 10 * 60000;
        toForeground(GAME, t0);
        // A block starts two activities in this order: the parent password screen first, then
        // HomePageActivity.
        Intent auth = shadowOf(app()).getNextStartedActivity();
        assertEquals(DynamicAuthPasswordActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals(HomePageActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app().getString(R.string.app_has_been_blocked),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(GAME, PrefsUtils.loadStringData(app(), "pref_last_blocked_app"));

        Activity password = Robolectric.buildActivity(DynamicAuthPasswordActivity.class, auth)
                .setup().get();
        // The password "1234" saved above is accepted, which finishes the password screen.
        KidSession.enterPassword(password.findViewById(R.id.numberlogin_layout), "1234");
        assertTrue(password.isFinishing());
        // Cleared so that the null below proves the game's return one minute later started
        // nothing.
        shadowOf(app()).clearNextStartedActivities();
        toForeground(GAME, t0 + 60000);
        assertNull(shadowOf(app()).getNextStartedActivity());
        // This app comes to the front at t0+3 min, ending the game's stay. The game's next start
        // at t0+4 min is blocked again, so the pass covers only one stay.
        toForeground(app().getPackageName(), t0 + 3 * 60000);
        toForeground(GAME, t0 + 4 * 60000);
        assertEquals(DynamicAuthPasswordActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // read as the parent's statistics page reads it
        Cursor usage = db().getKidAppCount(kidId);
        assertTrue(usage.moveToFirst());
        assertEquals(GAME, usage.getString(usage.getColumnIndex("app_name")));
        assertEquals(2, usage.getInt(usage.getColumnIndex("total")));
        assertEquals(1, usage.getInt(usage.getColumnIndex("time")));
        // A single row shows that this app's own foreground stay is not recorded as a kid app.
        assertEquals(1, usage.getCount());
        usage.close();
    }

    @Test
    public void theKidsOwnAppsPassWhileTheKidPlaysButNotOnceTheTimeIsUp() {
        String kidId = KidSession.createFirstKid("Ann");
        // A one-minute session followed by fifteen minutes of rest, so a single tick uses up the
        // whole session.
        KidSession.limitSessions(kidId, 1, 15);
        // the parent allows the game on the applications page
        AppInfo game = new AppInfo();
        game.setEntry(GAME + "/" + GAME + ".Main");
        game.setCategory("GAME");
        game.addOrAlterAuthStatus(kidId, AccessStatus.ENABLE.toString());
        db().insertApp(game);
        logInWithChildLock();
        long t0 = System.currentTimeMillis() - 10 * 60000;

        toForeground(GAME, t0);
        // The allowed game starts nothing while session time remains.
        assertNull(shadowOf(app()).getNextStartedActivity());
        KidSession.tick();
        assertEquals(KidRestPageActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // Once the rest page is up, the same allowed game is blocked with the password screen.
        toForeground(GAME, t0 + 60000);
        assertEquals(DynamicAuthPasswordActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The child-lock steps the management overlay asks for (this app is the home app and may
     * read the foreground app), then the kid logs in to its home, which starts the filter.
     */
    private void logInWithChildLock() {
        // Registers HomePageActivity as the preferred MAIN/HOME/DEFAULT activity, which is the
        // home-app step of the child lock.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        app().getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY,
                null, new ComponentName(app(), HomePageActivity.class));
        // Allows this app to read usage statistics, so the filter can see foreground events.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        KidSession.playOnKidHome();
        assertNotNull(KidSession.playing.get(MyAppFilterService.class));
        // Clears the login's activity starts, so each test reads only what the filter starts.
        shadowOf(app()).clearNextStartedActivities();
    }

    private void toForeground(String packageName, long time) {
        shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(packageName, time, UsageEvents.Event.MOVE_TO_FOREGROUND);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
