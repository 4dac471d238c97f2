/*
 * In the app's own main process only, this Application subclass sets up the xUtils library, resets
 * the stored home area to the login home and starts online registration. When the phone-state and
 * storage permissions are both held, it also seeds a default account and a home-screen shortcut,
 * and it always configures the global image loader. As a time-limit listener, it records the rest
 * home area and opens the rest page when time runs out. After online registration, each successful
 * order id is stored as a purchase. The shutdown, crash and disable-home paths each cancel the
 * MyAppFilterService alarm before handing over to HomeApplication.
 */
package com.ralnoro.iwawahome2.ui;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralnoro.iwawa.common.config.DefaultAccountConfig;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.services.MyAppFilterService;
import com.ralnoro.iwawahome2.services.TimeLimitService;
import com.ralnoro.iwawahome2.utils.ActivityRouter;
import com.ralnoro.iwawahome2.utils.KidHomeUtils;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.PurchaseHelper;

import org.xutils.x;

import java.util.List;

public class ApplicationImpl extends HomeApplication implements TimeLimitService.TimeLimitListener {
    private static final String TAG6 = ApplicationImpl.class.getSimpleName();
    /**
     * HomePageActivity sets this to true when it routes to the kid login page; nothing in this
     * class assigns it.
     */
    public static boolean loginHomeActive = false;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pi.versionName;
            // For a version name such as 2.1.37 this takes the text after the last dot, 37. With
            // no dot, lastIndexOf gives -1 and the whole name is taken.
            String info = versionName.substring(versionName.lastIndexOf(".") + 1);
            TextUtils.isDigitsOnly(info);
        } catch (Exception e) {
        }

        Log.d(TAG6, "onCreate");
        // Application.onCreate runs once in every process of the app. The check keeps library
        // setup, preference writes and data seeding to the process whose name equals the package
        // name.
        if (isMainProcess()) {
            x.Ext.init(this); //初始化
            x.Ext.setDebug(false);//是否输出 debug 日志
            // Each start of the main process resets the area to LOGINHOME, so HomePageActivity
            // routes to the login page unless something changes the area later.
            PrefsUtils.saveHomeArea(this, HomeArea.LOGINHOME.toString());
            PrefsUtils.saveLauncherSelectionDemo(this, "FALSE");

            startOnlineRegister();

            // Seeding needs both permissions. On a later start, once they are granted,
            // initDefaultData runs again, and its own flag keeps completed seeding from repeating.
            if (isStorageAndPhone()) {
                initDefaultData();
            }
            // This runs in the main process whether or not the permissions are granted.
            initImageLoader(getApplicationContext());
        }
    }

    /**
     * Broadcasts the launcher INSTALL_SHORTCUT action with the app's launch intent, name and icon.
     * The duplicate extra is false, so the launcher is asked not to add a second copy.
     */
    private void createShortcut() {
        PackageManager pm = getPackageManager();
        Intent shortCut = new Intent();
        String title = getString(R.string.app_name);
        Parcelable icon = Intent.ShortcutIconResource.fromContext(ApplicationImpl.this, R.drawable.ic_launcher);
        Intent intent = pm.getLaunchIntentForPackage(getPackageName());
        shortCut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortCut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        shortCut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        shortCut.putExtra("duplicate", false);
        shortCut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(shortCut);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public Class<?> getMyHomeClass() {
        return HomePageActivity.class;
    }

    @Override
    public Class<?> getWelcomeClass() {
        return WelcomeActivity.class;
    }

    /**
     * Shutdown, uncaught crashes and stopServicesAndDisableHome all cancel the MyAppFilterService
     * alarm first, then defer to HomeApplication.
     */
    @Override
    public void onShutdown() {
        MyAppFilterService.stopAlarm(getApplicationContext());
        super.onShutdown();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        MyAppFilterService.stopAlarm(getApplicationContext());
        super.uncaughtException(thread, ex);
    }

    @Override
    protected void stopServicesAndDisableHome() {
        MyAppFilterService.stopAlarm(getApplicationContext());
        super.stopServicesAndDisableHome();
    }

    @Override
    public void crashHint() {
        // Do nothing
    }

    /**
     * Runs only while the created-default-data flag is unset, and the flag becomes TRUE only when
     * createDefaultAccount reports success, so a failed attempt is retried on the next start. The
     * shortcut is created unless the database setting key_install_shortcut is exactly FALSE; a
     * missing setting also creates it.
     */
    private void initDefaultData() {
        if (!PrefsUtils.isCreatedDefaultData(this)) {
            if (KidHomeUtils.createDefaultAccount(this, getDatabase(), R.xml.configuration, DefaultAccountConfig.class)) {
                PrefsUtils.saveCreatedDefaultData(this, "TRUE");
            }
            if (!"FALSE".equals(getDatabase().getSettingValue("key_install_shortcut"))) {
                createShortcut();
            }
        }
    }

    /**
     * True only when both READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE are granted. Below API 23 it
     * is always true, because isPermissionGranted returns early.
     */
    public boolean isStorageAndPhone() {
        return isPermissionGranted(Manifest.permission.READ_PHONE_STATE, 0)
                && isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
    }

    public boolean isPermissionGranted(String permission, int permissionRequestCode) {
        // Runtime permissions exist from Android M (API 23). Below that they are granted at
        // install time, so true is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }


    /**
     * Display defaults are memory caching on, disk caching off, EXIF orientation honoured and
     * RGB_565 bitmaps at two bytes per pixel. The same fail drawable is shown while loading and on
     * failure. These defaults go into the global ImageLoader configuration.
     */
    public static void initImageLoader(Context context) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.drawable.image_load_fail)
                .showImageOnLoading(R.drawable.image_load_fail)
                .build();

        // The object passed to memoryCache is constructed with 2 * 1024 * 1024 = 2,097,152.
        // denyCacheImageMultipleSizesInMemory keeps one size of each image in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(2 * 1024 * 1024))
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Finds this process's pid in the running-process list and compares that entry's name with the
     * package name, ignoring case. A secondary process named like pkg:remote gets false, as does a
     * pid missing from the list.
     */
    private boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                if (appProcess.processName.equalsIgnoreCase(getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onLeftFiveMinutesHint() {
        // Do nothing
    }

    /**
     * RESTHOME is stored before the activity starts, so HomePageActivity routing sees the rest
     * area. NEW_TASK is needed because the start comes from the Application context rather than an
     * activity. CLEAR_TOP clears any activities above an existing rest page.
     */
    @Override
    public void onTimeUp() {
        Log.d(TAG6, "Application onTimeUp");
        PrefsUtils.saveHomeArea(this, HomeArea.RESTHOME.toString());
        Intent intent = ActivityRouter.getIntent(this, "rest_page");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Log.d("TimeLimit", "onTimeUp");
    }

    /**
     * Base handling runs first, and a null or empty list stores nothing. With orders [A, B],
     * purchase type R is saved once, then A and B are saved in that order.
     */
    @Override
    public void onRegisterFinished(List<String> successOrdersList) {
        super.onRegisterFinished(successOrdersList);
        if (successOrdersList != null && successOrdersList.size() > 0) {
            PurchaseHelper.savePurchaseType(this, "R");
            for (String orderId : successOrdersList) {
                PurchaseHelper.savePurchase(this, orderId);
            }
        }
    }
}
