/*
 * Owns the app's SQLite schema. onCreate builds every table and the three join views for a fresh
 * install, and onUpgrade replays one migration step per version so an older database reaches the
 * same shape. Each upgrade step creates only what its version added, so onCreate and the matching
 * step must change together whenever a table is added. The constructor stores its Context in a
 * static field, which the version 6 step later uses for preferences and for obtaining KidAppsDao.
 * Data access classes such as WhiteListDao and AppCountDao call getDatabase to run their queries.
 */
package com.ralnoro.iwawahome2.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.AppCategory;
import com.ralnoro.iwawahome2.utils.PreferenceUtils;

import java.util.List;

/**
 * Database helper class
 */
public class DatabaseHelper extends SQLiteOpenHelper {

  private static final String TAG = DatabaseHelper.class.getSimpleName();
  /**
   * Static, so every instance shares it and it holds the Context of the most recently constructed
   * helper. onUpgrade relies on it already being set, which holds because upgrades only run when a
   * constructed instance opens the database.
   */
  private static Context appContext;

  public DatabaseHelper(Context context, String name, int version) {
    // The null argument selects the default cursor factory. The name and version decide which file
    // is opened and whether onCreate or onUpgrade runs the first time it is accessed.
    super(context, name, null, version);
    appContext = context;
  }

  /**
   * true gives the writable handle and false the readable one. Either call can trigger onCreate or
   * onUpgrade the first time the database is opened.
   */
  public SQLiteDatabase getDatabase(boolean write) {
    return write ? getWritableDatabase() : getReadableDatabase();
  }

