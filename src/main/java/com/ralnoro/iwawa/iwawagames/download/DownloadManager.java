/*
 * Keeps the list of game downloads, mirrored in an xUtils database, and drives each one from
 * request to installed game. addNewDownload and resumeDownload start an HTTP get through xUtils,
 * passing a ForwardingCallback that relays events to a TaskCallback, which saves state and redraws
 * the view. When a file arrives, ForwardingCallback moves it into the .download folder and marks
 * the package as installing. It then starts an InstallTask thread that checks the MD5, stops a
 * running copy of the game, unpacks the archive and reports the outcome on EventBus. The mutating
 * methods are synchronized on the manager.
 */
package com.ralnoro.iwawa.iwawagames.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ralnoro.appupdater.ChecksumUtils;
import com.ralnoro.iwawa.iwawagames.event.FailureInfo;
import com.ralnoro.iwawa.iwawagames.event.PairHolder;
import com.ralnoro.iwawa.iwawagames.event.TextHolder;
import com.ralnoro.iwawa.iwawagames.game.GamePlayerService;
import com.ralnoro.iwawa.iwawagames.game.GameScanService;
import com.ralnoro.iwawa.iwawagames.ui.GamePlayerDelegateActivity;
import com.ralnoro.iwawa.iwawagames.util.ZipExtractor;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawa.util.DbProvider;
import com.ralnoro.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.common.util.FileUtil;
import org.xutils.common.util.LogUtil;
import org.xutils.db.converter.ColumnConverterFactory;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

import de.greenrobot.event.EventBus;

public class DownloadManager {
    private List<DownloadTask> downloadTasks;
    /**
     * Package names whose archive has arrived but whose install has not finished.
     * ForwardingCallback adds them, and InstallTask removes them on every outcome.
     */
    private List<String> installingGames;
    private DbManager dbManager;
    /**
     * A pool size of one runs downloads one at a time; further requests wait their turn.
     */
    private final Executor executor = new PriorityExecutor(1, true);
    private Context context;
    /**
     * Created with the no-argument constructor, this handler runs on the looper of the thread that
     * constructs the manager. It shows the updating-game toast for the message code InstallTask
     * sends, using msg.obj as the game name.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String text = context.getString(R.string.updating_game_hint, msg.obj);
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    static {
        // Registered in a static block so that DownloadTask's DownloadState column is stored as
        // its integer code before this class touches the database.
        ColumnConverterFactory.registerColumnConverter(DownloadState.class, new DownloadStateConverter());
    }

    DownloadManager(Context context) {
        this.context = context;
        dbManager = DbProvider.getDbManager();
        try {
            // A read failure is only logged; it leaves the list null, which is handled below.
            downloadTasks = dbManager.selector(DownloadTask.class).findAll();
        } catch (DbException ex) {
            LogUtil.e(ex.getMessage(), ex);
        }

        if (downloadTasks == null) {
            downloadTasks = new ArrayList<DownloadTask>();
        } else {
            for (DownloadTask task : downloadTasks) {
                // Tasks left WAITING, STARTED or LOADING restart with a fresh TaskCallback that
                // has no user tag. No view is redrawn until a holder is attached through
                // setUserTag.
                if (task.getState() != DownloadState.CANCELLED &&
                        task.getState() != DownloadState.SUCCESS &&
                        task.getState() != DownloadState.FAILURE) {
                    try {
                        resumeDownload(task, new TaskCallback<File>());
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Starts empty on every construction; install state is not stored in the database.
        installingGames = new ArrayList<String>();
    }

    public int getDownloadTaskListCount() {
        return downloadTasks.size();
    }

    public DownloadTask getDownloadTask(int index) {
        return downloadTasks.get(index);
    }

    public String getDownloadTarget(String fileName) {
        // For example, fileName game.zip resolves to <external files dir>/.download/game.zip.
        // ForwardingCallback moves finished files here.
        return context.getExternalFilesDir(null).getAbsolutePath() + File.separator + ".download" + File.separator + fileName;
    }

    public void updateDownload(DownloadTask task) throws DbException {
        // Updates the existing row, so the task must already have been saved with its id.
        dbManager.update(task);
    }

    /**
     * Builds a new task in WAITING state, starts its request and saves it. The task is appended to
     * downloadTasks, so its position there is the index the index-based methods take.
     */
    public synchronized DownloadTask addNewDownload(String url, String fileName, String saveFilePath, String iconUrl,
                                                    String packageName, String name, String md5, String versionName, int versionCode,
                                                    boolean autoResume, boolean autoRename, final TaskCallback<File> callback) throws DbException {
        final DownloadTask task = new DownloadTask();
        task.setDownloadUrl(url);
        task.setAutoRename(autoRename);
        task.setAutoResume(autoResume);
        task.setFileName(fileName);
        task.setFileSavePath(saveFilePath);
        task.setPackageName(packageName);
        task.setName(name);
        task.setMd5(md5);
        task.setVersionName(versionName);
        task.setVersionCode(versionCode);
        task.setIconUrl(iconUrl);

        // The TaskCallback must know the manager and the task before the request starts, since it
        // saves state from its first event onward.
        callback.setDownloadManager(this);
        callback.setDownloadTask(task);
        ForwardingCallback forwardingCallback = new ForwardingCallback(task, callback);

        task.setDownloadCallback(forwardingCallback);
        task.setState(DownloadState.WAITING);

        RequestParams params = new RequestParams(url);
        params.setAutoResume(autoResume);
        params.setAutoRename(autoRename);
        params.setSaveFilePath(saveFilePath);
        params.setExecutor(executor);
        params.setCancelFast(true);

        Callback.Cancelable cancelable = x.http().get(params, forwardingCallback);
        // Stored so that a later cancel() on the callback aborts this request.
        callback.setCancelable(cancelable);

        downloadTasks.add(task);
        // saveBindingId writes the row and sets the generated id on the task; updateDownload and
        // delete rely on that id.
        dbManager.saveBindingId(task);
        return task;
    }

