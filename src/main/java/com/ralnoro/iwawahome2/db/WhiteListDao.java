/*
 * Keeps one status row per kid and package in kid_app_white_list and reads back packages filtered
 * by status. All writes upper-case the status with Locale.US, so the lookup by status upper-cases
 * its argument as well. An insert for an existing kid and package replaces the row.
 */
package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.utils.DatabaseQueries;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WhiteListDao {
  private Context context;
  /**
   * Supplies the database for every call; none of the methods close the handle.
   */
  private DatabaseHelper dbHelper;

  public WhiteListDao(Context context, DatabaseHelper dbHelper) {
    this.context = context;
    this.dbHelper = dbHelper;
  }

  /**
   * Returns false instead of throwing when the insert fails.
   */
  public boolean insert(String kid_id, String package_name, String status) {
    try {
      insertStatus(kid_id, package_name, status);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  public boolean insert(String kid_id, List<String> package_name, String status) {
    SQLiteDatabase db = dbHelper.getDatabase(true);
    // The loop's inserts run inside this transaction because insertStatus gets the same writable
    // database from the helper. If any exception is thrown, nothing is committed and false is
    // returned. An empty list commits nothing and still returns true.
    db.beginTransaction();
    try {
      for (String name : package_name) {
        System.out.println("packageName:" + name);
        insertStatus(kid_id, name, status);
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

  public String getStatus(String kid_id, String package_name) {
    SQLiteDatabase db = dbHelper.getDatabase(false);
    String[] returnvalues = {"status"};
    String wheres = "kid_id = ? AND package_name = ?";
    String[] args = {kid_id, package_name};
    String s = DatabaseQueries.stringForQuery(db, "kid_app_white_list", returnvalues, "status", wheres, args, null, null, null);
    return s;
  }

  public boolean updateStatus(String kid_id, String package_name, String status) {
    boolean isSuccess = true;
    try {
      String wheres = "kid_id = ? AND package_name = ?";
      String[] args = {kid_id, package_name};
      ContentValues cv = new ContentValues();
      // Only the status changes. If no row matches, nothing is updated and true is still returned.
      cv.put("status", status.toUpperCase(Locale.US));
      SQLiteDatabase db = dbHelper.getDatabase(true);
      db.update("kid_app_white_list", cv, wheres, args);
    } catch (Exception e) {
      e.printStackTrace();
      isSuccess = false;
    }
    return isSuccess;
  }

  public List<String> getKidAppWhiteList(String kid_id, String status) {
    String[] returnvalues = {"package_name"};
    String wheres = "kid_id = ? AND status = ?";
    // Upper-cased to match how the status was stored, so "enable" is looked up as "ENABLE".
    String[] args = {kid_id, status.toUpperCase(Locale.US)};
    // all columns are queried; only package_name is read from the rows
    return queryPackageNames("kid_app_white_list", null, wheres, args);
  }

  public int delete(String kid_id, String package_name) {
    String wheres = "kid_id = ? AND package_name = ?";
    String[] args = {kid_id, package_name};
    // Returns the number of rows removed, which is 0 when the pair is absent.
    return dbHelper.getDatabase(true).delete("kid_app_white_list", wheres, args);
  }

  public int deleteByKidId(String kid_id) {
    String wheres = "kid_id = ?";
    String[] args = {kid_id};
    return dbHelper.getDatabase(true).delete("kid_app_white_list", wheres, args);
  }

  public int deleteByApp(String package_name) {
    String wheres = "package_name = ?";
    String[] args = {package_name};
    return dbHelper.getDatabase(true).delete("kid_app_white_list", wheres, args);
  }

  private void insertStatus(String kid_id, String package_name, String status) {
    ContentValues cv = new ContentValues();
    cv.put("kid_id", kid_id);
    cv.put("package_name", package_name);
    cv.put("status", status.toUpperCase(Locale.US));
    // CONFLICT_REPLACE means a second insert for the same kid and package overwrites the earlier
    // status instead of failing on the composite key.
    dbHelper.getDatabase(true).insertWithOnConflict("kid_app_white_list", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
  }

  private List<String> queryPackageNames(String table, String[] columns, String selection, String[] selectionArgs) {
    // Stays null when nothing matches, so callers get null rather than an empty list.
    List<String> packageNames = null;
    List<ContentValues> values = DatabaseQueries.query(dbHelper.getDatabase(false), table, columns, selection, selectionArgs, null, null, null);
    if (values != null && values.size() > 0) {
      packageNames = new ArrayList<String>();
      for (ContentValues cv : values) {
        packageNames.add(cv.getAsString("package_name"));
      }
    }

    return packageNames;
  }
}
