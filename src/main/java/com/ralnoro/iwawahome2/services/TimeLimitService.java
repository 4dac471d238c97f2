/*
 * Counts the logged-in kid's play time. Started at kid login (or by a parent's fast channel, which
 * grants a fresh 30-minute session whatever the rules say), it adds one minute on each TIME_TICK
 * while the kid is in the kid area and counting is not paused by an open parent prompt. After each
 * minute the session is stored and checked with TimeLimitUtils.timeLimitCheck against the kid's
 * rule for today (forbidden day, time window, session length, rest, number of sessions). Five
 * minutes before the end a hint shows; at the end the session is closed, the listener's onTimeUp
 * runs (the application opens the rest page) and the service stops. The kid screens read
 * getTimeRemaining each minute for their countdown.
 */
package com.ralnoro.iwawahome2.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.ScheduleRule;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.enums.TimeLimitCtrlMode;
import com.ralnoro.iwawahome2.ui.HomeApplication;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.TimeLimitUtils;

import java.util.Calendar;

public class TimeLimitService extends Service {

    public interface TimeLimitListener {
        void onTimeUp();

        void onLeftFiveMinutesHint();
    }

    /**
     * Value of getTimeRemaining when no rule limits the kid; the kid screens hide their countdown
     * for anything of a day (1440 minutes) or more.
     */
    private static final int NO_LIMIT = 65535;
    private static final int FAST_CHANNEL_MINUTES = 30;
    private static final String EXTRA_FAST_CHANNEL = "iwawahome2.intent.extra.fast_channel";
    private static final String PREF_RUNNING = "pref_time_limit_running";
    private static final String PREF_SESSION_LENGTH = "pref_time_limit_session_length";
    static final String CHANNEL_ID = "iwawahome_services";
    private static final int NOTIFICATION_ID = 1101;

    private static TimeLimitService instance;
    private static TimeLimitListener timeLimitListener;
    private static boolean serviceStarted;
    /**
     * True while a parent password or management prompt is open over a kid screen; no minute is
     * counted then.
     */
    private static boolean interval;

    private DatabaseManager database;
    private String kidId;
    private boolean fastChannel;
    /**
     * Minutes used in the current session.
     */
    private int sessionMinutes;
    private boolean hintShown;

