/*
 * The kid-side test steps of KidScreens for the tests of other packages.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.ralnoro.iwawahome2.utils.ActivityRouter;

import org.robolectric.shadows.ShadowLooper;

public final class KidScreensAccess {

    private KidScreensAccess() {
    }

    public static Activity start(Intent intent) throws Exception {
        return KidScreens.start(intent);
    }

    public static Intent next(Activity activity) {
        return KidScreens.next(activity);
    }

    public static View cell(AdapterView<?> grid, int position) {
        return KidScreens.cell(grid, position);
    }

    /**
     * The kid home of the first kid when apps ("package/activity") were on the device at the
     * first run: the first-run import enables them, and the home shows them at the top level once
     * it rebuilds on a package change.
     */
    public static Activity homeWithInstalledApp(Context context, String... entries)
            throws Exception {
        for (String entry : entries) {
            String[] parts = entry.split("/");
            KidScreens.installLauncherApp(context, parts[0], parts[1]);
        }
        KidScreens.firstKid("Ann");
        KidScreens.retrieveApps(context);
        Activity home = start(ActivityRouter.getIntent(context, "kid_home_page"));
        for (String entry : entries) {
            context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                    Uri.parse("package:" + entry.split("/")[0])));
            ShadowLooper.idleMainLooper();
        }
        return home;
    }
}
