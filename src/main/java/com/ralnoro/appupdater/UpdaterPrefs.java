/*
 * Reads go straight to the preferences file, while every write goes through the one Editor made in
 * the constructor, so a getter returns a staged value only after commit has run; putString, putInt
 * and the one-argument remove always stage, and the other writers commit at once only when
 * commitNow is true.
 */
package com.ralnoro.appupdater;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the app updater, kept in one private preferences file. Puts and removes without
 * commitNow are staged in the shared editor and go out with the next commit.
 */
public class UpdaterPrefs {
	private static final String PREFS_NAME = "app_updater_prefs";

	private final SharedPreferences prefs;
	/**
	 * Kept for the life of the object, so changes staged by several calls pile up in this one
	 * Editor and are written together by the next commit.
	 */
	private final SharedPreferences.Editor editor;

	public UpdaterPrefs(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public boolean contains(String key) {
		return prefs.contains(key);
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putLong(String key, long value, boolean commitNow) {
		editor.putLong(key, value);
		if (commitNow)
			commit();
	}

	public void putBoolean(String key, boolean value, boolean commitNow) {
		editor.putBoolean(key, value);
		if (commitNow)
			commit();
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
	}

	public void remove(String key, boolean commitNow) {
		editor.remove(key);
		if (commitNow)
			commit();
	}

	public void remove(String key) {
		editor.remove(key);
	}

	public void commit() {
		// Writes every change staged since the last commit, synchronously on the calling thread.
		editor.commit();
	}
}
