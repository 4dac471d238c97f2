/*
 * Works on a SQLiteDatabase passed in by the caller rather than one taken from DatabaseHelper.
 * initAppDefault turns the cached launcher icons into AppInfo objects enabled for every kid row,
 * and the insert overloads then write them. The list version calls the single-app version, which
 * writes the apps row and, when kids are attached, writes the kid_apps links through the map
 * version and then insertData. Each level opens its own transaction on the same database, so the
 * inner ones nest inside the outer.
 */
package com.ralnoro.iwawahome2.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.beans.IconItem;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.AppCategory;
import com.ralnoro.iwawahome2.utils.DatabaseQueries;
import com.ralnoro.iwawahome2.utils.KidHomeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppInfoDao {

    public AppInfoDao() {

    }

    /**
     * Builds the list only in memory and writes nothing. Each cached icon becomes one AppInfo in
     * category OTHER, with its folder flag passed both as text and as a boolean, and every kid
     * gets ENABLE for it. If the kid query yields null, the apps carry no kid statuses. With two
     * icons and three kids, the result holds two apps with three statuses each.
     */
    public List<AppInfo> initAppDefault(SQLiteDatabase db) {
        List<AppInfo> appInfoList = new ArrayList<>();
        List<Kid> kids = getKids(db);
        List<IconItem> iconList = KidHomeUtils.cachedApps;
        for (int i = 0; i < iconList.size(); i++) {
            IconItem icon = iconList.get(i);
            AppInfo appInfo = new AppInfo(icon.getEntry(), "",
                    icon.getImgUrl(), true, AppCategory.OTHER.toString(),
                    icon.getIsFolder() + "", icon.getIsFolder());
            if (kids != null) {
                for (int j = 0; j < kids.size(); j++) {
                    appInfo.addOrAlterAuthStatus(kids.get(j).getId(), AccessStatus.ENABLE.toString());
                }
            }
            appInfoList.add(appInfo);
        }
        return appInfoList;
    }

    public List<Kid> getKids(SQLiteDatabase db) {
        // Stays null when the query returns null, so callers get null rather than an empty list.
        List<Kid> kids = null;
        List<ContentValues> result = DatabaseQueries.query(db, "kid", null, null, null, null, null, null);
        if (result != null) {
            kids = new ArrayList<>();
            for (ContentValues values : result) {
                Kid kid = toKid(values);
                kids.add(kid);
            }
        }
        return kids;
    }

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
            kid.setIsActive(values.getAsBoolean("is_active"));
            kid.setIdentification(values.getAsString("identification"));
            // The background column packs the background and an optional theme index as
            // "name:index". For "sky:2" the background becomes "sky" and themeSelect becomes 2,
            // while "sky" alone leaves themeSelect unset. A non-numeric part after the colon makes
            // Integer.valueOf throw.
            String[] bgs = values.getAsString("background").split(":");
            kid.setBackground(bgs[0]);
            if (bgs.length > 1) {
                kid.setThemeSelect(Integer.valueOf(bgs[1]));
            }
        }
        return kid;
    }

    public boolean insert2(List<AppInfo> appInfos, SQLiteDatabase db) {
        // On Android a transaction begun inside another joins it. If any inner one ends without
        // being marked successful, the whole batch is rolled back when this outer one ends and
        // false is returned.
        db.beginTransaction();
        try {
            for (AppInfo appInfo : appInfos)
                if (!insert(appInfo, db)) return false;

            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return false;
    }

    public boolean insert(AppInfo appInfo, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            ContentValues values = toContentValues(appInfo);
            db.insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // Kid links are written only when the app carries at least one kid status; an empty
            // map leaves kid_apps untouched.
            if (appInfo.getAuthKids().size() > 0 && !insert(appInfo.getEntry(), appInfo.getAuthKids(), db)) {
                return false;
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return false;
    }

    public boolean insert(String entry, HashMap<String, String> kidAuth, SQLiteDatabase db) {
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> map : kidAuth.entrySet()) {
                // The map key is the kid id and the value is the access status, giving one
                // kid_apps row per kid for this entry.
                if (!insert(map.getKey(), entry, map.getValue(), db)) return false;
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return false;
    }

    public void insertData(String kidId, String entry, String status, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("kid_id", kidId);
        values.put("app_entry", entry);
        // Status is upper-cased with Locale.US so the stored text does not depend on the device
        // locale; for example, "enable" is stored as "ENABLE".
        values.put("status", status.toUpperCase(Locale.US));
        db.insertWithOnConflict("kid_apps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean insert(String kidId, String entry, String status, SQLiteDatabase db) {
        try {
            // Any exception is printed and turned into a false return instead of propagating.
            insertData(kidId, entry, status, db);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private ContentValues toContentValues(AppInfo appInfo) {
        ContentValues values = new ContentValues();
        values.put("entry", appInfo.getEntry());
        values.put("name", appInfo.getName());
        values.put("icon", appInfo.getIcon());
        // is_native is stored as the text "TRUE" or "FALSE" and category is upper-cased, the same
        // format AppsManager writes to the apps table.
        values.put("is_native", String.valueOf(appInfo.getIsNative()).toUpperCase(Locale.US));
        values.put("category", appInfo.getCategory().toUpperCase(Locale.US));
        values.put("description", appInfo.getDescription());
        return values;
    }

}
