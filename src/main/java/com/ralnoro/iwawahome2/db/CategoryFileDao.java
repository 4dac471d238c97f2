/*
 * Keeps a set of file names in the app_category_files table. One call records a name, another
 * checks whether it is there, another removes it, and getFiles lists them all. Writes go through
 * getDatabase(true) and reads through getDatabase(false) on the shared DatabaseHelper, and no call
 * here opens a transaction.
 */
package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.utils.DatabaseQueries;

import java.util.ArrayList;
import java.util.List;

public class CategoryFileDao {
    private Context context;
    private DatabaseHelper dbHelper;
    public CategoryFileDao(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    public boolean insert(String file_name) {
        try {
            ContentValues values = new ContentValues();
            values.put("file_name", file_name);
            // CONFLICT_REPLACE means a row that clashes with a uniqueness constraint is replaced
            // rather than rejected, so recording the same name twice does not throw.
            dbHelper.getDatabase(true).insertWithOnConflict("app_category_files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isFileExist(String fileName) {
        String[] columns = {"file_name"};
        String selection = "file_name = ?";
        String selectionArgs[] = {fileName};
        String s = DatabaseQueries.stringForQuery(dbHelper.getDatabase(false),
                "app_category_files", columns, "file_name", selection, selectionArgs, null, null, null);
        // Existence rests only on whether the single-column lookup came back non-null.
        return (s != null);
    }

    public int delete(String packageName) {
        String[] selectionArgs = {packageName};
        return dbHelper.getDatabase(true).delete("app_category_files", "file_name = ?", selectionArgs);
    }

    public List<String> getFiles() {
        List<String> files = null;
        List<ContentValues> result = DatabaseQueries.query(
                dbHelper.getDatabase(false), "app_category_files",
                null, null, null, null, null, null);
        // A null query result gives back null, not an empty list, so callers must check for it.
        if (result != null) {
            files = new ArrayList<>();
            for (ContentValues values : result) {
                String apk = values.getAsString("file_name");
                files.add(apk);
            }
        }
        return files;
    }
}
