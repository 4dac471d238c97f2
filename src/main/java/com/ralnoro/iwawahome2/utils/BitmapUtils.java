/*
 * Bitmap helpers for the kid home screens: scaled copies, recycling, detaching the drawables of
 * views that are going away, and writing a bitmap to a file.
 */
package com.ralnoro.iwawahome2.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * A copy of bitmap scaled to width x height; null for a missing or recycled source.
     */
    public static Bitmap getBitmapThumbnail(Bitmap bitmap, int width, int height) {
        if (isRecycledBitmap(bitmap)) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void recycledBitmap(Bitmap bitmap) {
        if (!isRecycledBitmap(bitmap)) {
            bitmap.recycle();
        }
    }

    /**
     * True for a missing bitmap as well as a recycled one, so callers can test before drawing.
     */
    public static boolean isRecycledBitmap(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    /**
     * Detaches the view's background, so the drawable and its bitmap can be collected.
     */
    @SuppressWarnings("deprecation")
    public static void releaseViewBackground(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        view.setBackgroundDrawable(null);
        if (background != null) {
            background.setCallback(null);
        }
    }

    /**
     * Detaches the image view's drawable, so it and its bitmap can be collected.
     */
    public static void releaseViewResouce(ImageView view) {
        if (view == null) {
            return;
        }
        Drawable drawable = view.getDrawable();
        view.setImageDrawable(null);
        if (drawable != null) {
            drawable.setCallback(null);
        }
    }

    /**
     * Writes bitmap to path (parent directories are created); false when nothing could be
     * written.
     */
    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality,
                                     String path) {
        if (isRecycledBitmap(bitmap) || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean written = bitmap.compress(format, quality, out);
            out.flush();
            return written;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
