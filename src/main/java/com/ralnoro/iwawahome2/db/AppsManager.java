/*
 * Reads and writes app records in the apps table and per-kid access in kid_apps. The kid_apps work
 * goes through the KidAppsDao instance obtained in the constructor. Most write methods take the
 * writable database from DatabaseHelper, wrap their work in a transaction and report true or false
 * instead of throwing. The list and batch variants call the single-item ones, so those inner
 * transactions nest inside the outer. Reads go through DatabaseQueries on the read database and
 * turn rows back into AppInfo with toAppInfo, optionally filling in kid statuses.
 */
package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.beans.LaunchableApp;
import com.ralnoro.iwawahome2.utils.DatabaseQueries;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppsManager {

    private DatabaseHelper dbHelper;
    private Context context;
    private KidAppsDao kidAppsDao;

    public AppsManager(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
        // All kid_apps reads and writes below go through this one instance.
        kidAppsDao = KidAppsDao.getKidAppsDao(context, dbHelper);
    }

    public boolean insert(AppInfo appInfo) {
        SQLiteDatabase readWriteDb = dbHelper.getDatabase(true);
        // If an exception is thrown before setTransactionSuccessful, endTransaction rolls back the
        // apps row written here along with the rest of this transaction.
        readWriteDb.beginTransaction();
        try {
            ContentValues values = toContentValues(appInfo);
            readWriteDb.insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            if (appInfo.getAuthKids().size() > 0
                    && !kidAppsDao.insert(appInfo.getEntry(), appInfo.getAuthKids())) {
                return false;
            }
            readWriteDb.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readWriteDb.endTransaction();
        }
        return false;
    }

    public boolean insertDefault(String kidId, String status, AppInfo appInfo) {
        SQLiteDatabase readWriteDb = dbHelper.getDatabase(true);
        readWriteDb.beginTransaction();
        try {
            ContentValues values = toContentValues(appInfo);
            readWriteDb.insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Unlike insert, this writes one kid's link with the given status even when the app
            // has no kid statuses of its own.
            kidAppsDao.insertData(kidId,appInfo.getEntry(),status);
            readWriteDb.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readWriteDb.endTransaction();
        }
        return false;
    }

    /**
     * Writes only the kid link for a KidHomeAppInfo; no apps row is inserted here.
     */
    public boolean insert2(String kid_id, KidHomeAppInfo appInfo) {
        SQLiteDatabase readWriteDb = dbHelper.getDatabase(true);
        readWriteDb.beginTransaction();
        try {
            kidAppsDao.insertData2(kid_id, appInfo);
            readWriteDb.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readWriteDb.endTransaction();
        }
        return false;
    }

    public boolean insert(List<AppInfo> appInfos) {
        SQLiteDatabase readWriteDb = dbHelper.getDatabase(true);
        readWriteDb.beginTransaction();
        try {
            // Each insert(AppInfo) begins its own transaction, which nests in this one, so the
            // list commits only if every nested transaction was marked successful; a failed one
            // rolls the list back and returns false.
            for (AppInfo appInfo : appInfos)
                if (!insert(appInfo)) return false;

            readWriteDb.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readWriteDb.endTransaction();
        }
        return false;
    }

    public boolean insert1(List<LaunchableApp> launchableApps) {
        SQLiteDatabase readWriteDb = dbHelper.getDatabase(true);
        readWriteDb.beginTransaction();
        try {
            for (LaunchableApp info : launchableApps) {
                // getAppObject supplies the AppInfo held by each LaunchableApp, which then goes
                // through the single-app insert.
                if (!insert(info.getAppObject())) return false;
            }
            readWriteDb.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readWriteDb.endTransaction();
        }
        return false;
    }

    public boolean insert2(List<AppInfo> appInfos) {
        SQLiteDatabase readWriteDb = dbHelper.getDatabase(true);
        readWriteDb.beginTransaction();
        try {
            for (AppInfo appinfo : appInfos) {
                if (!insert(appinfo)) return false;
            }
            readWriteDb.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readWriteDb.endTransaction();
        }
        return false;
    }

    public boolean insertDefault(String kidId, String status, List<AppInfo> appInfos) {
        SQLiteDatabase readWriteDb = dbHelper.getDatabase(true);
        readWriteDb.beginTransaction();
        try {
            for (AppInfo appinfo : appInfos) {
                // Every app in the list gets the same kid id and status.
                if (!insertDefault(kidId, status, appinfo)) return false;
            }

            readWriteDb.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readWriteDb.endTransaction();
        }
        return false;
    }

    public boolean insert3(String kidId, List<KidHomeAppInfo> appInfos) {
        SQLiteDatabase readWriteDb = dbHelper.getDatabase(true);
        readWriteDb.beginTransaction();
        try {
            for (KidHomeAppInfo appinfo : appInfos) {
                // Nested insert2 calls swallow their own exceptions; a failed one leaves its inner
                // transaction unmarked, which rolls the whole batch back, so false is returned.
                if (!insert2(kidId, appinfo)) return false;
            }
            readWriteDb.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readWriteDb.endTransaction();
        }
        return false;
    }

    /**
     * Runs without its own transaction, so the apps update and the kid-link write commit
     * separately. If no row has this entry, the update changes nothing and nothing is inserted,
     * yet true is still returned.
     */
    public boolean update(AppInfo appInfo) {
        try {
            ContentValues values = toContentValues(appInfo);
            String selection = "entry = ?";
            String[] selectionArgs = {appInfo.getEntry()};
            dbHelper.getDatabase(true).update("apps", values, selection, selectionArgs);

            if (appInfo.getAuthKids().size() > 0)
                return kidAppsDao.insert(appInfo.getEntry(), appInfo.getAuthKids());

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean update(List<AppInfo> appInfos) {
        SQLiteDatabase readWriteDb = dbHelper.getDatabase(true);
        readWriteDb.beginTransaction();
        try {
            for (AppInfo appInfo : appInfos) {
                ContentValues values = toContentValues(appInfo);
                String selection = "entry = ?";
                String[] selectionArgs = {appInfo.getEntry()};
                readWriteDb.update("apps", values, selection, selectionArgs);
                // Kid links are written only when the app carries statuses; this path never
                // removes existing links.
                if (appInfo.getAuthKids().size() > 0
                        && !kidAppsDao.insert(appInfo.getEntry(), appInfo.getAuthKids())) return false;
            }
            readWriteDb.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readWriteDb.endTransaction();
        }
        return false;
    }

    public int delete() {
        // A null where clause deletes every row of apps; the return value is the number of rows
        // removed.
        return dbHelper.getDatabase(true).delete("apps", null, null);
    }

    public AppInfo query(String entry, boolean withAuthStatus) {
        AppInfo appInfo = null;
        String[] selectionArgs = {entry};
        // Without statuses, one apps row is read. With statuses, the kid_apps_view rows for the
        // entry are read, one per linked kid.
        if (!withAuthStatus) {
            ContentValues result = DatabaseQueries.queryFirstRow(
                    dbHelper.getDatabase(false), "apps",
                    null, "entry = ?", selectionArgs, null, null, null);
            appInfo = toAppInfo(result);
        } else {
            List<ContentValues> result = DatabaseQueries.query(
                    dbHelper.getDatabase(false), "kid_apps_view",
                    null, "entry = ?", selectionArgs, null, null, null);
            if (result != null) {
                // The first view row supplies the app fields, and every row then adds its kid_id
                // and status. An entry linked to two kids yields one AppInfo with two statuses.
                appInfo = toAppInfo(result.get(0));
                for (ContentValues values : result) {
                    appInfo.addOrAlterAuthStatus(values.getAsString("kid_id"), values.getAsString("status"));
                }
            }
        }
        return appInfo;
    }

    public List<AppInfo> getApps(boolean withAuthStatus) {
        List<ContentValues> result = DatabaseQueries.query(
                dbHelper.getDatabase(false), "apps",
                null, null, null, null, null, null);
        return toAppInfoList(result, withAuthStatus);
    }

    /**
     * Each app is replace-inserted with every column from toContentValues, not only the
     * description, outside any transaction. Its kid links follow when it has some.
     */
    public void updateAppsDescription(List<AppInfo> appInfos) {
        for (AppInfo appInfo : appInfos) {
            String[] selectionArgs = {appInfo.getEntry()};
            ContentValues values = toContentValues(appInfo);
            dbHelper.getDatabase(true).insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            if (appInfo.getAuthKids().size() > 0) {
                kidAppsDao.insert(appInfo.getEntry(), appInfo.getAuthKids());
            }
        }
    }

    public List<AppInfo> getApps(String category, boolean withAuthStatus) {
        String selection = "category = ?";
        // The argument is upper-cased with Locale.US because toContentValues stores category that
        // way, so "game" finds rows stored as "GAME".
        String[] selectionArgs = {category.toUpperCase(Locale.US)};
        List<ContentValues> result = DatabaseQueries.query(
                dbHelper.getDatabase(false), "apps",
                null, selection, selectionArgs, null, null, null);
        return toAppInfoList(result, withAuthStatus);
    }

    public int delete(String entry) {
        String selection = "entry = ?";
        String[] selectionArgs = {entry};
        return dbHelper.getDatabase(true).delete("apps", selection, selectionArgs);
    }

    public int deleteByPackage(String packageName) {
        String selection = "entry LIKE ?";
        // The appended /% makes this a LIKE prefix match on "package/", so every entry of the
        // given package is removed, which can cover several entries in one call.
        String[] selectionArgs = {packageName + "/%"};
        return dbHelper.getDatabase(true).delete("apps", selection, selectionArgs);
    }

    /**
     * A null query result stays null. With statuses, each app triggers a separate getAuthKids
     * lookup on KidAppsDao, so n apps cost n extra queries.
     */
    private List<AppInfo> toAppInfoList(List<ContentValues> result, boolean withAuthStatus) {
        List<AppInfo> appInfos = null;
        if (result != null) {
            appInfos = new ArrayList<>();
            for (ContentValues values : result) {
                AppInfo appInfo = toAppInfo(values);
                appInfos.add(appInfo);
                if (withAuthStatus) {
                    appInfo.setAuthKids(kidAppsDao.getAuthKids(appInfo.getEntry()));
                }
            }
        }
        return appInfos;
    }

    private AppInfo toAppInfo(ContentValues values) {
        AppInfo appInfo = null;
        if (values != null) {
            appInfo = new AppInfo();
            appInfo.setEntry(values.getAsString("entry"));
            appInfo.setName(values.getAsString("name"));
            appInfo.setIcon(values.getAsString("icon"));
            appInfo.setIsNative(values.getAsBoolean("is_native"));
            appInfo.setCategory(values.getAsString("category"));
            appInfo.setDescription(values.getAsString("description"));
        }
        return appInfo;
    }

    private ContentValues toContentValues(AppInfo appInfo) {
        ContentValues values = new ContentValues();
        values.put("entry", appInfo.getEntry());
        values.put("name", appInfo.getName());
        values.put("icon", appInfo.getIcon());
        // Booleans are stored as upper-case text, so "true" becomes "TRUE". Category is
        // upper-cased too, so writes and category queries agree on case.
        values.put("is_native", String.valueOf(appInfo.getIsNative()).toUpperCase(Locale.US));
        values.put("category", appInfo.getCategory().toUpperCase(Locale.US));
        values.put("description", appInfo.getDescription());
        return values;
    }
}
