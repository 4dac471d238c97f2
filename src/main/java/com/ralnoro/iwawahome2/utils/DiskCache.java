/*
 * A bitmap cache in one directory: each entry is a PNG file named by the MD5 of its key. When the
 * files together grow past the size limit, the least recently used ones are deleted.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class DiskCache {

    private final File cacheDir;
    private final long maxSize;

    private DiskCache(File cacheDir, long maxSize) {
        this.cacheDir = cacheDir;
        this.maxSize = maxSize;
    }

    /**
     * A cache in cacheDir (created when missing) holding at most maxSize bytes.
     */
    public static DiskCache openCache(File cacheDir, long maxSize) {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return new DiskCache(cacheDir, maxSize);
    }

    /**
     * uniqueName under the external cache directory when external storage is mounted, else under
     * the internal one.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheRoot = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheRoot = context.getExternalCacheDir();
        }
        if (cacheRoot == null) {
            cacheRoot = context.getCacheDir();
        }
        return new File(cacheRoot, uniqueName);
    }

    /**
     * The cached bitmap of key, or null.
     */
    public synchronized Bitmap get(String key) {
        File file = getFile(key);
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) {
            file.setLastModified(System.currentTimeMillis());
        }
        return bitmap;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (BitmapUtils.saveBitmap(bitmap, Bitmap.CompressFormat.PNG, 100,
                getFile(key).getAbsolutePath())) {
            trimToSize();
        }
    }

    private File getFile(String key) {
        return new File(cacheDir, StringUtils.Md5(key));
    }

    /**
     * Deletes the least recently used files until the total is within maxSize.
     */
    private void trimToSize() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        if (size <= maxSize) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && size > maxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
