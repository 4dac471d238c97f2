/*
 * Builds the MediaStore queries of the gallery, music, video and parent media screens, and the
 * path rules they share. The media type is 0 for audio, 1 for video and 2 for images. Folder paths
 * end with a separator; bucket ids are computed the way MediaStore computes BUCKET_ID.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

public class MediaQueries {

    private static final Uri[] URIS = {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    };

    public static ContentQuery buildQueryTask(int type, String[] projection, String selection,
            String sortOrder) {
        return new ContentQuery(URIS[type], projection, selection, null, sortOrder);
    }

    /**
     * Every file of the type under path, subfolders included. The selection argument is unused:
     * the query is always the path prefix.
     */
    public static ContentQuery buildFileQueryTask(int type, String path, String[] projection,
            String selection, String sortOrder) {
        return new ContentQuery(URIS[type], projection, MediaStore.MediaColumns.DATA + " LIKE ?",
                new String[]{path + "%"}, sortOrder);
    }

    public static ContentQuery buildVisualQueryTask(int type, String bucketId, String[] projection,
            String selection, String sortOrder) {
        return new ContentQuery(URIS[type], projection, MediaStore.Images.Media.BUCKET_ID + " = ?",
                new String[]{bucketId}, sortOrder);
    }

    public static int getMediaFileCount(ContentResolver resolver, int type, String dirPath) {
        return count(buildFileQueryTask(type, dirPath, new String[]{MediaStore.MediaColumns._ID},
                null, null).runQuery(resolver));
    }

    public static int getVisualMediaCount(ContentResolver resolver, int type, String bucketId) {
        return count(buildVisualQueryTask(type, bucketId,
                new String[]{MediaStore.MediaColumns._ID}, null, null).runQuery(resolver));
    }

    private static int count(Cursor cursor) {
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * The folder part of a file path with its trailing separator: /a/b/c.jpg gives /a/b/, and a
     * folder path that already ends with a separator is returned as it is.
     */
    public static String parsePath(String filePath) {
        return filePath.substring(0, filePath.lastIndexOf(File.separatorChar) + 1);
    }

    /**
     * The name of the folder that parsePath gives: /a/b/c.mp3 and /a/b/ both give b.
     */
    public static String parseBucketName(String path) {
        String dir = parsePath(path);
        dir = dir.substring(0, dir.length() - 1);
        return dir.substring(dir.lastIndexOf(File.separatorChar) + 1);
    }

    /**
     * MediaStore's BUCKET_ID of a folder: the hash of its lower-cased path without the trailing
     * separator.
     */
    public static int generateBucketId(String dirPath) {
        String dir = dirPath.endsWith(File.separator)
                ? dirPath.substring(0, dirPath.length() - 1) : dirPath;
        return dir.toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * Removes the rows of every type whose file lies under dirPath.
     */
    public static void deleteMedia(ContentResolver resolver, String dirPath) {
        for (Uri uri : URIS) {
            resolver.delete(uri, MediaStore.MediaColumns.DATA + " LIKE ?",
                    new String[]{dirPath + "%"});
        }
    }

    /**
     * Points the rows of every type under oldDir at the same files under newDir, after the folder
     * was renamed.
     */
    public static void updateMedia(ContentResolver resolver, String oldDir, String newDir) {
        for (int type = 0; type < URIS.length; type++) {
            Cursor cursor = buildFileQueryTask(type, oldDir, new String[]{
                    MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA}, null, null)
                    .runQuery(resolver);
            if (cursor == null) {
                continue;
            }
            try {
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA,
                            newDir + cursor.getString(1).substring(oldDir.length()));
                    resolver.update(URIS[type], values, MediaStore.MediaColumns._ID + " = ?",
                            new String[]{cursor.getString(0)});
                }
            } finally {
                cursor.close();
            }
        }
    }
}
