package com.ralnoro.iwawahome2.utils;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.ScheduleRule;
import com.ralnoro.iwawahome2.enums.TimeLimitCtrlMode;
import com.ralnoro.iwawahome2.enums.TimeLimitMode;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class TimeLimitCheckTest extends AppTestCase {

    private static final long MINUTE = 60000;
    private String kidId;

    /** A kid stored as the first-run form stores one, with the configuration's default rules. */
    @Before
    public void createKid() {
        Kid kid = new Kid();
        kid.setName("Ann");
        kid.setGender("BOY");
        kid.setBirthday("2018-05-01");
        kid.setPasswordType("NONE");
        kid.setTimeLimitMode(TimeLimitMode.WEEKLY.toString());
        kidId = db().insertKid(kid);
        KidHomeUtils.addKidDefaultData(app(), db(), R.xml.configuration, kidId, "Ann");
    }

    @Test
    public void dayRulesAndTimeWindows() {
        assertEquals(0, check());
        ScheduleRule weekly = rule(TimeLimitUtils.WEEKLY_INDEX, TimeLimitCtrlMode.FORBID);
        assertEquals(-1, check());

        weekly.setCtrlMode(TimeLimitCtrlMode.LIMIT.toString());
        weekly.setSessionCtrlEnable(false);
        setWindow(weekly, "00:00", "00:00");
        assertEquals(-3, check());
        // windows set from the time now, so the same branches run at any hour
        setWindow(weekly, fromNow(2), fromNow(3));
        assertEquals(-2, check());
        setWindow(weekly, "00:00", fromNow(2));
        assertEquals(0, check());
        weekly.setGlobalCtrlEnable(false);
        setWindow(weekly, "00:00", "00:00");
        assertEquals(0, check());

        // in DAILY mode today's own rule counts, not the weekly one
        rule(TimeLimitUtils.getTodayIndex(), TimeLimitCtrlMode.FORBID);
        assertEquals(0, check());
        db().saveKidTimeLimitMode(kidId, TimeLimitMode.DAILY.toString());
        assertEquals(-1, check());
    }

    @Test
    public void sessionsRestAndTheDaysNumberOfSessions() {
        ScheduleRule weekly = rule(TimeLimitUtils.WEEKLY_INDEX, TimeLimitCtrlMode.LIMIT);
        weekly.setGlobalCtrlEnable(false);
        weekly.setSessionLength(30);
        weekly.setSessionRestLength(15);
        weekly.setSessionTimes(2);
        db().saveTimeLimit(weekly);
        assertEquals(0, check());

        long now = System.currentTimeMillis();
        db().saveKidSessionLength(kidId, 29);
        db().saveKidLastLogoutTime(kidId, now);
        assertEquals(0, check());
        db().saveKidSessionLength(kidId, 30);
        db().saveKidSessionTimes(kidId, 1);
        assertEquals(-4, check());
        assertEquals(15, TimeLimitUtils.getRestTimeRemaining(db(), kidId));
        db().saveKidLastLogoutTime(kidId, now - 16 * MINUTE);
        assertEquals(0, check());

        db().saveKidSessionTimes(kidId, 2);
        db().saveKidLastLogoutTime(kidId, now);
        assertEquals(-6, check());
        // the sessions counted were yesterday's (a calendar day back, as a day may have 25 hours)
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        db().saveKidLastLogoutTime(kidId, yesterday.getTimeInMillis());
        assertEquals(0, check());
    }

    private int check() {
        return TimeLimitUtils.timeLimitCheck(db(), kidId);
    }

    /** Changes the kid's rule of day as the parent's time page does, and returns it. */
    private ScheduleRule rule(int day, TimeLimitCtrlMode mode) {
        ScheduleRule rule = TimeLimitUtils.getTimeLimit(db(), kidId, day);
        rule.setCtrlMode(mode.toString());
        db().saveTimeLimit(rule);
        return rule;
    }

    /**
     * The time of day minutes from now, "HH:mm"; past the day's last minute it reads on ("24:01"),
     * as the check compares minutes of the day.
     */
    private static String fromNow(int minutes) {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes;
        return String.format(Locale.US, "%02d:%02d", minute / 60, minute % 60);
    }

    private void setWindow(ScheduleRule rule, String start, String end) {
        rule.setStartTime(start);
        rule.setEndTime(end);
        db().saveTimeLimit(rule);
    }
}
