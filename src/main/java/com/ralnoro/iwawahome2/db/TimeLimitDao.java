/*
 * Stores ScheduleRule rows in the time_limit table, one per kid and day, converting beans to
 * ContentValues for writes and query rows back to beans for reads. The pair of kid id and day name
 * is the filter used by the updates, the single-row query and the two-argument delete. The batch
 * insert and batch update each run inside one transaction, so a failure part way through leaves
 * none of that batch's changes. The two enable flags are written as text through String.valueOf
 * and read back with getAsBoolean.
 */
package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.beans.ScheduleRule;
import com.ralnoro.iwawahome2.utils.DatabaseQueries;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeLimitDao {
	private Context context;
	private DatabaseHelper databaseHelper;

	public TimeLimitDao(Context context, DatabaseHelper databaseHelper) {
		this.context = context;
		this.databaseHelper = databaseHelper;
	}

	/*
	 * Insert
	 */
	public boolean insert(ScheduleRule timeLimit) {
		try {
			ContentValues values = toContentValues(timeLimit);
			// CONFLICT_REPLACE makes SQLite delete any existing row that clashes with the new one
			// on a unique or primary key constraint before inserting, so a repeated rule replaces
			// the old row instead of failing.
			databaseHelper.getDatabase(true).insertWithOnConflict("time_limit", null,
					values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean insert(String kidId,
			HashMap<String, ScheduleRule> timeLimitList) {
		SQLiteDatabase database = databaseHelper.getDatabase(true);
		database.beginTransaction();
		try {
			for (Map.Entry<String, ScheduleRule> entry : timeLimitList
					.entrySet()) {
				ScheduleRule timeLimit = entry.getValue();
				// Map keys are ignored; each value is stamped with kidId before it is written,
				// which also changes the caller's ScheduleRule objects.
				timeLimit.setKidId(kidId);

				database.insertWithOnConflict("time_limit", null,
						toContentValues(timeLimit),
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			// Reached only after every row went in; if any insert throws, this is skipped and
			// endTransaction rolls back the whole batch.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// Runs on success and on failure, so the transaction is always closed, committed or
			// rolled back, before the method returns true or false.
			database.endTransaction();
		}
		return true;
	}

	/*
	 * Update
	 */
	public boolean update(ScheduleRule timeLimit) {
		// Stays true whenever no exception is thrown, even if no row matched the kid and day.
		boolean isSuccess = true;
		try {
			ContentValues values = toContentValues(timeLimit);

			String whereClause = "kid_id = ? AND "
					+ "day_name = ?";
			String[] whereArgs = { timeLimit.getKidId(),
					timeLimit.getDayName() };

			databaseHelper.getDatabase(true).update("time_limit", values,
					whereClause, whereArgs);
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Unlike the batch insert, each rule keeps its own kid id, so one call can touch several kids;
	 * the map keys are not used.
	 */
	public boolean update(HashMap<String, ScheduleRule> timeLimitList) {
		SQLiteDatabase database = databaseHelper.getDatabase(true);
		database.beginTransaction();
		try {
			for (Map.Entry<String, ScheduleRule> entry : timeLimitList
					.entrySet()) {
				ScheduleRule timeLimit = entry.getValue();

				ContentValues values = toContentValues(timeLimit);
				String whereClause = "kid_id"
						+ " = ? AND " + "day_name"
						+ " = ?";
				String[] whereArgs = { timeLimit.getKidId(),
						timeLimit.getDayName() };
				database.update("time_limit", values, whereClause, whereArgs);
			}
			// As in the batch insert, reaching this line commits all the updates together, and an
			// exception rolls every one of them back.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			database.endTransaction();
		}
		return true;
	}

	/*
	 * Query
	 */

	public HashMap<String, ScheduleRule> query(String kidId) {
		// Stays null rather than becoming an empty map when the kid has no rows, so callers must
		// test for null.
		HashMap<String, ScheduleRule> timeLimitList = null;
		String selection = "kid_id = ?";
		String[] selectionArgs = { kidId };

		List<ContentValues> timeLimits = DatabaseQueries.query(databaseHelper.getDatabase(
				false), "time_limit", null, selection, selectionArgs, null, null,
				null);
		if (timeLimits != null && timeLimits.size() != 0) {
			timeLimitList = new HashMap<String, ScheduleRule>();
			for (ContentValues values : timeLimits) {
				ScheduleRule timeLimit = toTimeLimit(values);
				// Keyed by day name, so if two rows for this kid share a day, the later row in the
				// result replaces the earlier one.
				timeLimitList.put(timeLimit.getDayName(), timeLimit);
			}
		}

		return timeLimitList;
	}

	public ScheduleRule query(String kidId, String dayName) {
		String selection = "kid_id = ? AND "
				+ "day_name = ?";
		String[] selectionArgs = { kidId, dayName };

		// toTimeLimit maps a null row to null, so a kid and day pair with no row returns null.
		return toTimeLimit(DatabaseQueries.queryFirstRow(databaseHelper.getDatabase(false),
				"time_limit", null, selection, selectionArgs, null, null,
				null));
	}

	/*
	 * Delete
	 */
	public int delete(String kidId) {
		String whereClause = "kid_id = ?";
		String[] whereArgs = { kidId };

		// Returns the number of rows removed, which is 0 when the kid has none.
		return databaseHelper.getDatabase(true).delete("time_limit", whereClause,
				whereArgs);
	}

	public int delete(String kidId, String dayName) {
		String whereClause = "kid_id = ? AND "
				+ "day_name = ?";
		String[] whereArgs = { kidId, dayName };

		return databaseHelper.getDatabase(true).delete("time_limit", whereClause,
				whereArgs);
	}

	/*
	 * Convert ContentValues To Bean
	 */
	private ScheduleRule toTimeLimit(ContentValues values) {
		ScheduleRule timeLimit = null;
		if (values != null) {
			timeLimit = new ScheduleRule();
			timeLimit.setKidId(values
					.getAsString("kid_id"));
			timeLimit.setDayName(values
					.getAsString("day_name"));
			timeLimit.setCtrlMode(values
					.getAsString("ctrl_mode"));
			// Each flag is read back with getAsBoolean from the text that toContentValues wrote.
			timeLimit.setGlobalCtrlEnable(values
					.getAsBoolean("global_ctrl_enable"));
			timeLimit.setStartTime(values.getAsString("start_time"));
			timeLimit.setEndTime(values.getAsString("end_time"));
			timeLimit.setSessionCtrlEnable(values
					.getAsBoolean("session_ctrl_enable"));
			timeLimit.setSessionLength(values
					.getAsInteger("session_length"));
			timeLimit.setSessionRestLength(values
					.getAsInteger("session_rest_length"));
			timeLimit.setSessionTimes(values
					.getAsInteger("session_times"));
		}
		return timeLimit;
	}

	private ContentValues toContentValues(ScheduleRule timeLimit) {
		ContentValues values = new ContentValues();
		values.put("kid_id", timeLimit.getKidId());
		values.put("day_name", timeLimit.getDayName());
		values.put("ctrl_mode", timeLimit.getCtrlMode());
		values.put("global_ctrl_enable",
				String.valueOf(timeLimit.getGlobalCtrlEnable()));
		values.put("start_time", timeLimit.getStartTime());
		values.put("end_time", timeLimit.getEndTime());
		values.put("session_ctrl_enable",
				String.valueOf(timeLimit.getSessionCtrlEnable()));
		values.put("session_length",
				timeLimit.getSessionLength());
		values.put("session_rest_length",
				timeLimit.getSessionRestLength());
		values.put("session_times",
				timeLimit.getSessionTimes());

		return values;
	}
}