    public void resumeDownload(int index, TaskCallback<File> callback) throws DbException {
        resumeDownload(downloadTasks.get(index), callback);
    }

    /**
     * Restarts a stored task with its saved URL, path and resume flags, replacing its previous
     * callback. saveOrUpdate covers tasks with or without an existing row.
     */
    public synchronized void resumeDownload(DownloadTask task, TaskCallback<File> callback) throws DbException {
        callback.setDownloadManager(this);
        callback.setDownloadTask(task);
        ForwardingCallback forwardingCallback = new ForwardingCallback(task, callback);

        task.setDownloadCallback(forwardingCallback);
        task.setState(DownloadState.WAITING);

        RequestParams params = new RequestParams(task.getDownloadUrl());
        params.setAutoResume(task.isAutoResume());
        params.setAutoRename(task.isAutoRename());
        params.setSaveFilePath(task.getFileSavePath());
        params.setExecutor(executor);
        params.setCancelFast(true);

        Callback.Cancelable cancelable = x.http().get(params, forwardingCallback);
        callback.setCancelable(cancelable);

        dbManager.saveOrUpdate(task);
    }

    public void removeDownload(int index) throws DbException {
        removeDownload(downloadTasks.get(index));
    }

    /**
     * Cancels the request first so no more data is written, then deletes the partial file, the
     * list entry and the row.
     */
    public synchronized void removeDownload(DownloadTask task) throws DbException {
        BaseDownloadCallback<File> callback = task.getDownloadCallback();
        if (callback != null) {
            callback.cancel();
        }

        FileUtils.deleteFile(task.getFileSavePath());
        downloadTasks.remove(task);
        dbManager.delete(task);
    }

    public void stopDownload(int index) throws DbException {
        stopDownload(downloadTasks.get(index));
    }

    public synchronized void stopDownload(DownloadTask task) throws DbException {
        BaseDownloadCallback<File> callback = task.getDownloadCallback();
        // Skips the cancel when the callback already reports cancelled; the task is marked
        // CANCELLED and saved either way.
        if (callback != null && !callback.isCancelled()) {
            callback.cancel();
        }
        task.setState(DownloadState.CANCELLED);
        dbManager.saveOrUpdate(task);
    }

