/*
 * Stores a category for each package name in default_app_category and reads it back as
 * PackageCategory objects. Single-row writes catch their own exceptions and report false. The list
 * versions of insert and update wrap their work in one transaction on the writable database, while
 * the list delete runs each statement on its own. Every where clause keys rows by package_name.
 */
package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.beans.PackageCategory;
import com.ralnoro.iwawahome2.utils.DatabaseQueries;

import java.util.ArrayList;
import java.util.List;

public class DefaultAppCategoryDao {

    private Context context;
    private DatabaseHelper dbHelper;

    public DefaultAppCategoryDao(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    public boolean insert(PackageCategory packageCategory) {
        try {
            ContentValues values = toContentValues(packageCategory);
            // CONFLICT_REPLACE means a row that clashes with a uniqueness constraint is replaced
            // rather than rejected.
            dbHelper.getDatabase(true).insertWithOnConflict("default_app_category", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean insert(List<PackageCategory> packageCategories) {
        SQLiteDatabase readWriteDb = dbHelper.getDatabase(true);
        readWriteDb.beginTransaction();
        try {
            for (PackageCategory packageCategory : packageCategories) {
                // Each insert catches its own exceptions, so one failed row does not stop the
                // loop; the transaction groups the writes into one commit.
                insert(packageCategory);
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

    public boolean update(PackageCategory packageCategory) {
        try {
            ContentValues values = toContentValues(packageCategory);
            String whereClause = "package_name = ?";
            String[] whereArgs = {packageCategory.getPackagetName()};
            // Only rows whose package_name matches are changed. If none match, nothing is written
            // and true is still returned.
            dbHelper.getDatabase(true).update("default_app_category", values, whereClause, whereArgs);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean update(List<PackageCategory> packageCategories) {
        SQLiteDatabase readWriteDb = dbHelper.getDatabase(true);
        readWriteDb.beginTransaction();
        try {
            for (PackageCategory packageCategory : packageCategories) {
                ContentValues values = toContentValues(packageCategory);
                String whereClause = "package_name = ?";
                String[] whereArgs = {packageCategory.getPackagetName()};
                // All updates share this transaction, so they become visible together when it ends
                // successfully, and an exception rolls every one back.
                readWriteDb.update("default_app_category", values, whereClause, whereArgs);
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

    public List<String> getPackageList() {
        List<String> packages = null;
        String[] columnsToReturn = {"package_name"};
        List<ContentValues> result = DatabaseQueries.query(
                dbHelper.getDatabase(false), "default_app_category",
                columnsToReturn, null, null, null, null, null);
        // Null is returned when the query result is null, not an empty list.
        if (result != null) {
            packages = new ArrayList<>();
            for (ContentValues values : result) {
                String apk = values.getAsString("package_name");
                packages.add(apk);
            }
        }
        return packages;
    }

    public PackageCategory query(String packageName) {
        String whereClause = "package_name = ?";
        String[] whereArgs = {packageName};
        // A null row becomes a null PackageCategory.
        ContentValues result = DatabaseQueries.queryFirstRow(dbHelper.getDatabase(false), "default_app_category",
                null, whereClause, whereArgs, null, null, null);
        return toDefaultAppCategory(result);
    }

    public int delete(String packageName) {
        String whereClause = "package_name = ?";
        String[] whereArgs = {packageName};
        return dbHelper.getDatabase(true).delete("default_app_category", whereClause, whereArgs);
    }

    /**
     * Issues one delete per name with no surrounding transaction, so a failure partway through
     * leaves earlier deletions in place. A duplicate name simply matches nothing the second time.
     */
    public void delete(List<String> packageList) {
        for(String packageName : packageList){
            String whereClause = "package_name = ?";
            String[] whereArgs = {packageName};
            dbHelper.getDatabase(true).delete("default_app_category", whereClause, whereArgs);
        }
    }

    /**
     * Only package_name and category are read; any other columns in the row are ignored.
     */
    private PackageCategory toDefaultAppCategory(ContentValues values) {
        PackageCategory packageCategory = null;
        if (values != null) {
            packageCategory = new PackageCategory();
            packageCategory.setPackageName(values.getAsString("package_name"));
            packageCategory.setCategory(values.getAsString("category"));
        }
        return packageCategory;
    }

    /**
     * Both columns are written as given, with no case change, unlike the category column in the
     * apps table.
     */
    private ContentValues toContentValues(PackageCategory packageCategory) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageCategory.getPackagetName());
        values.put("category", packageCategory.getCategory());
        return values;
    }

}
