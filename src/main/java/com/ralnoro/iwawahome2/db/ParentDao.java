/*
 * Reads and writes rows of the parent table through DatabaseHelper, turning Account beans into
 * ContentValues for writes and query rows back into Account beans for reads. Writes use
 * getDatabase(true) and reads use getDatabase(false). The language and password update methods
 * first call getId() to find the row they change, so they depend on a parent row already existing,
 * normally one made by insert. Each write method catches exceptions, prints the stack trace and
 * reports failure only through its return value.
 */
package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.ralnoro.iwawahome2.beans.Account;
import com.ralnoro.iwawahome2.utils.DatabaseQueries;

public class ParentDao {
	private Context context;
	private DatabaseHelper databaseHelper;

	public ParentDao(Context context, DatabaseHelper databaseHelper) {
		this.context = context;
		this.databaseHelper = databaseHelper;
	}

	/*
	 * INSERT
	 */
	public String insert(Account parent) {
		// Starts at DatabaseManager.defaultLongId, so if anything throws, that value comes back as
		// text; an insert that fails without throwing returns the -1 from SQLiteDatabase.insert
		// instead.
		long parentId = DatabaseManager.defaultLongId;
		try {
			ContentValues values = toContentValues(parent);
			// The row id SQLite assigns becomes the parent id, because toContentValues never puts
			// _id into the values.
			parentId = databaseHelper.getDatabase(true).insert("parent", null,
					values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return String.valueOf(parentId);
	}

	/*
	 * UPDATE
	 */
	public boolean update(Account parent) {
		// Stays true whenever no exception is thrown, even when no row has the given _id and
		// nothing changes.
		boolean isSuccess = true;
		try {
			ContentValues values = toContentValues(parent);
			String selection = "_id = ?";
			// The row is matched by the bean's id, and since the values leave out _id, the id
			// itself is never rewritten.
			String[] selectionArgs = { parent.getId() };
			databaseHelper.getDatabase(true).update("parent", values, selection,
					selectionArgs);
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}

	/*
	 * QUERY
	 */
	public Account query(String parentId) {
		Account parent = null;
		String selection = "_id = ?";
		String[] selectionArgs = { parentId };
		// toParent turns a null row into null, so an id with no row gives a null Account.
		parent = toParent(DatabaseQueries.queryFirstRow(databaseHelper.getDatabase(false),
				"parent", null, selection, selectionArgs, null, null,
				null));
		return parent;
	}

	/*
	 * ID
	 */
	public String getId() {
		// No selection is passed, so the _id is read from the parent table as a whole;
		// updateLanguage, updateLoginPassword and updateSuperPassword use this value to pick the
		// row they change.
		String[] columns = { "_id" };
		return DatabaseQueries.stringForQuery(databaseHelper.getDatabase(false), "parent",
				columns, "_id", null, null, null, null,
				null);
	}

	public String getId(String firstName) {
		String[] columns = { "_id" };
		String selection = "first_name = ?";
		String[] selectionArgs = { firstName };
		return DatabaseQueries.stringForQuery(databaseHelper.getDatabase(false), "parent",
				columns, "_id", selection, selectionArgs,
				null, null, null);
	}

	/**
	 * Each of the three name columns must equal its own argument for a row to match.
	 */
	public String getId(String firstName, String middleName, String lastName) {
		String[] columns = { "_id" };
		String selection = "first_name = ? AND "
				+ "middle_name = ? AND "
				+ "last_name = ?";
		String[] selectionArgs = { firstName, middleName, lastName };
		return DatabaseQueries.stringForQuery(databaseHelper.getDatabase(false), "parent",
				columns, "_id", selection, selectionArgs,
				null, null, null);
	}

	/*
	 * LANGUAGE
	 */
	public String getLanguage() {
		String[] columns = { "language" };
		return DatabaseQueries.stringForQuery(databaseHelper.getDatabase(false), "parent",
				columns, "language", null, null,
				null, null, null);
	}

	public boolean updateLanguage(String language) {
		boolean isSuccess = true;
		try {
			// Looks up the row id first, so only the row that getId() reports gets the new
			// language.
			String[] selectionArgs = { getId() };
			ContentValues values = new ContentValues();
			values.put("language", language);
			databaseHelper.getDatabase(true).update("parent", values, "_id = ?",
					selectionArgs);
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}

	/*
	 * LOGIN PASSWORD
	 */
	public String getLoginPassword() {
		String[] columns = { "longin_password" };
		return DatabaseQueries.stringForQuery(databaseHelper.getDatabase(false), "parent",
				columns, "longin_password", null, null,
				null, null, null);
	}

	public boolean updateLoginPassword(String loginPassword) {
		boolean isSuccess = true;
		try {
			// Same pattern as updateLanguage: the id comes from getId() and only the
			// longin_password column is written.
			String[] selectionArgs = { getId() };
			ContentValues values = new ContentValues();
			values.put("longin_password", loginPassword);
			databaseHelper.getDatabase(true).update("parent", values, "_id = ?",
					selectionArgs);
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}

	/*
	 * SUPER PASSWORD
	 */
	public String getSuperPassword() {
		String[] columns = { "super_password" };
		return DatabaseQueries.stringForQuery(databaseHelper.getDatabase(false), "parent",
				columns, "super_password", null, null,
				null, null, null);
	}

	public boolean updateSuperPassword(String superPassword) {
		boolean isSuccess = true;
		try {
			// Same pattern again, writing only super_password on the row getId() reports.
			String[] selectionArgs = { getId() };
			ContentValues values = new ContentValues();
			values.put("super_password", superPassword);
			databaseHelper.getDatabase(true).update("parent", values, "_id = ?",
					selectionArgs);
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}

	/*
	 * COUNT
	 */
	public long getCount() {
		// DatabaseUtils.queryNumEntries counts every row of parent, with no filter.
		return DatabaseUtils.queryNumEntries(databaseHelper.getDatabase(false), "parent");
	}

	/*
	 * Convert ContentValues To Bean
	 */
	private Account toParent(ContentValues values) {
		// A null row yields null rather than an empty Account, so missing query results pass
		// through as null.
		Account parent = null;
		if (values != null) {
			parent = new Account();
			parent.setId(values.getAsString("_id"));
			parent.setFirstName(values
					.getAsString("first_name"));
			parent.setMiddleName(values
					.getAsString("middle_name"));
			parent.setLastName(values.getAsString("last_name"));
			parent.setEmail(values.getAsString("email"));
			parent.setLanguage(values.getAsString("language"));
			parent.setLoginPassword(values
					.getAsString("longin_password"));
			parent.setSuperPassword(values
					.getAsString("super_password"));
		}
		return parent;
	}

	/**
	 * Holds every Account field except the id, so insert lets SQLite choose _id and update keeps
	 * the existing one.
	 */
	private ContentValues toContentValues(Account parent) {
		ContentValues values = new ContentValues();
		values.put("first_name", parent.getFirstName());
		values.put("middle_name", parent.getMiddleName());
		values.put("last_name", parent.getLastName());
		values.put("email", parent.getEmail());
		values.put("language", parent.getLanguage());
		values.put("longin_password",
				parent.getLoginPassword());
		values.put("super_password",
				parent.getSuperPassword());
		return values;
	}

}
