/*
 * Home-screen activity base that adds immersive full-screen handling, theme-aware navigation and a
 * runtime permission gate on top of BaseActivity. The immersive setting is read once per process
 * from the database into static fields and applied in onCreate. It is kept in force by a
 * visibility listener plus a timer that starts in onResume and stops in onPause. Every navigation
 * helper passes the requested name through selectThemeActivity, which swaps the kid home page for
 * the active kid's theme variant before ActivityRouter builds the intent. Each onResume also
 * checks the phone-state and storage permissions: other activities are sent to the welcome screen,
 * and WelcomeActivity shows a blocking dialog that leads to the request and, when needed, to
 * system settings.
 */
package com.ralnoro.iwawahome2.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.permission.PermissionCallback;
import com.permission.PermissionHelper;
import com.ralnoro.iwawa.common.config.DefaultAccountConfig;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.ActivityStack;
import com.ralnoro.iwawahome2.utils.FolderNameUtils;
import com.ralnoro.iwawahome2.utils.KidHomeUtils;
import com.ralnoro.iwawahome2.utils.PreferenceUtils;
import com.ralnoro.iwawahome2.utils.PrefsUtils;

import java.util.List;

public class ThemedHomeActivity extends BaseActivity {

    protected static boolean debugMode;
    /**
     * Static, so only the first activity created in the process reads the database setting; later
     * changes to the stored value are not reread here.
     */
    private static boolean immersiveInitialized = false;
    /**
     * Stays true when the setting has never been stored.
     */
    public static boolean immersiveEnabled = true;
    /**
     * Exists only while the timer runs: it is created in startHideBarsTimer and set to null in
     * stopHideBarsTimer, while hideBarsRunnable is built once and reused.
     */
    private Handler handler;
    private Runnable hideBarsRunnable;
    /**
     * Blocking dialog shown only by WelcomeActivity; the reference lets a later onResume see it is
     * already showing and not stack a second copy.
     */
    private Dialog permissionDialog;
    private Dialog settingsDialog;
    /**
     * Created on the first requestPermissions call and reused afterwards.
     */
    private PermissionHelper permissionRequester;
    private String readPhoneStatePermission = Manifest.permission.READ_PHONE_STATE;
    private String writeStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!immersiveInitialized) {
                immersiveInitialized = true;
                // Boolean.valueOf yields true only for "true" in any letter case, so any other
                // stored text, such as "1", turns immersive mode off.
                String val = getDatabase().getSettingValue(
                        "key_immersive_enabled");
                if (val != null) {
                    try {
                        immersiveEnabled = Boolean.valueOf(val);
                    } catch (Exception e) {
                        immersiveEnabled = true;
                    }
                }
            }
            if (immersiveEnabled) {
                View decorView = getWindow().getDecorView();
                // The system clears these flags when the user swipes the bars in; the listener
                // puts them back on every visibility change.
                decorView
                        .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                getWindow()
                                        .getDecorView()
                                        .setSystemUiVisibility(
                                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            }
                        });
                // Sticky immersive mode with a stable, full-screen layout hides both the status
                // bar and the navigation bar while content stays laid out as if they were absent.
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (immersiveEnabled) {
            startHideBarsTimer();
        }
        // Runs on every resume, so coming back from the system settings page re-checks the
        // permissions.
        showPermissionDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (immersiveEnabled) {
            stopHideBarsTimer();
        }
    }

    /**
     * The first run is posted 2000 ms after the call and each run reposts itself after 5000 ms,
     * e.g. a resume at 0 reapplies the flags at 2 s, 7 s and 12 s until onPause. The runnable
     * posts through the handler field, so after a stop and restart it uses the new handler.
     */
    private void startHideBarsTimer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (handler == null) {
                handler = new Handler();
                if (hideBarsRunnable == null) {
                    // re-applies the immersive flags and reschedules itself
                    hideBarsRunnable = new Runnable() {
                        @SuppressLint("NewApi")
                        public void run() {
                            getWindow()
                                    .getDecorView()
                                    .setSystemUiVisibility(
                                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            handler.postDelayed(hideBarsRunnable, 5000);
                        }
                    };
                }
            }
            handler.postDelayed(hideBarsRunnable, 2000);
        }
    }

    /**
     * Removing the pending callback and dropping the handler ends the self-repeating chain; the
     * next start builds a fresh handler.
     */
    private void stopHideBarsTimer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (handler != null) {
                handler.removeCallbacks(hideBarsRunnable);
                handler = null;
            }
        }
    }

    /**
     * Unlike launchAndFinish, this activity stays on the back stack under the new one.
     */
    protected void startThemeActivity(String activityName) {
        activityName = selectThemeActivity(activityName);
        Intent intent = ActivityRouter.getIntent(this, activityName);
        startActivity(intent);
        transitionAnimation();
    }

    /**
     * The flags start the target in a new task or bring an existing instance to the top with the
     * activities above it cleared, and they suppress the window animation, so no
     * transitionAnimation call follows.
     */
    protected void startThemeActivityNewTask(String activityName) {
        activityName = selectThemeActivity(activityName);
        Intent intent = ActivityRouter.getIntent(this, activityName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

    }

    /**
     * The name is mapped again inside startThemeActivity; the themed names differ from
     * "kid_home_page", so mapping twice gives the same result.
     */
    protected void replaceWithTheme(String activityName) {
        activityName = selectThemeActivity(activityName);
        startThemeActivity(activityName);
        transitionAnimation();
        finish();
    }

    /**
     * SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target in this task and removes
     * the activities above it; this activity then finishes as well.
     */
    protected void restartWithTheme(String activityName) {
        activityName = selectThemeActivity(activityName);
        Intent intent = ActivityRouter.getIntent(this, activityName);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        transitionAnimation();
        finish();
    }

    /*
     * Navigation names used by the screens. "Open" names start the page on top of this one,
     * "leave" names replace this one with it, and the ways back to the parent home return to the
     * instance below (restartWithTheme).
     */
    protected void enterMode(String activityName) {
        startThemeActivity(activityName);
    }

    protected void enterArea(String activityName) {
        startThemeActivity(activityName);
    }

    protected void launchThemePage(String activityName) {
        startThemeActivity(activityName);
    }

    protected void openAccountEditor(String activityName) {
        startThemeActivity(activityName);
    }

    protected void switchToPage(String activityName) {
        replaceWithTheme(activityName);
    }

    protected void launchPage(String activityName) {
        replaceWithTheme(activityName);
    }

    protected void launchAndFinish(String activityName) {
        replaceWithTheme(activityName);
    }

    protected void gotoPage(String activityName) {
        restartWithTheme(activityName);
    }

    protected void goToPage(String activityName) {
        restartWithTheme(activityName);
    }

    protected void startFunction(String activityName) {
        restartWithTheme(activityName);
    }

    /**
     * Back to the parent home returns to the one below, all apps opens on top, and any other page
     * replaces this one.
     */
    protected void openPage(String activityName) {
        if ("parent_homepage".equals(activityName)) {
            restartWithTheme(activityName);
        } else if ("kid_allapps".equals(activityName)) {
            startThemeActivity(activityName);
        } else {
            replaceWithTheme(activityName);
        }
    }

    /**
     * Order matters: the other tracked activities finish, the home component returns to its
     * manifest default, the system home is launched, and only then is the process killed, so the
     * launch request is sent before the process dies. System.exit ends the VM if control ever
     * comes back from killProcess.
     */
    protected void killAppAndGoHome() {
        ActivityStack.finishAllExcept(this);
        setMyHomeState(getApplicationContext(), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        am.killBackgroundProcesses(this.getPackageName());
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Only "kid_home_page" is remapped, by the active kid's theme: 1 gives "kid_home_wheel_page",
     * 2 gives "kid_home_card_page", and 0 or any other value keeps the name. Every other name
     * passes through unchanged. For "kid_home_page", getKid must find a kid.
     */
    public String selectThemeActivity(String activityName) {
        if (activityName.equals("kid_home_page")) {
            switch (getKid().getThemeSelect()) {
                case 1:
                    activityName = "kid_home_wheel_page";
                    break;
                case 2:
                    activityName = "kid_home_card_page";
                    break;
            }
        }
        return activityName;
    }

    /**
     * The login area is stored before the process is killed, so the saved value is in place for
     * the next start.
     */
    protected void exitToLogin() {
        PrefsUtils.saveHomeArea(this, HomeArea.LOGINHOME.toString());
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Prefers the active kid. If none is set, the first non-null kid in load order becomes active
     * and is persisted, so later calls find it directly. Returns null when no kid exists, and
     * selectThemeActivity and finishTheme call methods on the result.
     */
    public Kid getKid() {
        Kid kid;
        kid = getDatabase().loadActiveKid();
        if (kid == null) {
            for (Kid k : getDatabase().loadKids()) {
                if (k != null) {
                    kid = k;
                    getDatabase().setActiveKid(kid.getId());
                    break;
                }
            }
        }
        return kid;
    }

    /**
     * Finishes the static instance of the home activity that matches the kid's theme (0 plain, 1
     * wheel, 2 card); any other theme value, or a null instance, finishes nothing.
     */
    public void finishTheme() {
        switch (getKid().getThemeSelect()) {
            case 0:
                if (KidHomePageActivity.instance != null) KidHomePageActivity.instance.finish();
                break;
            case 1:
                if (KidHomePageWheelActivity.currentActivity != null)
                    KidHomePageWheelActivity.currentActivity.finish();
                break;
            case 2:
                if (KidHomePageCardActivity.currentActivity != null)
                    KidHomePageCardActivity.currentActivity.finish();
                break;
        }
    }

    /**
     * Runs only while the "new_version" preference is true and clears it as the last step, so if
     * the sync is interrupted earlier it runs again in full on the next call.
     */
    public void intNewVersion() {
        if (PreferenceUtils.getBool(this,
                "new_version", false)) {
            List<AppInfo> categoryList = KidHomeUtils.getCategoryList(this,
                    R.xml.configuration);
            getDatabase().updateAppsDescription(categoryList);
            List<Kid> kids = getDatabase().loadKids();
            for (Kid kid : kids) {
                for (AppInfo appInfo : categoryList) {
                    // Only entries whose text contains this app's package name are enabled here
                    // for every kid; other entries are handled only through createDefaultWhitelist
                    // below.
                    if (appInfo.getEntry().contains(
                            this.getPackageName())) {
                        getDatabase().insertKidApp(kid.getId(),
                                appInfo.getEntry(),
                                AccessStatus.ENABLE.toString());
                    }
                }
                KidHomeUtils.createDefaultWhitelist(this,
                        getDatabase(), R.xml.configuration, kid.getId(),
                        AccessStatus.ENABLE.toString());
            }
            PreferenceUtils.setBool(this,
                    "new_version", false);
        }
    }

    /**
     * Null or empty input gets the name stored under the "appname_null" key. Otherwise the lookup
     * result is used, falling back to pkg itself when the lookup throws or returns null.
     */
    public String getName(String pkg) {
        if (pkg == null || pkg.isEmpty()) {
            return FolderNameUtils.getAppName(this, "appname_null", DefaultAccountConfig.class);
        } else {
            String name = pkg;

            try {
                name = FolderNameUtils.getAppName(this, pkg, DefaultAccountConfig.class);
            } catch (Exception e) {
            }
            if (name != null) {
                return name;
            } else {
                return pkg;
            }
        }
    }

    /**
     * On grant the camera screen opens at once. A denial does nothing, and in the rationale case a
     * dialog explains the need; its only button closes it without asking again.
     */
    public void requestCameraPermissions() {
        PermissionHelper requester = new PermissionHelper(this);
        requester.requestPermissions(new String[]{
                Manifest.permission.CAMERA
        }, new PermissionCallback() {
            @Override
            public void onGranted() {
                startThemeActivity("kid_camera");
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {

            }

            @Override
            public void onShouldShowRationale(final List<String> deniedPermissions) {
                new AlertDialog.Builder(ThemedHomeActivity.this)
                        .setTitle(R.string.permisson_dlg_title)
                        .setMessage(R.string.permisson_dlg_msg_camera)
                        .setPositiveButton(R.string.permisson_dlg_btn_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    /**
     * READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE must both be granted; the 0 passed as code plays
     * no part in the check.
     */
    public boolean isStorageAndPhone() {
        boolean isRead = isPermissionGranted(readPhoneStatePermission, 0);
        boolean isWrite = isPermissionGranted(writeStoragePermission, 0);
        return isRead && isWrite;
    }

    private void showPermissionDialog() {
        boolean isRead = isPermissionGranted(readPhoneStatePermission, 0);
        boolean isWrite = isPermissionGranted(writeStoragePermission, 0);
        // When either permission is missing, any activity except WelcomeActivity hands off to the
        // "welcome" screen and stays where it is; only WelcomeActivity goes on to show the dialog.
        if (isRead && isWrite) return;
        if (!(this instanceof WelcomeActivity)) {
            startThemeActivity("welcome");
            return;
        }

        // If either dialog is already on screen the user is in the middle of the flow, so no
        // second dialog is stacked.
        if (settingsDialog != null && settingsDialog.isShowing()) return;

        if (permissionDialog != null && permissionDialog.isShowing()) return;

        permissionDialog = new Dialog(this, R.style.permissions_dialog);
        permissionDialog.setContentView(R.layout.permission_box);
        Button btnRequest = (Button) permissionDialog.findViewById(R.id.btn_permissions);
        btnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the request so it does not sit over the system
                // permission prompt.
                permissionDialog.dismiss();
                requestPermissions();
            }
        });
        // Consuming every key, including Back, keeps the dialog open until its button is pressed.
        permissionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        permissionDialog.show();
    }

    /**
     * Skipped while the settings dialog is showing. Storage and phone state are requested
     * together. On grant or plain denial nothing happens here, and the next onResume runs
     * showPermissionDialog again; only the rationale callback escalates to the settings dialog.
     */
    public void requestPermissions() {
        if (settingsDialog != null && settingsDialog.isShowing()) return;

        if (permissionRequester == null) permissionRequester = new PermissionHelper(this);

        permissionRequester.requestPermissions(new String[]{
                writeStoragePermission,
                readPhoneStatePermission
        }, new PermissionCallback() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied(List<String> deniedPermissions) {

            }

            @Override
            public void onShouldShowRationale(List<String> deniedPermissions) {
                settingPermissions();
            }
        });
    }

    /**
     * The dialog cannot be cancelled, and its button opens this app's details page in system
     * settings. The stored reference lets showPermissionDialog and requestPermissions see that it
     * is showing and back off.
     */
    public void settingPermissions() {
        if (settingsDialog != null && settingsDialog.isShowing()) return;

        settingsDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permisson_dlg_title)
                .setMessage(R.string.permisson_dlg_msg_must)
                .setPositiveButton(R.string.permisson_dlg_btn_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse("package:" + getPackageName());
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                        startActivity(intent);
                    }
                })
                .setCancelable(false)
                .show();
    }

}
