/*
 * This invisible activity only decides which screen to show. With no kids stored it sends the user
 * to the welcome page. When the app is the default home, it reads the stored HomeArea and opens
 * the kid, parent, rest or login page, or leaves to Android, then finishes. Otherwise it hands
 * over to the themed kid home page. It also finishes itself on pause, and on destroy it exits to
 * login when the stored area is BACKTOANDROID.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralnoro.iwawahome2.apps.music.MusicService;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.ActivityStack;
import com.ralnoro.iwawahome2.utils.PrefsUtils;

import java.util.List;

public class HomePageActivity extends ThemedHomeActivity {
    private static final String TAG7 = HomePageActivity.class.getSimpleName();
    /**
     * This is static, so after the first routing to the login page it stays false for the life of
     * the process.
     */
    public static boolean firstRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logError("onCreate");

        setVisible(false);
        List<Kid> kids = getDatabase().loadKids();

        // With no kids stored, the welcome flow runs instead of any home page.
        if (kids == null || kids.isEmpty()) {
            startThemeActivity("welcome");
            finish();
            return;
        }

        // debugMode is set to whether this app is the current default home; only then does
        // area-based routing run.
        debugMode = isHomeDefault();
        if (debugMode) {
            PrefsUtils.saveLauncherSelectionDemo(this, "FALSE");
            // Any music playback is stopped on entering the home screen as default launcher.
            if (MusicService.hasInstance()) {
                MusicService.getInstance().processStopRequest();
            }

            // A pending login mask is turned into the login tutorial by clearing the mask flag and
            // setting the tutorial flag.
            if (debugMode && PrefsUtils.loadBooleanData(this, "pref_show_login_mask", false)) {
                PrefsUtils.saveBooleanData(this, "pref_show_login_mask", false);
                PrefsUtils.saveBooleanData(this, "pref_show_login_tutorial", true);
            }

            startHideBarsTimer();
            finish();

        } else if (kids != null && kids.size() > 0) {
            replaceWithTheme("kid_home_page");
        } else {
            startThemeActivity("welcome");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        logError("onPause");
        // Finishing on pause keeps this routing activity out of the back stack.
        getWindow().closeAllPanels();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logError("onDestroy");
        HomeArea area = PrefsUtils.loadHomeArea(this);
        if (area == HomeArea.BACKTOANDROID) {
            exitToLogin();
        }
    }

    /**
     * Each branch that opens a page checks the entry second from the top of ActivityStack, and
     * skips the transition animation when that entry is already the target page.
     */
    private void startHideBarsTimer() {

        HomeArea area = PrefsUtils.loadHomeArea(this);
        if (area == HomeArea.KIDHOME) {
            logError("********* go to kid home ************");
            startThemeActivityNewTask("kid_home_page");
            if (ActivityStack.size() >= 2 && ActivityStack.get(ActivityStack.size() - 2) instanceof KidHomePageActivity) {
            } else {
                transitionAnimation();
            }
        } else if (area == HomeArea.PARENTHOME) {
            logError("********** go to parent home *********");
            startThemeActivityNewTask("parent_homepage");
            if (ActivityStack.size() >= 2 && ActivityStack.get(ActivityStack.size() - 2) instanceof ParentHomepageActivity) {
            } else {
                transitionAnimation();
            }
        } else if (area == HomeArea.BACKTOANDROID) {
            logError("********* back to android ***********");
            killAppAndGoHome();
        } else if (area == HomeArea.RESTHOME) {
            logError("********* go to rest home ***********");
            // For the rest area, the current theme is finished before the rest page is restarted.
            finishTheme();
            restartWithTheme("rest_page");
        } else if (area == HomeArea.LOGINHOME) {
            ApplicationImpl.loginHomeActive = true;
            logError("********* go to login home *********");
            Intent intent = ActivityRouter.getIntent(HomePageActivity.this, "kid_login_page");
            if (firstRun) {
                Log.d(TAG7, "first run");
                firstRun = false;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            if (ActivityStack.size() >= 2 && ActivityStack.get(ActivityStack.size() - 2) instanceof KidLoginPageActivity) {
            } else {
                transitionAnimation();
            }
        } else {
            // Any other area only closes this activity.
            finish();
        }
    }

    private void logError(String message) {
        Log.e(TAG7, message);
    }

}
