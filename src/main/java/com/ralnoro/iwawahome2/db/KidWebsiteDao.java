/*
 * Manages kid_websites link rows, each pairing a kid id with a web id and a status, and reads a
 * kid's websites as Favorite beans from kid_websites_view. Statuses are upper-cased with Locale.US
 * on every write and in the getKidWebsite filter, so stored values and lookups agree whatever case
 * callers pass. insertRow is the single insert path and replaces conflicting rows. The list and
 * map overloads group their rows in one transaction that endTransaction commits or rolls back.
 */
package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.beans.Favorite;
import com.ralnoro.iwawahome2.utils.DatabaseQueries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * kid_websites表操作
 */
public class KidWebsiteDao {
    private Context context;
    /**
     * getDatabase(true) serves every write here and getDatabase(false) every read.
     */
    private DatabaseHelper dbHelper;

    public KidWebsiteDao(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    /**
     * Adds or replaces one kid and website link; false means insertRow threw.
     */
    public boolean insert(String kidId, String webId, String status) {
        boolean success = true;
        try {
            insertRow(kidId, webId, status);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * All rows share one kid id and status. Any exception leaves the transaction unmarked, so
     * finally rolls back rows already written and false is returned.
     */
    public boolean insert(String kidId, List<String> webids, String status) {
        SQLiteDatabase db = dbHelper.getDatabase(true);
        db.beginTransaction();
        try {
            for (String webId : webids) {
                insertRow(kidId, webId, status);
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
     * Each map key is a kid id and its value is that kid's status for this website. Rows are
     * written through the single-row insert inside one transaction.
     */
    public boolean insert(String webId, HashMap<String, String> kids) {
        SQLiteDatabase db = dbHelper.getDatabase(true);
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> entry : kids.entrySet()) {
                if (!insert(entry.getKey(), webId, entry.getValue())) return false;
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
     * Returns a kid id to status map for this website, empty but never null when nothing is
     * linked; a kid with more than one row keeps the status read last.
     */
    public HashMap<String, String> getAuthKids(String webId) {
        List<ContentValues> values = null;

        String[] columns = new String[2];
        columns[0] = "kid_id";
        columns[1] = "status";

        String[] whereArgs = new String[1];
        whereArgs[0] = webId;

        values = DatabaseQueries.query(dbHelper.getDatabase(false), "kid_websites",
                columns, "web_id = ?", whereArgs, null, null, null);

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
     * Returns the stored upper-case status of one kid and website pair through stringForQuery.
     */
    public String getStatus(String kidId, String webId) {
        String status;

        String[] columns = new String[1];
        columns[0] = "status";
        String[] whereArgs = new String[2];
        whereArgs[0] = kidId;
        whereArgs[1] = webId;

        status = DatabaseQueries.stringForQuery(dbHelper.getDatabase(false),
                "kid_websites", columns, "status",
                "kid_id = ? AND web_id = ?",
                whereArgs, null, null, null);
        return status;
    }

    /**
     * Upper-cases before writing so later lookups by upper-cased status find the row; a null
     * status throws inside the try and yields false.
     */
    public boolean updateStatus(String kidId, String webId, String status) {
        boolean success = true;

        try {
            String[] whereArgs = new String[2];
            whereArgs[0] = kidId;
            whereArgs[1] = webId;

            ContentValues values = new ContentValues();
            values.put("status", status.toUpperCase(Locale.US));

            dbHelper.getDatabase(true).update("kid_websites", values,
                    "kid_id = ? AND web_id = ?",
                    whereArgs);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Both the kid id and the upper-cased status must match. Rows come from kid_websites_view,
     * whose name, url, thumbnail and favicon columns toWebsite copies. The result is null when no
     * row matches.
     */
    public List<Favorite> getKidWebsite(String kidId, String status) {
        String selection = "kid_id = ? AND status = ?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = kidId;
        selectionArgs[1] = status.toUpperCase(Locale.US);
        return queryWebsites("kid_websites_view", null, selection, selectionArgs);
    }

    /**
     * Returns the number of links removed for this one pair.
     */
    public int delete(String kidId, String webId) {
        String[] whereArgs = new String[2];
        whereArgs[0] = kidId;
        whereArgs[1] = webId;
        return dbHelper.getDatabase(true).delete("kid_websites",
                "kid_id = ? AND web_id = ?",
                whereArgs);
    }

    /**
     * Clears every website link of one kid.
     */
    public int deleteByKidId(String kidId) {
        String[] whereArgs = new String[1];
        whereArgs[0] = kidId;
        return dbHelper.getDatabase(true).delete("kid_websites",
                "kid_id = ?", whereArgs);
    }

    /**
     * Clears every kid's link to one website.
     */
    public int deleteByWebId(String webId) {
        String[] whereArgs = new String[1];
        whereArgs[0] = webId;
        return dbHelper.getDatabase(true).delete("kid_websites",
                "web_id = ?", whereArgs);
    }

    /**
     * CONFLICT_REPLACE turns a conflicting insert into a replacement of the old row, so re-linking
     * an existing pair changes its status rather than failing.
     */
    private void insertRow(String kidId, String webId, String status) {
        ContentValues values = new ContentValues();

        values.put("kid_id", kidId);
        values.put("web_id", webId);
        values.put("status", status.toUpperCase(Locale.US));

        dbHelper.getDatabase(true).insertWithOnConflict("kid_websites", null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The favicon column is passed to setFacicon, the bean's setter as named.
     */
    private Favorite toWebsite(ContentValues values) {
        Favorite website = null;
        if (values != null) {
            website = new Favorite();
            website.setId(values.getAsString("_id"));
            website.setName(values.getAsString("name"));
            website.setUrl(values.getAsString("url"));
            website.setThumbnail(values.getAsString("thumbnail"));
            website.setFacicon(values.getAsString("favicon"));
        }
        return website;
    }

    /**
     * Returns null rather than an empty list when the query yields null or no rows; otherwise one
     * Favorite per row, in query order.
     */
    private List<Favorite> queryWebsites(String table, String[] columns, String selection,
                                         String[] selectionArgs) {
        List<Favorite> websites = null;
        List<ContentValues> websiteValues = DatabaseQueries.query(dbHelper.getDatabase(false),
                table, columns, selection, selectionArgs, null, null, null);
        if (websiteValues != null && websiteValues.size() > 0) {
            websites = new ArrayList<Favorite>();
            for (ContentValues itemValues : websiteValues) {
                websites.add(toWebsite(itemValues));
            }
        }
        return websites;
    }
}
