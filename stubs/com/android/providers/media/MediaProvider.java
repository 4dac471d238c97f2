/*
 * Stand-in for the device's MediaStore provider (authority "media", the system's
 * com.android.providers.media), which Robolectric does not hold. It serves the external Images,
 * Video and Audio tables (content://media/external/{images,video,audio}/media[/<id>]) from the
 * files under the external storage folder, as the device's media scanner indexes them: before
 * each call it adds a row for every picture, video and audio file found there (hidden files and
 * folders skipped) and drops the rows whose file is gone. The rows live in an in-memory SQLite
 * table, so selections, their arguments and sort orders work as on the device.
 * Columns: _id, _data, _display_name, title (the name without extension), mime_type (from the
 * extension), _size, date_added and date_modified (the file's time in seconds), bucket_id (the
 * hash of the lower-cased folder path, as MediaStore computes it), bucket_display_name (the
 * folder's name); for audio also album (the folder's name), artist ("<unknown>"), album_id,
 * artist_id, track; duration is 0 (nothing is decoded here). Deleting rows deletes their files
 * too; an update of _data derives the folder columns again. openFile opens a row's file for
 * reading; album art is never found. Tests and the start command register it with
 * Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MediaProvider extends ContentProvider {

    /** The URI segment of each MediaStore media type: 1 image, 2 audio, 3 video. */
    private static final String[] TABLES = {null, "images", "audio", "video"};
    /** Extension to MIME type, one "ext mime" pair per entry. */
    private static final String[] MIME_TYPES = {
            "jpg image/jpeg", "jpeg image/jpeg", "png image/png", "gif image/gif",
            "bmp image/bmp", "webp image/webp",
            "mp4 video/mp4", "3gp video/3gpp", "mkv video/x-matroska", "webm video/webm",
            "avi video/avi", "mov video/quicktime",
            "mp3 audio/mpeg", "m4a audio/mp4", "aac audio/aac", "ogg audio/ogg",
            "wav audio/x-wav", "flac audio/flac", "mid audio/midi", "amr audio/amr"};

    private SQLiteDatabase db;
    private File root;

    @Override
    public boolean onCreate() {
        root = Environment.getExternalStorageDirectory();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " media_type INTEGER, _display_name TEXT, title TEXT, mime_type TEXT,"
                + " _size INTEGER, date_added INTEGER, date_modified INTEGER, bucket_id INTEGER,"
                + " bucket_display_name TEXT, duration INTEGER DEFAULT 0, album TEXT,"
                + " artist TEXT, album_id INTEGER, artist_id INTEGER, track INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        scan();
        return db.query("files", projection, where(uri, selection), selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public synchronized String getType(Uri uri) {
        return stringOf(uri, "mime_type");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        scan();
        String where = where(uri, selection);
        Cursor cursor = db.query("files", new String[]{"_data"}, where, selectionArgs, null, null,
                null);
        while (cursor.moveToNext()) {
            new File(cursor.getString(0)).delete();
        }
        cursor.close();
        return db.delete("files", where, selectionArgs);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        scan();
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        if (data != null) {
            values = new ContentValues(values);
            values.putAll(pathValues(new File(data)));
        }
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        String data = stringOf(uri, "_data");
        if (data == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(data), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** A column of the row that an item URI (.../media/<id>) names; null for any other URI. */
    private String stringOf(Uri uri, String column) {
        if (uri.getPathSegments().size() != 4) {
            return null;
        }
        scan();
        Cursor cursor = db.query("files", new String[]{column}, where(uri, null), null, null,
                null, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    /** The rows of the URI's media type (and id), within the caller's selection. */
    private static String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        int type = Arrays.asList(TABLES).indexOf(segments.get(1));
        String where = "media_type = " + type;
        if (segments.size() > 3) {
            where += " AND _id = " + Long.parseLong(segments.get(3));
        }
        return selection == null || selection.isEmpty() ? where
                : where + " AND (" + selection + ")";
    }

    /** Brings the rows in line with the files on disk. */
    private void scan() {
        Set<String> known = new HashSet<String>();
        Cursor cursor = db.query("files", new String[]{"_data"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String data = cursor.getString(0);
            if (new File(data).isFile()) {
                known.add(data);
            } else {
                db.delete("files", "_data = ?", new String[]{data});
            }
        }
        cursor.close();
        scan(root, known);
    }

    private void scan(File dir, Set<String> known) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file, known);
            } else if (!known.contains(file.getAbsolutePath())) {
                insertFile(file);
            }
        }
    }

    private void insertFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mime = null;
        for (String pair : MIME_TYPES) {
            if (dot > 0 && pair.startsWith(
                    name.substring(dot + 1).toLowerCase(Locale.ROOT) + " ")) {
                mime = pair.substring(pair.indexOf(' ') + 1);
            }
        }
        if (mime == null) {
            return;
        }
        int type = mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : 3;
        ContentValues values = pathValues(file);
        values.put("media_type", type);
        values.put("title", name.substring(0, dot));
        values.put("mime_type", mime);
        values.put("_size", file.length());
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        if (type == 2) {
            values.put("album", file.getParentFile().getName());
            values.put("album_id", values.getAsInteger("bucket_id"));
            values.put("artist", MediaStore.UNKNOWN_STRING);
            values.put("artist_id", 1);
        }
        db.insert("files", null, values);
    }

    /** The columns that follow from a file's path. */
    private static ContentValues pathValues(File file) {
        File parent = file.getParentFile();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        values.put("bucket_display_name", parent.getName());
        return values;
    }
}
