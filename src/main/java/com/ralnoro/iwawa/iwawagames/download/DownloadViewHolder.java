/*
 * Base for a view holder that shows one DownloadTask. Subclasses bind widgets in initView and
 * redraw in refresh; update swaps in a new task and then calls refresh.
 */
package com.ralnoro.iwawa.iwawagames.download;

import android.view.View;

public abstract class DownloadViewHolder {
    protected DownloadTask downloadTask;

    public DownloadViewHolder(View view) {
        // Runs before subclass field initializers, so a subclass field that is set here and also
        // initialized in its declaration is overwritten afterward.
        initView(view);
    }

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public void setDownloadTask(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    public void update(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
        refresh();
    }

    protected void initView(View view) {
    }

    public abstract void refresh();
}