    public synchronized void stopAllDownload() throws DbException {
        // Tasks with a running callback are only cancelled here, and their state changes when
        // onCancelled arrives. The others are marked CANCELLED directly, except finished or failed
        // ones, which keep their state. The whole list is then saved in one call.
        for (DownloadTask task : downloadTasks) {
            BaseDownloadCallback<File> callback = task.getDownloadCallback();
            if (callback != null && !callback.isCancelled()) {
                callback.cancel();
            } else if (task.getState() != DownloadState.SUCCESS && task.getState() != DownloadState.FAILURE) {
                task.setState(DownloadState.CANCELLED);
            }
        }
        dbManager.saveOrUpdate(downloadTasks);
    }

    public synchronized void backupDownloadTaskList() throws DbException {
        dbManager.saveOrUpdate(downloadTasks);
    }

    public List<DownloadTask> getDownloadTaskList() {
        // Returns the live list, not a copy, so callers share it with the manager.
        return downloadTasks;
    }

    public List<String> getInstallingGameList() {
        return installingGames;
    }

    public boolean isGameInstalling(String packageName) {
        return installingGames.contains(packageName);
    }

    public synchronized void gameInstalled(String packageName) {
        installingGames.remove(packageName);
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first. The trailing
     * separator stops a sibling such as /games2 from matching /games. For example, folder /games
     * with path /games/../etc/ gives /etc, which fails, while /games/a/ gives /games/a, which
     * passes. A path equal to the folder itself, or an I/O error, also fails.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    // Verifies the downloaded archive and unpacks it into the game's install folder.
    private class InstallTask extends Thread {
        private DownloadTask downloadTask;

        public InstallTask(DownloadTask downloadTask) {
            this.downloadTask = downloadTask;
        }

        @Override
        public void run() {
            String filePath = downloadTask.getFileSavePath();
            String md5 = ChecksumUtils.makeMD5Hex(filePath);
            // On a checksum mismatch the archive is deleted, the package leaves the installing
            // list and a FailureInfo is posted; nothing is unpacked.
            if (!md5.equalsIgnoreCase(downloadTask.getMd5())) {
                LogUtil.e("md5校验错误!");
                File file = new File(filePath);
                file.delete();

                gameInstalled(downloadTask.getPackageName());
                EventBus.getDefault().post(new FailureInfo(downloadTask.getPackageName(),
                        new Exception("md5校验错误")));
                return;
            }
            // Posts the package name after the checksum passes and before any game files change.
            EventBus.getDefault().post(new TextHolder(downloadTask.getPackageName()));
            // If the game being installed is the one last played, it is stopped first so its files
            // are not replaced while it runs.
            if (GamePlayerDelegateActivity.lastGamePackage != null &&
                    GamePlayerDelegateActivity.lastGamePackage.equals(downloadTask.getPackageName())) {
                Message msg = handler.obtainMessage(1, downloadTask.getName());
                handler.sendMessage(msg);

                Intent intent = new Intent(context, GamePlayerService.class);
                intent.setAction("senca.iwawahome.iwawagames.intent.action.KILL_GAME_EMBED");
                intent.putExtra("senca.iwawagame.intent.extra.GAME_PACKAGE", downloadTask.getPackageName());
                context.startService(intent);
                // Wait until the running game process has exited
                while (GamePlayerDelegateActivity.isGamePlayerProcessRunning(context)) {
                    try {
                        // Polls every 100 ms with no time limit; an interrupt is only logged and
                        // polling continues.
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                context.stopService(intent);
            }

            String gamesInstallPath = String.valueOf(GameScanService.getGameManager(context).getGamesInstallPath());
            String gamePath = gamesInstallPath + File.separator
                    + downloadTask.getPackageName() + File.separator;
            // The package name comes from the download record, so it is checked to stay inside the
            // install folder before any folder is deleted.
            if (!isInsideFolder(gamesInstallPath, gamePath)) {
                LogUtil.e("invalid package name: " + downloadTask.getPackageName());
                File file = new File(filePath);
                file.delete();

                gameInstalled(downloadTask.getPackageName());
                EventBus.getDefault().post(new FailureInfo(downloadTask.getPackageName(),
                        new Exception("invalid package name")));
                return;
            }
            try {
                // Removes the previous install so that files missing from the new archive do not
                // remain.
                FileUtils.deleteFolder(gamePath);
                ZipExtractor extractor = new ZipExtractor(filePath, gamePath);
                extractor.unzip();

                Intent intent = new Intent(context, GameScanService.class);
                // Starts GameScanService to pick up the new folder. The 100 ms pause comes before
                // the success event and does not wait for the scan to complete.
                context.startService(intent);
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gameInstalled(downloadTask.getPackageName());
                // PairHolder carries the package name and the folder it was unpacked to; the
                // archive is deleted only after this event.
                EventBus.getDefault().post(new PairHolder(downloadTask.getPackageName(), gamePath));
                File file = new File(filePath);
                file.delete();
            } catch (Exception ex) {
                // Any unpack failure removes the partly written folder, so no half-installed game
                // remains, and then reports the failure.
                ex.printStackTrace();
                FileUtils.deleteFolder(gamePath);
                gameInstalled(downloadTask.getPackageName());
                EventBus.getDefault().post(new FailureInfo(downloadTask.getPackageName(), ex));
            }
        }
    }

    // Passes download events on to the wrapped callback and starts the installation once the file is complete.
    public class ForwardingCallback extends BaseDownloadCallback<File> {
        private TaskCallback<File> baseCallback;
        private DownloadTask downloadTask;

        public TaskCallback<File> getBaseCallback() {
            return baseCallback;
        }

        public void setBaseCallback(TaskCallback<File> callback) {
            baseCallback = callback;
        }

        /**
         * Private, so only the manager wraps callbacks; downloadTask is the task whose paths
         * onSuccess uses.
         */
        private ForwardingCallback(DownloadTask downloadTask, TaskCallback<File> callback) {
            this.baseCallback = callback;
            this.downloadTask = downloadTask;
        }

        public Object getUserTag() {
            return this.baseCallback == null ? null : this.baseCallback.getUserTag();
        }

        public void setUserTag(Object userTag) {
            if (this.baseCallback != null) {
                this.baseCallback.setUserTag(userTag);
            }
        }

        @Override
        public void cancel() {
            if (this.baseCallback != null) {
                this.baseCallback.cancel();
            }
        }

        @Override
        public boolean isCancelled() {
            return this.baseCallback != null && this.baseCallback.isCancelled();
        }

        @Override
        public void onWaiting() {
            if (this.baseCallback != null) {
                this.baseCallback.onWaiting();
            }
        }

        @Override
        public void onStarted() {
            if (this.baseCallback != null) {
                this.baseCallback.onStarted();
            }
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            if (this.baseCallback != null) {
                this.baseCallback.onLoading(total, current, isDownloading);
            }
        }

        @Override
        public void onSuccess(File result) {
            // With no base callback nothing happens here, including no install.
            if (this.baseCallback != null) {
                // xUtils may deliver the file at a different path, for example after auto-rename;
                // in that case it is first copied to the task's save path.
                if (!result.getAbsolutePath().equals(downloadTask.getFileSavePath())) {
                    FileUtil.copy(result.getAbsolutePath(), downloadTask.getFileSavePath());
                    Log.d("Download", "copyFile, from: " + result.getAbsolutePath() + ", to: " + downloadTask.getFileSavePath());
                }

                File file = new File(downloadTask.getFileSavePath());
                String downloadTarget = getDownloadTarget(downloadTask.getFileName());
                // The new path is set before baseCallback.onSuccess, which saves the task. The row
                // therefore records where the file now is, and InstallTask reads it from there.
                downloadTask.setFileSavePath(downloadTarget);
                file.renameTo(new File(downloadTarget));

                // Added before the install thread starts, so isGameInstalling is already true
                // while the thread runs.
                installingGames.add(downloadTask.getPackageName());
                this.baseCallback.onSuccess(result);
                new InstallTask(downloadTask).start();
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            if (this.baseCallback != null) {
                this.baseCallback.onError(ex, isOnCallback);
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            if (this.baseCallback != null) {
                this.baseCallback.onCancelled(cex);
            }
        }

        @Override
        public void onFinished() {
            if (this.baseCallback != null) {
                this.baseCallback.onFinished();
            }

        }
    }
}
