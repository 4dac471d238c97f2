package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.beans.BrowserHistoryItem;
import com.ralnoro.iwawahome2.utils.DatabaseQueries;

import java.util.ArrayList;
import java.util.List;

public class UrlSuggestionDao {

    private Context context;
    private DatabaseHelper databaseHelper;

    public UrlSuggestionDao(Context context, DatabaseHelper databaseHelper) {
        this.context = context;
        this.databaseHelper = databaseHelper;
    }

    /*
     * INSERT
     */
    public boolean insert(BrowserHistoryItem urlSuggestion) {
        try {
            ContentValues values = toContentValues(urlSuggestion);
            databaseHelper.getDatabase(true).insertWithOnConflict("url_suggestions",
                    null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean insert(List<BrowserHistoryItem> urlSuggestions) {
        SQLiteDatabase database = databaseHelper.getDatabase(true);
        database.beginTransaction();

        try {
            for (BrowserHistoryItem urlSuggestion : urlSuggestions) {
                insert(urlSuggestion);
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

    /*
     * UPDATE
     */
    public boolean update(BrowserHistoryItem urlSuggestion) {
        boolean isSuccess = true;
        try {
            ContentValues values = toContentValues(urlSuggestion);

            String whereClause = "url = ? AND " +
                    "kid_id = ?";
            String[] whereArgs = {
                    urlSuggestion.getUrl(), urlSuggestion.getKidId()};

            databaseHelper.getDatabase(true).update("url_suggestions", values,
                    whereClause, whereArgs);
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    /*
     * Query
     */
    public BrowserHistoryItem query(String url, String kidId) {
        String selection = "url = ? AND " +
                "kid_id = ?";
        String[] selectionArgs = {url, kidId};

        return toUrlSuggestion(DatabaseQueries.queryFirstRow(databaseHelper.getDatabase(
                false), "url_suggestions", null, selection, selectionArgs, null,
                null, null));
    }

    public List<BrowserHistoryItem> query(String kidId) {
        return queryList("url_suggestions", null, "kid_id" +
                " = ?", new String[]{kidId});
    }

    /*
     * Delete
     */
    //删除建议库中某一条目，地址=url,kid_id=kid1
    public int delete(BrowserHistoryItem urlSuggestion) {
        String whereClause = "kid_id = ? AND " +
                "url = ?";
        String[] whereArgs = {
                urlSuggestion.getKidId(), urlSuggestion.getUrl()};

        return databaseHelper.getDatabase(true).delete("url_suggestions", whereClause,
                whereArgs);
    }

    //删除建议库中所有条目，kid_id=kid1
    public int delete(String kidId) {
        String whereClause = "kid_id = ?";
        String[] whereArgs = {kidId};

        return databaseHelper.getDatabase(true).delete("url_suggestions", whereClause,
                whereArgs);
    }

    /*
     * Query rows, newest access first, and convert them to beans
     */
    private List<BrowserHistoryItem> queryList(String tableName, String[] columns,
            String selection, String[] selectionArgs) {

        List<BrowserHistoryItem> urlSuggestions = null;
        List<ContentValues> urlsList = DatabaseQueries.query(databaseHelper.getDatabase(
                false), tableName, columns, selection, selectionArgs, null, null,
                "last_access_time DESC");
        if (urlsList != null && urlsList.size() > 0) {
            urlSuggestions = new ArrayList<BrowserHistoryItem>();
            //取出所有的URL
            for (ContentValues values : urlsList) {
                urlSuggestions.add(toUrlSuggestion(values));
            }
        }
        return urlSuggestions;
    }

    private BrowserHistoryItem toUrlSuggestion(ContentValues values) {
        BrowserHistoryItem urlSuggestion = null;
        if (values != null) {
            urlSuggestion = new BrowserHistoryItem();
            urlSuggestion.setUrl(
                    values.getAsString("url"));
            urlSuggestion.setTitle(
                    values.getAsString("title"));
            urlSuggestion.setKidId(
                    values.getAsString("kid_id"));
            urlSuggestion.setLastAccessTime(
                    values.getAsLong("last_access_time"));
        }
        return urlSuggestion;
    }

    private ContentValues toContentValues(BrowserHistoryItem urlSuggestion) {
        ContentValues values = new ContentValues();
        values.put("url",
                urlSuggestion.getUrl());
        values.put("title",
                urlSuggestion.getTitle());
        values.put("kid_id",
                urlSuggestion.getKidId());
        values.put("last_access_time",
                urlSuggestion.getLastAccessTime());
        return values;
    }
}
