/*
 * Stores website favorites in the "websites" table of the database DatabaseHelper opens, reads
 * them back as Favorite beans, and hands the per-kid authorisation rows to KidWebsiteDao. Writes
 * go through toContentValues and reads through toBean, so the column names "_id", "name", "url",
 * "thumbnail" and "favicon" must match on both sides. The batch insert looks each favorite up by
 * name and url first, so it inserts new ones and updates existing ones. Reads that need kid
 * statuses either use "kid_websites_view" or ask KidWebsiteDao once per website.
 */
package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.beans.Favorite;
import com.ralnoro.iwawahome2.utils.DatabaseQueries;

import java.util.ArrayList;
import java.util.List;

public class WebsiteDao {

    private Context context;
    private DatabaseHelper dbHelper;
    /**
     * Built in the constructor from the same context and helper; receives the authorised-kid lists
     * keyed by website id.
     */
    private KidWebsiteDao kidsDao;

    public WebsiteDao(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
        kidsDao = new KidWebsiteDao(context, dbHelper);
    }

    /**
     * Returns the new row id as text, or DatabaseManager.defaultLongId as text if anything
     * throws or the kid rows fail, which rolls the row back. Kid rows are written only when the
     * insert gave an id other than defaultLongId and the favorite has at least one authorised kid.
     */
    public String insert(Favorite favorite) {

        SQLiteDatabase db = dbHelper.getDatabase(true);
        db.beginTransaction();
        String id;
        try {
            long longId = db.insert("websites", null, toContentValues(favorite));
            id = String.valueOf(longId);
            if (longId != DatabaseManager.defaultLongId && favorite.getAuthKids().size() > 0
                    && !kidsDao.insert(id, favorite.getAuthKids())) {
                return String.valueOf(DatabaseManager.defaultLongId);
            }
            // Success is marked only after both the row and its kid rows are written; an exception
            // skips this line, so endTransaction rolls both back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            id = String.valueOf(DatabaseManager.defaultLongId);
            e.printStackTrace();
            return id;
        } finally {
            db.endTransaction();
        }
        return id;
    }

