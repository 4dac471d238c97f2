package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.beans.FolderEntry;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.utils.DatabaseQueries;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Data access for two tables: kid_apps, which holds one status row per kid and app entry, and
 * kid_apps_drag, which holds the kid's home-screen layout, where folder items carry a serialized
 * FolderEntry.
 */
public class KidAppsDao {
    /**
     * Shared instance created on the first getKidAppsDao call; later calls return it unchanged.
     */
    private static KidAppsDao instance;
    /**
     * Source of every SQLiteDatabase used here; getDatabase(true) is called for writes and
     * getDatabase(false) for reads.
     */
    private DatabaseHelper dbHelper;
    private Context context;

    public KidAppsDao(Context mContext, DatabaseHelper mDbHelper) {
        this.context = mContext;
        this.dbHelper = mDbHelper;
    }

    /**
     * Lazy singleton: the context and helper passed on the first call are kept, and the arguments
     * of every later call are ignored.
     */
    public static KidAppsDao getKidAppsDao(Context context,
                                           DatabaseHelper dbHelper) {
        if (instance == null) {
            instance = new KidAppsDao(context, dbHelper);
        }
        return instance;
    }

    /**
     * Stores one kid/app/status row through insertData; any exception is printed and turned into
     * false, so callers only see the boolean.
     */
    public boolean insert(String kidId, String entry, String category) {
        try {
            insertData(kidId, entry, category);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same behaviour as insert(String, String, String): one row through insertData, false on any
     * exception.
     */
    public boolean insert2(String kidId, String entry, String category) {
        try {
            insertData(kidId, entry, category);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Inserts one row per entry for the same kid and status inside one transaction. If insertData
     * throws on any entry, setTransactionSuccessful is skipped and endTransaction rolls back the
     * entries already written. An empty list commits nothing and returns true.
     */
    public boolean insert(String kidId, List<String> entrys, String category) {
        SQLiteDatabase db = this.dbHelper.getDatabase(true);
        db.beginTransaction();
        try {
            Iterator<String> it = entrys.iterator();
            while (it.hasNext()) {
                insertData(kidId, it.next(), category);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Map key is the kid id and value the status, so each kid in the map gets one row for pkg.
     * Each row goes through insert(String, String, String), which catches its own exceptions, so a
     * failed row returns false here before setTransactionSuccessful and the batch rolls back.
     */
    public boolean insert(String pkg, HashMap<String, String> kidStatusMap) {
        SQLiteDatabase db = this.dbHelper.getDatabase(true);
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> entry : kidStatusMap.entrySet()) {
                if (!insert(entry.getKey(), pkg, entry.getValue())) return false;
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Wraps a single insert in its own transaction; it returns true whenever the inner call does
     * not throw.
     */
    public boolean insertDefault(String kidId, String entry, String category) {
        SQLiteDatabase db = this.dbHelper.getDatabase(true);
        db.beginTransaction();
        try {
            insert(kidId, entry, category);
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Builds kid id to status for rows whose app_entry equals pkg exactly, unlike getStatus, which
     * matches by prefix. An empty or null query result gives an empty map, never null.
     */
    public HashMap<String, String> getAuthKids(String pkg) {
        List<ContentValues> values = DatabaseQueries
                .query(this.dbHelper.getDatabase(false),
                        "kid_apps", new String[] {
                                "kid_id",
                                "status" },
                        "app_entry = ?", new String[] { pkg }, null, null,
                        null);
        HashMap<String, String> kids = new HashMap<>();
        if (values != null) {
            Iterator<ContentValues> it = values.iterator();
            while (it.hasNext()) {
                ContentValues v = it.next();
                // If two rows share a kid_id, the later one overwrites the earlier one in the map.
                kids.put(v.getAsString("kid_id"),
                        v.getAsString("status"));
            }
        }
        return kids;
    }

    /**
     * Looks up the status of the entry pkg itself or of an entry of the package pkg: "com.x"
     * matches "com.x" and "com.x/.Main", but not "com.xy".
     */
    public String getStatus(String kidId, String pkg) {
        return DatabaseQueries.stringForQuery(this.dbHelper.getDatabase(false),
                "kid_apps",
                new String[] { "status" },
                "status", "kid_id = ? AND (app_entry = ? OR app_entry LIKE ?)",
                new String[] { kidId, pkg, pkg + "/%" }, null, null, null);
    }
    /**
     * Reads the status column of kid_apps_drag for this kid, filtering only on kid_id.
     */
    public String getDrag(String kidId) {
        return DatabaseQueries.stringForQuery(this.dbHelper.getDatabase(false),
                "kid_apps_drag",
                new String[] { "status" },
                "status","kid_id = ?"
               ,
                new String[] { kidId }, null, null, null);
    }

    /**
     * Updates only the row with this exact kid and entry; if no row matches, nothing changes and
     * true is still returned.
     */
    public boolean updateStatus(String kidId, String entry, String status) {
        try {
            String[] whereArgs = new String[] { kidId, entry };
            ContentValues values = new ContentValues();
            // Upper-cased with Locale.US, so the stored text matches what insertData writes and
            // what getKidApps compares against, e.g. "abc" becomes "ABC".
            values.put("status", status.toUpperCase(Locale.US));
            this.dbHelper.getDatabase(true).update(
                    "kid_apps",
                    values,
                    "kid_id = ? AND app_entry = ?", whereArgs);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads kid_apps_view filtered on kid and upper-cased status; the columns array built here is
     * not passed on, so all view columns are returned. The result is null, not empty, when nothing
     * matches.
     */
    public List<AppInfo> getKidApps(String kidId, String category) {
        String[] columns = new String[] { "app_entry" };
        return queryAppItems("kid_apps_view", null,
                "kid_id = ? AND status = ?", new String[] { kidId, category.toUpperCase(Locale.US) });
    }
    /**
     * Loads the kid's home layout rows from kid_apps_drag in the order the query returns them, or
     * null if there are none.
     */
    public List<KidHomeAppInfo> getKidAppsDarg(String kidId) {
        return queryKidHomeApps("kid_apps_drag", null,
                "kid_id = ?", new String[] { kidId });
    }
    /**
     * Rewrites every layout row of the kid in the given database. Folders get the default folder
     * icon path and take their folder name as display name before the row is written back by kid
     * and entry.
     */
    public void updataKidAppsDarg(SQLiteDatabase database,String kidId) {
        List<KidHomeAppInfo> kidhomeapps = queryKidHomeApps(database, "kid_apps_drag", null,
                "kid_id = ?", new String[] { kidId });
        if (kidhomeapps != null && kidhomeapps.size() > 0) {
            for (KidHomeAppInfo info : kidhomeapps) {
                // Only folder items are changed; app items are written back with their values as
                // read.
                if (info.isFolder()) {
                    info.setAppIconUrl("frame/skin_default/ic_folder.png");
                    info.setAppName(info.getAppFolderName());
                }
            }
        }

        // Each update re-serializes the folder's FolderEntry through toContentValues, so
        // app_classname and md5 are rewritten for folders only.
        if (kidhomeapps != null && kidhomeapps.size() > 0)
            for (KidHomeAppInfo info : kidhomeapps)
                database.update("kid_apps_drag", toContentValues(info, kidId),
                        "kid_id = ? AND app_entry = ?", new String[] { kidId, info.getmEntry() });
    }


    /**
     * Like getKidApps(kidId, category), but also requires the view's category column to equal
     * appCategory upper-cased with Locale.US.
     */
    public List<AppInfo> getKidApps(String kidId, String category, String appCategory) {
        return queryAppItems("kid_apps_view", null,
                "kid_id = ? AND status = ? and category = ?",
                new String[] { kidId, category.toUpperCase(Locale.US), appCategory.toUpperCase(Locale.US) });
    }

     /**
      * Deletes the single kid/entry pair and returns the number of rows removed, 0 when none
      * matched.
      */
     public int delete(String kidId, String entry) {
         return this.dbHelper.getDatabase(true).delete(
                 "kid_apps",
                 "kid_id = ? AND app_entry = ?",
                 new String[] { kidId, entry });
     }

    /**
     * Removes every app status row of one kid; returns the count removed.
     */
    public int deleteByKidId(String kidId) {
        return this.dbHelper.getDatabase(true).delete(
                "kid_apps", "kid_id = ?", new String[] { kidId });
    }
    /**
     * Clears the kid's whole home layout through the helper's writable database.
     */
    public int deleteByKidIdDrag(String kidId) {
        return this.dbHelper.getDatabase(true).delete(
                "kid_apps_drag", "kid_id = ?", new String[] { kidId });
    }
    /**
     * Same as deleteByKidIdDrag(String), but on a database the caller supplies, so it can run
     * inside the caller's transaction.
     */
    public int deleteByKidIdDrag(SQLiteDatabase database,String kidId) {
        return  database.delete(
                "kid_apps_drag", "kid_id = ?", new String[] { kidId });
    }

    /**
     * Exact match on app_entry across all kids.
     */
    public int deleteByAppEntry(String entry) {
        return this.dbHelper.getDatabase(true).delete(
                "kid_apps", "app_entry = ?",
                new String[] { entry });
    }

    /**
     * Prefix match, e.g. pkg "com.x" removes "com.x/.A" and "com.x/.B" for every kid, but not an
     * entry beginning "com.xy".
     */
    public int deleteByAppPackage(String pkg) {
        return this.dbHelper.getDatabase(true).delete(
                "kid_apps", "app_entry LIKE ?",
                new String[] { pkg + "/%" });
    }

    /**
     * Status is stored upper-cased, so the lookups that upper-case their argument can find it.
     */
    public void insertData(String kidId, String entry, String category) {

        ContentValues localContentValues = new ContentValues();
        localContentValues.put("kid_id",kidId);
        localContentValues.put("app_entry",entry);
        localContentValues.put("status", category.toUpperCase(Locale.US));
        // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE: a row that clashes on a unique
        // constraint is deleted and this row is inserted in its place.
        this.dbHelper.getDatabase(true).insertWithOnConflict("kid_apps", null, localContentValues, 5);
    }

    /**
     * Writes one home-layout item; its column set must stay in step with toContentValues and the
     * reader toKidHomeAppInfo.
     */
    public void insertData2(String kidId, KidHomeAppInfo entry) {

        ContentValues localContentValues = new ContentValues();
        localContentValues.put("kid_id", kidId);
        localContentValues.put("app_entry", entry.getmEntry());
        localContentValues.put("name", entry.getAppName());
        localContentValues.put("folder_name",entry.getAppFolderName());
        localContentValues.put("appiconurl",entry.getAppIconUrl());
        localContentValues.put("isfolder",entry.isFolder());
        // Folder contents and md5 are put only for folders. When REPLACE swaps out a row, a
        // non-folder row therefore gets those columns' defaults.
        if(entry.isFolder()){
            localContentValues.put("app_classname",serializeFolderEntry(entry.getFolderEntry()));
            localContentValues.put("md5",entry.getMd5());
        }
        this.dbHelper.getDatabase(true).insertWithOnConflict("kid_apps_drag", null, localContentValues, 5);
    }

    /**
     * Same as insertData2(String, KidHomeAppInfo), but writes into the caller's database so a
     * batch can share one transaction.
     */
    public void insertData2(SQLiteDatabase database, String kidId, KidHomeAppInfo entry) {

        ContentValues localContentValues = new ContentValues();
        localContentValues.put("kid_id", kidId);
        localContentValues.put("app_entry", entry.getmEntry());
        localContentValues.put("name", entry.getAppName());
        localContentValues.put("folder_name",entry.getAppFolderName());
        localContentValues.put("appiconurl",entry.getAppIconUrl());
        localContentValues.put("isfolder",entry.isFolder());
        if(entry.isFolder()){
            localContentValues.put("app_classname", serializeFolderEntry(entry.getFolderEntry()));
            localContentValues.put("md5",entry.getMd5());
        }
        database.insertWithOnConflict("kid_apps_drag", null, localContentValues, 5);
    }
    /**
     * Maps a kid_apps_view row to AppInfo using the view's entry, name, icon, is_native, category
     * and description columns; a null row gives null.
     */
    private AppInfo toAppItem(ContentValues localContentValues) {
        if (localContentValues == null) {
            return null;
        }
        AppInfo localAppItem = new AppInfo();
        localAppItem.setEntry(localContentValues
                .getAsString("entry"));
        localAppItem.setName(localContentValues
                .getAsString("name"));
        localAppItem.setIcon(localContentValues
                .getAsString("icon"));
        localAppItem.setIsNative(localContentValues.getAsBoolean(
                "is_native"));
        localAppItem.setCategory(localContentValues
                .getAsString("category"));
        localAppItem.setDescription(localContentValues
                .getAsString("description"));
        return localAppItem;
    }

    /**
     * Inverse of insertData2: rebuilds a layout item and deserializes the folder contents only
     * when the row is a folder.
     */
    private KidHomeAppInfo toKidHomeAppInfo(ContentValues localContentValues) {
        if (localContentValues == null) {
            return null;
        }
        KidHomeAppInfo kidHomeappInfo = new KidHomeAppInfo();
        // The boolean put by insertData2 is read back as text, and only "1" counts as a folder.
        boolean folder=localContentValues.getAsString("isfolder").equals("1")?true:false;
        kidHomeappInfo.setmEntry(localContentValues.getAsString("app_entry"));
        kidHomeappInfo.setAppName(localContentValues.getAsString("name"));
        kidHomeappInfo.setAppIconUrl(localContentValues.getAsString("appiconurl"));
        kidHomeappInfo.setFolder(folder);
        kidHomeappInfo.setMd5(localContentValues.getAsString("md5"));
        kidHomeappInfo.setAppFolderName(localContentValues.getAsString("folder_name"));
        // For folders, app_classname holds the bytes from serializeFolderEntry; getObject returns
        // null if they cannot be read back.
        if(folder){
            kidHomeappInfo.setFolderEntry(getObject(localContentValues.getAsByteArray("app_classname")));
        }
        return kidHomeappInfo;
    }
    /**
     * Runs the query sorted by the description column and converts each row with toAppItem. It
     * returns null, not an empty list, when there are no rows, so callers must check for null.
     */
    private List<AppInfo> queryAppItems(String paramString1, String[] paramArrayOfString1,
                                        String paramString2, String[] paramArrayOfString2) {
        List<ContentValues> localList = DatabaseQueries.query(
                this.dbHelper.getDatabase(false), paramString1,
                paramArrayOfString1, paramString2, paramArrayOfString2, null,
                null, "description");
        // Both null and zero-size results fall through to the null return.
        if ((localList != null) && (localList.size() > 0)) {
            List<AppInfo> localArrayList = new ArrayList<>();
            Iterator<ContentValues> localIterator = localList.iterator();
            while (localIterator.hasNext()) {
                localArrayList.add(toAppItem(localIterator
                        .next()));
            }
            return localArrayList;
        }
        return null;
    }

    /**
     * Reads layout rows with the helper's readable database and no ordering; null when empty.
     */
    private List<KidHomeAppInfo> queryKidHomeApps(String paramString1, String[] paramArrayOfString1,
                                        String paramString2, String[] paramArrayOfString2) {
        List<ContentValues> localList = DatabaseQueries.query(
                this.dbHelper.getDatabase(false), paramString1,
                paramArrayOfString1, paramString2, paramArrayOfString2, null,
                null, null);
        if ((localList != null) && (localList.size() > 0)) {
            List<KidHomeAppInfo> localArrayList = new ArrayList<>();
            Iterator<ContentValues> localIterator = localList.iterator();
            while (localIterator.hasNext()) {
                localArrayList.add(toKidHomeAppInfo(localIterator.next()));
            }
            return localArrayList;
        }
        return null;
    }

    /**
     * Variant on a caller-given database, used by updataKidAppsDarg so the read happens in the
     * same context as the writes that follow.
     */
    private List<KidHomeAppInfo> queryKidHomeApps(SQLiteDatabase database,String paramString1, String[] paramArrayOfString1,
                                                  String paramString2, String[] paramArrayOfString2) {
        List<ContentValues> localList = DatabaseQueries.query(
                database, paramString1,
                paramArrayOfString1, paramString2, paramArrayOfString2, null,
                null, null);
        if ((localList != null) && (localList.size() > 0)) {
            List<KidHomeAppInfo> localArrayList = new ArrayList<>();
            Iterator<ContentValues> localIterator = localList.iterator();
            while (localIterator.hasNext()) {
                localArrayList.add(toKidHomeAppInfo(localIterator.next()));
            }
            return localArrayList;
        }
        return null;
    }
    /**
     * Java-serializes a FolderEntry for the app_classname blob column; if writing fails, the trace
     * is printed and null is returned.
     */
    private byte[] serializeFolderEntry(FolderEntry item){
        byte[] bytes = null;
        ByteArrayOutputStream bo = null;
        ObjectOutputStream oo = null;
        try {
            bo = new ByteArrayOutputStream();
            oo = new ObjectOutputStream(bo);
            oo.writeObject(item);
            oo.flush();
            bytes = bo.toByteArray();
            oo.close();
            bo.close();
            // The byte array is taken after flush so that all buffered object data is included.
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }
    /**
     * Reads the bytes written by serializeFolderEntry back into a FolderEntry; any stream, class
     * or cast failure prints the trace and yields null.
     */
    public FolderEntry getObject(byte[] buffer) {

        ByteArrayInputStream bi = new ByteArrayInputStream(buffer);
        FolderEntry obj = null;
        ObjectInputStream oi = null;
        try {
            oi = new ObjectInputStream(bi);
            obj = (FolderEntry) oi.readObject();
            oi.close();
            bi.close();
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
    /**
     * Builds the same columns as insertData2 from a layout item, for use with update; for
     * non-folders, app_classname and md5 are left out, so update does not touch them.
     */
    private ContentValues toContentValues(KidHomeAppInfo localContentValues,String kidId) {
        ContentValues localcontentvalues = new ContentValues();
        localcontentvalues.put("kid_id", kidId);
        localcontentvalues.put("app_entry", localContentValues.getmEntry());
        localcontentvalues.put("name", localContentValues.getAppName());
        localcontentvalues.put("folder_name",localContentValues.getAppFolderName());
        localcontentvalues.put("appiconurl",localContentValues.getAppIconUrl());
        localcontentvalues.put("isfolder",localContentValues.isFolder());
        // Only folders carry a serialized FolderEntry and an md5.
        if(localContentValues.isFolder()){
            localcontentvalues.put("app_classname", serializeFolderEntry(localContentValues.getFolderEntry()));
            localcontentvalues.put("md5",localContentValues.getMd5());
        }
        return localcontentvalues;
    }
}