    private final BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMinute();
        }
    };

    public static TimeLimitService getInstance() {
        return instance;
    }

    public static TimeLimitListener getTimeLimitServiceListener() {
        return timeLimitListener;
    }

    public static void setTimeLimitServiceListener(TimeLimitListener listener) {
        timeLimitListener = listener;
    }

    public static boolean isServiceStarted() {
        return serviceStarted;
    }

    /**
     * Pauses (true) or resumes (false) the counting.
     */
    public static void setInterval(boolean pause) {
        interval = pause;
    }

    /**
     * Starts counting for the active kid. fastChannel true is the parent's unlock: a session of
     * FAST_CHANNEL_MINUTES that ignores the kid's rules.
     */
    public static void startService(Context context, boolean fastChannel) {
        serviceStarted = true;
        interval = false;
        PrefsUtils.saveBooleanData(context, PREF_RUNNING, true);
        Intent intent = new Intent(context, TimeLimitService.class);
        intent.putExtra(EXTRA_FAST_CHANNEL, fastChannel);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopService(Context context) {
        serviceStarted = false;
        PrefsUtils.saveBooleanData(context, PREF_RUNNING, false);
        context.stopService(new Intent(context, TimeLimitService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        database = ((HomeApplication) getApplication()).getDatabase();
        registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(NOTIFICATION_ID, buildNotification(this));
        }
        serviceStarted = true;
        kidId = database.getActiveKidId();
        fastChannel = intent != null && intent.getBooleanExtra(EXTRA_FAST_CHANNEL, false);
        hintShown = false;
        if (fastChannel) {
            sessionMinutes = PrefsUtils.loadIntData(this, PREF_SESSION_LENGTH, 0);
        } else {
            sessionMinutes = database.getKidSessionLength(kidId);
            ScheduleRule rule = TimeLimitUtils.getTodayTimeLimit(database, kidId);
            if (!isToday(database.getKidLastLogoutTime(kidId))) {
                // A new day starts with no session used.
                sessionMinutes = 0;
                database.saveKidSessionTimes(kidId, 0);
            } else if (rule != null && rule.getSessionCtrlEnable()
                    && sessionMinutes >= rule.getSessionLength()) {
                // The last session was used up and the login check let the kid in again, so the
                // rest is over: a new session starts.
                sessionMinutes = 0;
            }
        }
        saveData();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(tickReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One minute has passed: counts it for the kid in the kid area, then ends the session or
     * shows the five-minute hint when due.
     */
    private void onMinute() {
        if (interval || kidId == null
                || PrefsUtils.loadHomeArea(this) != HomeArea.KIDHOME) {
            return;
        }
        sessionMinutes++;
        saveData();
        int result = fastChannel ? 0 : TimeLimitUtils.timeLimitCheck(database, kidId);
        int remaining = getTimeRemaining();
        if (result != 0 || remaining <= 0) {
            timeUp();
        } else if (!hintShown && remaining <= getResources().getInteger(R.integer.time_prompts)) {
            hintShown = true;
            showTimeHint(remaining);
            if (timeLimitListener != null) {
                timeLimitListener.onLeftFiveMinutesHint();
            }
        }
    }

    /**
     * Minutes the active kid may still play: the fast-channel session, else the smaller of what is
     * left of today's time window and of the session. NO_LIMIT when nothing limits the kid.
     */
    public int getTimeRemaining() {
        if (fastChannel) {
            return FAST_CHANNEL_MINUTES - sessionMinutes;
        }
        ScheduleRule rule = TimeLimitUtils.getTodayTimeLimit(database, kidId);
        if (rule == null || TimeLimitCtrlMode.FULL.toString().equals(rule.getCtrlMode())) {
            return NO_LIMIT;
        }
        if (TimeLimitCtrlMode.FORBID.toString().equals(rule.getCtrlMode())) {
            return 0;
        }
        int remaining = NO_LIMIT;
        if (rule.getGlobalCtrlEnable()) {
            Calendar now = Calendar.getInstance();
            int nowMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            remaining = Math.min(remaining, TimeLimitUtils.timeToMinute(rule.getEndTime()) - nowMinute);
        }
        if (rule.getSessionCtrlEnable()) {
            remaining = Math.min(remaining, rule.getSessionLength() - sessionMinutes);
        }
        return remaining;
    }

    /**
     * Stores the session: the minutes used, and the time of this save as the last logout. A
     * fast-channel session keeps its minutes apart, so the kid's own session stays as it was.
     */
    public void saveData() {
        if (kidId == null) {
            return;
        }
        PrefsUtils.saveIntData(this, PREF_SESSION_LENGTH, sessionMinutes);
        if (!fastChannel) {
            database.saveKidSessionLength(kidId, sessionMinutes);
            database.saveKidLastLogoutTime(kidId, System.currentTimeMillis());
        }
    }

    private void timeUp() {
        if (!fastChannel) {
            ScheduleRule rule = TimeLimitUtils.getTodayTimeLimit(database, kidId);
            if (rule != null && rule.getSessionCtrlEnable()
                    && sessionMinutes >= rule.getSessionLength()) {
                database.saveKidSessionTimes(kidId, database.getKidSessionTimes(kidId) + 1);
            }
        }
        saveData();
        serviceStarted = false;
        PrefsUtils.saveBooleanData(this, PREF_RUNNING, false);
        if (timeLimitListener != null) {
            timeLimitListener.onTimeUp();
        }
        stopSelf();
    }

    private void showTimeHint(int minutes) {
        View view = LayoutInflater.from(this).inflate(R.layout.kid_time_prompt, null);
        ((TextView) view.findViewById(R.id.tv_time)).setText(minutes + " " + getString(R.string.mins));
        Toast toast = new Toast(this);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private static boolean isToday(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The notification that keeps this and the app filter running in the foreground (API 26+).
     */
    static Notification buildNotification(Context context) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(context.getString(R.string.app_name))
                .build();
    }
}
