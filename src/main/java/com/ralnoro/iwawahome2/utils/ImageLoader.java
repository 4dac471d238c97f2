/*
 * Loads images for ImageViews from a local file, a disk cache or the app's assets, and keeps
 * decoded bitmaps in an in-memory LRU cache keyed by uri, or by uri plus size. displayImage runs
 * on the UI thread: it shows a memory hit at once and otherwise decodes synchronously in
 * loadAndDisplay. queueImage instead pushes a request onto a stack, and dispatchNext hands
 * requests one at a time to a LoadHandler on a background HandlerThread. The worker posts its
 * bitmap to resultHandler, which pops the matching request, shows the bitmap if the view still
 * expects it, marks the loader idle and dispatches the next request. The stack, loadingQueue, idle
 * and the static displayMode are used on the UI thread, while the caches and fadeIn are also
 * written from the worker thread.
 */
package com.ralnoro.iwawahome2.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import android.support.v4.util.LruCache;

import com.ralnoro.iwawahome2.ui.ApplicationImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

public class ImageLoader
{
    /**
     * Singleton created lazily by from(). application is the app context captured on the first
     * call and used for the cache dir and the assets.
     */
    private static ImageLoader instance = null;
    private static ApplicationImpl application = null;
    /**
     * Shared by every pending and later request: 0 draws bitmaps as the view background, any other
     * value uses setImageBitmap. Each displayImage call overwrites it, so a result arriving later
     * is drawn with the mode of the most recent call.
     */
    private static int displayMode = 0;

