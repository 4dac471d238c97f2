/*
 * Gives the rest of the app one synchronized entry point to its stored data: a parent account, the
 * kids and their per-kid settings, and shared catalogs of apps, websites, media, settings, URL
 * suggestions, category files and default app categories. Almost every public method forwards to
 * one DAO, sometimes fixing a default argument or doing a small conversion on the way. All DAOs
 * are built in the constructor around one shared DatabaseHelper, so they all reach the same
 * database file. Every public method locks this instance, so calls through one manager run one at
 * a time. Cursor results leave the lock as soon as they are returned, and close() should be the
 * last call.
 */
package com.ralnoro.iwawahome2.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ralnoro.iwawahome2.beans.Account;
import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.beans.BrowserHistoryItem;
import com.ralnoro.iwawahome2.beans.Favorite;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.beans.LaunchableApp;
import com.ralnoro.iwawahome2.beans.MediaBucket;
import com.ralnoro.iwawahome2.beans.PackageCategory;
import com.ralnoro.iwawahome2.beans.ScheduleRule;
import com.ralnoro.iwawahome2.utils.IdentificationGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DatabaseManager {

	private static final String TAG = DatabaseManager.class.getSimpleName();

	public static String defaultId = "-1";
	public static long defaultLongId = (long) -1;

	/**
	 * Created once and passed to every DAO in the constructor. close() acts on this one object, so
	 * it affects every DAO at once.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * One DAO per data area. Each is assigned only in the constructor, so the forwarding methods
	 * below can call them without null checks.
	 */
	private ParentDao parentDao;
	private KidDao kidDao;
	private AppsManager appDao;
	private KidAppsDao kidAppDao;
	private WebsiteDao websiteDao;
	private KidWebsiteDao kidWebsiteDao;
	private TimeLimitDao timeLimitDao;
	private AppCountDao kidAppCountDao;
	private SettingsDao settingsDao;
	private UrlSuggestionDao urlSuggestionDao;
	private MediaDao mediaDao;
	private KidMediaDao kidMediaDao;
	private CategoryFileDao appCategoryFileDao;
	private DefaultAppCategoryDao defaultAppCategoryDao;
	private WhiteListDao kidAppWhiteListDao;

	/**
	 * The helper must exist before any DAO is built, because each DAO constructor receives it
	 * together with the context. The file name given here decides which database every DAO in this
	 * manager uses.
	 */
	public DatabaseManager(Context context) {
		dbHelper = new DatabaseHelper(context, "iWawaHome2.db", 7);
		parentDao = new ParentDao(context, dbHelper);
		kidDao = new KidDao(context, dbHelper);
		appDao = new AppsManager(context, dbHelper);
		// Unlike the other DAOs, this one comes from a static factory rather than a constructor.
		// Whether it is shared with other DatabaseManager instances depends on that factory.
		kidAppDao = KidAppsDao.getKidAppsDao(context, dbHelper);
		websiteDao = new WebsiteDao(context, dbHelper);
		kidWebsiteDao = new KidWebsiteDao(context, dbHelper);
		timeLimitDao = new TimeLimitDao(context, dbHelper);
		kidAppCountDao = new AppCountDao(context, dbHelper);
		settingsDao = new SettingsDao(context, dbHelper);
		urlSuggestionDao = new UrlSuggestionDao(context, dbHelper);
		mediaDao = new MediaDao(context, dbHelper);
		kidMediaDao = new KidMediaDao(context, dbHelper);
		appCategoryFileDao = new CategoryFileDao(context, dbHelper);
		defaultAppCategoryDao = new DefaultAppCategoryDao(context, dbHelper);
		kidAppWhiteListDao = new WhiteListDao(context, dbHelper);
	}

	/**
	 * Parent methods are thin pass-throughs. Any id, count or password value is returned exactly
	 * as parentDao produces it.
	 */
	public synchronized String insertParent(Account account) {
		return parentDao.insert(account);
	}

	public synchronized boolean updateParent(Account account) {
		return parentDao.update(account);
	}

	public synchronized Account loadParent(String id) {
		return parentDao.query(id);
	}

	/**
	 * True only when parentDao reports a count above zero. A count of zero gives false.
	 */
	public synchronized boolean hasParent() {
		return parentDao.getCount() > 0;
	}

	/**
	 * Takes no name, so the DAO chooses which parent id to return. The overloads below narrow the
	 * lookup by one name, or by first, middle and surname.
	 */
	public synchronized String getParentId() {
		return parentDao.getId();
	}

	public synchronized String getParentId(String name) {
		return parentDao.getId(name);
	}

	public synchronized String getParentId(String firstName, String middleName,
			String surName) {
		return parentDao.getId(firstName, middleName, surName);
	}

	/**
	 * Existence is inferred from a non-null id, so even an empty id counts as present. The nested
	 * call to the synchronized getParentId is fine because Java monitors are re-entrant.
	 */
	public synchronized boolean isParentExist(String name) {
		return getParentId(name) != null;
	}

	public synchronized boolean isParentExist(String firstName, String middleName,
			String surName) {
		return getParentId(firstName, middleName, surName) != null;
	}

	public synchronized String getParentLanguage() {
		return parentDao.getLanguage();
	}

	public synchronized boolean saveParentLanguage(String language) {
		return parentDao.updateLanguage(language);
	}

	/**
	 * The login password and the super password are stored separately, each with its own get and
	 * save pair. This class neither checks nor transforms them.
	 */
	public synchronized String getParentLoginPassword() {
		return parentDao.getLoginPassword();
	}

	public synchronized boolean saveParentLoginPassword(String password) {
		return parentDao.updateLoginPassword(password);
	}

	public synchronized String getParentSuperPassword() {
		return parentDao.getSuperPassword();
	}

	public synchronized boolean saveParentSuperPassword(String password) {
		return parentDao.updateSuperPassword(password);
	}

	public synchronized String insertKid(Kid kid) {
		return kidDao.insert(kid);
	}

	public synchronized boolean updateKid(Kid kid) {
		return kidDao.update(kid);
	}

	/**
	 * Hands kidDao both the old and the new folder name along with the kid, so the DAO receives
	 * the rename as a pair.
	 */
	public synchronized boolean updateFolderName(Kid kid, String oldFolderName,
			String newFolderName) {
		return kidDao.update(kid, oldFolderName, newFolderName);
	}

	public synchronized boolean updateKids(List<Kid> kids) {
		return kidDao.update(kids);
	}

	public synchronized Kid loadKid(String kidId) {
		return kidDao.query(kidId);
	}

	public synchronized Kid loadKidByName(String name) {
		return kidDao.queryByName(name);
	}

	public synchronized Kid loadKidByName(String firstName, String middleName,
			String surName) {
		return kidDao.queryByName(firstName, middleName, surName);
	}

	/**
	 * loadActiveKid returns the whole Kid, while getActiveKidId further down returns only the id.
	 * setActiveKid stores the choice through the same DAO.
	 */
	public synchronized Kid loadActiveKid() {
		return kidDao.getActiveKid();
	}

	public synchronized List<Kid> loadKids() {
		return kidDao.getKids();
	}

	/**
	 * Makes a single kidDao call. The kid's apps, websites, media, time limits, app counts, URL
	 * suggestions and whitelist each have their own delete method in this class.
	 */
	public synchronized int deleteKid(String kidId) {
		return kidDao.delete(kidId);
	}

	public synchronized int deleteKidByName(String name) {
		return kidDao.deleteByName(name);
	}

	public synchronized int deleteKidByName(String firstName, String middleName,
			String surName) {
		return kidDao.deleteByName(firstName, middleName, surName);
	}

	public synchronized boolean setActiveKid(String kidId) {
		return kidDao.setActiveKid(kidId);
	}

	public synchronized String getActiveKidId() {
		return kidDao.getActiveKidId();
	}

	/**
	 * Joins the theme name and the number into one background string. For example, theme "forest"
	 * with id 3 is stored as "forest:3".
	 */
	public synchronized boolean saveKidBackground(String kidId, String themeName,
			int id) {
		return kidDao.updateBackground(kidId, themeName + ":" + id);
	}

	public synchronized String getKidBackground(String kidId) {
		return kidDao.getBackground(kidId);
	}

	/**
	 * Writes the same background value as saveKidBackground, through the same updateBackground
	 * call, so the later of the two calls wins.
	 */
	public synchronized boolean saveKidThemeSelect(String kidId,
			String theme, int id) {
		return kidDao.updateBackground(kidId, theme + ":" + id);
	}

	/**
	 * Splits the stored "theme:id" string and parses the second piece. For example, "forest:3"
	 * gives ["forest", "3"] and returns 3. The stored value must be non-null and contain a colon
	 * followed by an integer. Theme names must not contain a colon, because only index 1 is
	 * parsed.
	 */
	public synchronized Integer getKidThemeSelect(String kidId) {
		String val = kidDao.getBackground(kidId);
		String[] list = val.split(":");
		return Integer.valueOf(list[1]);
	}

	public synchronized boolean saveKidAppIconTheme(String kidId, String iconTheme) {
		return kidDao.updateDesktopTheme(kidId, iconTheme);
	}

	public synchronized String getKidDesktopTheme(String kidId) {
		return kidDao.getDesktopTheme(kidId);
	}

	public synchronized boolean saveKidLoginTheme(String kidId, String theme) {
		return kidDao.updateLoginTheme(kidId, theme);
	}

	public synchronized String getKidLoginTheme(String kidId) {
		return kidDao.getLoginTheme(kidId);
	}

	public synchronized boolean saveKidWebAccessMode(String kidId, String mode) {
		return kidDao.updateWebAccessMode(kidId, mode);
	}

	public synchronized String getKidWebAccessMode(String kidId) {
		return kidDao.getWebAccessMode(kidId);
	}

	public synchronized boolean saveKidTimeLimitMode(String kidId, String mode) {
		return kidDao.updateTimeLimitMode(kidId, mode);
	}

	public synchronized String getKidTimeLimitMode(String kidId) {
		return kidDao.getTimeLimitMode(kidId);
	}

	public synchronized boolean saveKidSessionLength(String kidId, int sessionLength) {
		return kidDao.updateSessionLength(kidId, sessionLength);
	}

	/**
	 * Session length and session count are plain ints, read and written separately. This manager
	 * never combines them.
	 */
	public synchronized int getKidSessionLength(String kidId) {
		return kidDao.getSessionLength(kidId);
	}

	public synchronized boolean saveKidSessionTimes(String kidId, int sessionTimes) {
		return kidDao.updateSessionTimes(kidId, sessionTimes);
	}

	public synchronized int getKidSessionTimes(String kidId) {
		return kidDao.getSessionTimes(kidId);
	}

	public synchronized boolean saveKidLastLogoutTime(String kidId, long logoutTime) {
		return kidDao.updateLastLogoutTime(kidId, logoutTime);
	}

	public synchronized long getKidLastLogoutTime(String kidId) {
		return kidDao.getLastLogoutTime(kidId);
	}

	public synchronized boolean saveKidIdentification(String kidId, String identification) {
		return kidDao.updateIdentification(kidId, identification);
	}

	/**
	 * Creates an identification on first use. If the stored value is null or empty, a new one is
	 * generated and saved, and it is returned only when the save succeeds. A failed save returns
	 * null, and the next call will generate again. Once stored, the same value comes back on every
	 * later call.
	 */
	public synchronized String getKidIdentification(String kidId) {
		String identification = kidDao.getIdentification(kidId);
		if (TextUtils.isEmpty(identification)) {
			identification = IdentificationGenerator.generateIdentification();
			if (saveKidIdentification(kidId, identification)) {
				return identification;
			} else {
				return null;
			}
		} else {
			return identification;
		}
	}

	/**
	 * Rules can be written one at a time, or as a HashMap for one kid. loadTimeLimit(kidId)
	 * returns the whole map, and the overloads that take a day read or delete a single rule.
	 */
	public synchronized boolean insertTimeLimit(ScheduleRule rule) {
		return timeLimitDao.insert(rule);
	}

	public synchronized boolean insertTimeLimit(String kidId,
			HashMap<String, ScheduleRule> rules) {
		return timeLimitDao.insert(kidId, rules);
	}

	public synchronized boolean saveTimeLimit(ScheduleRule rule) {
		return timeLimitDao.update(rule);
	}

	public synchronized boolean saveTimeLimit(HashMap<String, ScheduleRule> rules) {
		return timeLimitDao.update(rules);
	}

	public synchronized HashMap<String, ScheduleRule> loadTimeLimit(String kidId) {
		return timeLimitDao.query(kidId);
	}

	public synchronized ScheduleRule loadTimeLimit(String kidId, String day) {
		return timeLimitDao.query(kidId, day);
	}

	public synchronized int deleteTimeLimit(String kidId) {
		return timeLimitDao.delete(kidId);
	}

	public synchronized int deleteTimeLimit(String kidId, String day) {
		return timeLimitDao.delete(kidId, day);
	}

	/**
	 * New usage records are created from the kid id, app name, using time and date, and the DAO
	 * returns a long. updateKidAppCount and deleteKidAppCountRecord then address a single record
	 * by a long id.
	 */
	public synchronized long insertKidAppCount(String kidId, String appName,
			long usingTime, long date) {
		return kidAppCountDao.insert(kidId, appName, usingTime, date);
	}

	public synchronized long updateKidAppCount(long id, long usingTime) {
		return kidAppCountDao.update(id, usingTime);
	}

	public synchronized boolean deleteKidAppCountRecord(long id) {
		return kidAppCountDao.deleteAppCountRecord(id);
	}

	public synchronized boolean deleteKidIdRecord(String kidId) {
		return kidAppCountDao.deleteKidRecord(kidId);
	}

	/**
	 * The range query comes back as a list of maps. The two overloads below return a raw Cursor
	 * instead.
	 */
	public synchronized ArrayList<HashMap<String, Object>> getKidAppCount(String kidId,
			long startTime, long endTime) {
		return kidAppCountDao.getAppStatistics(kidId, startTime, endTime);
	}

	/**
	 * The Cursor goes straight to the caller, so it is read after this method's lock has been
	 * released. This class never closes it, so the caller must.
	 */
	public synchronized Cursor getKidAppCount(String kidId, long lastStartTime) {
		return kidAppCountDao.getAppStatistics(kidId, lastStartTime);
	}

	public synchronized Cursor getKidAppCount(String kidId) {
		return kidAppCountDao.getAppStatistics(kidId);
	}

	/**
	 * Like the range query above, but limited to one package name within the kid's records.
	 */
	public synchronized ArrayList<HashMap<String, Object>> getKidAppCountRecord(String kidId,
			String pkgName, long startTime, long endTime) {

		return kidAppCountDao.getKidRecord(kidId, pkgName, startTime, endTime);
	}

	/**
	 * The insert variants differ in the shape of their input: AppInfo, a list of AppInfo,
	 * LaunchableApp lists, per-kid KidHomeAppInfo lists, and a default set that takes a kid id and
	 * a status.
	 */
	public synchronized boolean insertApp(AppInfo app) {
		return appDao.insert(app);
	}

	public synchronized boolean insertApps(List<AppInfo> apps) {
		return appDao.insert(apps);
	}

	public synchronized boolean insertApps1(List<LaunchableApp> apps) {
		return appDao.insert1(apps);
	}

	public synchronized boolean insertApps2(List<AppInfo> apps) {
		return appDao.insert2(apps);
	}

	public synchronized boolean insertAppsDefault(String kidId, String kidAppStatus, List<AppInfo> kidApplist) {
		return appDao.insertDefault(kidId, kidAppStatus, kidApplist);
	}

	public synchronized boolean insertApps3(String kidId, List<KidHomeAppInfo> apps) {
		return appDao.insert3(kidId, apps);
	}

	public synchronized boolean updateApp(AppInfo app) {
		return appDao.update(app);
	}

	public synchronized boolean updateApps(List<AppInfo> apps) {
		return appDao.update(apps);
	}

	/**
	 * Without the flag, the icon is not requested, which gives the same query that isAppExist
	 * uses.
	 */
	public synchronized AppInfo loadApp(String appEntry) {
		return appDao.query(appEntry, false);
	}

	public synchronized AppInfo loadApp(String appEntry, boolean enableIcon) {
		return appDao.query(appEntry, enableIcon);
	}

	public synchronized List<AppInfo> loadApps() {
		return appDao.getApps(false);
	}

	public synchronized List<AppInfo> loadApps(boolean enableIcon) {
		return appDao.getApps(enableIcon);
	}

	/**
	 * Returns nothing, so callers cannot tell whether any description was written.
	 */
	public synchronized void updateAppsDescription(List<AppInfo> apps) {
		appDao.updateAppsDescription(apps);
	}

	public synchronized int deleteApp(String appEntry) {
		return appDao.delete(appEntry);
	}

	/**
	 * Removes by package name rather than by entry, so it can affect several entries of one
	 * package at once.
	 */
	public synchronized int deleteAppByPackage(String packageName) {
		return appDao.deleteByPackage(packageName);
	}

	/**
	 * True only when the icon-less lookup returns an object.
	 */
	public synchronized boolean isAppExist(String appEntry) {
		return appDao.query(appEntry, false) != null;
	}

	/**
	 * Kid–app links can be written from the kid side (one kid, one or many entries, one shared
	 * status) or from the app side (one entry and a HashMap<String, String> of auth kids).
	 */
	public synchronized boolean insertKidApp(String kidId, String appEntry, String status) {
		return kidAppDao.insert(kidId, appEntry, status);
	}

	public synchronized boolean insertKidApps(String kidId, List<String> appEntries,
			String status) {
		return kidAppDao.insert(kidId, appEntries, status);
	}

	public synchronized boolean insertKidApp(String appEntry,
			HashMap<String, String> authKids) {
		return kidAppDao.insert(appEntry, authKids);
	}

	/**
	 * Returns the same HashMap shape that insertKidApp(appEntry, authKids) takes, so a map read
	 * here can be written back unchanged.
	 */
	public synchronized HashMap<String, String> getKidAppAuthKids(String appEntry) {
		return kidAppDao.getAuthKids(appEntry);
	}

	public synchronized String getKidAppStatus(String kidId, String appEntry) {
		return kidAppDao.getStatus(kidId, appEntry);
	}

	public synchronized boolean saveKidAppStatus(String kidId, String appEntry,
			String status) {
		return kidAppDao.updateStatus(kidId, appEntry, status);
	}

	public synchronized List<AppInfo> getKidApps(String kidId, String type) {
		return kidAppDao.getKidApps(kidId, type);
	}

	/**
	 * Uses the KidHomeAppInfo list from getKidAppsDarg, not the AppInfo lists of the typed
	 * overloads. deleteKidAppsDrag below is its matching delete.
	 */
	public synchronized List<KidHomeAppInfo> getKidApps(String kidId) {
		return kidAppDao.getKidAppsDarg(kidId);
	}

	public synchronized List<AppInfo> getKidApps(String kidId, String type, String status) {
		return kidAppDao.getKidApps(kidId, type, status);
	}

	public synchronized int deleteKidApp(String kidId, String appEntry) {
		return kidAppDao.delete(kidId, appEntry);
	}

	public synchronized int deleteKidApps(String kidId) {
		return kidAppDao.deleteByKidId(kidId);
	}

	/**
	 * A separate delete from deleteKidApps. Clearing a kid fully takes both calls, if both kinds
	 * of data exist.
	 */
	public synchronized int deleteKidAppsDrag(String kidId) {
		return kidAppDao.deleteByKidIdDrag(kidId);
	}

	public synchronized int deleteAppAuthKids(String appEntry) {
		return kidAppDao.deleteByAppEntry(appEntry);
	}

	/**
	 * Removes links by package name, matching deleteAppByPackage for the catalog side.
	 */
	public synchronized int deleteAppAuthKidsByPackage(String packageName) {
		return kidAppDao.deleteByAppPackage(packageName);
	}

	/**
	 * Single insert returns one String id; the list insert returns a List<String> for the batch.
	 */
	public synchronized String insertWebsite(Favorite website) {
		return websiteDao.insert(website);
	}

	public synchronized List<String> insertWebsites(List<Favorite> websites) {
		return websiteDao.insert(websites);
	}

	public synchronized boolean updateWebsite(Favorite website) {
		return websiteDao.update(website);
	}

	public synchronized boolean updateWebsites(List<Favorite> websites) {
		return websiteDao.update(websites);
	}

	/**
	 * Leaves out the icon unless the two-argument form is used with true. The same default applies
	 * to loadWebsites.
	 */
	public synchronized Favorite loadWebsite(String websiteEntry) {
		return websiteDao.query(websiteEntry, false);
	}

	public synchronized Favorite loadWebsite(String websiteEntry, boolean enableIcon) {
		return websiteDao.query(websiteEntry, enableIcon);
	}

	public synchronized List<Favorite> loadWebsites() {
		return websiteDao.getWebsites(false);
	}

	public synchronized List<Favorite> loadWebsites(boolean isGetIcon) {
		return websiteDao.getWebsites(isGetIcon);
	}

	/**
	 * Looks up an id by URL and title together. Both values take part in the lookup.
	 */
	public synchronized String getWebsiteId(String url, String title) {
		return websiteDao.getId(url, title);
	}

	public synchronized int deleteWebsite(String websiteId) {
		return websiteDao.delete(websiteId);
	}

	/**
	 * Mirrors the kid–app methods: insert from the kid side with a shared status, or from the
	 * website side with a HashMap of auth kids.
	 */
	public synchronized boolean insertKidWebsite(String kidId, String websiteId,
			String status) {
		return kidWebsiteDao.insert(kidId, websiteId, status);
	}

	public synchronized boolean insertKidWebsites(String kidId, List<String> websiteIds,
			String status) {
		return kidWebsiteDao.insert(kidId, websiteIds, status);
	}

	public synchronized boolean insertKidWebsite(String websiteId,
			HashMap<String, String> authKids) {
		return kidWebsiteDao.insert(websiteId, authKids);
	}

	public synchronized HashMap<String, String> getKidWebsiteAuthKids(String websiteId) {
		return kidWebsiteDao.getAuthKids(websiteId);
	}

	public synchronized String getKidWebsiteStatus(String kidId, String websiteId) {
		return kidWebsiteDao.getStatus(kidId, websiteId);
	}

	public synchronized boolean saveKidWebsiteStatus(String kidId, String websiteId,
			String status) {
		return kidWebsiteDao.updateStatus(kidId, websiteId, status);
	}

	/**
	 * Returns full Favorite objects filtered by kid and type, as the DAO's getKidWebsite returns
	 * them.
	 */
	public synchronized List<Favorite> getKidWebsites(String kidId, String type) {
		return kidWebsiteDao.getKidWebsite(kidId, type);
	}

	public synchronized int deleteKidWebsite(String kidId, String websiteId) {
		return kidWebsiteDao.delete(kidId, websiteId);
	}

	public synchronized int deleteKidWebsites(String kidId) {
		return kidWebsiteDao.deleteByKidId(kidId);
	}

	/**
	 * Removes every kid link for one website id. The website itself is removed by deleteWebsite.
	 */
	public synchronized int deleteWebsiteAuthKids(String websiteId) {
		return kidWebsiteDao.deleteByWebId(websiteId);
	}

	/**
	 * Media buckets follow the same pattern as websites: String ids from insert, a List<String>
	 * from a batch insert, and an id lookup by path.
	 */
	public synchronized String insertMedia(MediaBucket bucket) {
		return mediaDao.insert(bucket);
	}

	public synchronized List<String> insertMediaList(List<MediaBucket> buckets) {
		return mediaDao.insert(buckets);
	}

	public synchronized boolean updateMedia(MediaBucket bucket) {
		return mediaDao.update(bucket);
	}

	public synchronized boolean updateMediaList(List<MediaBucket> buckets) {
		return mediaDao.update(buckets);
	}

	/**
	 * Rewrites a stored path from oldPath to newPath through the DAO. getMediaId is looked up by
	 * path, so a later lookup needs the new path.
	 */
	public synchronized boolean updateMediaPath(String oldPath, String newPath) {
		return mediaDao.updatePath(oldPath, newPath);
	}

	public synchronized MediaBucket loadMedia(String mediaId) {
		return mediaDao.query(mediaId, false);
	}

	/**
	 * The cover is left out unless it is asked for here. loadMedia(mediaId) and loadAllMedia()
	 * pass false.
	 */
	public synchronized MediaBucket loadMedia(String mediaId, boolean enableCover) {
		return mediaDao.query(mediaId, enableCover);
	}

	public synchronized List<MediaBucket> loadAllMedia() {
		return mediaDao.getAllMedia(false);
	}

	public synchronized List<MediaBucket> loadAllMedia(boolean isGetIcon) {
		return mediaDao.getAllMedia(isGetIcon);
	}

	public synchronized String getMediaId(String mediaPath) {
		return mediaDao.getId(mediaPath);
	}

	public synchronized int deleteMedia(String mediaId) {
		return mediaDao.delete(mediaId);
	}

	public synchronized boolean insertKidMedia(String kidId, String mediaId,
			String status) {
		return kidMediaDao.insert(kidId, mediaId, status);
	}

	/**
	 * A List of media ids shares one status; the parameter name is kept as written.
	 */
	public synchronized boolean insertKidMedia(String kidId, List<String> meidaIds,
			String status) {
		return kidMediaDao.insert(kidId, meidaIds, status);
	}

	public synchronized boolean insertKidMedia(String mediaId,
			HashMap<String, String> authKids) {
		return kidMediaDao.insert(mediaId, authKids);
	}

	public synchronized HashMap<String, String> getKidMediaAuthKids(String mediaId) {
		return kidMediaDao.getAuthKids(mediaId);
	}

	public synchronized String getKidMediaStatus(String kidId, String mediaId) {
		return kidMediaDao.getStatus(kidId, mediaId);
	}

	public synchronized boolean saveKidMediaStatus(String kidId, String mediaId,
			String status) {
		return kidMediaDao.updateStatus(kidId, mediaId, status);
	}

	public synchronized List<MediaBucket> getKidMedia(String kidId, String type) {
		return kidMediaDao.getKidMedia(kidId, type);
	}

	public synchronized int deleteKidMedia(String kidId, String mediaId) {
		return kidMediaDao.delete(kidId, mediaId);
	}

	/**
	 * Clears all media links for a kid. deleteMediaAuthKids below clears them for one media id
	 * instead.
	 */
	public synchronized int deleteKidMedia(String kidId) {
		return kidMediaDao.deleteByKidId(kidId);
	}

	public synchronized int deleteMediaAuthKids(String mediaId) {
		return kidMediaDao.deleteByMediaId(mediaId);
	}

	public synchronized boolean insertSettings(HashMap<String, String> settings) {
		return settingsDao.insert(settings);
	}

	/**
	 * Settings are string key/value pairs written through settingsDao.insert. The same call serves
	 * as both add and overwrite.
	 */
	public synchronized boolean setSettingValue(String key, String value) {
		return settingsDao.insert(key, value);
	}

	/**
	 * Stores "TRUE" or "FALSE", the form the config seeds and the readers compare with.
	 */
	public synchronized boolean setBooleanSettingValue(String key, boolean value) {
		String v = "FALSE";
		try {
			v = String.valueOf(value).toUpperCase(Locale.US);
		} catch (Exception e) {
		}
		return settingsDao.insert(key, v);
	}

	public synchronized String getSettingValue(String key) {
		return settingsDao.query(key);
	}

	/**
	 * Boolean.valueOf(String) returns true only for "true", ignoring case, and does not throw. A
	 * missing key, a null value or any other text therefore reads as false.
	 */
	public synchronized boolean getBooleanSettingValue(String key) {
		boolean result = false;
		String v = settingsDao.query(key);

		try {
			result = Boolean.valueOf(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns nothing, so callers cannot tell whether the key existed.
	 */
	public synchronized void deleteSetting(String key) {
		settingsDao.delete(key);
	}

	/**
	 * Items can be inserted singly or as a list. An update is done by passing the item again.
	 */
	public synchronized boolean insertUrlSuggestion(BrowserHistoryItem item) {
		return urlSuggestionDao.insert(item);
	}

	public synchronized boolean insertUrlSuggestions(List<BrowserHistoryItem> items) {
		return urlSuggestionDao.insert(items);
	}

	public synchronized boolean updateUrlSuggestion(BrowserHistoryItem item) {
		return urlSuggestionDao.update(item);
	}

	/**
	 * Looks up one suggestion by URL and search engine. getKidUrlSuggestions uses the one-argument
	 * query to list a kid's suggestions.
	 */
	public synchronized BrowserHistoryItem loadUrlSuggestion(String url,
			String searchEngine) {
		return urlSuggestionDao.query(url, searchEngine);
	}

	public synchronized List<BrowserHistoryItem> getKidUrlSuggestions(String kidId) {
		return urlSuggestionDao.query(kidId);
	}

	/**
	 * Deletes a single item, while the kidId overload below removes a kid's suggestions as a
	 * group.
	 */
	public synchronized int deleteUrlSuggestion(BrowserHistoryItem item) {
		return urlSuggestionDao.delete(item);
	}

	public synchronized int deleteKidUrlSuggestion(String kidId) {
		return urlSuggestionDao.delete(kidId);
	}

	/**
	 * Category files are kept as plain strings. isAppCategoryFileExist checks a file name through
	 * the DAO before it is re-inserted, if the caller chooses to.
	 */
	public synchronized boolean insertAppCategoryFile(String file) {
		return appCategoryFileDao.insert(file);
	}

	public synchronized boolean isAppCategoryFileExist(String file) {
		return appCategoryFileDao.isFileExist(file);
	}

	public synchronized int deleteAppCategoryFile(String file) {
		return appCategoryFileDao.delete(file);
	}

	public synchronized List<String> loadAllAppCategoryFile() {
		return appCategoryFileDao.getFiles();
	}

	/**
	 * Default categories are keyed by package name: loadDefaultAppCategory and
	 * deleteDefaultAppCategory take one, and getDefaultAppPackageList returns them all.
	 */
	public synchronized boolean insertDefaultAppCategory(PackageCategory category) {
		return defaultAppCategoryDao.insert(category);
	}

	public synchronized boolean insertDefaultAppCategoryList(
			List<PackageCategory> categories) {
		return defaultAppCategoryDao.insert(categories);
	}

	public synchronized boolean updateDefaultAppCategory(PackageCategory category) {
		return defaultAppCategoryDao.update(category);
	}

	public synchronized boolean updateDefaultAppCategoryList(
			List<PackageCategory> categories) {
		return defaultAppCategoryDao.update(categories);
	}

	public synchronized List<String> getDefaultAppPackageList() {
		return defaultAppCategoryDao.getPackageList();
	}

	public synchronized PackageCategory loadDefaultAppCategory(String packageName) {
		return defaultAppCategoryDao.query(packageName);
	}

	public synchronized int deleteDefaultAppCategory(String packageName) {
		return defaultAppCategoryDao.delete(packageName);
	}

	/**
	 * Batch delete by package names. It returns nothing, unlike the single delete, which returns
	 * an int.
	 */
	public synchronized void deleteDefaultAppCategoryList(List<String> pnames) {
		defaultAppCategoryDao.delete(pnames);
	}

	/**
	 * Whitelist entries pair a kid id and an app entry with a status string. getKidAppWhiteList
	 * returns only entry strings, not AppInfo objects.
	 */
	public synchronized boolean insertKidAppWhiteList(String kidId, String appEntry, String status) {
		return kidAppWhiteListDao.insert(kidId, appEntry, status);
	}

	public synchronized boolean insertKidAppWhiteLists(String kidId, List<String> appEntries, String status) {
		return kidAppWhiteListDao.insert(kidId, appEntries, status);
	}

	public synchronized String getKidAppWhiteListStatus(String kidId, String appEntry) {
		return kidAppWhiteListDao.getStatus(kidId, appEntry);
	}

	public synchronized boolean saveKidAppWhiteListStatus(String kidId, String appEntry, String status) {
		return kidAppWhiteListDao.updateStatus(kidId, appEntry, status);
	}

	public synchronized List<String> getKidAppWhiteList(String kidId, String type) {
		return kidAppWhiteListDao.getKidAppWhiteList(kidId, type);
	}

	public synchronized int deleteKidAppWhiteList(String kidId, String appEntry) {
		return kidAppWhiteListDao.delete(kidId, appEntry);
	}

	public synchronized int deleteKidAppWhiteList(String kidId) {
		return kidAppWhiteListDao.deleteByKidId(kidId);
	}

	/**
	 * Removes every kid's whitelist row for one app entry. The kidId overload above clears one kid
	 * instead.
	 */
	public synchronized int deleteKidAppWhiteListAuthKids(String appEntry) {
		return kidAppWhiteListDao.deleteByApp(appEntry);
	}


	/**
	 * Closes the helper that all DAOs share. Any call made through this manager afterwards reaches
	 * a closed helper, so it should be the last call.
	 */
	public synchronized void close() {
		dbHelper.close();
	}
}