  /**
   * db schema definition
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    // Runs only when the database file does not yet exist. Every statement uses IF NOT EXISTS, so
    // running it against an existing schema leaves the existing tables untouched.
    Log.d(TAG, "onCreate...");

    // create parent table
    String sql = "CREATE TABLE IF NOT EXISTS parent (" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "first_name TEXT," +
        "middle_name TEXT," +
        "last_name TEXT," +
        "email TEXT," +
        "language TEXT," +
        "longin_password TEXT NOT NULL DEFAULT 8888," +
        "super_password TEXT" +
        ");";
    db.execSQL(sql);

    // create kid table
    sql = "CREATE TABLE IF NOT EXISTS kid (" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "parent_id TEXT," +
        "first_name TEXT," +
        "middle_name TEXT," +
        "last_name TEXT," +
        "gender TEXT," +
        "avatar TEXT," +
        "birthday TEXT," +
        "password_type TEXT," +
        "password TEXT," +
        "background TEXT," +
        "desktop_theme TEXT," +
        "login_theme TEXT," +
        "web_access_mode TEXT DEFAULT 'NONE'," +
        "time_limit_mode TEXT DEFAULT 'DAILY'," +
        "session_length INTEGER," +
        "session_times INTEGER," +
        "last_logout_time BIGINT," +
        "is_active TEXT NOT NULL DEFAULT 'FALSE',"+
        "identification TEXT" +
        ");";
    db.execSQL(sql);

    // create apps table
    sql = "CREATE TABLE IF NOT EXISTS apps(" +
        "entry TEXT PRIMARY KEY," +
        "name TEXT," +
        "icon TEXT," +
        "is_native INTEGER," +
        "category TEXT," +
        "description TEXT" +
        ");";
    db.execSQL(sql);

    // create kid_apps table
    sql = "CREATE TABLE IF NOT EXISTS kid_apps(" +
        "kid_id TEXT," +
        "app_entry TEXT," +
        "status TEXT, " +
        "PRIMARY KEY (kid_id,app_entry)" +       // composite primary key
        ");";
    // kid_apps holds one status per kid and app entry; because of the composite key, a second row
    // for the same pair conflicts instead of adding a duplicate.
    db.execSQL(sql);
    // create kid_apps_drag table
    sql = "CREATE TABLE IF NOT EXISTS kid_apps_drag(" +
        "kid_id TEXT, " +
        "name TEXT, " +
        "md5 TEXT, " +
        "folder_name TEXT," +        // folder name
        "appiconurl TEXT," +
        "isfolder BLOB," +
        "app_classname TEXT," +
        "app_entry" +
        ");";
    // app_entry has no declared type, so SQLite stores its values as given. kid_apps_drag has no
    // primary key, so repeated rows for one kid are allowed.
    db.execSQL(sql);

    // create websites table
    sql = "CREATE TABLE IF NOT EXISTS websites(" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "name TEXT UNIQUE," +
        "url TEXT," +
        "thumbnail TEXT," +
        "favicon TEXT" +
        ");";
    db.execSQL(sql);

    // create kid_websites table
    sql = "CREATE TABLE IF NOT EXISTS kid_websites(" +
        "web_id TEXT," +
        "kid_id TEXT," +
        "status TEXT," +
        "moststart INTEGER, " +
        "PRIMARY KEY (web_id,kid_id)" +       // composite primary key
        ");";
    db.execSQL(sql);

    // create time_limit table
    sql = "CREATE TABLE IF NOT EXISTS time_limit (" +
        "kid_id TEXT," +
        "day_name TEXT," +
        "ctrl_mode TEXT," +
        "global_ctrl_enable TEXT," +
        "start_time TEXT," +
        "end_time TEXT," +
        "session_ctrl_enable TEXT," +
        "session_length INTEGER," +
        "session_rest_length INTEGER," +
        "session_times INTEGER, " +
        "PRIMARY KEY (kid_id,day_name)" +       // composite primary key
        ");";
    db.execSQL(sql);

    // create kid record table
    sql = "CREATE TABLE IF NOT EXISTS [kid_appcount] (" +
        "[_id] long primary key," +
        "[kid_id] integer, " +
        "[app_name] text, " +
        "[begin] BIGINT, " +
        "[end] BIGINT" +
        ");";
    // _id is filled by AppCountDao with the session begin time, so two sessions starting in the
    // same millisecond clash on this key.
    db.execSQL(sql);

    // create settings table
    sql = "CREATE TABLE IF NOT EXISTS settings (" +
        "key TEXT PRIMARY KEY," +
        "value TEXT NOT NULL" +
        ");";
    // settings is a key/value store whose value cannot be null, so every write must supply one.
    db.execSQL(sql);

    // create url_suggestions table
    sql = "CREATE TABLE IF NOT EXISTS url_suggestions (" +
        "url TEXT, " +
        "title TEXT, " +
        "kid_id TEXT, " +
        "last_access_time BIGINT, " +
        "PRIMARY KEY (url, kid_id)" +
        ");";
    db.execSQL(sql);

    // create media table
    sql = "CREATE TABLE IF NOT EXISTS media (" +
        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
        "bucket_id TEXT," +
        "bucket_display_name TEXT," +
        "bucket_original_name TEXT," +
        "path TEXT," +
        "path_type TEXT" +
        ");";
    db.execSQL(sql);

    // create kid_media table
    sql = "CREATE TABLE IF NOT EXISTS kid_media(" +
        "kid_id TEXT," +
        "media_id TEXT," +
        "status TEXT, " +
        "PRIMARY KEY (kid_id,media_id)" +
        ");";
    db.execSQL(sql);

    // create app_category_files table
    sql = "CREATE TABLE IF NOT EXISTS app_category_files(" +
        "file_name TEXT PRIMARY KEY" +
        ");";
    db.execSQL(sql);

    // create default_app_category table
    sql = "CREATE TABLE IF NOT EXISTS default_app_category(" +
        "package_name TEXT PRIMARY KEY," +
        "category TEXT" +
        ");";
    db.execSQL(sql);

    // create kid_app_white_list table
    sql = "CREATE TABLE IF NOT EXISTS kid_app_white_list(" +
        "kid_id TEXT," +
        "package_name TEXT," +
        "status TEXT, " +
        "PRIMARY KEY (kid_id,package_name)" +
        ");";
    db.execSQL(sql);

    // create kid_apps_view view
    sql = "CREATE VIEW IF NOT EXISTS kid_apps_view AS " +
        "SELECT * FROM apps,kid_apps WHERE " +
        "(apps.entry = kid_apps.app_entry);";
    // The views join each link table to its detail table with SELECT *, so their columns are those
    // of both tables combined.
    db.execSQL(sql);

    // create kid_websites_view view
    sql = "CREATE VIEW IF NOT EXISTS kid_websites_view AS " +
        "SELECT * FROM websites,kid_websites WHERE " +
        "(websites._id = kid_websites.web_id);";
    db.execSQL(sql);

    // create kid_media_view
    sql = "CREATE VIEW IF NOT EXISTS kid_media_view AS " +
        "SELECT * FROM media,kid_media WHERE " +
        "(media._id = kid_media.media_id);";
    db.execSQL(sql);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.d(TAG, "onUpgrade...");
    // Each pass handles the step from version i to i+1. Upgrading from 3 to 6 runs cases 3, 4 and
    // 5 in order and skips steps already applied, so a step must never depend on a later one.
    for (int i = oldVersion; i < newVersion; i++) {
      switch (i) {
        case 1:
          try {
            // A failure here, such as the column already being present, is only printed, and the
            // step goes on to the media tables.
            db.execSQL("ALTER TABLE kid ADD COLUMN identification TEXT");
          } catch (Exception e1) {
            e1.printStackTrace();
          }

          // Mirrors the media tables and view in onCreate. Any error in this block is swallowed,
          // so the loop still moves on to the next version.
          try {
            // create media table
            String sql = "CREATE TABLE IF NOT EXISTS media (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "bucket_id TEXT," +
                "bucket_display_name TEXT," +
                "bucket_original_name TEXT," +
                "path TEXT," +
                "path_type TEXT" +
                ");";
            db.execSQL(sql);

            // create kid_media table
            sql = "CREATE TABLE IF NOT EXISTS kid_media(" +
                "kid_id TEXT," +
                "media_id TEXT," +
                "status TEXT, " +
                "PRIMARY KEY (kid_id,media_id)" +
                ");";
            db.execSQL(sql);

            // create kid_media_view
            sql = "CREATE VIEW IF NOT EXISTS kid_media_view AS " +
                "SELECT * FROM media,kid_media WHERE " +
                "(media._id = kid_media.media_id);";
            db.execSQL(sql);

          } catch (Exception e1) {
          }
          break;
        case 2:
          // create app_category_files table
          String sql = "CREATE TABLE IF NOT EXISTS app_category_files(" +
              "file_name TEXT PRIMARY KEY" +
              ");";
          // Unlike case 1, these statements are not wrapped, so an exception here ends onUpgrade.
          db.execSQL(sql);

          // create default_app_category table
          sql = "CREATE TABLE IF NOT EXISTS default_app_category(" +
              "package_name TEXT PRIMARY KEY," +
              "category TEXT" +
              ");";
          db.execSQL(sql);
          break;
        case 3:
          // sql was declared in case 2 and is still in scope here because all cases share one
          // switch block; here it is only reassigned.
          sql = "CREATE TABLE IF NOT EXISTS kid_apps_drag(" +
              "kid_id TEXT, " +
              "name TEXT, " +
              "md5 TEXT, " +
              "folder_name TEXT," +        // folder name
              "appiconurl TEXT," +
              "isfolder BLOB," +
              "app_classname TEXT," +
              "app_entry" +
              ");";
          db.execSQL(sql);

          // insert the default apps
          AppInfoDao appInfoDao = new AppInfoDao();
          // The default apps are built and inserted with the db passed in rather than through
          // getDatabase, because the helper is still in the middle of opening the database.
          List<AppInfo> mlistapp = appInfoDao.initAppDefault(db);
          appInfoDao.insert2(mlistapp, db);

          break;
        case 4:
          sql = "CREATE TABLE IF NOT EXISTS kid_app_white_list(" +
              "kid_id TEXT," +
              "package_name TEXT," +
              "status TEXT, " +
              "PRIMARY KEY (kid_id,package_name)" +
              ");";
          db.execSQL(sql);
          break;
        case 5: {
          // Built once, then given an ENABLE status for every existing kid before the single
          // insert. With no kids it is inserted with no statuses.
          AppInfo iwawagames = new AppInfo(
              "com.ralnoro.iwawa.iwawahome_lite/com.ralnoro.iwawa.iwawagames.ui.IWawaGameActivity",
              "",
              "frame/skin_default/ic_iwawagame.png", true, AppCategory.OTHER.toString(), "7", 0);
          appInfoDao = new AppInfoDao();
          List<Kid> listkids = appInfoDao.getKids(db);
          if (listkids != null && listkids.size() > 0) {
            for (Kid kids : listkids) {
              iwawagames.addOrAlterAuthStatus(kids.getId(), AccessStatus.ENABLE.toString());
            }
          }
          appInfoDao.insert(iwawagames, db);
        }
        break;
        case 6:
          try {
            // Sets the new_version preference through the static appContext, then rebuilds each
            // kid's drag layout. Any failure in this step, including inside KidAppsDao, is printed
            // and the upgrade still finishes.
            PreferenceUtils.setBool(appContext, "new_version", true);
            AppInfoDao aid = new AppInfoDao();
            List<Kid> ls = aid.getKids(db);
            KidAppsDao kadao = KidAppsDao.getKidAppsDao(appContext, this);
            // A null kid list skips the per-kid refresh.
            if (ls != null) {
              for (Kid kid : ls) {
                kadao.updataKidAppsDarg(db, kid.getId());
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
      }
    }
  }
}
