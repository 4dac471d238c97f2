/*
 * Manages kid_media link rows, each pairing a kid id with a media id and a status, and reads a
 * kid's media buckets from kid_media_view. Every status written is upper-cased with Locale.US, and
 * getKidMedia upper-cases its filter the same way, so callers may pass any case. All inserts go
 * through insertRow with CONFLICT_REPLACE, and the batch overloads wrap their rows in one
 * transaction on the writable database. Deletes return the number of removed rows and can target
 * one pair, one kid or one media item.
 */
package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.beans.MediaBucket;
import com.ralnoro.iwawahome2.utils.DatabaseQueries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * kid_media表操作
 */
public class KidMediaDao {

    private Context context;
    /**
     * Writes pass true to getDatabase and reads pass false.
     */
    private DatabaseHelper dbHelper;

    public KidMediaDao(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    /**
     * Adds or replaces one link and returns false only if insertRow throws.
     */
    public boolean insert(String kidId, String mediaId, String status) {
        boolean success = true;
        try {
            insertRow(kidId, mediaId, status);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Links one kid to many media ids with the same status. An exception from any row skips
     * setTransactionSuccessful, so endTransaction rolls every row back and false is returned.
     */
    public boolean insert(String kidId, List<String> mediaIds, String status) {
        SQLiteDatabase db = dbHelper.getDatabase(true);
        db.beginTransaction();
        try {
            for (String mediaId : mediaIds) {
                insertRow(kidId, mediaId, status);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Links one media id to many kids; each map key is a kid id and its value is that kid's
     * status. Each entry goes through the single-row insert above.
     */
    public boolean insert(String mediaId, HashMap<String, String> kids) {
        SQLiteDatabase db = dbHelper.getDatabase(true);
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> entry : kids.entrySet()) {
                if (!insert(entry.getKey(), mediaId, entry.getValue())) return false;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Returns a map from kid id to status for every kid linked to this media. It is never null and
     * is empty when there are no rows or the query returns null. If one kid has several rows, the
     * last one read wins.
     */
    public HashMap<String, String> getAuthKids(String mediaId) {
        List<ContentValues> values = null;

        String[] columns = new String[2];
        columns[0] = "kid_id";
        columns[1] = "status";

        String[] whereArgs = new String[1];
        whereArgs[0] = mediaId;


        values = DatabaseQueries.query(dbHelper.getDatabase(false), "kid_media",
                columns, "media_id = ?", whereArgs, null, null, null);

        HashMap<String, String> kidMap = new HashMap<String, String>();
        if (values != null) {
            for (ContentValues value : values) {
                kidMap.put(value.getAsString("kid_id"),
                        value.getAsString("status"));
            }
        }
        return kidMap;
    }

    /**
     * Reads the status of one kid and media pair. Stored statuses are upper-case because insertRow
     * and updateStatus upper-case them.
     */
    public String getStatus(String kidId, String mediaId) {
        String status;

        String[] columns = new String[1];
        columns[0] = "status";
        String[] whereArgs = new String[2];
        whereArgs[0] = kidId;
        whereArgs[1] = mediaId;

        status = DatabaseQueries.stringForQuery(dbHelper.getDatabase(false),
                "kid_media", columns, "status",
                "kid_id = ? AND media_id = ?",
                whereArgs, null, null, null);
        return status;
    }

    /**
     * Upper-cases the status before writing, as insertRow does, so getKidMedia's upper-cased
     * filter still matches. The status must not be null, since toUpperCase is called on it.
     */
    public boolean updateStatus(String kidId, String mediaId, String status) {
        boolean success = true;

        try {
            String[] whereArgs = new String[2];
            whereArgs[0] = kidId;
            whereArgs[1] = mediaId;

            ContentValues values = new ContentValues();
            values.put("status", status.toUpperCase(Locale.US));

            dbHelper.getDatabase(true).update("kid_media", values,
                    "kid_id = ? AND media_id = ?", whereArgs);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Reads every column of kid_media_view for the pair filter. toBucket takes _id, bucket_id,
     * both bucket names, path and path_type from each row. The result is null, not an empty list,
     * when nothing matches.
     */
    public List<MediaBucket> getKidMedia(String kidId, String status) {
        String selection = "kid_id = ? AND status = ?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = kidId;
        selectionArgs[1] = status.toUpperCase(Locale.US);
        return queryBuckets("kid_media_view", null, selection, selectionArgs);
    }

    public int delete(String kidId, String mediaId) {
        String[] whereArgs = new String[2];
        whereArgs[0] = kidId;
        whereArgs[1] = mediaId;
        return dbHelper.getDatabase(true).delete("kid_media",
                "kid_id = ? AND media_id = ?",
                whereArgs);
    }

    /**
     * Removes every link of one kid, whatever the media or status.
     */
    public int deleteByKidId(String kidId) {
        String[] whereArgs = new String[1];
        whereArgs[0] = kidId;
        return dbHelper.getDatabase(true).delete("kid_media",
                "kid_id = ?", whereArgs);
    }

    /**
     * Removes every kid's link to one media item.
     */
    public int deleteByMediaId(String mediaId) {
        String[] whereArgs = new String[1];
        whereArgs[0] = mediaId;
        return dbHelper.getDatabase(true).delete("kid_media",
                "media_id = ?", whereArgs);
    }

    /**
     * With CONFLICT_REPLACE, a row that breaks a uniqueness constraint of kid_media replaces the
     * old row instead of failing. If the kid and media pair is unique, inserting it again only
     * changes its status.
     */
    private void insertRow(String kidId, String mediaId, String status) {
        ContentValues values = new ContentValues();

        values.put("kid_id", kidId);
        values.put("media_id", mediaId);
        values.put("status", status.toUpperCase(Locale.US));

        dbHelper.getDatabase(true).insertWithOnConflict("kid_media", null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The media count is not read from the row and is always set to 0 here.
     */
    private MediaBucket toBucket(ContentValues values) {
        MediaBucket bucket = null;
        if (values != null) {
            bucket = new MediaBucket();
            bucket.setId(values.getAsString("_id"));
            bucket.setBucketId(values.getAsString("bucket_id"));
            bucket.setBucketDisplayName(values.getAsString("bucket_display_name"));
            bucket.setBucketOriginalName(values.getAsString("bucket_original_name"));
            bucket.setPath(values.getAsString("path"));
            bucket.setPathType(values.getAsString("path_type"));
            bucket.setMediaCount(0);
        }
        return bucket;
    }

    /**
     * Returns null when the query gives null or no rows; otherwise one bucket per row, in query
     * order.
     */
    private List<MediaBucket> queryBuckets(String table, String[] columns, String selection,
                                           String[] selectionArgs) {
        List<MediaBucket> buckets = null;
        List<ContentValues> bucketValues = DatabaseQueries.query(dbHelper.getDatabase(false),
                table, columns, selection, selectionArgs, null, null, null);
        if (bucketValues != null && bucketValues.size() > 0) {
            buckets = new ArrayList<MediaBucket>();
            for (ContentValues itemValues : bucketValues) {
                buckets.add(toBucket(itemValues));
            }
        }
        return buckets;
    }
}
