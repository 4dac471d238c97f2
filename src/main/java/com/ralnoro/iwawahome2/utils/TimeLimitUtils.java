/*
 * Time rules of a kid. A kid has one rule per weekday (DAILY mode, day indices 0-6, Monday first)
 * or one rule for every day (WEEKLY mode, index 7); the rules live in the time_limit table keyed by
 * day name. A rule is FULL (no limit), FORBID (no use that day) or LIMIT: use only between its
 * start and end time ("HH:mm"), and, with sessions on, at most sessionTimes sessions a day of
 * sessionLength minutes each, with sessionRestLength minutes of rest after each session.
 *
 * The session state is kept on the kid row: session_length holds the minutes used in the current
 * session, session_times the sessions used today and last_logout_time the time (ms) the last
 * session ended; the time-limit service writes them.
 *
 * timeLimitCheck results: 0 use allowed; -1 forbidden today; -2 before the day's window; -3 after
 * it; -4 the session is used up and the rest is still running; -6 every session of the day is
 * used up.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;

import com.ralnoro.iwawahome2.beans.ScheduleRule;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.enums.TimeLimitCtrlMode;
import com.ralnoro.iwawahome2.enums.TimeLimitMode;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeLimitUtils {

    public static final int ALLOWED = 0;
    public static final int FORBIDDEN_TODAY = -1;
    public static final int BEFORE_TIME_RANGE = -2;
    public static final int AFTER_TIME_RANGE = -3;
    public static final int SESSION_REST = -4;
    public static final int SESSIONS_USED_UP = -6;

    /**
     * Day names as stored in time_limit.day_name: the seven weekdays, Monday first, then the
     * rule of WEEKLY mode.
     */
    private static final String[] DAY_NAMES = {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY",
            "FRIDAY", "SATURDAY", "SUNDAY", "WEEKLY"};

    public static final int WEEKLY_INDEX = 7;

    public static String getDayName(int index) {
        return DAY_NAMES[index];
    }

    /**
     * Index of a day name (0-7), or -1 for an unknown name.
     */
    public static int getDayNameIndex(String dayName) {
        for (int i = 0; i < DAY_NAMES.length; i++) {
            if (DAY_NAMES[i].equals(dayName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index (0 Monday - 6 Sunday) of the current day.
     */
    public static int getTodayIndex() {
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return (dayOfWeek + 5) % 7;
    }

    /**
     * "HH:mm" as minutes after midnight, so "08:30" gives 510.
     */
    public static int timeToMinute(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }

    /**
     * The kid's stored rule for day index (0-7); a kid without a stored rule gets the default
     * rule: full use, with an 08:00-20:00 window and sessions ready to be switched to LIMIT.
     */
    public static ScheduleRule getTimeLimit(DatabaseManager db, String kidId, int day) {
        ScheduleRule rule = db.loadTimeLimit(kidId, getDayName(day));
        if (rule == null) {
            rule = new ScheduleRule();
            rule.setKidId(kidId);
            rule.setDayName(getDayName(day));
            rule.setCtrlMode(TimeLimitCtrlMode.FULL.toString());
            rule.setGlobalCtrlEnable(true);
            rule.setStartTime("08:00");
            rule.setEndTime("20:00");
            rule.setSessionCtrlEnable(true);
            rule.setSessionLength(60);
            rule.setSessionRestLength(15);
            rule.setSessionTimes(3);
        }
        return rule;
    }

    /**
     * The rule that applies today: the weekly rule, or in DAILY mode the rule of today.
     */
    public static ScheduleRule getTodayTimeLimit(DatabaseManager db, String kidId) {
        String mode = db.getKidTimeLimitMode(kidId);
        if (TimeLimitMode.DAILY.toString().equals(mode)) {
            return getTimeLimit(db, kidId, getTodayIndex());
        }
        return getTimeLimit(db, kidId, WEEKLY_INDEX);
    }

    public static int timeLimitCheck(DatabaseManager db, String kidId) {
        ScheduleRule rule = getTodayTimeLimit(db, kidId);
        String ctrlMode = rule.getCtrlMode();
        if (TimeLimitCtrlMode.FULL.toString().equals(ctrlMode)) {
            return ALLOWED;
        }
        if (TimeLimitCtrlMode.FORBID.toString().equals(ctrlMode)) {
            return FORBIDDEN_TODAY;
        }
        // LIMIT, also for a rule without a mode
        if (rule.getGlobalCtrlEnable()) {
            Calendar now = Calendar.getInstance();
            int nowMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            if (nowMinute < timeToMinute(rule.getStartTime())) {
                return BEFORE_TIME_RANGE;
            }
            if (nowMinute >= timeToMinute(rule.getEndTime())) {
                return AFTER_TIME_RANGE;
            }
        }
        if (rule.getSessionCtrlEnable() && rule.getSessionLength() > 0
                && db.getKidSessionLength(kidId) >= rule.getSessionLength()) {
            // the current session is used up
            long lastLogout = db.getKidLastLogoutTime(kidId);
            int sessionsToday = isToday(lastLogout) ? db.getKidSessionTimes(kidId) : 0;
            if (rule.getSessionTimes() > 0 && sessionsToday >= rule.getSessionTimes()) {
                return SESSIONS_USED_UP;
            }
            if (getRestTimeRemaining(rule, lastLogout) > 0) {
                return SESSION_REST;
            }
        }
        return ALLOWED;
    }

    /**
     * Minutes of rest still to go after the kid's last session (0 when the rest is over or the
     * rule has no sessions).
     */
    public static int getRestTimeRemaining(DatabaseManager db, String kidId) {
        return getRestTimeRemaining(getTodayTimeLimit(db, kidId), db.getKidLastLogoutTime(kidId));
    }

    private static int getRestTimeRemaining(ScheduleRule rule, long lastLogout) {
        if (!rule.getSessionCtrlEnable() || lastLogout <= 0) {
            return 0;
        }
        long restEnd = lastLogout + rule.getSessionRestLength() * 60000L;
        long left = restEnd - System.currentTimeMillis();
        if (left <= 0) {
            return 0;
        }
        // a started minute counts as a whole one
        return (int) ((left + 59999) / 60000);
    }

    private static boolean isToday(long time) {
        if (time <= 0) {
            return false;
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The time rules that configuration xml seeds for a new kid, keyed by day name: each
     * &lt;rule&gt; of &lt;time_limits&gt; with the attributes day, ctrl_mode, global_ctrl_enable,
     * start_time, end_time, session_ctrl_enable, session_length, session_rest_length and
     * session_times.
     */
    public static HashMap<String, ScheduleRule> getConfigTimeLimit(Context context, int xml) {
        HashMap<String, ScheduleRule> rules = new HashMap<String, ScheduleRule>();
        List<Map<String, String>> elements = ConfigXmlParser.readElements(context, xml,
                "time_limits", "rule");
        for (Map<String, String> attrs : elements) {
            ScheduleRule rule = new ScheduleRule();
            rule.setDayName(attrs.get("day"));
            rule.setCtrlMode(attrs.get("ctrl_mode"));
            rule.setGlobalCtrlEnable(Boolean.valueOf(attrs.get("global_ctrl_enable")));
            rule.setStartTime(attrs.get("start_time"));
            rule.setEndTime(attrs.get("end_time"));
            rule.setSessionCtrlEnable(Boolean.valueOf(attrs.get("session_ctrl_enable")));
            rule.setSessionLength(parseInt(attrs.get("session_length")));
            rule.setSessionRestLength(parseInt(attrs.get("session_rest_length")));
            rule.setSessionTimes(parseInt(attrs.get("session_times")));
            rules.put(rule.getDayName(), rule);
        }
        return rules;
    }

    private static Integer parseInt(String value) {
        return value == null ? null : Integer.valueOf(value.trim());
    }
}
