/*
 * Records the download progress that the HTTP layer reports, writing it onto a DownloadTask. Each
 * change is saved through DownloadManager.updateDownload, and then the task's view holder is
 * redrawn if it is still alive. DownloadManager wires the callback up by setting the manager, the
 * task and the Cancelable, and setUserTag hands in a weak reference to the holder. A database
 * failure is only logged, so the in-memory state and the view still advance. Errors are also
 * posted on the default EventBus for other listeners.
 */
package com.ralnoro.iwawa.iwawagames.download;

import java.lang.ref.WeakReference;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;

import com.ralnoro.iwawa.iwawagames.event.ThrowableHolder;

import de.greenrobot.event.EventBus;

public class TaskCallback<T> extends BaseDownloadCallback<T> {
    /**
     * True from cancel() until onFinished(); this is what isCancelled reports.
     */
    private boolean cancelled = false;
    private Callback.Cancelable cancelable;
    private DownloadManager downloadManager;
    private DownloadTask downloadTask;
    private Object userTag;

    @Override
    public void onWaiting() {
        if (downloadTask != null) {
            try {
                downloadTask.setState(DownloadState.WAITING);
                downloadManager.updateDownload(downloadTask);
            } catch (DbException ex) {
                LogUtil.e(ex.getMessage(), ex);
            }

            refreshView();
        }
    }

    @Override
    public void onStarted() {
        if (downloadTask != null) {
            try {
                downloadTask.setState(DownloadState.STARTED);
                downloadManager.updateDownload(downloadTask);
            } catch (DbException ex) {
                LogUtil.e(ex.getMessage(), ex);
            }

            refreshView();
        }
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
        // Progress is recorded only while the body is being downloaded. Other loading reports are
        // ignored entirely.
        if (isDownloading && downloadTask != null) {
            try {
                downloadTask.setState(DownloadState.LOADING);
                downloadTask.setFileLength(total);
                downloadTask.setProgress(current);
                downloadManager.updateDownload(downloadTask);
            } catch (DbException ex) {
                LogUtil.e(ex.getMessage(), ex);
            }

            refreshView();
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void onSuccess(T result) {
        if (downloadTask != null) {
            // The terminal handlers lock on the class, so terminal updates from all callback
            // instances run one at a time.
            synchronized (TaskCallback.class) {
                try {
                    downloadTask.setState(DownloadState.SUCCESS);
                    downloadManager.updateDownload(downloadTask);
                } catch (DbException ex) {
                    LogUtil.e(ex.getMessage(), ex);
                }

                refreshView();
            }
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        if (downloadTask != null) {
            synchronized (TaskCallback.class) {
                try {
                    downloadTask.setState(DownloadState.FAILURE);
                    downloadManager.updateDownload(downloadTask);
                } catch (DbException ex2) {
                    LogUtil.e(ex2.getMessage(), ex2);
                }

                refreshView();
                // Posted after the view refresh, wrapping the original throwable.
                EventBus.getDefault().post(new ThrowableHolder(ex));
            }
        }
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        if (downloadTask != null) {
            synchronized (TaskCallback.class) {
                try {
                    downloadTask.setState(DownloadState.CANCELLED);
                    downloadManager.updateDownload(downloadTask);
                } catch (DbException ex) {
                    LogUtil.e(ex.getMessage(), ex);
                }

                refreshView();
            }
        }
    }

    @Override
    public void onFinished() {
        // Resets the flag once the request is over, so isCancelled is false after any finish,
        // whether the request was cancelled or not.
        cancelled = false;
    }

    /**
     * userTag must be a non-null WeakReference to a DownloadViewHolder. If the holder is alive,
     * its task replaces the one given earlier, so later updates go to the holder's task.
     */
    public void setUserTag(Object userTag) {
        this.userTag = userTag;
        DownloadViewHolder holder = ((WeakReference<DownloadViewHolder>) userTag).get();
        if (holder != null) {
            downloadTask = holder.getDownloadTask();
        }
    }

    public Object getUserTag() {
        return userTag;
    }

    public void setCancelable(Callback.Cancelable cancelable) {
        this.cancelable = cancelable;
    }

    public void setDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    public void setDownloadTask(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    protected void refreshView() {
        // The weak reference lets the holder be collected while the download runs; a cleared
        // reference simply skips the redraw.
        if (userTag != null) {
            DownloadViewHolder holder = ((WeakReference<DownloadViewHolder>) userTag).get();
            if (holder != null) {
                holder.refresh();
            }
        }
    }
}
