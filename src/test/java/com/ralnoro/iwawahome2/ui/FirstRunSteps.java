/*
 * Steps of a first run that the start tests share, taken as a user takes them: the launcher's
 * intent, the answer to the system's permission screen, the new-kid form, and the page that a
 * screen asked for next.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.ralnoro.iwawa.iwawahome_lite.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class FirstRunSteps {

    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private FirstRunSteps() {
    }

    /** No network: the catalogue, update and ad hosts that the code names are not called. */
    public static void offline(Application app) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** Starts the activity that the manifest names for the launcher. */
    public static ActivityController<WelcomeActivity> launch(Application app) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
    }

    /**
     * The system's permission screen covers the activity, the user allows or refuses all that it
     * asks for, and the activity comes back to the front. Returns the permissions asked for.
     */
    public static String[] answerPermissions(Application app, ActivityController<?> controller,
                                             boolean allow) {
        ShadowLooper.idleMainLooper(); // the request is made once the posted work has run
        ShadowActivity.IntentForResult request =
                shadowOf(controller.get()).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(NAMES);
        shadowOf(app).clearNextStartedActivities();
        controller.pause();
        int[] results = new int[names.length];
        if (allow) {
            shadowOf(app).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
        controller.resume();
        return names;
    }

    /**
     * With the start permissions held: the launcher's splash, then the new-kid form, filled in
     * with the name and saved. Returns the welcome screen, which has asked for the next page.
     */
    public static WelcomeActivity createKid(Application app, String name) {
        WelcomeActivity welcome = launch(app).get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ((EditText) welcome.findViewById(R.id.et_name)).setText(name);
        welcome.findViewById(R.id.bt_save).performClick();
        return welcome;
    }

    /** Builds and starts the activity that intent names, as the system would. */
    public static ActivityController<? extends Activity> follow(Intent intent) throws Exception {
        Class<? extends Activity> page =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(page, intent).setup();
    }
}
