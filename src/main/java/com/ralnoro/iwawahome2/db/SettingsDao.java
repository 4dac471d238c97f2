package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.utils.DatabaseQueries;

import java.util.HashMap;
import java.util.Map;

public class SettingsDao {

	private Context context;
	private DatabaseHelper databaseHelper;

	public SettingsDao(Context context, DatabaseHelper databaseHelper) {
		this.context = context;
		this.databaseHelper = databaseHelper;
	}

	public boolean insert(String key, String value) {
		try {
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("value", value);

			databaseHelper.getDatabase(true).insertWithOnConflict(
					"settings", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean insert(HashMap<String, String> hashMap) {
		SQLiteDatabase database = databaseHelper.getDatabase(true);
		database.beginTransaction();
		try {
			for (Map.Entry<String, String> entry : hashMap.entrySet()) {
				insert(entry.getKey(), entry.getValue());
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			database.endTransaction();
		}

		return true;
	}

	public boolean update(String key, String value) {
		boolean isSuccess = true;
		try {
			String selection = "key = ?";
			String[] selectionArgs = { key };
			ContentValues values = new ContentValues();
			values.put("value", value);

			databaseHelper.getDatabase(true).update("settings", values,
					selection, selectionArgs);
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}

	public String query(String key) {
		String[] columns = { "value" };
		String selection = "key = ?";
		String[] selectionArgs = { key };
		return DatabaseQueries.stringForQuery(databaseHelper.getDatabase(false),
				"settings", columns, "value",
				selection, selectionArgs, null, null, null);
	}

	public int delete(String key) {
		String whereClause = "key = ?";
		String[] whereArgs = { key };

		return databaseHelper.getDatabase(true).delete("settings",
				whereClause, whereArgs);
	}
}
