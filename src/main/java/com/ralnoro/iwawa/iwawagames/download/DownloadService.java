/*
 * Owns the one DownloadManager shared across the app. The first getDownloadManager call starts this
 * service if it is not running and creates the manager, which must happen on the main thread
 * because the manager's Handler and database are set up there. When the service is destroyed the
 * task list is saved.
 */
package com.ralnoro.iwawa.iwawagames.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;

public class DownloadService extends Service {

    private static DownloadManager downloadManager;

    private static boolean running = false;

    public static DownloadManager getDownloadManager(Context appContext) {
        if (!running) {
            appContext.startService(new Intent(appContext, DownloadService.class));
        }
        if (downloadManager == null) {
            downloadManager = new DownloadManager(appContext.getApplicationContext());
        }
        return downloadManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (downloadManager != null) {
            try {
                downloadManager.backupDownloadTaskList();
            } catch (DbException e) {
                LogUtil.e(e.getMessage(), e);
            }
        }
        super.onDestroy();
    }
}
