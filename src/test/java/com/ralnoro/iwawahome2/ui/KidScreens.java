/*
 * Steps the kid-side tests share: the first kid made through the welcome form, screens built from
 * the Intent that the previous screen started, and taps on the cells of adapter views.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.utils.ActivityRouter;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

final class KidScreens {

    private KidScreens() {
    }

    /**
     * Saves the first kid on the welcome form, as a new user does after the splash, and returns
     * when the kid's next tap may come (not within the save's double-tap guard).
     */
    static void firstKid(String name) throws InterruptedException {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ((EditText) welcome.findViewById(R.id.et_name)).setText(name);
        KidFlow.tap(welcome.findViewById(R.id.bt_save));
        ShadowLooper.idleMainLooper();
        Shadows.shadowOf(welcome.getApplication()).clearNextStartedActivities();
        KidFlow.pauseBeforeTap();
    }

    /** Builds, starts and shows the activity that the intent names. */
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The Intent the activity started last. */
    static Intent next(Activity activity) {
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** The cell view at position of an adapter view that has been laid out. */
    static View cell(AdapterView<?> grid, int position) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        return ((ViewGroup) grid).getChildAt(position - grid.getFirstVisiblePosition());
    }

    /** Puts a launcher app on the device, as an installed app would be. */
    static void installLauncherApp(Context context, String packageName, String className) {
        ComponentName component = new ComponentName(packageName, className);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        Shadows.shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, launcher);
    }

    /** The first-run import of the installed apps (retrieve_app), until it moves on to the login. */
    static void retrieveApps(Context context) throws Exception {
        Activity retrieve = start(ActivityRouter.getIntent(context, "retrieve_app"));
        for (int i = 0; i < 100 && Shadows.shadowOf(retrieve).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        Shadows.shadowOf(retrieve.getApplication()).clearNextStartedActivities();
    }
}
