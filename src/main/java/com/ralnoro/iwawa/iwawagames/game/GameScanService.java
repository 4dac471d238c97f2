/*
 * Owns the one GameManager shared across the app and keeps it in step with game install and delete
 * events. The first getGameManager call starts this service if it is not running, creates the
 * manager and scans the games directory on a background AsyncTask. When the scan finishes it posts
 * an EmptyHolder event so listeners know the list is ready. While running, the service listens on
 * EventBus and removes or re-adds single games.
 */
package com.ralnoro.iwawa.iwawagames.game;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.ralnoro.iwawa.iwawagames.event.EmptyHolder;
import com.ralnoro.iwawa.iwawagames.event.NameHolder;
import com.ralnoro.iwawa.iwawagames.event.PairHolder;
import com.ralnoro.iwawa.iwawagames.event.TextHolder;

import de.greenrobot.event.EventBus;

import org.xutils.common.util.LogUtil;

import java.util.List;

public class GameScanService extends Service {

    /**
     * Static and created lazily by getGameManager; the event handlers below dereference it
     * directly.
     */
    private static GameManager gameManager;

    /**
     * Returns at once. Until the background scan finishes, the manager's lookups report no games,
     * so callers wait for the EmptyHolder event or check isScanned.
     */
    public static GameManager getGameManager(Context context) {
        if (!isServiceRunning(context)) {
            context.startService(new Intent(context, GameScanService.class));
        }
        if (gameManager == null) {
            gameManager = new GameManager(context);
            new ScanTask().execute();
        }
        return gameManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Priority 1000 delivers these events here before subscribers registered with a lower
        // priority.
        EventBus.getDefault().register(this, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        startForeground(0, new Notification());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Drops the game named by event.text; the PairHolder handler adds a game back by re-reading
     * its manifest.
     */
    public void onEventMainThread(TextHolder event) {
        LogUtil.d("StartInstallGameEvent");
        gameManager.removeGame(event.text);
    }

    public void onEventMainThread(PairHolder event) {
        LogUtil.d("GameInstalledEvent");
        gameManager.addGame(event.first);
    }

    public void onEventMainThread(NameHolder event) {
        LogUtil.d("GameDeletedEvent");
        gameManager.removeGame(event.name);
    }

    /**
     * Compares the class name of every running service with this one; a null or empty list counts
     * as not running.
     */
    public static boolean isServiceRunning(Context context) {
        boolean isRunning = false;
        ActivityManager activityManager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceInfos =
            activityManager.getRunningServices(Integer.MAX_VALUE);
        if (serviceInfos == null || serviceInfos.size() == 0) {
            return false;
        }
        for (int i = 0; i < serviceInfos.size(); i++) {
            if (serviceInfos.get(i).service.getClassName().equals(GameScanService.class.getName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    private static class ScanTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            gameManager.scanGames();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            EventBus.getDefault().post(new EmptyHolder());
        }
    }
}