    /**
     * Created on the first dispatchNext and bound to the image_loader HandlerThread's looper; it
     * stays non-null after that.
     */
    private Handler loaderHandler;
    /**
     * Requests waiting to be loaded. They are popped last-in first-out, so the most recently
     * queued view loads first.
     */
    private Stack<ImageRequest> pendingStack = new Stack<>();
    /**
     * Requests already sent to the worker. Because idle allows only one request in flight, the
     * head is always the request that the next result message belongs to.
     */
    private Queue<ImageRequest> loadingQueue = new LinkedList<>();
    /**
     * True when no request is in flight; dispatchNext only sends while it is true.
     */
    private boolean idle = true;
    /**
     * Set true by loads that resize or decode from assets, and cleared after the next result is
     * shown.
     */
    private boolean fadeIn = true;
    public LruCache<String, Bitmap> memoryCache;
    public DiskCache diskCache;
    /**
     * Built on the thread running the constructor, which from() forces to be the main thread, so
     * result messages run on the UI looper.
     */
    private Handler resultHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg != null)
            {
                switch (msg.what)
                {
                    // what 2 is the worker's result; obj is the decoded Bitmap or null.
                    case 2:
                    {
                        // remove() throws when the queue is empty, so every result message must
                        // match one earlier dispatch.
                        ImageRequest request = loadingQueue.remove();

                        if (request != null)
                        {
                            ImageView imageView = request.view;

                            if (imageView != null)
                            {
                                if ((imageView.getTag() != null) && (request.key != null))
                                {
                                    // A null or non-Bitmap result leaves the view unchanged, but
                                    // the idle reset after the switch still runs.
                                    if (!((msg.obj instanceof Bitmap)) || (msg.obj == null))
                                        break;

                                    Bitmap bitmap = (Bitmap) msg.obj;
                                    String key = (String) request.view.getTag();

                                    // Only show the result if the view still wants this image
                                    if (request.key.equals(key))
                                    {
                                        showBitmap(request.view, bitmap, fadeIn);
                                        fadeIn = false;
                                    }
                                }
                            }
                        }

                        break;
                    }
                }
            }

            // Runs for every message, including failed loads, so one failure does not stall the
            // requests behind it.
            idle = true;
            if (loaderHandler != null)
            {
                dispatchNext();
            }
        }
    };

    /**
     * Sizes the memory cache to an eighth of the app's memory class, capped at 32 MB. A memory
     * class of 64 is capped to 32, giving 32 * 1048576 / 8 = 4194304 bytes; a class of 16 gives
     * 2097152.
     */
    private ImageLoader(Context context)
    {
        ActivityManager actManager = (ActivityManager) context.getSystemService("activity");
        int memoryClassBytes = actManager.getMemoryClass();
        memoryClassBytes = memoryClassBytes > 32 ? 32 : memoryClassBytes;
        int memCacheSize = 1048576 * memoryClassBytes / 8;

        memoryCache = new LruCache<String, Bitmap>(memCacheSize)
        {
            protected int sizeOf(String key, Bitmap bitmap)
            {
                return measureBitmap(key, bitmap);
            }

            protected int measureBitmap(String key, Bitmap bitmap)
            {
                // Entries are weighed in bytes as row bytes times height, matching the byte
                // budget. A 100x100 bitmap at 4 bytes per pixel counts 400 * 100 = 40000.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
        // Disk cache of 20971520 bytes (20 * 1048576) under the thumbnails directory.
        diskCache = DiskCache.openCache(DiskCache.getDiskCacheDir(context, "thumbnails"), 20971520L);
    }


    /**
     * Throws unless called on the main thread. Only the first call's context is kept, and only as
     * its application context.
     */
    public static ImageLoader from(Context context)
    {
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new RuntimeException("Cannot instantiate outside UI thread.");
        }
        if (application == null)
        {
            application = ((ApplicationImpl) context.getApplicationContext());
        }
        if (instance == null)
        {
            instance = new ImageLoader(application);
        }
        return instance;
    }

    /**
     * Shows a placeholder, tags the view with the uri, then serves the bitmap from memory or loads
     * it synchronously on the calling thread. A negative defaultResId skips the placeholder step
     * and leaves the current image in place.
     */
    public void displayImage(final ImageView imageView, String imageUri, int defaultResId, int mode)
    {
        if (imageView != null)
        {
            ImageLoader.displayMode = mode;

            if (defaultResId >= 0)
            {
                // The placeholder is set only when the view has no background, so an existing
                // background stays while the image is cleared.
                if (imageView.getBackground() == null)
                {
                    imageView.setBackgroundResource(defaultResId);
                }
                imageView.setImageDrawable(null);
            }

            // A null or empty uri leaves only the placeholder, and the view's tag is not updated.
            if ((imageUri == null) || (imageUri.equals(""))) return;

            // The tag records the uri the view now expects; resultHandler compares against it so
            // that results meant for a reused view are dropped.
            imageView.setTag(imageUri);

            Bitmap memBitmap = (Bitmap) this.memoryCache.get(imageUri);

            if (memBitmap != null)
            {
                showBitmap(imageView, memBitmap, false);
            }
            else
            {
                // When urlToFilePath returns null, nothing is loaded. Otherwise the request keeps
                // the uri as key and this path as filePath.
                String key = urlToFilePath(imageUri);

                if (key != null)
                {
                    ImageRequest request = new ImageRequest(imageView, imageUri, key, defaultResId);

                    loadAndDisplay(imageView, request);
                }
            }
        }
    }


    /**
     * Sets a themed background. Paths containing bg/skin load imagePath/bg.png through
     * displayImage; other paths decode imagePath plus _port.png in portrait, or plus _.png in
     * landscape, straight from the file system. If that file cannot be read, a default skin bg.png
     * is loaded instead, the card_theme one when id is "card". Example: "/x/sea" in portrait reads
     * "/x/sea_port.png".
     */
    public void displayImage(ImageView mBackground, String imagePath, String imageUri, int defaultResId, boolean isPort, Context context, String id)
    {

        if (isPort)
        {
            if (imagePath.contains("bg/skin"))
            {
                displayImage(mBackground, imagePath + "/bg.png", defaultResId, 0);
            }
            else
            {
                String family = imagePath + "_port.png";

                try
                {
                    // Any exception from opening or decoding, such as a missing file, leads to the
                    // default-skin branch below.
                    FileInputStream is = new FileInputStream(family);
                    this.setBackground(mBackground, BitmapFactory.decodeStream(is));
                    if (is != null)
                    {
                        is.close();
                    }
                }
                catch (Exception e)
                {
                    if ("card".equals(id))
                    {
                        // Fallbacks pass mode 0, so the image becomes the view background.
                        displayImage(mBackground, "card_theme/bg/skin_default/bg.png", defaultResId, 0);
                    }
                    else
                    {
                        displayImage(mBackground, "bg/skin_default_port/bg.png", defaultResId, 0);
                    }
                    e.printStackTrace();
                }

            }
        }
        else
        {
            if (imagePath.contains("bg/skin"))
            {
                displayImage(mBackground, imagePath + "/bg.png", defaultResId, 0);
            }
            else
            {
                String temp = imagePath + "_.png";
                FileInputStream is = null;
                try
                {
                    is = new FileInputStream(temp);
                    this.setBackground(mBackground, BitmapFactory.decodeStream(is));
                }
                catch (Exception e)
                {
                    if ("card".equals(id))
                    {
                        displayImage(mBackground, "card_theme/bg/skin_default/bg.png", defaultResId, 0);
                    }
                    else
                    {
                        displayImage(mBackground, "bg/skin_default/bg.png", defaultResId, 0);
                    }
                    e.printStackTrace();
                }
                finally
                {
                    if (is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    }

    /**
     * Wraps the bitmap in a BitmapDrawable. It uses setBackground on API 16 and later and
     * setBackgroundDrawable before that.
     */
    @SuppressLint("NewApi")
    public void setBackground(ImageView mBackground, Bitmap bitmap)
    {
        if(android.os.Build.VERSION.SDK_INT>=16)
        {

            mBackground.setBackground(new BitmapDrawable(bitmap));
        }
        else
        {
            mBackground.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }
    }

    /**
     * Same flow as the four-argument displayImage, but the bitmap is cut to reqWidth by reqHeight
     * and cached under the uri with both numbers appended. For example, "a.png" at 100 by 50 uses
     * the key "a.png10050".
     */
    public void displayImage(final ImageView imageView, String imageUri, int defaultResId, int reqWidth, int reqHeight, int mode)
    {
        if (imageView != null)
        {
            ImageLoader.displayMode = mode;

            if (defaultResId >= 0)
            {
                if (imageView.getBackground() == null)
                {
                    imageView.setBackgroundResource(defaultResId);
                }
                imageView.setImageDrawable(null);
            }

            if ((imageUri == null) || (imageUri.equals(""))) return;

            imageView.setTag(imageUri);

            // Sized images are cached under the uri followed by width and height
            Bitmap memBitmap = (Bitmap) this.memoryCache.get(imageUri + reqWidth + reqHeight);

            if (memBitmap != null)
            {
                showBitmap(imageView, memBitmap, false);
            }
            else
            {
                String key = urlToFilePath(imageUri);

                if (key != null)
                {
                    ImageRequest request = new ImageRequest(imageView, imageUri, key, defaultResId, reqWidth, reqHeight);

                    loadAndDisplay(imageView, request);
                }
            }
        }
    }

    /**
     * Drops any pending request for the same view, so only that view's newest request survives,
     * then pushes this one and tries to dispatch. Must run on the UI thread, because resultHandler
     * also uses the stack and the idle flag.
     */
    public void queueImage(ImageRequest request)
    {
        Iterator<ImageRequest> iterator = pendingStack.iterator();
        while (iterator.hasNext())
        {
            if (iterator.next().view == request.view)
            {
                iterator.remove();
            }
        }

        pendingStack.push(request);
        dispatchNext();
    }

    /**
     * Starts the worker thread on first use, then sends the top pending request as message what 1,
     * but only when nothing is in flight. The request is added to loadingQueue together with the
     * send, so the result handler can match it.
     */
    private void dispatchNext()
    {
        if (loaderHandler == null)
        {
            HandlerThread handlerThread = new HandlerThread("image_loader");

            handlerThread.start();
            loaderHandler = new LoadHandler(handlerThread.getLooper());
        }
        if ((this.idle) && (this.pendingStack.size() > 0))
        {
            ImageRequest request = pendingStack.pop();
            Message message = this.loaderHandler.obtainMessage(1, request);

            this.loaderHandler.sendMessage(message);
            this.idle = false;
            loadingQueue.add(request);
        }
    }

    /**
     * Synchronous loader used by displayImage on the caller's thread. It tries the file named by
     * request.key, then the disk cache, then the app's assets, caches what it finds, and draws the
     * result with the current displayMode.
     */
    @SuppressLint("NewApi")
    private void loadAndDisplay(final ImageView imageView, ImageRequest request)
    {
        Bitmap bitmap = null;
        String key = request.key;

        if (fileExists(key))
        {
            bitmap = BitmapFactory.decodeFile(key);
            // Resizing happens only when both sizes are nonzero. extractThumbnail scales and
            // center-crops to that size and recycles the full decoded bitmap.
            if (request.reqWidth != 0 && request.reqHeight != 0)
            {
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, request.reqWidth, request.reqHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                fadeIn = true;
            }
        }
        else
        {
            // Sized entries are cached under the key with both sizes appended.
            bitmap = diskCache.get(request.reqWidth != 0 && request.reqHeight != 0
                    ? key + request.reqWidth + request.reqHeight : key);
        }

        if (bitmap != null)
        {
            if (request.reqWidth != 0 && request.reqHeight != 0)
            {
                // An existing memory entry under this key is kept rather than replaced.
                if (memoryCache.get(key + request.reqWidth + request.reqHeight) == null)
                {
                    memoryCache.put(key + request.reqWidth + request.reqHeight, bitmap);
                }
            }
            else
            {
                if (memoryCache.get(key) == null)
                {
                    memoryCache.put(key, bitmap);
                }
            }
        }
        else
        {
            // Assets are the last source, and a successful asset decode is written to both the
            // disk and memory caches. Any exception, such as a missing asset, is swallowed.
            try
            {
                InputStream is = application.getAssets().open(key);
                if (is != null)
                {
                    bitmap = BitmapFactory.decodeStream(is);
                    if (request.reqWidth != 0 && request.reqHeight != 0)
                    {
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, request.reqWidth, request.reqHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    }
                    if (bitmap != null && key != null)
                    {
                        if (request.reqWidth != 0 && request.reqHeight != 0)
                        {
                            diskCache.put(key + request.reqWidth + request.reqHeight, bitmap);
                            memoryCache.put(key + request.reqWidth + request.reqHeight, bitmap);
                        }
                        else
                        {
                            diskCache.put(key, bitmap);
                            memoryCache.put(key, bitmap);
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        // An image found nowhere leaves the background, such as the placeholder, in place.
        if (bitmap == null && displayMode == 0) return;
        if (displayMode == 0)
        {
            if(android.os.Build.VERSION.SDK_INT>=16)
            {
                imageView.setBackground(new BitmapDrawable(bitmap));
            }
            else
            {
                imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        }
        else
        {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Draws the bitmap as the view background when displayMode is 0, and as the view's image
     * content otherwise.
     */
    @SuppressLint("NewApi")
    private void showBitmap(final ImageView imageView, Bitmap bitmap, boolean fadingIn)
    {
        if (displayMode == 0)
        {
            if(android.os.Build.VERSION.SDK_INT>=16)
            {
                imageView.setBackground(new BitmapDrawable(bitmap));
            }
            else
            {
                imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        }
        else
        {
            imageView.setImageBitmap(bitmap);
        }

    }

    /**
     * Builds a cache file path from the app cache dir, StringUtils.Md5 of the whole url, and the
     * url's tail starting at the index from lastIndexOf(46). Returns null when that index is -1.
     */
    public String urlToFilePath(String url)
    {
        int extIndex = url.lastIndexOf(46);

        if (extIndex == -1)
        {
            return null;
        }
        StringBuilder keyBuilder = new StringBuilder();

        keyBuilder.append(application.getCacheDir().toString()).append('/');
        keyBuilder.append(StringUtils.Md5(url)).append(url.substring(extIndex));
        return keyBuilder.toString();
    }

    /**
     * Clears only pending requests; the one already sent to the worker still completes and is
     * shown.
     */
    public void stop()
    {
        this.pendingStack.clear();
    }

    /**
     * True only for an existing path that is not a directory.
     */
    public boolean fileExists(String filePath)
    {
        File file = new File(filePath);

        return (file.exists()) && (!file.isDirectory());
    }

    /**
     * Runs on the image_loader thread. Message what 1 loads the ImageRequest in obj and posts the
     * bitmap back as what 2; what 3 quits this looper.
     */
    class LoadHandler extends Handler
    {
        public LoadHandler(Looper looper)
        {
            super(looper);
        }

        public void handleMessage(Message msg)
        {
            Bitmap bitmap = null;
            if (msg != null)
            {
                switch (msg.what)
                {
                    case 1:
                    {
                        if ((msg.obj != null) && (msg.obj instanceof ImageRequest))
                        {
                            ImageRequest request = (ImageRequest) msg.obj;
                            String key = request.key;

                            if (key == null) break;

                            if (fileExists(key))
                            {
                                // Read the bounds first to pick a sample size
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inSampleSize = 1;
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(key, options);
                                // The sample size grows with the byte count at 4 bytes per pixel.
                                // A 1000x1000 image gives 1000000 * 4 / 2000000 = 2, halving each
                                // side; fewer than 500000 pixels gives 0, which BitmapFactory
                                // treats as 1.
                                options.inSampleSize = options.outHeight * options.outWidth * 4 / 2000000;
                                options.inJustDecodeBounds = false;
                                bitmap = BitmapFactory.decodeFile(key, options);
                                if (request.reqWidth != 0 && request.reqHeight != 0)
                                {
                                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, request.reqWidth, request.reqHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                    // Resized results set fadeIn, which flags the next shown
                                    // image.
                                    fadeIn = true;
                                }
                            }
                            else
                            {
                                // When no file exists at key, the disk cache is tried under the
                                // same key, with both sizes appended for a sized request.
                                bitmap = diskCache.get(request.reqWidth != 0 && request.reqHeight != 0
                                        ? key + request.reqWidth + request.reqHeight : key);
                            }

                            if (bitmap != null)
                            {
                                if (request.reqWidth != 0 && request.reqHeight != 0)
                                {
                                    if (memoryCache.get(key + request.reqWidth + request.reqHeight) == null)
                                    {
                                        memoryCache.put(key + request.reqWidth + request.reqHeight, bitmap);
                                    }
                                }
                                else
                                {
                                    if (memoryCache.get(key) == null)
                                    {
                                        memoryCache.put(key, bitmap);
                                    }
                                }
                            }
                            else
                            {
                                try
                                {
                                    InputStream is = application.getAssets().open(key);
                                    if (is != null)
                                    {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inSampleSize = 1;
                                        options.inJustDecodeBounds = true;
                                        BitmapFactory.decodeStream(is, null, options);
                                        // Asset images above 1200000 bytes at 4 bytes per pixel
                                        // decode at half size. A 600x600 image gives 1440000 and
                                        // sample size 2, while 500x500 gives 1000000 and decodes
                                        // at full size.
                                        if (options.outHeight * options.outWidth * 4 > 1200000)
                                        {
                                            options.inSampleSize = 2;
                                        }
                                        options.inJustDecodeBounds = false;
                                        is.close();
                                        is = application.getAssets().open(key);
                                        bitmap = BitmapFactory.decodeStream(is, null, options);
                                        if (request.reqWidth != 0 && request.reqHeight != 0)
                                        {
                                            bitmap = ThumbnailUtils.extractThumbnail(bitmap, request.reqWidth, request.reqHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                        }
                                        if (bitmap != null && key != null)
                                        {
                                            if (request.reqWidth != 0 && request.reqHeight != 0)
                                            {
                                                diskCache.put(key + request.reqWidth + request.reqHeight, bitmap);
                                                memoryCache.put(key + request.reqWidth + request.reqHeight, bitmap);
                                            }
                                            else
                                            {
                                                diskCache.put(key, bitmap);
                                                memoryCache.put(key, bitmap);
                                            }
                                            fadeIn = true;
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                        // The result is posted even when bitmap is null, so the UI side can still
                        // pop the request and clear idle.
                        if (resultHandler != null)
                        {
                            Message message = resultHandler.obtainMessage(2, bitmap);

                            resultHandler.sendMessage(message);
                        }
                        break;
                    }
                    case 3:
                        // Stops the looper, which ends the image_loader thread.
                        Looper.myLooper().quit();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * One load job. key holds the uri as passed to displayImage; the loaders read it,
     * resultHandler compares the tag against it, and the caches are keyed by it. filePath holds
     * the urlToFilePath result. reqWidth and reqHeight stay 0 for no resizing.
     */
    class ImageRequest
    {
        ImageView view;
        String key;
        String filePath;
        int placeholderRes;
        int reqWidth = 0;
        int reqHeight = 0;


        ImageRequest(ImageView target, String key, String filePath, int placeholderRes)
        {
            this.view = target;
            this.key = key;
            this.filePath = filePath;
            this.placeholderRes = placeholderRes;
        }

        ImageRequest(ImageView target, String key, String filePath, int placeholderRes, int width, int height)
        {
            this.view = target;
            this.key = key;
            this.filePath = filePath;
            this.placeholderRes = placeholderRes;
            this.reqWidth = width;
            this.reqHeight = height;
        }
    };
}
