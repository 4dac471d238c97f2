/*
 * Query helpers for the DAOs. Rows come back as ContentValues (BLOB columns as byte[], everything
 * else as text); query returns null rather than an empty list when no row matches, and every
 * cursor is closed before returning.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DatabaseQueries {

    public static List<ContentValues> query(SQLiteDatabase db, String table, String[] columns,
            String selection, String[] selectionArgs, String groupBy, String having,
            String orderBy) {
        List<ContentValues> rows = null;
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        try {
            while (cursor.moveToNext()) {
                if (rows == null) {
                    rows = new ArrayList<ContentValues>();
                }
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                rows.add(values);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    public static ContentValues queryFirstRow(SQLiteDatabase db, String table, String[] columns,
            String selection, String[] selectionArgs, String groupBy, String having,
            String orderBy) {
        ContentValues values = null;
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        try {
            if (cursor.moveToFirst()) {
                values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /**
     * The text of column in the first matching row; null when no row matches or the value is NULL.
     */
    public static String stringForQuery(SQLiteDatabase db, String table, String[] columns,
            String column, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy) {
        ContentValues values = queryFirstRow(db, table, columns, selection, selectionArgs,
                groupBy, having, orderBy);
        return values == null ? null : values.getAsString(column);
    }

    /**
     * The number in column of the first matching row; 0 when no row matches or the value is NULL.
     */
    public static long longForQuery(SQLiteDatabase db, String table, String[] columns,
            String column, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy) {
        String value = stringForQuery(db, table, columns, column, selection, selectionArgs,
                groupBy, having, orderBy);
        return value == null ? 0 : Long.parseLong(value);
    }
}
