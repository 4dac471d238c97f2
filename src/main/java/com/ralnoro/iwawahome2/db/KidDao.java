/*
 * Maps Kid beans to and from rows of the kid table. Writes use dbHelper.getDatabase(true) and
 * reads use getDatabase(false). toValues and toKid are the only converters, and they share two
 * encodings: is_active is stored as the text TRUE or FALSE, and background holds the background
 * name and the theme selection joined by a colon. Most single-field methods read or write one
 * column of the row with a given _id, and writers turn any exception into a false result.
 * setActiveKid clears every active flag before setting one, and one update overload writes to the
 * kid_apps_drag table instead of kid.
 */
package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.utils.DatabaseQueries;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * kid表操作
 */
public class KidDao {

    private Context context;
    /**
     * Every write in this class passes true to getDatabase and every read passes false.
     */
    private DatabaseHelper dbHelper;

    public KidDao(Context context, DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    /**
     * toValues never puts _id, so the database assigns the key and its row id comes back as text.
     * SQLiteDatabase.insert reports a failed insert as -1. If toValues or the call throws, the
     * text of DatabaseManager.defaultLongId is returned instead.
     */
    public String insert(Kid kid) {
        long id = DatabaseManager.defaultLongId;
        try {
            ContentValues values = toValues(kid);
            id = dbHelper.getDatabase(true).insert("kid", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(id);
    }

    /**
     * Overwrites every column toValues writes on the row whose _id equals kid.getId(). The
     * affected-row count is not checked, so an id that matches no row still gives true; false
     * comes only from an exception.
     */
    public boolean update(Kid kid) {
        boolean success = true;
        try {
            ContentValues contentValues = toValues(kid);
            String[] whereArgs = new String[1];
            whereArgs[0] = kid.getId();
            dbHelper.getDatabase(true).update("kid", contentValues,
                    "_id = ?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Sets folder_name on the kid_apps_drag rows for this kid's id and the given md5. No other
     * field of the Kid is used.
     */
    public boolean update(Kid kid, String folder, String md5) {
        boolean success = true;
        try {
            ContentValues contentValues = folderValues(folder);
            String[] whereArgs = new String[2];
            whereArgs[0] = kid.getId();
            whereArgs[1] = md5;
            dbHelper.getDatabase(true).update("kid_apps_drag", contentValues,
                    "kid_id = ? AND md5 = ? ", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * setTransactionSuccessful is reached only if every update returns without throwing, so
     * endTransaction in finally either commits all rows or rolls them all back. An empty list
     * commits nothing and returns true.
     */
    public boolean update(List<Kid> kids) {

        SQLiteDatabase db = dbHelper.getDatabase(true);
        db.beginTransaction();
        try {

            for (Kid kid : kids) {

                ContentValues contentValues = toValues(kid);
                String[] whereArgs = new String[1];
                whereArgs[0] = kid.getId();
                db.update("kid", contentValues, "_id = ?",
                        whereArgs);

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
     * toKid returns null when it is given no values, so a missing row comes back as null rather
     * than an empty Kid.
     */
    public Kid query(String id) {
        String[] whereArgs = new String[1];
        whereArgs[0] = id;
        ContentValues values = DatabaseQueries.queryFirstRow(dbHelper.getDatabase(false),
                "kid", null, "_id = ?",
                whereArgs, null, null, null);
        return toKid(values);
    }

    /**
     * Matches on first_name alone, so when several kids share it only the first row the query
     * returns is used.
     */
    public Kid queryByName(String firstName) {
        String[] whereArgs = new String[1];
        whereArgs[0] = firstName;
        ContentValues values = DatabaseQueries.queryFirstRow(dbHelper.getDatabase(false),
                "kid", null, "first_name = ?",
                whereArgs, null, null, null);
        return toKid(values);
    }

    /**
     * All three name parts must match exactly and are bound as parameters rather than joined into
     * the SQL.
     */
    public Kid queryByName(String firstName, String middleName, String lastName) {
        String[] whereArgs = new String[3];
        whereArgs[0] = firstName;
        whereArgs[1] = middleName;
        whereArgs[2] = lastName;
        ContentValues values = DatabaseQueries.queryFirstRow(dbHelper.getDatabase(false),
                "kid", null, "first_name = ? AND middle_name = ? AND last_name = ?",
                whereArgs, null, null, null);
        return toKid(values);
    }

    /**
     * Finds the row whose is_active text is TRUE, the form written by toValues and setActiveKid.
     */
    public Kid getActiveKid() {
        ContentValues values = DatabaseQueries.queryFirstRow(dbHelper.getDatabase(false),
                "kid", null, "is_active = 'TRUE'", null, "is_active = 'TRUE'",
                "is_active = 'TRUE'", null);
        return toKid(values);
    }

    /**
     * Builds one Kid per row of the whole table, in query order. The result is null, not an empty
     * list, only when DatabaseQueries.query returns null.
     */
    public List<Kid> getKids() {
        List<Kid> kids = null;
        List<ContentValues> valuesList = DatabaseQueries.query(dbHelper.getDatabase(false),
                "kid", null, null, null, null, null, null);
        if (valuesList != null) {
            kids = new ArrayList<Kid>();
            for (ContentValues values : valuesList) {
                kids.add(toKid(values));
            }
        }
        return kids;
    }

    /**
     * Returns how many rows were removed, 0 when no row has this _id. Only the kid table is
     * touched.
     */
    public int delete(String id) {
        String[] whereArgs = new String[1];
        whereArgs[0] = id;
        return dbHelper.getDatabase(true).delete("kid",
                "_id = ?", whereArgs);
    }

    /**
     * Removes every kid with this first name, whatever its middle and last names are.
     */
    public int deleteByName(String firstName) {
        String[] whereArgs = new String[1];
        whereArgs[0] = firstName;
        return dbHelper.getDatabase(true).delete("kid",
                "first_name = ?", whereArgs);
    }

    public int deleteByName(String firstName, String middleName, String lastName) {
        String[] whereArgs = new String[3];
        whereArgs[0] = firstName;
        whereArgs[1] = middleName;
        whereArgs[2] = lastName;
        return dbHelper.getDatabase(true).delete("kid",
                "first_name = ? AND middle_name = ? AND last_name = ?", whereArgs);
    }

    /**
     * The first update sets FALSE on every row that is TRUE. The second put replaces that value in
     * the same ContentValues, so the second update sets TRUE only on the row with this _id.
     * Example: A is TRUE and B is FALSE; setActiveKid(B) leaves A FALSE and B TRUE. An id that
     * matches no row leaves no kid active and still returns true.
     */
    public boolean setActiveKid(String id) {
        boolean success = true;
        try {
            SQLiteDatabase database = dbHelper.getDatabase(true);
            ContentValues values = new ContentValues();
            values.put("is_active", "FALSE");
            database.update("kid", values, "is_active = 'TRUE'",
                    null);
            values.put("is_active", "TRUE");
            String[] whereArgs = new String[1];
            whereArgs[0] = id;
            database.update("kid", values, "_id = ?",
                    whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Returns the _id of the row whose is_active text is TRUE, read as a string.
     */
    public String getActiveKidId() {
        String id;
        String[] columns = new String[1];
        columns[0] = "_id";
        id = DatabaseQueries.stringForQuery(dbHelper.getDatabase(false), "kid",
                columns, "_id",
                "is_active = 'TRUE'", null, null, null, null);
        return id;
    }

    /**
     * Writes the text as given, without the colon and theme selection that toValues appends. toKid
     * later takes the part before the first colon as the background and reads a theme selection
     * only if a colon is present.
     */
    public boolean updateBackground(String id, String kidBackground) {
        boolean success = true;
        try {

            String[] whereArgs = new String[1];
            whereArgs[0] = id;

            ContentValues values = new ContentValues();
            values.put("background", kidBackground);

            dbHelper.getDatabase(true).update("kid", values, "_id = ?", whereArgs);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Returns the stored text unsplit, so it can include the ':' and theme selection suffix that
     * toKid strips.
     */
    public String getBackground(String id) {
        String background;
        String[] columns = new String[1];
        columns[0] = "background";
        String[] whereArgs = new String[1];
        whereArgs[0] = id;
        background = DatabaseQueries.stringForQuery(dbHelper.getDatabase(false), "kid",
                columns, "background",
                "_id = ?", whereArgs, null, null, null);
        return background;
    }

    /**
     * Same pattern as updateBackground for desktop_theme: one column on the row with this _id,
     * with false only on an exception.
     */
    public boolean updateDesktopTheme(String id, String desktopTheme) {
        boolean success = true;
        try {

            String[] whereArgs = new String[1];
            whereArgs[0] = id;

            ContentValues values = new ContentValues();
            values.put("desktop_theme", desktopTheme);

            dbHelper.getDatabase(true).update("kid", values, "_id = ?", whereArgs);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Reads desktop_theme from the row with this _id as a string.
     */
    public String getDesktopTheme(String id) {
        String desktopTheme;
        String[] columns = new String[1];
        columns[0] = "desktop_theme";
        String[] whereArgs = new String[1];
        whereArgs[0] = id;
        desktopTheme = DatabaseQueries.stringForQuery(dbHelper.getDatabase(false), "kid",
                columns, "desktop_theme",
                "_id = ?", whereArgs, null, null, null);
        return desktopTheme;
    }

    /**
     * Writes login_theme on the row with this _id. A missing id still returns true because the
     * update count is not checked.
     */
    public boolean updateLoginTheme(String id, String loginTheme) {
        boolean success = true;
        try {

            String[] whereArgs = new String[1];
            whereArgs[0] = id;

            ContentValues values = new ContentValues();
            values.put("login_theme", loginTheme);

            dbHelper.getDatabase(true).update("kid", values, "_id = ?", whereArgs);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Reads login_theme for one kid through stringForQuery.
     */
    public String getLoginTheme(String id) {
        String loginTheme;
        String[] columns = new String[1];
        columns[0] = "login_theme";
        String[] whereArgs = new String[1];
        whereArgs[0] = id;
        loginTheme = DatabaseQueries.stringForQuery(dbHelper.getDatabase(false), "kid",
                columns, "login_theme",
                "_id = ?", whereArgs, null, null, null);
        return loginTheme;
    }

    /**
     * Stores the access mode text as given; nothing here checks it against a fixed set of values.
     */
    public boolean updateWebAccessMode(String id, String webAccessMode) {
        boolean success = true;
        try {

            String[] whereArgs = new String[1];
            whereArgs[0] = id;

            ContentValues values = new ContentValues();
            values.put("web_access_mode", webAccessMode);

            dbHelper.getDatabase(true).update("kid", values, "_id = ?", whereArgs);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Reads web_access_mode for one kid.
     */
    public String getWebAccessMode(String id) {
        String webAccessMode;
        String[] columns = new String[1];
        columns[0] = "web_access_mode";
        String[] whereArgs = new String[1];
        whereArgs[0] = id;
        webAccessMode = DatabaseQueries.stringForQuery(dbHelper.getDatabase(false), "kid",
                columns, "web_access_mode",
                "_id = ?", whereArgs, null, null, null);
        return webAccessMode;
    }

    /**
     * Writes time_limit_mode on the row with this _id, returning false only when an exception is
     * thrown.
     */
    public boolean updateTimeLimitMode(String id, String timeLimitMode) {
        boolean success = true;
        try {

            String[] whereArgs = new String[1];
            whereArgs[0] = id;

            ContentValues values = new ContentValues();
            values.put("time_limit_mode", timeLimitMode);

            dbHelper.getDatabase(true).update("kid", values, "_id = ?", whereArgs);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Reads time_limit_mode for one kid.
     */
    public String getTimeLimitMode(String id) {
        String timeLimitMode;
        String[] columns = new String[1];
        columns[0] = "time_limit_mode";
        String[] whereArgs = new String[1];
        whereArgs[0] = id;
        timeLimitMode = DatabaseQueries.stringForQuery(dbHelper.getDatabase(false), "kid",
                columns, "time_limit_mode",
                "_id = ?", whereArgs, null, null, null);
        return timeLimitMode;
    }

    /**
     * The int is boxed into an Integer by ContentValues.put, so the column receives a numeric
     * value rather than text.
     */
    public boolean updateSessionLength(String id, int sessionLength) {
        boolean success = true;
        try {

            String[] whereArgs = new String[1];
            whereArgs[0] = id;

            ContentValues values = new ContentValues();
            values.put("session_length", sessionLength);

            dbHelper.getDatabase(true).update("kid", values, "_id = ?", whereArgs);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Read through longForQuery and narrowed to int, so a stored value outside the int range would
     * wrap when cast.
     */
    public int getSessionLength(String id) {
        int sessionLength;
        String[] columns = new String[1];
        columns[0] = "session_length";
        String[] whereArgs = new String[1];
        whereArgs[0] = id;
        sessionLength = (int) DatabaseQueries.longForQuery(dbHelper.getDatabase(false), "kid",
                columns, "session_length",
                "_id = ?", whereArgs, null, null, null);
        return sessionLength;
    }

    /**
     * Writes session_times as a number on the row with this _id.
     */
    public boolean updateSessionTimes(String id, int sessionTimes) {
        boolean success = true;
        try {

            String[] whereArgs = new String[1];
            whereArgs[0] = id;

            ContentValues values = new ContentValues();
            values.put("session_times", sessionTimes);

            dbHelper.getDatabase(true).update("kid", values, "_id = ?", whereArgs);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Read as a long and cast to int, like getSessionLength.
     */
    public int getSessionTimes(String id) {
        int sessionTimes;
        String[] columns = new String[1];
        columns[0] = "session_times";
        String[] whereArgs = new String[1];
        whereArgs[0] = id;
        sessionTimes = (int) DatabaseQueries.longForQuery(dbHelper.getDatabase(false), "kid",
                columns, "session_times",
                "_id = ?", whereArgs, null, null, null);
        return sessionTimes;
    }

    /**
     * Stores the long unchanged in last_logout_time.
     */
    public boolean updateLastLogoutTime(String id, long lastLogoutTime) {
        boolean success = true;
        try {

            String[] whereArgs = new String[1];
            whereArgs[0] = id;

            ContentValues values = new ContentValues();
            values.put("last_logout_time", lastLogoutTime);

            dbHelper.getDatabase(true).update("kid", values, "_id = ?", whereArgs);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Kept as a long with no narrowing, unlike the session getters.
     */
    public long getLastLogoutTime(String id) {
        long lastLogoutTime;
        String[] columns = new String[1];
        columns[0] = "last_logout_time";
        String[] whereArgs = new String[1];
        whereArgs[0] = id;
        lastLogoutTime = DatabaseQueries.longForQuery(dbHelper.getDatabase(false), "kid",
                columns, "last_logout_time",
                "_id = ?", whereArgs, null, null, null);
        return lastLogoutTime;
    }

    /**
     * Writes identification on the row with this _id; false only on an exception.
     */
    public boolean updateIdentification(String id, String identification) {
        boolean success = true;
        try {

            String[] whereArgs = new String[1];
            whereArgs[0] = id;

            ContentValues values = new ContentValues();
            values.put("identification", identification);

            dbHelper.getDatabase(true).update("kid", values, "_id = ?", whereArgs);

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Reads identification for one kid as a string.
     */
    public String getIdentification(String id) {
        String identifcation;
        String[] columns = new String[1];
        columns[0] = "identification";
        String[] whereArgs = new String[1];
        whereArgs[0] = id;
        identifcation = DatabaseQueries.stringForQuery(dbHelper.getDatabase(false), "kid",
                columns, "identification",
                "_id = ?", whereArgs, null, null, null);
        return identifcation;
    }

    /**
     * Returns null for null input; otherwise copies every kid column into a new Kid, and a missing
     * key gives null from the ContentValues getters.
     */
    private Kid toKid(ContentValues values) {
        Kid kid = null;
        if (values != null) {
            kid = new Kid();
            kid.setId(values.getAsString("_id"));
            kid.setParentId(values.getAsString("parent_id"));
            kid.setFirstName(values.getAsString("first_name"));
            kid.setMiddleName(values.getAsString("middle_name"));
            kid.setLastName(values.getAsString("last_name"));
            kid.setGender(values.getAsString("gender"));
            kid.setAvatar(values.getAsString("avatar"));
            kid.setBirthday(values.getAsString("birthday"));
            kid.setPasswordType(values.getAsString("password_type"));
            kid.setPassword(values.getAsString("password"));
            kid.setBackground(values.getAsString("background"));
            kid.setDesktopTheme(values.getAsString("desktop_theme"));
            kid.setLoginTheme(values.getAsString("login_theme"));
            kid.setWebAccessMode(values.getAsString("web_access_mode"));
            kid.setTimeLimitMode(values.getAsString("time_limit_mode"));
            kid.setSessionLength(values.getAsInteger("session_length"));
            kid.setSessionTimes(values.getAsInteger("session_times"));
            kid.setLastLogoutTime(values.getAsLong("last_logout_time"));
            // getAsBoolean converts the stored TRUE or FALSE text into the Boolean the bean holds.
            kid.setIsActive(values.getAsBoolean("is_active"));
            kid.setIdentification(values.getAsString("identification"));

            // background is stored as "<background>:<themeSelect>"
            String[] kidSplit = values.getAsString("background").split(":");
            // Replaces the unsplit background set above with the part before the first colon.
            // Example: sky:3 gives background sky and theme selection 3. Plain sky splits into one
            // element, so the theme selection is not set.
            kid.setBackground(kidSplit[0]);
            if (kidSplit.length > 1) {
                // The text between the first and second colon must parse as an integer for
                // Integer.valueOf.
                kid.setThemeSelect(Integer.valueOf(kidSplit[1]));
            }


        }
        return kid;
    }

    /**
     * Builds the column map shared by insert and every update path. It leaves out _id, so updates
     * never change a key and inserts let the database assign it.
     */
    private ContentValues toValues(Kid kid) {
        ContentValues values = new ContentValues();
        values.put("parent_id", kid.getParentId());
        values.put("first_name", kid.getFirstName());
        values.put("middle_name", kid.getMiddleName());
        values.put("last_name", kid.getLastName());
        values.put("gender", kid.getGender());
        values.put("avatar", kid.getAvatar());
        values.put("birthday", kid.getBirthday());
        values.put("password_type", kid.getPasswordType());
        values.put("password", kid.getPassword());
        // Joins background and theme selection with a colon in the form toKid splits. Example:
        // background sky with theme selection 3 is stored as sky:3.
        values.put("background", kid.getBackground() + ":"
                + kid.getThemeSelect());
        values.put("desktop_theme", kid.getDesktopTheme());
        values.put("login_theme", kid.getLoginTheme());
        values.put("web_access_mode", kid.getWebAccessMode());
        values.put("time_limit_mode", kid.getTimeLimitMode());
        values.put("session_length", kid.getSessionLength());
        values.put("session_times", kid.getSessionTimes());
        values.put("last_logout_time", kid.getLastLogoutTime());
        // Stores the flag as TRUE or FALSE text to match the is_active = 'TRUE' filters. Locale.US
        // keeps the upper-casing the same whatever the device language.
        values.put("is_active", String.valueOf(kid.getIsActive()).
                toUpperCase(Locale.US));
        values.put("identification", kid.getIdentification());
        return values;
    }

    /**
     * Used only by the kid_apps_drag overload of update.
     */
    private ContentValues folderValues(String folder) {
        ContentValues values = new ContentValues();
        values.put("folder_name", folder);
        return values;
    }
}
