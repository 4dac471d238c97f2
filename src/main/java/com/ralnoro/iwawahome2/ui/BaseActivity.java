/*
 * Base activity shared by the home screens: each instance registers with ActivityStack from
 * onCreate until onDestroy, so other code can finish activities in bulk. It also offers helpers
 * that query system state (auto-rotate setting, preferred activities, installed packages,
 * telephony, orientation, screen size, runtime permissions) or start other apps. Most helpers
 * stand alone. launchAndFinish and the theme launches in subclasses call transitionAnimation right
 * after startActivity, so the scale animation applies to that launch. Database access goes through
 * the application object, which must be a HomeApplication.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.ralnoro.iwawahome2.ResourceIds;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.utils.ActivityStack;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity {
    private DisplayMetrics displayMetrics;
    private int screenWidth;
    private int screenHeight;
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Time of the last accepted click in milliseconds; starting at zero lets the first call to
     * clickEnable succeed.
     */
    private long lastClickTime = 0;
    private final int launcherType = 1;
    private String iwawaCallPackage = "com.ralnoro.iwawa.iwawacall";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the remove in onDestroy, so ActivityStack tracks this activity until it is
        // destroyed.
        ActivityStack.add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.remove(this);
    }

    /**
     * Reads the system auto-rotate setting, true only when it equals 1; if the setting is absent
     * the exception path reports false.
     */
    @SuppressWarnings("deprecation")
    public static boolean isGravitySensorOpen(Context context) {
        boolean isGravitySensorOpen = true;
        try {
            isGravitySensorOpen = Settings.System
                    .getInt(context.getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            isGravitySensorOpen = false;
        }
        return isGravitySensorOpen;
    }

    /**
     * Debounces taps: a call within 600 ms of the last accepted one returns false without moving
     * the window, e.g. accepted at t=1000, rejected at t=1500, accepted at t=1650.
     */
    public boolean clickEnable() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 600) {
            return false;
        } else {
            lastClickTime = currentTime;
            return true;
        }
    }

    /**
     * state is a PackageManager component enabled-state constant applied to the class the
     * application reports as its home; DONT_KILL_APP keeps this process alive while the change
     * takes effect. The application context must be a HomeApplication.
     */
    public static void setMyHomeState(Context context, int state) {
        HomeApplication application = (HomeApplication) context
                .getApplicationContext();
        ComponentName cm = new ComponentName(context.getPackageName(),
                application.getMyHomeClass().getName());
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(cm, state,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Both lists are outputs of getPreferredActivities for this package name; the result is true
     * when the package manager appends at least one component for this package.
     */
    protected boolean isHomeDefault() {
        IntentFilter intentfilter = new IntentFilter("android.intent.action.MAIN");
        intentfilter.addCategory("android.intent.category.HOME");
        List<IntentFilter> intentfilterlist = new ArrayList<IntentFilter>();
        intentfilterlist.add(intentfilter);
        List<ComponentName> componentnamelist = new ArrayList<ComponentName>();
        this.getPackageManager().getPreferredActivities(
                intentfilterlist, componentnamelist, this.getPackageName());
        if (componentnamelist == null || componentnamelist.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The animation override must come after startActivity and before finish so that it applies to
     * this transition.
     */
    protected void launchAndFinish(Intent intent) {
        startActivity(intent);
        transitionAnimation();
        finish();
    }

    public void transitionAnimation() {
        overridePendingTransition(ResourceIds.AnimIds.animation_scale_in,
                ResourceIds.AnimIds.animation_scale_out);
    }

    public DatabaseManager getDatabase() {
        return ((HomeApplication) getApplication()).getDatabase();
    }

    /**
     * getCurrentFocus returns null when no view has focus; the catch turns that and any other
     * failure into a log line instead of a crash.
     */
    protected void hideSoftInput() {
        InputMethodManager im = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        try {
            if (im.isActive()) {
                im.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "colse softinput error.");
        }
    }


    /**
     * name must have the form "package/activityClass", e.g. "a.b/a.b.Main"; without a slash nms[1]
     * does not exist and the array access throws. Parts after a second slash are ignored.
     */
    public void openApp(String name) {
        String[] nms = name.split("/");
        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_LAUNCHER);

        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        it.setClassName(nms[0], nms[1]);
        startActivity(it);
    }

    /**
     * Opens the system uninstall prompt for pkg through a package: URI; the user confirms there,
     * so nothing has been removed when this returns.
     */
    public void uninstallApp(String pkg) {
        Intent it = new Intent();
        it.setAction(Intent.ACTION_DELETE);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.setData(Uri.parse("package:" + pkg));
        startActivity(it);
    }

    /**
     * getApplicationInfo throws when the package is absent, and that maps to false; null or empty
     * names return false without a lookup.
     */
    public boolean isAppInstalled(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                getPackageManager().getApplicationInfo(packageName, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only a phone type of NONE reports false; every other phone type counts as telephony.
     */
    protected boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Scans every installed package and compares names with iwawaCallPackage ignoring case,
     * stopping at the first match.
     */
    public boolean isInstallationIwawaCall() {
        List<PackageInfo> packageInfos;
        packageInfos = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            if (packageInfos.get(i).packageName.equalsIgnoreCase(iwawaCallPackage)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Landscape returns false, and so does any other value such as undefined; only the portrait
     * constant gives true.
     */
    public boolean isPortrait() {
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        return orientation == Configuration.ORIENTATION_PORTRAIT;

    }

    /**
     * Metrics are read once and cached in the fields, so later size changes are not seen. A match
     * needs either dimension to be 800 px, so both orientations qualify, together with a density
     * of exactly 200.
     */
    public boolean isGamedroid() {
        if (displayMetrics == null) {
            displayMetrics = getResources().getDisplayMetrics();
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;

        }

        if (screenHeight == 800 || screenWidth == 800) {
            if (displayMetrics.densityDpi == 200) {
                return true;
            }
        }
        return false;
    }

    /**
     * Below Android 6.0 permissions are granted at install time, so true is returned without a
     * check; code plays no part in the result.
     */
    public boolean isPermissionGranted(String permission, int code) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

}
