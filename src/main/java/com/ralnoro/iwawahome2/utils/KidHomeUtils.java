/*
 * Seeds the database with the default parent, kid, apps, settings and limits read through
 * ConfigXmlParser, and builds the kid home screen as KidHomeAppInfo rows. createDefaultAccount
 * stores category apps, settings, the parent and the kid, then calls addKidDefaultData and
 * createDefaultWhitelist for that kid. For the home screen, createIwawaDefaultApp turns home-app
 * config rows into folder AppInfo rows, and getFolderInApp fills each folder with category apps
 * whose category matches; apps no folder claims become top-level items. Entries are
 * "package/activity" strings split on "/". The static lists and HomeApplication.kidHomeApps are
 * shared, mutable state that these calls clear and append to.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.ralnoro.iwawahome2.beans.Account;
import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.beans.FolderAppInfoData;
import com.ralnoro.iwawahome2.beans.FolderEntry;
import com.ralnoro.iwawahome2.beans.IconItem;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.beans.MediaBucket;
import com.ralnoro.iwawahome2.beans.ScheduleRule;
import com.ralnoro.iwawahome2.beans.ScreenOrientationConfig;
import com.ralnoro.iwawahome2.beans.Favorite;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.Gender;
import com.ralnoro.iwawahome2.ui.HomeApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KidHomeUtils {

	private static final String TAG = KidHomeUtils.class.getSimpleName();
	/**
	 * Refilled by every createIwawaDefaultApp call, one entry per home-app config row, and read by
	 * addKidDefaultData and WelcomeActivity.buildHomeItems for a new kid.
	 */
	public static List<IconItem> cachedApps = new ArrayList<IconItem>();
    public static List<IconItem> pendingApps = new ArrayList<IconItem>();
    /**
     * Entries that getFolderInApp placed inside a folder; its second pass skips them, so an app
     * shows either in a folder or at top level. Cleared at the start of every getFolderInApp call.
     */
    public static List<String> addedEntries = new ArrayList<String>();

	/**
	 * Creates the default parent and kid accounts from the configuration files.
	 * 
	 * @param context
	 * @param databaseManager
     * @param hasHomeList
	 * @return whether the default account was created
	 */
	public static boolean createDefaultAccount(Context context,
			DatabaseManager databaseManager, int hasHomeList, Class<?> cls) {
		// Set true only once the parent insert returns an id other than DatabaseManager.defaultId;
		// a kid-stage failure can reset it to false.
		boolean isSuccess = false;
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		// Category apps are built with ifFolder 0 and a null name, then stored before any account
		// exists.
		appInfos.addAll(getCategoryList(context, hasHomeList));
		databaseManager.insertApps(appInfos);
		HashMap<String, String> configs = ConfigXmlParser.configsParser(context, hasHomeList);
		// Settings are written only when the config yields at least one key.
		if (configs.size() > 0) {
			databaseManager.insertSettings(configs);
		}
		Account account = ConfigXmlParser.parentParser(context, hasHomeList);
		if (account != null) {
			String parentId = databaseManager.insertParent(account);
			// defaultId is read here as the marker of a failed parent insert; on that value no kid
			// is created and false is returned.
			if (!DatabaseManager.defaultId.equals(parentId)) {
				isSuccess = true;
				// Insert kid --- start
				Kid mKid = ConfigXmlParser.kidParser(context, hasHomeList);
				if (mKid != null) {
					mKid.setParentId(parentId);
					mKid.setIsActive(true);
					// Defaults: no gender gives BOY with avatar "0"; a gender without an avatar
					// gives "1" for GIRL (any case) and "0" otherwise; a configured avatar is kept
					// whenever a gender is set.
					if(mKid.getGender() == null) {
						mKid.setGender(Gender.BOY.toString());
						mKid.setAvatar("0");
					}else{
						if(mKid.getAvatar() == null) {
							if(mKid.getGender().equalsIgnoreCase(Gender.GIRL.toString())) {
								mKid.setAvatar("1");
							}else {
								mKid.setAvatar("0");
							}	
						}
					}
                    String kidId = databaseManager.insertKid(mKid);
					// Only the exact, case-sensitive string "TRUE" turns on all three
					// background-music keys for this kid; any other value leaves them unset.
					if ("TRUE".equals(mKid.getmBackgroundMusic())) {
						for (int i = 0; i < backgroundMusicKeys.length; i++) {
							KidPreferences.setBooleanPreference(context, mKid,
									backgroundMusicKeys[i], true);
						}
					}
					if ("TRUE".equals(mKid.getmSoundEffect())) {
						for (int i = 0; i < soundEffectKeys.length; i++) {
							KidPreferences.setBooleanPreference(context, mKid,
									soundEffectKeys[i], true);

						}
					}
					if (!DatabaseManager.defaultId.equals(kidId)) {
						// The storage folder needs a non-empty name, but the default data and
						// whitelist below are added either way.
						if (!TextUtils.isEmpty(mKid.getName())) {
							StorageEnvironment.createKidEnvironment(mKid
									.getName());
						}	
						addKidDefaultData(context, databaseManager,hasHomeList,kidId, mKid.getName());
						// The whitelist is keyed by the active kid id read back from the database,
						// not by the kidId returned from insertKid above.
						createDefaultWhitelist(context, databaseManager,hasHomeList, databaseManager.getActiveKidId(), AccessStatus.ENABLE.toString());
					} else {
						isSuccess = false;
					}
				}
				// Insert kid --- end

			}
		}
		return isSuccess;
	}

	/**
	 * Every row becomes an AppInfo whose name and description both come from "nameid", whose icon
	 * is "imgurl", and whose ifFolder is 1, so getFolderInApp treats every row as a folder. Refills
	 * cachedApps with the same rows, indexed by their position.
	 */
	public static List<AppInfo> createIwawaDefaultApp(Context context, int hasHomeList, Class<?> cls) {
		List<HashMap<String, String>> list = ConfigXmlParser.iwawaHomeAppParser(context, hasHomeList);
		cachedApps.clear();
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		if (list.size() > 0) {
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> appData = list.get(i);
			appInfos.add(new AppInfo(appData.get("id"), appData.get("nameid"), appData
					.get("imgurl"), false, appData.get("category"), appData
					.get("nameid"), 1));
			cachedApps.add(new IconItem(appData.get("id"), appData.get("imgurl"), appData.get("nameid"), i, 1));

		}
		}
        return appInfos;
	}

	/**
	 * Inserts the configured default time limits, apps, websites and media for a kid.
	 * 
	 * @param context
	 * @param databaseManager
     * @param hasHomeList
	 * @param kidId
	 */
	public static void addKidDefaultData(Context context,
			DatabaseManager databaseManager, int hasHomeList,String kidId, String name) {
		
		// Time limits are inserted only when the config gives a non-empty rule map.
		HashMap<String, ScheduleRule> scheduleRuleMap = TimeLimitUtils
				.getConfigTimeLimit(context, hasHomeList);
		if (scheduleRuleMap != null && scheduleRuleMap.size() > 0) {
			databaseManager.insertTimeLimit(kidId, scheduleRuleMap);
		}

		List<String> requiredPackageName = ConfigXmlParser
				.authorizationAppsParser(context, hasHomeList);
		if (requiredPackageName != null && requiredPackageName.size() > 0) {
			// Each cached entry not yet required is inserted at its own index i, putting cached
			// entries at the front: required [a, b] with cached [x] gives [x, a, b]. Cached
			// entries are stored only when the config lists at least one required package.
			for (int i = 0; i < cachedApps.size(); i++) {
				if (!requiredPackageName.contains(cachedApps.get(i).getEntry())) {
					requiredPackageName.add(i, cachedApps.get(i).getEntry());
				}
			}
			databaseManager.insertKidApps(kidId, requiredPackageName,
					AccessStatus.ENABLE.toString());
		}
		// Priority apps go through the same insertKidApps call with ENABLE, separately from the
		// required list.
		List<String> priorityPackageName = ConfigXmlParser
				.priorityAppsParser(context, hasHomeList);
		if (priorityPackageName != null && priorityPackageName.size() > 0) {
			databaseManager.insertKidApps(kidId, priorityPackageName,
					AccessStatus.ENABLE.toString());
		}

		List<Favorite> authorizationFavorite = ConfigXmlParser
				.authorizationWebParser(context, hasHomeList);
		// Websites are first stored on their own; only the ids returned are then linked to the kid
		// as ENABLE.
		if (authorizationFavorite.size() > 0) {
			List<String> websiteIds = databaseManager
					.insertWebsites(authorizationFavorite);
			if (websiteIds.size() > 0) {
				databaseManager.insertKidWebsites(kidId, websiteIds,
						AccessStatus.ENABLE.toString());
			}
		}
		List<MediaBucket> authorizationMedia = ConfigXmlParser
				.authorizationMediaParser(context, hasHomeList);
		// Media buckets follow the same two steps as websites: store the buckets, then link the
		// returned ids to the kid.
		if (authorizationMedia.size() > 0) {
			List<String> mediaIds = databaseManager
					.insertMediaList(authorizationMedia);
			if (mediaIds.size() > 0) {
				databaseManager.insertKidMedia(kidId, mediaIds,
						AccessStatus.ENABLE.toString());
			}
		}

	}

	/**
	 * Removes the kid row and then each per-kid table (time limits, apps, websites, media, URL
	 * suggestions, id records, app whitelist) for the same id.
	 */
	public static void deleteKid(DatabaseManager databaseManager, String kidId) {
		databaseManager.deleteKid(kidId);
		databaseManager.deleteTimeLimit(kidId);
		databaseManager.deleteKidApps(kidId);
		databaseManager.deleteKidWebsites(kidId);
		databaseManager.deleteKidMedia(kidId);
		databaseManager.deleteKidUrlSuggestion(kidId);
		databaseManager.deleteKidIdRecord(kidId);
		databaseManager.deleteKidAppWhiteList(kidId);
	}

	/**
	 * Merges the caller's apps into the category list, skipping entries already there by exact
	 * entry string, then builds the home screen with the home-app config rows as folders. Example:
	 * category [a, b] and appInfos [b, c] give [a, b, c].
	 */
	public static List<KidHomeAppInfo> getKidHomeAppInfoList(Context context, int hasHomeList,
			Class<?> cls, List<AppInfo> appInfos) {
		List<AppInfo> whiteListPkgs = createIwawaDefaultApp(context, hasHomeList, cls);
		List<AppInfo> list = getCategoryList(context, hasHomeList);
		boolean isExist;
		List<AppInfo> relist = new ArrayList<AppInfo>();
		for(AppInfo info1 : appInfos) {
			isExist = false;
			for(AppInfo info2 : list) {
				if(info1.getEntry().equals(info2.getEntry())) {
					isExist = true;
				}
			}
			if(!isExist) {
				relist.add(info1);
			}
		}
		if(relist.size() > 0) {
			list.addAll(relist);
		}
		List<KidHomeAppInfo> data = getFolderInApp(context, whiteListPkgs, list, cls);
		return data;
	}

	/**
	 * Flat variant: every home-app config row becomes one non-folder item with its configured icon
	 * URL and no members.
	 */
	public static List<KidHomeAppInfo> getKidHomeAppInfoList2(Context context, int hasHomeList,
			Class<?> cls) {
		List<AppInfo> whiteListPkgs = createIwawaDefaultApp(context, hasHomeList, cls);
		List<KidHomeAppInfo> list = new ArrayList<KidHomeAppInfo>();
		for(AppInfo info : whiteListPkgs) {
			KidHomeAppInfo kidHomeAppInfo = getKidHomeAppInfo(context, info, cls, false);
			kidHomeAppInfo.setAppIconUrl(info.getIcon());
			list.add(kidHomeAppInfo);
		}
		return list;
	}

	/**
	 * Builds the screen in two passes over a single launcher-activity query: first one row per
	 * fromList item, filling folders from list by category; then top-level rows for list apps no
	 * folder claimed. Appends every shown app and non-folder row to HomeApplication.kidHomeApps.
	 */
	public static List<KidHomeAppInfo> getFolderInApp(Context context, List<AppInfo> fromList,
			List<AppInfo> list, Class<?> cls) {
		List<KidHomeAppInfo> infoList = new ArrayList<KidHomeAppInfo>();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(mainIntent, PackageManager.GET_ACTIVITIES);
		addedEntries.clear();
		// The home rows are in the kid's app list too; they are no member or top-level app.
		for(AppInfo row : fromList) addedEntries.add(row.getEntry());
		for(int i = 0; i < fromList.size(); i++) {
			AppInfo info = fromList.get(i);
			KidHomeAppInfo inf = new KidHomeAppInfo();
			// Every entry must contain "/"; an entry without one makes str[1] throw
			// ArrayIndexOutOfBoundsException.
			String[] str = info.getEntry().split("/");
			inf.setAppPackageName(str[0]);
			inf.setAppMainClassName(str[1]);
			inf.setCategory(info.getCategory());
			inf.setmEntry(info.getEntry());
			inf.setAppIconUrl(info.getIcon());
			List<FolderAppInfo> folderInfoList = new ArrayList<FolderAppInfo>();
			FolderEntry folderEntry = new FolderEntry();
			List<String> entryList = new ArrayList<String>();	
			// Only ifFolder 1 rows get members; other rows keep empty folder data and are added to
			// kidHomeApps at the end of the loop.
			if(info.getIfFolder() == 1){
				inf.setFolder(true);
				inf.setAppName(info.getName());
				for(int j = 0; j < list.size(); j++) {
					AppInfo mInfo = list.get(j);
					if(info.getCategory().equals(mInfo.getCategory()) && !addedEntries.contains(mInfo.getEntry())) {
						// An app with no configured icon URL is shown only if an installed
						// launcher activity matches its entry exactly; otherwise it is left out of
						// the folder.
						if(mInfo.getIcon() == null) {
							for(ResolveInfo resolveInfo : apps) {
								String compName = resolveInfo.activityInfo.packageName+"/"+resolveInfo.activityInfo.name;
								if(compName.equals(mInfo.getEntry())) {
									FolderAppInfo folderAppInfo = new FolderAppInfo();
									KidHomeAppInfo kidHomeAppInfo = getKidHomeAppInfo(context, resolveInfo, cls, false);
									int resourceId = resolveInfo.getIconResource();
									try {
										Context mContext = context.createPackageContext(resolveInfo.activityInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
										folderAppInfo.setAppName((String)resolveInfo.activityInfo.loadLabel(context.getPackageManager()));
										folderAppInfo.setAppPackageName(resolveInfo.activityInfo.packageName);
										folderAppInfo.setmEntry(compName);
										folderAppInfo.setAppMainClassName(resolveInfo.activityInfo.name);
										// Before API 15 the icon comes from loadIcon; from API 15
										// on it is drawn at DENSITY_XXHIGH from the app's own
										// resources through its package context.
										if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
											if(mInfo.getIcon() != null) {
												kidHomeAppInfo.setAppIconUrl(mInfo.getIcon());
												folderAppInfo.setAppIconUrl(mInfo.getIcon());
											}else {
												kidHomeAppInfo.setAppIcon(resolveInfo.activityInfo.loadIcon(context.getPackageManager()));
												folderAppInfo.setAppIcon(resolveInfo.activityInfo.loadIcon(context.getPackageManager()));
											}			
										} else {
											if(mInfo.getIcon() != null) {
												kidHomeAppInfo.setAppIconUrl(mInfo.getIcon());
												folderAppInfo.setAppIconUrl(mInfo.getIcon());
											}else {
												kidHomeAppInfo.setAppIcon(mContext.getResources().getDrawableForDensity(resourceId, DisplayMetrics.DENSITY_XXHIGH));
												folderAppInfo.setAppIcon(mContext.getResources().getDrawableForDensity(resourceId, DisplayMetrics.DENSITY_XXHIGH));
											}	
										}
										// Reached only when every step above succeeded; an
										// exception skips the member and it stays out of
										// addedEntries.
										addedEntries.add(compName);
										entryList.add(compName);
										folderInfoList.add(folderAppInfo);
										HomeApplication.kidHomeApps.add(kidHomeAppInfo);
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}catch (Resources.NotFoundException e) {
										folderAppInfo.setAppIcon(resolveInfo.loadIcon(context.getPackageManager()));
									}catch (Exception e) {
										e.printStackTrace();
									}
									// only the first matching launcher activity is used
									break;
								}
							}
						}else {
							// Apps with a configured icon URL are added without any install check;
							// their label comes from getName on the description.
							String[] str1 = mInfo.getEntry().split("/");
							FolderAppInfo folderAppInfo = new FolderAppInfo();
							folderAppInfo.setAppName(getName(context, mInfo.getDescription(), cls));
							folderAppInfo.setAppPackageName(str1[0]);
							folderAppInfo.setmEntry(mInfo.getEntry());
							folderAppInfo.setAppMainClassName(str1[1]);
							folderAppInfo.setAppIconUrl(mInfo.getIcon());
							KidHomeAppInfo kidHomeAppInfo = getKidHomeAppInfo(context, mInfo, cls, false);
							kidHomeAppInfo.setAppIconUrl(mInfo.getIcon());
							addedEntries.add(mInfo.getEntry());
							HomeApplication.kidHomeApps.add(kidHomeAppInfo);
							folderInfoList.add(folderAppInfo);
							entryList.add(mInfo.getEntry());
						}
					}
				}
			}	
			folderEntry.setmEntry(entryList);
			inf.setFolderEntry(folderEntry);
			inf.setData(new FolderAppInfoData(folderInfoList));
			infoList.add(inf);
			// Folder rows are not added to kidHomeApps themselves; their members were added one by
			// one above.
			if(!inf.isFolder()) {
				HomeApplication.kidHomeApps.add(inf);
			}
		}
		// Second pass: a category app in no folder becomes a top-level row after the folder rows.
		// Example: folders claimed [a] from list [a, b], so only b is appended.
		for(int i = 0; i < list.size(); i++) {
			AppInfo mInfo = list.get(i);
			if(!addedEntries.contains(mInfo.getEntry())) {
				if(mInfo.getIcon() == null) {
					for(ResolveInfo resolveInfo : apps) {
						String compName = resolveInfo.activityInfo.packageName+"/"+resolveInfo.activityInfo.name;
						if(compName.equals(mInfo.getEntry())) {
							KidHomeAppInfo kidHomeAppInfo = getKidHomeAppInfo(context, resolveInfo, cls, false);
							int resourceId = resolveInfo.getIconResource();
							try {
								Context mContext = context.createPackageContext(resolveInfo.activityInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
									if(mInfo.getIcon() != null) {
										kidHomeAppInfo.setAppIconUrl(mInfo.getIcon());
									}else {
										kidHomeAppInfo.setAppIcon(resolveInfo.activityInfo.loadIcon(context.getPackageManager()));
									}
								} else {
									if(mInfo.getIcon() != null) {
										kidHomeAppInfo.setAppIconUrl(mInfo.getIcon());
									}else {
										kidHomeAppInfo.setAppIcon(mContext.getResources().getDrawableForDensity(resourceId, DisplayMetrics.DENSITY_XXHIGH));
									}	
								}
								// Added only once the icon lookup succeeds; an installed app whose
								// lookup throws is left off the screen.
								infoList.add(kidHomeAppInfo);
								HomeApplication.kidHomeApps.add(kidHomeAppInfo);
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}catch (Resources.NotFoundException e) {
							}catch (Exception e) {
								e.printStackTrace();
							}
							// only the first matching launcher activity is used
							break;
						}
					}
				}else{
					KidHomeAppInfo kidHomeAppInfo = getKidHomeAppInfo(context, mInfo, cls, false);
					kidHomeAppInfo.setAppIconUrl(mInfo.getIcon());
					HomeApplication.kidHomeApps.add(kidHomeAppInfo);	
					infoList.add(kidHomeAppInfo);
				}	
			}
		}
		return infoList;
	}

	/**
	 * Returns the id of the active kid. If no kid is active, the first kid found is
	 * made active and its id returned; returns null when there is no kid.
	 * 
	 * @param databaseManager
	 * @return
	 */
	public static String getKidId(DatabaseManager databaseManager) {
		String kidId;
		
		// When no kid is active, the first non-null kid is made active in the database and its id
		// returned; with no kids at all the result is null.
		Kid kid = databaseManager.loadActiveKid();
		if (kid == null) {
			for (Kid k : databaseManager.loadKids()) {
				if (k != null) {
					databaseManager.setActiveKid(k.getId());
					return k.getId();
				}
			}
			kidId = null;
		} else {
			kidId = kid.getId();
		}

		return kidId;
	}
	/** backgroundMusicKeys */
	private static String[] backgroundMusicKeys = { "background_music",
			"wheel_background_music", "card_background_music" };

	/** soundEffectKeys */
	private static String[] soundEffectKeys = { "sound_effect",
			"wheel_sound_effect", "card_sound_effect" };

	/**
	 * Rows get a null name, description from "nameid" and ifFolder 0, so they are never treated as
	 * folders.
	 */
	public static List<AppInfo> getCategoryList(Context context, int hasHomeList) {
		List<AppInfo> list = new ArrayList<AppInfo>();
		List<HashMap<String, String>> mList = ConfigXmlParser.appCategoryParser(context, hasHomeList);
		for(int i = 0; i < mList.size(); i++) {
			HashMap<String, String> appData = mList.get(i);
			list.add(new AppInfo(appData.get("id"), null, appData.get("imgurl"), false, appData
					.get("category"), appData
					.get("nameid"), 0));
		}
		return list;
	}

	/**
	 * Folder rows come first, marked as folders, then only category rows that have an "imgurl";
	 * rows without one are left out.
	 */
	public static List<KidHomeAppInfo> getCategoryList(Context context, int hasHomeList, Class<?> cls) {
		List<KidHomeAppInfo> list = new ArrayList<KidHomeAppInfo>();
		list.addAll(getFolderApp(context, hasHomeList, cls));
		List<HashMap<String, String>> mList = new ArrayList<HashMap<String,String>>();
		mList = ConfigXmlParser.appCategoryParser(context, hasHomeList);
		for(int i = 0; i < mList.size(); i++) {
			HashMap<String, String> appData = mList.get(i);
			if(appData.get("imgurl") != null) {
				KidHomeAppInfo info = getKidHomeAppInfo(context, appData, cls, false);
				info.setAppIconUrl(appData.get("imgurl"));
				list.add(info);
			}
		}
		return list;
	}

	public static List<KidHomeAppInfo> getFolderApp(Context context, int hasHomeList, Class<?> cls) {
		List<KidHomeAppInfo> list = new ArrayList<KidHomeAppInfo>();
		List<HashMap<String, String>> mList = ConfigXmlParser.iwawaHomeAppParser(context, hasHomeList);
		for(int i = 0; i < mList.size(); i++) {
			HashMap<String, String> appData = mList.get(i);
			KidHomeAppInfo info = getKidHomeAppInfo(context, appData, cls, true);
			info.setAppIconUrl(appData.get("imgurl"));
			list.add(info);
		}
		return list;
	}

	/**
	 * Falls back to the key itself when the lookup throws or returns null. A null or empty key
	 * looks up "appname_null" instead, and that lookup is not guarded.
	 */
	public static String getName(Context context, String key, Class<?> cls) {
		String name;
		if(key != null && !key.isEmpty()) {
			try{
				name = FolderNameUtils.getAppName(context, key, cls);
			}catch (Exception e) {
				name = key;
			}
			if(name == null) {
				name = key;
			}
		}else {
			name = FolderNameUtils.getAppName(context, "appname_null", cls);
		}
		return name;
	}

	/**
	 * Accepts a config map, an AppInfo or a ResolveInfo; other types leave every name field unset.
	 * The map form needs an "id" containing "/", the AppInfo form sets no category, and the
	 * ResolveInfo form sets no icon. Every result gets empty folder entries and data, so callers
	 * can add members.
	 */
	public static KidHomeAppInfo getKidHomeAppInfo(Context context, Object obj, Class<?> cls,
			boolean isFolder) {
		KidHomeAppInfo kidHomeAppInfo = new KidHomeAppInfo();
		if(obj instanceof HashMap) {
			HashMap<String, String> appData = (HashMap<String, String>) obj;
			String[] str = appData.get("id").split("/");
			kidHomeAppInfo.setAppPackageName(str[0]);
			kidHomeAppInfo.setAppMainClassName(str[1]);
			kidHomeAppInfo.setAppName(getName(context, appData.get("nameid"), cls));
			kidHomeAppInfo.setCategory(appData.get("category"));
			kidHomeAppInfo.setmEntry(appData.get("id"));
			kidHomeAppInfo.setAppIconUrl(appData.get("imgurl"));
		}else if (obj instanceof AppInfo) {
			AppInfo appInfo = (AppInfo) obj;
			String[] str = appInfo.getEntry().split("/");
			kidHomeAppInfo.setAppPackageName(str[0]);
			kidHomeAppInfo.setAppMainClassName(str[1]);
			kidHomeAppInfo.setAppName(getName(context , appInfo.getDescription(), cls));
			kidHomeAppInfo.setmEntry(appInfo.getEntry());
			kidHomeAppInfo.setAppIconUrl(appInfo.getIcon());
		}else if (obj instanceof ResolveInfo) {
			ResolveInfo resolveInfo = (ResolveInfo) obj;
			kidHomeAppInfo.setAppPackageName(resolveInfo.activityInfo.packageName);
			kidHomeAppInfo.setAppMainClassName(resolveInfo.activityInfo.name);
			kidHomeAppInfo.setAppName((String)resolveInfo.activityInfo.loadLabel(context.getPackageManager()));
			kidHomeAppInfo.setmEntry(resolveInfo.activityInfo.packageName +"/"+resolveInfo.activityInfo.name);
		}
		kidHomeAppInfo.setFolder(isFolder);
		List<FolderAppInfo> appInfoList = new ArrayList<FolderAppInfo>();
		FolderEntry folderEntry = new FolderEntry();
		List<String> list = new ArrayList<String>();
		folderEntry.setmEntry(list);
		kidHomeAppInfo.setFolderEntry(folderEntry);
		kidHomeAppInfo.setData(new FolderAppInfoData(appInfoList));
		return kidHomeAppInfo;
	}

	/**
	 * The parser result goes to the database as-is, with no empty check, under the given status.
	 */
	public static void createDefaultWhitelist(Context context, DatabaseManager databaseManager, int hasHomeList, String activeKidId, String status) {
		List<String> appWhiteListPkg = ConfigXmlParser.whitelistAppsAppsParser(context,hasHomeList);

		databaseManager.insertKidAppWhiteLists(activeKidId, appWhiteListPkg, status);
		
	}

	/**
	 * Returns the parsed start-page config unchanged.
	 */
	public static ScreenOrientationConfig getbootLogoImageFile(Context context, int hasHomeList) {
		ScreenOrientationConfig startPageConfig = ConfigXmlParser.startPageParser(context, hasHomeList);
		return startPageConfig;
	}
}
