/*
 * Exercises DatabaseManager and its query helpers against Robolectric's SQLite. Parent and kid
 * rows go through insert, update, activation and delete. A hand-built version-1 schema is upgraded
 * on open. The tests also cover the null-or-zero results of DatabaseQueries on empty tables and
 * MediaQueries' path and bucket-id helpers. Batch inserts of apps, websites and media buckets must
 * commit or roll back as a whole, and a row matching one already stored must be updated under its
 * existing id. Each test takes its database from db(), except the upgrade test, which writes the
 * old file itself first.
 */
package com.ralnoro.iwawahome2.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.Account;
import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.utils.DatabaseQueries;
import com.ralnoro.iwawahome2.utils.MediaQueries;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DatabaseManagerTest extends AppTestCase {

    /**
     * Entry in package/activity form; the upgrade test expects a kid that existed before the
     * upgrade to have this app enabled.
     */
    private static final String GAMES_ENTRY =
            "com.ralnoro.iwawa.iwawahome_lite/com.ralnoro.iwawa.iwawagames.ui.IWawaGameActivity";

    /**
     * Builds an unsaved kid with fixed gender, birthday and no password; only name and parent vary
     * between calls.
     */
    private static Kid kid(String name, String parentId) {
        Kid kid = new Kid();
        kid.setName(name);
        kid.setParentId(parentId);
        kid.setGender("BOY");
        kid.setBirthday("2018-05-01");
        kid.setPasswordType("NONE");
        return kid;
    }

    @Test
    public void parentAndKidsAreStoredChangedActivatedAndDeleted() {
        DatabaseManager db = db();
        Account parent = new Account();
        parent.setFirstName("Pat");
        parent.setLoginPassword("1234");
        String parentId = db.insertParent(parent);
        // getParentLoginPassword takes no id; with the one parent stored here it returns that
        // parent's password.
        assertEquals("1234", db.getParentLoginPassword());

        String annId = db.insertKid(kid("Ann", parentId));
        String bobId = db.insertKid(kid("Bob", parentId));
        assertEquals(2, db.loadKids().size());

        Kid ann = db.loadKid(annId);
        assertEquals("Ann", ann.getName());
        ann.setName("Anna");
        ann.setThemeSelect(2);
        ann.setBackground("bg/skin_s2");
        // Theme and background are read back below along with the name, showing updateKid writes
        // those columns too.
        assertTrue(db.updateKid(ann));
        Kid back = db.loadKid(annId);
        assertEquals("Anna", back.getName());
        assertEquals(2, back.getThemeSelect());
        assertEquals("bg/skin_s2", back.getBackground());

        // Activating one kid clears the flag of the other, which reads inactive afterwards.
        assertTrue(db.setActiveKid(bobId));
        assertEquals(bobId, db.getActiveKidId());
        assertEquals("Bob", db.loadActiveKid().getName());
        assertFalse(db.loadKid(annId).getIsActive());

        // deleteKid returns the number of rows removed, 1 here.
        assertEquals(1, db.deleteKid(annId));
        List<Kid> kids = db.loadKids();
        assertEquals(1, kids.size());
        assertEquals("Bob", kids.get(0).getName());
    }

    @Test
    public void aVersionOneDatabaseIsUpgraded() {
        Context context = app();
        // Starts with no file, so the schema written below is the only one present when
        // DatabaseManager opens it.
        context.deleteDatabase("iWawaHome2.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("iWawaHome2.db"), null);
        old.execSQL("CREATE TABLE parent (_id INTEGER PRIMARY KEY AUTOINCREMENT, first_name TEXT,"
                + " middle_name TEXT, last_name TEXT, email TEXT, language TEXT,"
                + " longin_password TEXT NOT NULL DEFAULT 8888, super_password TEXT)");
        old.execSQL("CREATE TABLE kid (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id TEXT,"
                + " first_name TEXT, middle_name TEXT, last_name TEXT, gender TEXT, avatar TEXT,"
                + " birthday TEXT, password_type TEXT, password TEXT, background TEXT,"
                + " desktop_theme TEXT, login_theme TEXT, web_access_mode TEXT DEFAULT 'NONE',"
                + " time_limit_mode TEXT DEFAULT 'DAILY', session_length INTEGER,"
                + " session_times INTEGER, last_logout_time BIGINT,"
                + " is_active TEXT NOT NULL DEFAULT 'FALSE')");
        old.execSQL("CREATE TABLE apps(entry TEXT PRIMARY KEY, name TEXT, icon TEXT,"
                + " is_native INTEGER, category TEXT, description TEXT)");
        old.execSQL("CREATE TABLE kid_apps(kid_id TEXT, app_entry TEXT, status TEXT,"
                + " PRIMARY KEY (kid_id, app_entry))");
        old.execSQL("CREATE VIEW kid_apps_view AS SELECT * FROM apps, kid_apps"
                + " WHERE apps.entry = kid_apps.app_entry");
        // One kid row with old-style background and theme values, so the upgrade has existing data
        // to carry over.
        old.execSQL("INSERT INTO kid (first_name, background, desktop_theme, login_theme)"
                + " VALUES ('Old', 'bg/skin_default:0', 'frame/skin_default', '0')");
        // Version 1 makes the helper take its upgrade path when db() opens the file below.
        old.setVersion(1);
        old.close();

        DatabaseManager db = db();
        Kid kept = db.loadKids().get(0);
        assertEquals("Old", kept.getName());
        // Nothing in the version-1 schema holds an identification, so saving and reading one shows
        // the upgrade added storage for it.
        assertTrue(db.saveKidIdentification(kept.getId(), "abc"));
        assertEquals("abc", db.getKidIdentification(kept.getId()));
        // The upgrade also links the existing kid to the games entry, enabled.
        assertEquals("ENABLE", db.getKidAppStatus(kept.getId(), GAMES_ENTRY));
        // No media table exists in version 1; an id other than "-1" from insertMedia shows one now
        // does.
        assertNotEquals("-1", db.insertMedia(new com.ralnoro.iwawahome2.beans.MediaBucket(
                null, "1", "Pictures", "Pictures", "/sdcard/Pictures/", "PUBLIC", 0)));
    }

    @Test
    public void queriesWithoutRowsGiveNull() {
        // An in-memory database (null path), separate from the app's file.
        SQLiteDatabase sql = SQLiteDatabase.create(null);
        sql.execSQL("CREATE TABLE t (k TEXT, n INTEGER)");
        // With no rows, query, queryFirstRow and stringForQuery give null rather than an empty
        // result, while longForQuery gives 0.
        assertNull(DatabaseQueries.query(sql, "t", null, null, null, null, null, null));
        assertNull(DatabaseQueries.queryFirstRow(sql, "t", null, null, null, null, null, null));
        assertNull(DatabaseQueries.stringForQuery(sql, "t", null, "k", null, null, null, null,
                null));
        assertEquals(0, DatabaseQueries.longForQuery(sql, "t", null, "n", null, null, null, null,
                null));
        sql.execSQL("INSERT INTO t VALUES ('a', 7)");
        // With selection "k = ?" and argument "a", the single row yields n = 7.
        assertEquals(7, DatabaseQueries.longForQuery(sql, "t", null, "n", "k = ?",
                new String[]{"a"}, null, null, null));
    }

    @Test
    public void mediaPathsAndBucketIds() {
        // parsePath keeps everything up to and including the last slash: "/a/b/c.jpg" gives
        // "/a/b/", and "/a/b/" comes back unchanged.
        assertEquals("/a/b/", MediaQueries.parsePath("/a/b/c.jpg"));
        assertEquals("/a/b/", MediaQueries.parsePath("/a/b/"));
        // parseBucketName takes the last directory name, "b", whether the input names a file in it
        // or ends with a slash.
        assertEquals("b", MediaQueries.parseBucketName("/a/b/c.mp3"));
        assertEquals("b", MediaQueries.parseBucketName("/a/b/"));
        // The expected id is the hashCode of the lower-cased path with no trailing slash; the
        // mixed-case paths below, with and without the slash, must both map to it.
        int id = "/storage/emulated/0/dcim/camera".hashCode();
        assertEquals(id, MediaQueries.generateBucketId("/storage/emulated/0/DCIM/Camera/"));
        assertEquals(id, MediaQueries.generateBucketId("/storage/emulated/0/DCIM/Camera"));
    }

    @Test
    public void appListsSaveWholeAndPackageDeletesKeepOtherPackages() {
        DatabaseManager db = db();
        AppInfo a = new AppInfo("com.a/.Main", "A", null, false, "GAME", "", 0);
        AppInfo ab = new AppInfo("com.ab/.Main", "AB", null, false, "GAME", "", 0);
        // Has no category; the test expects such an app cannot be stored.
        AppInfo noCategory = new AppInfo("com.c/.Main", "C", null, false, null, "", 0);
        // One app that cannot be stored rolls the list back, and the caller is told so.
        assertFalse(db.insertApps(java.util.Arrays.asList(a, noCategory)));
        // Rollback also drops app a, which came first in the list.
        assertNull(db.loadApp("com.a/.Main"));

        assertTrue(db.insertApps(java.util.Arrays.asList(a, ab)));
        assertTrue(db.insertKidApp("1", "com.a/.Main", "ENABLE"));
        assertTrue(db.insertKidApp("1", "com.ab/.Main", "ENABLE"));
        // Deleting by package com.a removes one app row and one kid link, leaving com.ab even
        // though its name begins with com.a.
        assertEquals(1, db.deleteAppByPackage("com.a"));
        assertEquals(1, db.deleteAppAuthKidsByPackage("com.a"));
        assertTrue(db.isAppExist("com.ab/.Main"));
        assertEquals("ENABLE", db.getKidAppStatus("1", "com.ab/.Main"));
        // getKidAppStatus accepts either the full entry or just the package name.
        assertEquals("ENABLE", db.getKidAppStatus("1", "com.ab"));
        // A package name that begins another package's entry finds nothing of that package.
        assertNull(db.getKidAppStatus("1", "com.a"));
    }

    @Test
    public void aBatchMeetingStoredRowsUpdatesThemUnderTheirIds() {
        DatabaseManager db = db();
        com.ralnoro.iwawahome2.beans.Favorite site = new com.ralnoro.iwawahome2.beans.Favorite();
        site.setName("Zoo");
        site.setUrl("http://zoo.example/");
        // insertWebsites returns the stored ids, one per site in the list.
        String siteId = db.insertWebsites(java.util.Arrays.asList(site)).get(0);
        com.ralnoro.iwawahome2.beans.Favorite again = new com.ralnoro.iwawahome2.beans.Favorite();
        again.setName("Zoo");
        again.setUrl("http://zoo.example/");
        again.addOrAlterAuthStatus("1", "ENABLE");
        // The same name and URL come back under the first id instead of as a new row, and the kid
        // link carried by the second object is stored.
        assertEquals(java.util.Arrays.asList(siteId), db.insertWebsites(java.util.Arrays.asList(again)));
        assertEquals("ENABLE", db.getKidWebsiteStatus("1", siteId));

        String bucketId = db.insertMediaList(java.util.Arrays.asList(new com.ralnoro.iwawahome2.beans.MediaBucket(
                null, "1", "Pictures", "Pictures", "/sdcard/Pictures/", "PUBLIC", 0))).get(0);
        com.ralnoro.iwawahome2.beans.MediaBucket scanned = new com.ralnoro.iwawahome2.beans.MediaBucket(
                null, "1", "Photos", "Pictures", "/sdcard/Pictures/", "PUBLIC", 3);
        // Same kid, name and path but a new display name and count: the existing id is returned
        // and the display name becomes Photos.
        assertEquals(java.util.Arrays.asList(bucketId), db.insertMediaList(java.util.Arrays.asList(scanned)));
        assertEquals("Photos", db.loadMedia(bucketId).getBucketDisplayName());
    }

    @Test
    public void aKidLinkThatCannotBeStoredRollsItsBatchBack() {
        DatabaseManager db = db();
        AppInfo app = new AppInfo("com.a/.Main", "A", null, false, "GAME", "", 0);
        app.addOrAlterAuthStatus("1", "ENABLE");
        // A kid link with a null status; the test expects it cannot be stored, so the whole app
        // insert is refused.
        app.addOrAlterAuthStatus("2", null);
        assertFalse(db.insertApps(java.util.Arrays.asList(app)));
        assertNull(db.loadApp("com.a/.Main"));

        com.ralnoro.iwawahome2.beans.Favorite site = new com.ralnoro.iwawahome2.beans.Favorite();
        site.setName("Zoo");
        site.setUrl("http://zoo.example/");
        site.addOrAlterAuthStatus("1", null);
        // For websites and media the failure shows as an empty id list, and nothing of the site or
        // bucket remains.
        assertTrue(db.insertWebsites(java.util.Arrays.asList(site)).isEmpty());
        assertNull(db.getWebsiteId("http://zoo.example/", "Zoo"));

        com.ralnoro.iwawahome2.beans.MediaBucket bucket = new com.ralnoro.iwawahome2.beans.MediaBucket(
                null, "1", "Pictures", "Pictures", "/sdcard/Pictures/", "PUBLIC", 0);
        bucket.addOrAlterAuthStatus("1", null);
        assertTrue(db.insertMediaList(java.util.Arrays.asList(bucket)).isEmpty());
        // loadAllMedia gives null, not an empty list, when no bucket is stored.
        assertNull(db.loadAllMedia());
    }
}
