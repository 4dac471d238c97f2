/*
 * Background thread that turns queued favicon URLs into saved PNG files. addUrl enqueues a URL,
 * and run blocks on the queue and saves each icon through FaviconUtils.downloadFavicon. It then
 * posts the saved path to the handler as Message.obj; failed downloads post nothing.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class FaviconDownloader extends Thread {

    private static final String TAG = FaviconDownloader.class.getSimpleName();

    private Context context;
    private BlockingQueue<String> urlQueue;
    private Handler handler;

    public FaviconDownloader(Context context, Handler handler){
        urlQueue = new LinkedBlockingQueue<String>();
        this.context = context;
        this.handler = handler;
    }

    public boolean addUrl(String url) {
        // The queue is unbounded, so offer returns true for any non-null url; a null url throws
        // NullPointerException.
        return urlQueue.offer(url);
    }

    @Override
    public void run() {
        while (!this.isInterrupted()) {
            String url = null;
            Message msg;
            String path;
            try {
                url = urlQueue.take();
                path = FaviconUtils.downloadFavicon(context, url);
                if (path != null) {
                    msg = handler.obtainMessage();
                    msg.obj = path;
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                currentThread().interrupt();
                break;
            }
        }
    }

}
