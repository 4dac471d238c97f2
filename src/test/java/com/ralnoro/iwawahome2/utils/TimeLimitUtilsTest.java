package com.ralnoro.iwawahome2.utils;

import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.ScheduleRule;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.ui.FirstRunSteps;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class TimeLimitUtilsTest extends AppTestCase {

    @Test
    public void checkFollowsTheDayRuleItsTimeWindowAndTheSessions() {
        FirstRunSteps.offline(app());
        grantStartPermissions();
        FirstRunSteps.createKid(app(), "Ann");
        DatabaseManager db = db();
        String kid = db.getActiveKidId();
        // A new kid has the weekly rule of the configuration: full use.
        assertEquals(TimeLimitUtils.ALLOWED, TimeLimitUtils.timeLimitCheck(db, kid));
        ScheduleRule rule = TimeLimitUtils.getTodayTimeLimit(db, kid);
        assertEquals("WEEKLY", rule.getDayName());

        rule.setCtrlMode("FORBID");
        db.saveTimeLimit(rule);
        assertEquals(TimeLimitUtils.FORBIDDEN_TODAY, TimeLimitUtils.timeLimitCheck(db, kid));

        rule.setCtrlMode("LIMIT");
        rule.setStartTime("00:00");
        rule.setEndTime("00:00");
        db.saveTimeLimit(rule);
        assertEquals(TimeLimitUtils.AFTER_TIME_RANGE, TimeLimitUtils.timeLimitCheck(db, kid));
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) < 23 * 60 + 59) {
            rule.setStartTime("23:59");
            rule.setEndTime("24:00");
            db.saveTimeLimit(rule);
            assertEquals(TimeLimitUtils.BEFORE_TIME_RANGE, TimeLimitUtils.timeLimitCheck(db, kid));
        }

        // All day, two sessions of 30 minutes with 10 minutes of rest after each.
        rule.setStartTime("00:00");
        rule.setEndTime("24:00");
        rule.setSessionLength(30);
        rule.setSessionRestLength(10);
        rule.setSessionTimes(2);
        db.saveTimeLimit(rule);
        assertEquals(TimeLimitUtils.ALLOWED, TimeLimitUtils.timeLimitCheck(db, kid));
        db.saveKidSessionLength(kid, 30);
        db.saveKidSessionTimes(kid, 1);
        db.saveKidLastLogoutTime(kid, System.currentTimeMillis());
        assertEquals(TimeLimitUtils.SESSION_REST, TimeLimitUtils.timeLimitCheck(db, kid));
        assertEquals(10, TimeLimitUtils.getRestTimeRemaining(db, kid));
        db.saveKidSessionTimes(kid, 2);
        assertEquals(TimeLimitUtils.SESSIONS_USED_UP, TimeLimitUtils.timeLimitCheck(db, kid));
        db.saveKidSessionTimes(kid, 1);
        db.saveKidLastLogoutTime(kid, System.currentTimeMillis() - 11 * 60000L);
        assertEquals(TimeLimitUtils.ALLOWED, TimeLimitUtils.timeLimitCheck(db, kid));

        // In daily mode today's own rule counts, not the weekly one with its resting session.
        db.saveKidLastLogoutTime(kid, System.currentTimeMillis());
        db.saveKidTimeLimitMode(kid, "DAILY");
        ScheduleRule today = TimeLimitUtils.getTodayTimeLimit(db, kid);
        assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(new Date())
                .toUpperCase(Locale.US), today.getDayName());
        assertEquals(TimeLimitUtils.ALLOWED, TimeLimitUtils.timeLimitCheck(db, kid));
        today.setCtrlMode("FORBID");
        db.saveTimeLimit(today);
        assertEquals(TimeLimitUtils.FORBIDDEN_TODAY, TimeLimitUtils.timeLimitCheck(db, kid));
    }
}
