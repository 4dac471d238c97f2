/*
 * Test helper: brings a kid in the way a user does. createFirstKid runs the first run (permissions
 * granted, the welcome screen's splash, the new-kid form saved); playOnKidHome opens
 * "kid_login_page" as the app routes to it, taps the kid's head, builds the kid home it opened and
 * the services that were started. Also the parent's time rule, the minute tick and the number
 * password overlay.
 */
package com.ralnoro.iwawahome2.services;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.ScheduleRule;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.enums.TimeLimitCtrlMode;
import com.ralnoro.iwawahome2.ui.HomeApplication;
import com.ralnoro.iwawahome2.ui.KidFlow;
import com.ralnoro.iwawahome2.ui.KidHomePageActivity;
import com.ralnoro.iwawahome2.ui.KidLoginPageActivity;
import com.ralnoro.iwawahome2.ui.WelcomeActivity;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.TimeLimitUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public final class KidSession {

    /** The services running for the kid since playOnKidHome, by class. */
    public static Map<Class<?>, Service> playing;

    private KidSession() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The first run: the new kid named name is saved on the welcome form; returns its id. */
    public static String createFirstKid(String name) {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ((EditText) welcome.findViewById(R.id.et_name)).setText(name);
        tap(welcome.findViewById(R.id.bt_save));
        String kidId = ((HomeApplication) app()).getDatabase().getActiveKidId();
        assertNotNull(kidId);
        return kidId;
    }

    /** Opens the login page, taps the first head; returns the activity the tap started. */
    public static Intent tapFirstHead() {
        KidLoginPageActivity login = Robolectric.buildActivity(KidLoginPageActivity.class,
                ActivityRouter.getIntent(app(), "kid_login_page")).setup().get();
        ShadowLooper.idleMainLooper();
        tap(login.findViewById(R.id.llt_loginhead));
        ShadowLooper.idleMainLooper();
        return shadowOf(login).getNextStartedActivity();
    }

    /** A tap as a user makes it, a second after the last one (KidFlow.tap). */
    private static void tap(View view) {
        try {
            KidFlow.tap(view);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The kid logs in with a tap on its head and plays on the kid home that opens. The services
     * that the login started are created first, as on a device (so their minute tick comes
     * before the home's), then those that the home started. Returns the home.
     */
    public static Activity playOnKidHome() {
        Intent home = tapFirstHead();
        Map<Class<?>, ServiceController<? extends Service>> services =
                new HashMap<Class<?>, ServiceController<? extends Service>>();
        runStartedServices(services);
        Activity kidHome = Robolectric.buildActivity(KidHomePageActivity.class, home).setup().get();
        runStartedServices(services);
        playing = new HashMap<Class<?>, Service>();
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet()) {
            playing.put(entry.getKey(), entry.getValue().get());
        }
        return kidHome;
    }

    /**
     * Does the system's part for the services the app started: creates each once and hands it
     * each start Intent the app sent it, in order.
     */
    @SuppressWarnings("unchecked")
    private static void runStartedServices(
            Map<Class<?>, ServiceController<? extends Service>> controllers) {
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> cls;
            try {
                cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> controller = controllers.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, started).create();
                controllers.put(cls, controller);
            }
            controller.withIntent(started).startCommand(0, 1);
        }
    }

    /** The weekly rule a parent would save on the time page: sessions of minutes, then rest. */
    public static void limitSessions(String kidId, int minutes, int restMinutes) {
        DatabaseManager db = ((HomeApplication) app()).getDatabase();
        ScheduleRule rule = TimeLimitUtils.getTimeLimit(db, kidId, TimeLimitUtils.WEEKLY_INDEX);
        rule.setCtrlMode(TimeLimitCtrlMode.LIMIT.toString());
        rule.setGlobalCtrlEnable(false);
        rule.setSessionLength(minutes);
        rule.setSessionRestLength(restMinutes);
        HashMap<String, ScheduleRule> rules = new HashMap<String, ScheduleRule>();
        rules.put(rule.getDayName(), rule);
        db.insertTimeLimit(kidId, rules);
    }

    /** One minute passes: the system's TIME_TICK. */
    public static void tick() {
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
    }

    /** Types digits on the number password overlay in root and presses OK. */
    public static void enterPassword(View root, String digits) {
        int[] keys = {R.id.mbtn_num0, R.id.mbtn_num1, R.id.mbtn_num2, R.id.mbtn_num3,
                R.id.mbtn_num4, R.id.mbtn_num5, R.id.mbtn_num6, R.id.mbtn_num7, R.id.mbtn_num8,
                R.id.mbtn_num9};
        for (char digit : digits.toCharArray()) {
            root.findViewById(keys[digit - '0']).performClick();
        }
        root.findViewById(R.id.mbtn_ok).performClick();
        // the overlay checks the password 250 ms after OK
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
    }
}
