/*
 * Application object that keeps one process-wide DatabaseManager, installs itself as the default
 * uncaught-exception handler, and handles boot, shutdown and registration events. On boot it
 * launches the home class when this package has no preferred activity. Shutdown and crashes share
 * one teardown: save time-limit data, stop the time-limit and app-filter services, and store the
 * login home area. Registration errors stop the same services, reset the home component and exit
 * the process. getMyHomeClass and getWelcomeClass return null here, so each step keyed on the home
 * class is skipped.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.services.MyAppFilterService;
import com.ralnoro.iwawahome2.services.TimeLimitService;
import com.ralnoro.iwawahome2.utils.ActivityStack;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.registerlib.RegisterClient;

import java.util.ArrayList;
import java.util.List;

public class HomeApplication extends Application implements RegisterClient.RegisterListener,
        Thread.UncaughtExceptionHandler {

    private static final String TAG = HomeApplication.class.getSimpleName();

    /**
     * Static, so every caller in the process shares one instance, which getDatabase creates
     * lazily.
     */
    private static DatabaseManager database;

    public static List<KidHomeAppInfo> kidHomeApps = new ArrayList<KidHomeAppInfo>();

    /**
     * The handler that was installed before this one; crashes are passed on to it after cleanup.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The previous handler must be captured before the replacement, or uncaughtException would
        // have nothing to delegate to.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Get database for this application.
     */
    public synchronized DatabaseManager getDatabase() {
        // synchronized ensures that concurrent first calls create only one DatabaseManager; it is
        // built on the application context, so it holds no activity.
        if (database == null) {
            database = new DatabaseManager(getApplicationContext());
        }
        return database;
    }

    /**
     * judge the service is running or not
     *
     * @param context      context
     * @param serviceClass with the peckage
     * @return true if the service is running,otherwise return false
     */
    public static boolean isServiceRunning(Context context, String serviceClass) {
        // Only the first 100 running services are examined, and the match needs the full class
        // name, e.g. "a.b.TimeLimitService" rather than the simple name; any failure counts as not
        // running.
        try {
            ActivityManager mActivityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> serviceList = mActivityManager
                    .getRunningServices(100);

            for (ActivityManager.RunningServiceInfo s : serviceList) {
                if (s.service.getClassName().equals(serviceClass)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // pass
        }
        return false;
    }

    /**
     * Check if specify process is running.
     *
     * @param context
     * @param processName
     * @return if running return true, otherwise return false.
     */
    public static boolean isProcessRunning(Context context, String processName) {
        // The process list can be null when nothing is reported; the resulting exception, like any
        // other, yields false.
        try {
            ActivityManager mActivityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processList = mActivityManager
                    .getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo p : processList) {
                if (p.processName.equals(processName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // pass
        }
        return false;
    }

    /**
     * Get my home class, which is used to control the enable/disable of this
     * home.
     *
     * @return the target class.
     */
    public Class<?> getMyHomeClass() {
        // Returns null here, so onBootCompleted and stopServicesAndDisableHome skip their
        // home-class steps, while BaseActivity.setMyHomeState uses the result without such a
        // check.
        return null;
    }

    /**
     * Get welcome activity class.
     *
     * @return the target class.
     */
    public Class<?> getWelcomeClass() {
        return null;
    }

    /**
     * Called when boot completed.
     */
    public void onBootCompleted() {
        Log.d(TAG, "onBootCompleted");
        // if not set as default, launch home app directly.
        if (!isHomeDefault()) {
            // Reached only when this package has no preferred activity; the login area is stored
            // before the launch.
            Class<?> cls = getMyHomeClass();
            if (cls != null) {
                PrefsUtils.saveHomeArea(getBaseContext(), HomeArea.LOGINHOME.toString());
                try {
                    Intent i = new Intent(this, cls);
                    // NEW_TASK is required because the start comes from the application context,
                    // not from an activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called when system shutdown.
     */
    public void onShutdown() {
        Log.d(TAG, "onShutdown");
        // stop app filter service.
        MyAppFilterService.stopAppFilterService(this);
        // stop time limit service.
        if (TimeLimitService.isServiceStarted()) {
            // The data is saved before the service stops, and a failure while saving is swallowed
            // so that the stop and the home-area reset still run.
            try{
                if (TimeLimitService.getInstance() != null) {
                    TimeLimitService.getInstance().saveData();
                }
            }catch (Exception e ){

            }

            TimeLimitService.stopService(this);
        }
        // set switch area to login home
        PrefsUtils.saveHomeArea(getBaseContext(), HomeArea.LOGINHOME.toString());
    }

    public void crashHint() {

    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Cleanup matches onShutdown, and a failed save is swallowed so that every step completes
        // before control passes to the saved handler.
        try{
            if (TimeLimitService.getInstance() != null) {
                TimeLimitService.getInstance().saveData();
            }
        }catch (Exception e){

        }

        TimeLimitService.stopService(this);
        MyAppFilterService.stopAppFilterService(this);
        PrefsUtils.saveHomeArea(this, HomeArea.LOGINHOME.toString());
        defaultExceptionHandler.uncaughtException(thread, ex);
    }

    public void exit() {
        // Tracked activities finish first; killProcess then ends the process, and System.exit
        // stops the VM if control returns.
        ActivityStack.finishAll();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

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

    @Override
    public void errorHandle(int code) {
        // Every error code from the register client leads to the same teardown, which ends the
        // process through exit.
        stopServicesAndDisableHome();
    }

    @Override
    public void onRegisterFinished(List<String> deniedPermissions) {
    }

    protected void startOnlineRegister() {
        // The registration flow runs on a new thread so the caller is not blocked; this object
        // receives its error and finished callbacks.
        Thread t = new Thread() {
            @Override
            public void run() {
                RegisterClient registerClient = new RegisterClient(HomeApplication.this);
                registerClient.setOnRegisterListener(HomeApplication.this);
                registerClient.launchOnlineAppRegisterFlow();
            }
        };
        t.start();
    }

    /**
     * Order matters: time-limit data is saved before its service stops, the home component is
     * reset to its manifest default, and exit comes last because it kills the process.
     */
    protected void stopServicesAndDisableHome() {
        // stop app filter service
        MyAppFilterService.stopAppFilterService(this);
        try{
            // stop time limit service.
            if (TimeLimitService.getInstance() != null) {
                TimeLimitService.getInstance().saveData();
            }
        }catch (Exception e){

        }

        TimeLimitService.stopService(this);
        Class<?> cls = getMyHomeClass();
        // reset the home component to its default enabled state
        if (cls != null) {
            // DONT_KILL_APP keeps the process alive until exit runs below.
            getPackageManager().setComponentEnabledSetting(
                    new ComponentName(getPackageName(), cls.getName()),
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP);
        }
        exit();
    }

}
