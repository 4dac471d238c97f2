/*
 * Checks TimeLimitService's minute counting against a weekly session rule saved by
 * KidSession.limitSessions. Each tick is one minute, and the kid home's countdown text shows the
 * minutes left. The first test runs a six-minute session to its end: the hint toast, the
 * countdown, the rest page and SESSION_REST. The second test shows that ticks are not counted
 * while the parent password overlay is open. It also shows that saving a FORBID rule sends the kid
 * to the rest page and stops the service.
 */
package com.ralnoro.iwawahome2.services;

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
import com.ralnoro.iwawahome2.ui.KidRestPageActivity;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.TimeLimitUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class TimeLimitServiceTest extends AppTestCase {

    @Test
    public void aKidWithSixMinutesGetsTheHintTheCountdownAndThenTheRestPage() {
        String kidId = KidSession.createFirstKid("Ann");
        KidSession.limitSessions(kidId, 6, 15);
        TextView countdown = (TextView) KidSession.playOnKidHome().findViewById(R.id.txt_countdown);
        // The countdown starts at the session length of 6.
        assertEquals("6", countdown.getText().toString());

        KidSession.tick();
        assertEquals("5", countdown.getText().toString());
        // After the first tick the hint toast reports the 5 minutes left.
        assertEquals("5 mins", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.tv_time)).getText().toString());
        // Five more ticks make six in all, equal to the session length, which ends the session.
        for (int i = 0; i < 5; i++) {
            KidSession.tick();
        }
        assertEquals(HomeArea.RESTHOME, PrefsUtils.loadHomeArea(app()));
        Intent rest = shadowOf(app()).getNextStartedActivity();
        assertEquals(KidRestPageActivity.class.getName(), rest.getComponent().getClassName());
        assertEquals(TimeLimitUtils.SESSION_REST, TimeLimitUtils.timeLimitCheck(db(), kidId));
    }

    @Test
    public void noMinuteCountsWhileTheParentPasswordShowsAndAForbiddingRuleEndsThePlay() {
        String kidId = KidSession.createFirstKid("Ann");
        KidSession.limitSessions(kidId, 30, 15);
        Activity kidHome = KidSession.playOnKidHome();
        TextView countdown = (TextView) kidHome.findViewById(R.id.txt_countdown);

        kidHome.findViewById(R.id.ibtn_parent).performClick();
        View password = kidHome.findViewById(R.id.numberlogin_layout);
        assertEquals(View.VISIBLE, password.getVisibility());
        // With the overlay open, a tick leaves the countdown at 30 and stores no minute.
        KidSession.tick();
        assertEquals("30", countdown.getText().toString());
        assertEquals(0, db().getKidSessionLength(kidId));
        // a touch beside the password box closes it
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1, -1, 0));
        KidSession.tick();
        assertEquals("29", countdown.getText().toString());

        ScheduleRule rule = TimeLimitUtils.getTimeLimit(db(), kidId, TimeLimitUtils.WEEKLY_INDEX);
        rule.setCtrlMode(TimeLimitCtrlMode.FORBID.toString());
        // The FORBID rule is saved straight to the database, and the next tick reads it.
        db().saveTimeLimit(rule);
        KidSession.tick();
        assertEquals(HomeArea.RESTHOME, PrefsUtils.loadHomeArea(app()));
        assertEquals(KidRestPageActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(TimeLimitService.isServiceStarted());
    }
}