    /**
     * Returns ids in input order: a new id for each inserted favorite and the found id for each
     * updated one. For example, a new favorite A and a stored favorite B with id "7" give [A's new
     * id, "7"]. Any exception or failed row clears the list, so failure returns an empty list,
     * never a partial one.
     */
    public List<String> insert(List<Favorite> favorites) {

        List<String> ids = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getDatabase(true);
        db.beginTransaction();
        try {
            for (Favorite favorite : favorites) {
                String id = getId(favorite.getName(), favorite.getUrl());
                if (id == null) {
                    // insert(Favorite) begins its own transaction, which SQLiteDatabase nests
                    // inside the one begun above.
                    id = insert(favorite);
                } else {
                    favorite.setId(id);
                    if (!update(favorite)) {
                        id = String.valueOf(DatabaseManager.defaultLongId);
                    }
                }
                if (id.equals(String.valueOf(DatabaseManager.defaultLongId))) {
                    ids.clear();
                    return ids;
                }
                ids.add(id);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ids.clear();
            e.printStackTrace();
            return ids;
        } finally {
            db.endTransaction();
        }
        return ids;
    }

    /**
     * Runs without its own transaction. Returns false only when something throws or the kid rows
     * fail; an update that matches no row still returns true.
     */
    public boolean update(Favorite favorite) {

        boolean flag = true;
        try {
            ContentValues values = toContentValues(favorite);
            String[] whereArgs = new String[]{favorite.getId()};
            SQLiteDatabase db = dbHelper.getDatabase(true);
            db.update("websites", values, "_id = ?", whereArgs);
            if (favorite.getAuthKids().size() > 0) {
                flag = kidsDao.insert(favorite.getId(), favorite.getAuthKids());
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * Does the same per-row work as update(Favorite) inside one transaction, so one exception
     * rolls back every row and returns false.
     */
    public boolean update(List<Favorite> favorites) {

        SQLiteDatabase db = dbHelper.getDatabase(true);
        db.beginTransaction();
        try {
            for (Favorite favorite : favorites) {
                ContentValues values = toContentValues(favorite);
                String[] whereArgs = new String[]{favorite.getId()};
                db.update("websites", values, "_id = ?", whereArgs);
                if (favorite.getAuthKids().size() > 0
                        && !kidsDao.insert(favorite.getId(), favorite.getAuthKids())) {
                    return false;
                }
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

    /**
     * Without kids, reads the first "websites" row with this id. With kids, reads every matching
     * row of "kid_websites_view", builds the bean from the first row and adds each row's kid_id
     * and status. For example, three view rows for id "5" yield one Favorite with three kid
     * statuses. A null query result gives null.
     */
    public Favorite query(String id, boolean withKids) {

        Favorite favorite = null;

        if (!withKids) {
            SQLiteDatabase db = dbHelper.getDatabase(false);
            String[] whereArgs = new String[]{id};
            favorite = toBean(DatabaseQueries.queryFirstRow(db, "websites", null,
                    "_id = ?", whereArgs, null, null, null));
        } else {
            SQLiteDatabase db = dbHelper.getDatabase(false);
            String[] whereArgs = new String[]{id};
            List<ContentValues> result = DatabaseQueries.query(db, "kid_websites_view",
                    null, "_id = ?", whereArgs, null, null, null);

            if (result != null) {
                favorite = toBean(result.get(0));
                for (ContentValues map : result) {
                    favorite.addOrAlterAuthStatus(map.getAsString("kid_id"), map.getAsString("status"));
                }
            }
        }

        return favorite;

    }

    /**
     * With withAuthKids true, each website costs one extra kidsDao lookup.
     */
    public List<Favorite> getWebsites(boolean withAuthKids) {

        SQLiteDatabase db = dbHelper.getDatabase(false);
        return toBeanList(DatabaseQueries.query(db, "websites", null, null, null, null, null, null), withAuthKids);

    }

    /**
     * insert(List) treats a null result as meaning no row has both this name and url.
     */
    public String getId(String name, String url) {

        SQLiteDatabase db = dbHelper.getDatabase(false);
        String[] columns = new String[]{"_id"};
        String[] args = new String[]{name, url};
        return DatabaseQueries.stringForQuery(db, "websites", columns, "_id",
                "name = ? AND url = ?", args, null, null, null);
    }

    public int delete(String id) {

        SQLiteDatabase db = dbHelper.getDatabase(true);
        String[] whereArgs = new String[]{id};
        return db.delete("websites", "_id = ?", whereArgs);
    }

    /**
     * Returns null, not an empty list, when the query result is null.
     */
    private List<Favorite> toBeanList(List<ContentValues> result, boolean withAuthKids) {
        List<Favorite> favorites = null;
        if (result != null) {
            favorites = new ArrayList<>();
            Favorite favorite;
            for (ContentValues r : result) {
                favorite = toBean(r);
                favorites.add(favorite);
                if (withAuthKids) {
                    favorite.setAuthKids(kidsDao.getAuthKids(favorite.getId()));
                }
            }
        }
        return favorites;
    }

    private Favorite toBean(ContentValues values) {
        Favorite favorite = null;
        if (values != null) {
            favorite = new Favorite();
            favorite.setId(values.getAsString("_id"));
            favorite.setName(values.getAsString("name"));
            favorite.setUrl(values.getAsString("url"));
            favorite.setThumbnail(values.getAsString("thumbnail"));
            favorite.setFacicon(values.getAsString("favicon"));
        }
        return favorite;
    }

    /**
     * _id is included, so inserts and updates write whatever id the favorite holds.
     */
    private ContentValues toContentValues(Favorite favorite) {

        ContentValues value = new ContentValues();

        value.put("_id", favorite.getId());
        value.put("name", favorite.getName());
        value.put("url", favorite.getUrl());
        value.put("thumbnail", favorite.getThumbnail());
        value.put("favicon", favorite.getFacicon());

        return value;
    }
}
