/*
 * Checks the rest page that time limits start. After a limited session, the page shows the rest
 * message and a countdown, then starts login and records LOGINHOME when the countdown ends. On a
 * forbidden day it shows the sleep message with no countdown, and the parent icon opens a number
 * password box. Once the day's rule is FULL again, a session tick starts the login page.
 * KidSession sets up the kid, session and ticks, and db() changes the rule in between.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.ScheduleRule;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.enums.TimeLimitCtrlMode;
import com.ralnoro.iwawahome2.services.KidSession;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.TimeLimitUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class KidRestPageActivityTest extends AppTestCase {

    @Test
    public void theRestPageTellsHowLongAndReturnsToLoginWhenTheRestIsOver() {
        String kidId = KidSession.createFirstKid("Ann");
        KidSession.limitSessions(kidId, 1, 2);
        KidSession.playOnKidHome();
        KidSession.tick();
        // The rest page is started from the application context, so its intent is read from the
        // application's shadow.
        Intent restIntent = shadowOf(app()).getNextStartedActivity();

        Activity rest = Robolectric.buildActivity(KidRestPageActivity.class, restIntent).setup().get();
        // Idling lets the page fill in its message and first countdown value.
        ShadowLooper.idleMainLooper();
        assertEquals(app().getString(R.string.timeout_rest),
                ((TextView) rest.findViewById(R.id.txt_msgs)).getText().toString());
        assertEquals("00:01:59", ((TextView) rest.findViewById(R.id.txt_time)).getText().toString());

        // Cleared so the intent popped below is the one started when the rest ends.
        shadowOf(app()).clearNextStartedActivities();
        // The page shows 00:01:59, and 2 × 60 + 2 = 122 seconds runs the main looper past the end
        // of that countdown.
        ShadowLooper.idleMainLooper(2 * 60 + 2, TimeUnit.SECONDS);
        assertEquals(KidLoginPageActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // Ending the rest also stores the login home as the current home area.
        assertEquals(HomeArea.LOGINHOME, PrefsUtils.loadHomeArea(app()));
    }

    @Test
    public void onAForbiddenDayTheKidSleepsAndTheParentIconAsksThePasswordUntilTheDayIsAllowed() {
        String kidId = KidSession.createFirstKid("Ann");
        // The weekly rule is loaded, changed to FORBID and saved before the head is tapped.
        ScheduleRule rule = TimeLimitUtils.getTimeLimit(db(), kidId, TimeLimitUtils.WEEKLY_INDEX);
        rule.setCtrlMode(TimeLimitCtrlMode.FORBID.toString());
        db().saveTimeLimit(rule);
        Intent restIntent = KidSession.tapFirstHead();
        // On a forbidden day the head tap leads to the rest page instead of the home.
        assertEquals(KidRestPageActivity.class.getName(), restIntent.getComponent().getClassName());

        Activity rest = Robolectric.buildActivity(KidRestPageActivity.class, restIntent).setup().get();
        assertEquals(app().getString(R.string.timeout_sleep),
                ((TextView) rest.findViewById(R.id.txt_msgs)).getText().toString());
        // A forbidden day has no countdown, so the time text is hidden.
        assertEquals(View.GONE, rest.findViewById(R.id.txt_time).getVisibility());
        rest.findViewById(R.id.iv_fastchannels).performClick();
        View password = rest.findViewById(R.id.numberlogin_layout);
        assertEquals(View.VISIBLE, password.getVisibility());

        // the day is allowed on the parent's time page; a touch beside the box closes it
        rule.setCtrlMode(TimeLimitCtrlMode.FULL.toString());
        db().saveTimeLimit(rule);
        // (-1, -1) lies above and left of the box's own top-left corner, outside its bounds.
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1, -1, 0));
        shadowOf(app()).clearNextStartedActivities();
        // The tick checks the rule again, finds the day allowed, and starts the login page.
        KidSession.tick();
        assertEquals(KidLoginPageActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
