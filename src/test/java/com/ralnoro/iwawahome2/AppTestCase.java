/*
 * Base of the app's Robolectric tests. Each test class runs in a JVM of its own (see the pom's
 * surefire settings); after each test the app's process-wide state (the shared database, the
 * DAO singleton, the cached lists) is put back, so the next test's Application starts as on a
 * fresh install.
 */
package com.ralnoro.iwawahome2;

import android.Manifest;
import android.app.Application;

import com.android.vending.billing.InAppBillingService;
import com.ralnoro.appupdater.UpdateManager;
import com.ralnoro.iwawahome2.apps.music.MusicService;
import com.ralnoro.iwawa.iwawagames.download.DownloadService;
import com.ralnoro.iwawa.iwawagames.game.GameScanService;
import com.ralnoro.iwawa.iwawagames.ui.GamePlayerDelegateActivity;
import com.ralnoro.iwawa.util.DbProvider;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.db.KidAppsDao;
import com.ralnoro.iwawahome2.media.Song;
import com.ralnoro.iwawahome2.media.Video;
import com.ralnoro.iwawahome2.services.TimeLimitService;
import com.ralnoro.iwawahome2.ui.HomeApplication;
import com.ralnoro.iwawahome2.ui.HomeBaseActivity;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;
import com.ralnoro.iwawahome2.utils.ActivityStack;
import com.ralnoro.iwawahome2.utils.KidHomeUtils;
import com.ralnoro.iwawahome2.utils.PreferenceUtils;
import com.ralnoro.iwawahome2.utils.StorageUtils;
import com.ralnoro.iwawahome2.utils.UiUtils;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xutils.DbManager;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class AppTestCase {

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected DatabaseManager db() {
        return ((HomeApplication) app()).getDatabase();
    }

    /** The permissions the welcome screen asks for, granted as a user would. */
    protected void grantStartPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
    }

    @After
    public void resetProcessState() throws Exception {
        // the billing stand-in's test switch and purchases, the immersive setting read once per
        // process
        InAppBillingService.paid = false;
        ((java.util.List<?>) getStatic(InAppBillingService.class, "ownedSkus")).clear();
        ((java.util.List<?>) getStatic(InAppBillingService.class, "ownedData")).clear();
        setStatic(ThemedHomeActivity.class, "immersiveInitialized", false);
        ThemedHomeActivity.immersiveEnabled = true;
        setStatic(HomeApplication.class, "database", null);
        setStatic(KidAppsDao.class, "instance", null);
        setStatic(PreferenceUtils.class, "prefs", null);
        HomeApplication.kidHomeApps.clear();
        KidHomeUtils.cachedApps.clear();
        KidHomeUtils.pendingApps.clear();
        KidHomeUtils.addedEntries.clear();
        ((java.util.List<?>) getStatic(ActivityStack.class, "activities")).clear();
        // A music service left running by a test is gone with its process.
        setStatic(MusicService.class, "instance", null);
        ((java.util.List<?>) getStatic(MusicService.class, "activities")).clear();
        // Media ids start again with each test's MediaStore; the storage service is the app's.
        setStatic(Video.class, "thumbnailCache", null);
        setStatic(Song.class, "coverCache", null);
        setStatic(StorageUtils.class, "storageManager", null);
        TimeLimitService.setTimeLimitServiceListener(null);
        TimeLimitService.setInterval(false);
        setStatic(TimeLimitService.class, "instance", null);
        setStatic(TimeLimitService.class, "serviceStarted", false);
        setStatic(UiUtils.class, "lastClickTime", 0L);
        setStatic(UpdateManager.class, "instance", null);
        setStatic(UpdateManager.class, "appContext", null);
        setStatic(UpdateManager.class, "internetWarningShown", false);
        com.ralnoro.iwawahome2.utils.HomeApplication.installedApps.clear();
        com.ralnoro.iwawahome2.utils.HomeApplication.isStarted = false;
        setStatic(HomeBaseActivity.class, "packageReceiver", null);
        resetGames();
    }

    /** The games' managers, their xUtils database and the event bus. */
    private static void resetGames() throws Exception {
        setStatic(GameScanService.class, "gameManager", null);
        setStatic(DownloadService.class, "downloadManager", null);
        setStatic(DownloadService.class, "running", false);
        DbManager gamesDb = (DbManager) getStatic(DbProvider.class, "dbManager");
        if (gamesDb != null) {
            gamesDb.close();
            setStatic(DbProvider.class, "dbManager", null);
        }
        setStatic(EventBus.class, "defaultInstance", null);
        GamePlayerDelegateActivity.lastGamePackage = null;
    }

    protected static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
