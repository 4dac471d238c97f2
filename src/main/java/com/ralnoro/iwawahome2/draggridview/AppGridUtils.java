/*
 * Static helpers for the kid home screen: loading app icons at a chosen density, converting
 * bitmaps and giving them a glow, mapping screen density to an icon size, and building the list of
 * apps shown for one account entry. getDataAndSorting is the main path. It asks loadKidApps for
 * the enabled apps that can be launched, merges them with the layout saved in the activity's
 * database, and fills the shared HomeApplication.installedApps list. Folders keep only members
 * that are still present, and apps missing from the layout go at the end. On the first run for an
 * entry it also saves that list. Both loaders cast the context to BaseActivity to reach the
 * database and refill shared static lists, so they need an activity context.
 */
package com.ralnoro.iwawahome2.draggridview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.ralnoro.iwawa.common.config.DefaultAccountConfig;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.beans.FolderAppInfoData;
import com.ralnoro.iwawahome2.beans.FolderEntry;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.ui.BaseActivity;
import com.ralnoro.iwawahome2.utils.FolderNameUtils;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.ralnoro.iwawahome2.utils.KidHomeUtils;
import com.ralnoro.iwawahome2.utils.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class AppGridUtils {
    /**
     * Filled from a string array resource each time getDataAndSorting rebuilds the list.
     */
    private static String[] showNames;


    @SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	public static Drawable getAppIcon(Context context,ResolveInfo info,int densityDpi) {
		Drawable mDefaultIcon = null;
		PackageManager pm = context.getPackageManager();
		// getDrawableForDensity arrived in API 15, so older devices use plain loadIcon.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			mDefaultIcon = info.loadIcon(pm);

		} else {
			try {
				String packageName = info.activityInfo.packageName;
				int iconId = info.activityInfo.icon;

				if (iconId == 0) {
					iconId = info.activityInfo.applicationInfo.icon;
				}
				if (iconId == 0) {
					mDefaultIcon = info.loadIcon(pm);
				} else {
					// CONTEXT_IGNORE_SECURITY allows reading another package's resources; an
					// absent package throws NameNotFoundException, which the catch below turns
					// into the loadIcon fallback.
					Context con = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
					if (Build.VERSION.SDK_INT >= 22) {
						mDefaultIcon = con.getResources().getDrawableForDensity(iconId, densityDpi);
					} else{
						mDefaultIcon = con.getResources().getDrawableForDensity(iconId, densityDpi);
					}
				}
			} catch (Exception e) {
				mDefaultIcon = info.loadIcon(pm);
			}
		}
		return mDefaultIcon;
	}

	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is painted into a new
	 * ARGB_8888 bitmap of its intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) { // drawable 转换成bitmap
		Bitmap bitmap = null;
		if(drawable instanceof BitmapDrawable){
			BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
			bitmap = bitmapDrawable.getBitmap();
		}else{
			int width = drawable.getIntrinsicWidth();
			// Drawables such as plain colors report an intrinsic size of -1; clamping to 1 keeps
			// createBitmap from throwing on a zero or negative size.
			if(width <= 0){
				width = 1;
			}
			int height = drawable.getIntrinsicHeight();
			if(height <= 0){
				height = 1;
			}
			bitmap = Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**   
	 * @Title: highlightImage   
	 * @Description: 图标后期特效处理  将bitmap的透明度 降低，模糊
	 * @param src 源图片
	 * @param color 模糊颜色
	 * @return Bitmap  
	 */  
	public static Bitmap highlightImage(Bitmap src,int blurDistance,int blurWidth,int color) {
		// Returns null for a missing or recycled source, and also when any drawing step below
		// throws.
		if(src==null||src.isRecycled()){
			return null;
		}
		Bitmap bmpHighlight = null;

		// The result is larger than src by blurDistance on each side; e.g. a 48x48 source with
		// blurDistance 4 gives a 56x56 bitmap, with the source drawn at (4,4) over an OUTER blur
		// of the given color.
		try {
			// extract the alpha from source image which will act as the mask
			Bitmap alpha = src.extractAlpha();
			// create new bitmap, in which we will paint out mask - this
			// will represent the highlighted image
			// 设置原图的 透明度，四周空出一定的宽度 以便以后模仿。
			bmpHighlight = Bitmap.createBitmap(src.getWidth() + blurDistance * 2,
					src.getHeight() + blurDistance * 2, Bitmap.Config.ARGB_8888);
			// create canvas and paint
			Canvas canvas = new Canvas(bmpHighlight);
			Paint ptHighlight = new Paint();
			//设置模糊颜色
			ptHighlight.setColor(color);
			// set blurred filter to paint 
			ptHighlight.setMaskFilter(new BlurMaskFilter(
					blurWidth,
					BlurMaskFilter.Blur.OUTER));
			// draw extracted alpha (mask) onto canvas, using highlight
			// paint
			//(距离左边   距离上边)
			canvas.drawBitmap(alpha, blurDistance, blurDistance, ptHighlight);
			// and release alpha bitmap as we don't need it anymore
			alpha.recycle();

			// draw original bitmap on the same canvas, so it is displayed 
			// over highlight
			canvas.drawBitmap(src, blurDistance,blurDistance, null);
		} catch (Exception e) {
			// Any failure yields null rather than a partly drawn bitmap.
			bmpHighlight = null;
		}

		return bmpHighlight;
	}

	/**
	 * Maps the display density scale to the highest standard bucket it reaches; e.g. 2.625 gives
	 * xhdpi and 0.75 gives ldpi.
	 */
	public static String getDensityName(Context context){
		String densityStr = "mdpi";
		float density = context.getResources().getDisplayMetrics().density;
		//device resolution in dpi   (density * 160)
		if (density >= 4.0) {
			densityStr = "xxxhdpi";
		} else if (density >= 3.0) {
			densityStr = "xxhdpi";
		} else if (density >= 2.0) {
			densityStr = "xhdpi";
		} else if (density >= 1.5) {
			densityStr = "hdpi";
		} else if (density >= 1.0) {
			densityStr = "mdpi";
		} else{
			densityStr = "ldpi";
		}
		return densityStr;
	}
	/**
	 * Returns the icon size in pixels for a bucket name, 48 times the bucket's scale (hdpi 1.5 ×
	 * 48 = 72, ldpi 0.75 × 48 = 36); any other name returns -1.
	 */
	public static int getIconSize(String dPIName){
		int  startIconSize =- 1;
		switch (dPIName) {
		case "xxxhdpi":  startIconSize = 192; break;
		case "xxhdpi": startIconSize = 144; break;
		case "xhdpi": startIconSize = 96; break;
		case "hdpi": startIconSize = 72; break;
		case "mdpi": startIconSize = 48; break;
		case "ldpi": startIconSize = 36; break;
		}
		return startIconSize ;
	}
	public static int getIconSize(Context context){
		return getIconSize(getDensityName(context));
	}
	
	/**
	 * 获取数据并排序
	 * 
	 * @param context
     * @param entry
	 */
    public static void getDataAndSorting(Context context, String entry) {
        // Rebuilds only on the first call after start-up (isStarted) or when the shared list is
        // empty; otherwise the list already built is kept.
        if(HomeApplication.isStarted || HomeApplication.installedApps.size() == 0) {
            showNames = context.getResources().getStringArray(R.array.kid_home_page_show_names);
            String entry1 = entry, entry2, entry3;
            if (HomeApplication.installedApps == null) {
                HomeApplication.installedApps = new ArrayList<>();
            } else {
                HomeApplication.installedApps.clear();
            }
            List<KidHomeAppInfo> installList = new ArrayList<>();
            // The enabled, launchable apps for this entry; every saved layout entry is checked
            // against this list.
            List<KidHomeAppInfo> appList = loadKidApps(context, entry1);
            // With the flag cleared, later calls rebuild only if the shared list has been emptied.
            HomeApplication.isStarted = false;
            // Saved layout for the entry in stored order; null means nothing is saved, so the
            // loaded apps are used in the order they were loaded.
            List<KidHomeAppInfo> apps = ((BaseActivity) context).getDatabase().getKidApps(entry1);

            if (apps == null) {
                for (KidHomeAppInfo appInfo : appList) {
                    HomeApplication.installedApps.add(appInfo);
                }
            } else {
                // Collects folder entries and every app placed inside a folder, so those apps are
                // not added again at the top level.
                List<String> appFolderList = new ArrayList<>();
                for (KidHomeAppInfo mKidHomeAppInfo : apps) {
                    if (mKidHomeAppInfo.isFolder()) {
                        FolderEntry folderEntry = mKidHomeAppInfo.getFolderEntry();
                        appFolderList.add(mKidHomeAppInfo.getmEntry());
                        if (folderEntry != null) {
                            List<String> folderEntryList = folderEntry.getmEntry();
                            List<FolderAppInfo> folderAppInfoList = new ArrayList<>();
                            if (folderEntryList != null) {
                                List<String> folderRemoveList = new ArrayList<>();
                                // Keeps each folder member that is still among the loaded apps and
                                // builds its FolderAppInfo from the live data; members no longer
                                // present are dropped from the folder's entry list. Example:
                                // entries [a, b, c] with b missing leave [a, c] and two
                                // FolderAppInfo items.
                                for (String folderentry : folderEntryList) {
                                    boolean remove = true;
                                    for (KidHomeAppInfo clkidHomeAppInfo : appList) {
                                        if (clkidHomeAppInfo.getmEntry().equals(folderentry)) {
                                            FolderAppInfo folderAppInfo1 = new FolderAppInfo();
                                            folderAppInfo1.setAppIcon(clkidHomeAppInfo.getAppIcon());
                                            folderAppInfo1.setAppIconUrl(clkidHomeAppInfo.getAppIconUrl());
                                            folderAppInfo1.setmEntry(clkidHomeAppInfo.getmEntry());
                                            folderAppInfo1.setAppName(clkidHomeAppInfo.getAppName());
                                            folderAppInfo1.setAppPackageName(clkidHomeAppInfo.getAppPackageName());
                                            folderAppInfo1.setAppMainClassName(clkidHomeAppInfo.getAppMainClassName());
                                            folderAppInfoList.add(folderAppInfo1);
                                            installList.add(clkidHomeAppInfo);
                                            appFolderList.add(clkidHomeAppInfo.getmEntry());
                                            remove = false;
                                            break;
                                        }
                                    }
                                    if (remove) {
                                        folderRemoveList.add(folderentry);
                                    }
                                }
                                // Removal waits until after the loop, because removing from the
                                // list while iterating it would throw
                                // ConcurrentModificationException.
                                folderEntryList.removeAll(folderRemoveList);
                            }
                            mKidHomeAppInfo.setData(new FolderAppInfoData(folderAppInfoList));
                            // A folder whose FolderEntry is null is left out entirely.
                            HomeApplication.installedApps.add(mKidHomeAppInfo);
                        }
                    } else {
                        entry2 = mKidHomeAppInfo.getmEntry();
                        // A saved top-level app is kept only if it is in no folder and is still
                        // loaded; its fields are copied into the saved record, but the loaded
                        // object is the one added, in saved order.
                        if (!appFolderList.contains(entry2)) {
                            for (KidHomeAppInfo mKidHomeAppInfoo : appList) {
                                if (mKidHomeAppInfoo.getmEntry().equals(entry2)) {
                                    mKidHomeAppInfo.setAppIcon(mKidHomeAppInfoo.getAppIcon());
                                    mKidHomeAppInfo.setmEntry(mKidHomeAppInfoo.getmEntry());
                                    mKidHomeAppInfo.setAppIconUrl(mKidHomeAppInfoo.getAppIconUrl());
                                    mKidHomeAppInfo.setData(new FolderAppInfoData(new ArrayList<FolderAppInfo>()));
                                    mKidHomeAppInfo.setFolderEntry(new FolderEntry());
                                    mKidHomeAppInfo.setAppPackageName(mKidHomeAppInfoo.getAppPackageName());
                                    mKidHomeAppInfo.setAppMainClassName(mKidHomeAppInfoo.getAppMainClassName());
                                    installList.add(mKidHomeAppInfoo);
                                    HomeApplication.installedApps.add(mKidHomeAppInfoo);
                                    break;
                                }
                            }
                        }
                    }
                }

                // Loaded apps that appear neither in the saved layout nor in any folder are
                // appended at the end, in loaded order.
                for (KidHomeAppInfo installAppInfo : appList) {
                    entry3 = installAppInfo.getmEntry();
                    if (!appFolderList.contains(entry3)) {
                        boolean add = true;
                        for (KidHomeAppInfo instaListAppInfo : installList) {
                            String entry4 = instaListAppInfo.getmEntry();
                            if (entry4.equals(entry3)) {
                                add = false;
                                break;
                            }
                        }
                        if (add) {
                            HomeApplication.installedApps.add(installAppInfo);
                        }
                    }
                }
            }

            // First run for this entry: the preference is set to the entry itself as a marker, and
            // the saved layout is replaced by the list just built. loadKidApps reads the same key
            // to choose its source, and later calls leave the database unchanged.
            if (PreferenceUtils.getString(context, entry1, null) == null) {
                PreferenceUtils.saveString(context, entry1, entry1);
                ((BaseActivity) context).getDatabase().deleteKidAppsDrag(entry1);
                ((BaseActivity) context).getDatabase().insertApps3(entry1, HomeApplication.installedApps);
            }
        }
    }


	@SuppressLint("NewApi")
	private static List<KidHomeAppInfo> loadKidApps(Context context, String entry) {
	    List<KidHomeAppInfo> apps = new ArrayList<KidHomeAppInfo>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager packageManager = context.getPackageManager();
        // Every launcher activity on the device, used to match saved entries written as
        // package/activity.
        List<ResolveInfo> resloveInfos = packageManager.queryIntentActivities(mainIntent, PackageManager.GET_ACTIVITIES);
        List<AppInfo> accessApps = ((BaseActivity) context).getDatabase().getKidApps(entry, AccessStatus.ENABLE.toString());
        String temp = PreferenceUtils.getString(context, entry, null);
        com.ralnoro.iwawahome2.ui.HomeApplication.kidHomeApps.clear();
        // Until the marker preference exists, the list comes from the default XML configuration
        // rather than from the launcher query.
        if(temp==null){
            apps.addAll(KidHomeUtils.getKidHomeAppInfoList(context, R.xml.configuration,DefaultAccountConfig.class,accessApps));
        } else if(accessApps != null && (accessApps != null && !accessApps.isEmpty())) {
            for (AppInfo accessApp : accessApps) {
                String packageName = accessApp.getEntry();
                // This one fixed entry is never shown.
                if(packageName.equals("com.ralnoro.iwawa.iwawastore/com.ralnoro.iwawa.iwawastore.ui.IWawaGameBoxActivity")) {
                    continue;
                }
                // Entries of this app's own package are built from the stored record alone, with
                // no launcher match needed.
                if(temp!=null&&packageName.startsWith(context.getPackageName())){
                    KidHomeAppInfo k = getKidHomeAppInfo(context, accessApp);
                    apps.add(k);
                    com.ralnoro.iwawahome2.ui.HomeApplication.kidHomeApps.add(k);
                }
                for (ResolveInfo resolveInfo : resloveInfos) {
                    String entryTemp = resolveInfo.activityInfo.packageName + "/"
                            + resolveInfo.activityInfo.name;
                    if (packageName.equals(entryTemp)) {

                        KidHomeAppInfo mKidHomeAppInfo = new KidHomeAppInfo();
                        // Icon resource id from the resolve info, used below when the stored
                        // record has no icon path.
                        int iconResourse = resolveInfo.getIconResource();
                        try {

                            Context myContext = context.createPackageContext(resolveInfo.activityInfo.packageName,
                                    Context.CONTEXT_IGNORE_SECURITY);

                            mKidHomeAppInfo.setAppGroup(false);
                            mKidHomeAppInfo.setAppPackageName(resolveInfo.activityInfo.packageName);
                            mKidHomeAppInfo.setmEntry(entryTemp);
                            mKidHomeAppInfo.setAppMainClassName(resolveInfo.activityInfo.name);
                            mKidHomeAppInfo.setAppType(accessApp.getCategory());
                            mKidHomeAppInfo.setData(new FolderAppInfoData(new ArrayList<FolderAppInfo>()));
                            mKidHomeAppInfo.setFolderEntry(new FolderEntry());
                            // In both branches a stored icon path and a name looked up from the
                            // description take priority; otherwise the icon and label come from
                            // the package itself.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                                if (accessApp.getIcon() != null) {
                                    mKidHomeAppInfo.setAppIconUrl(accessApp.getIcon());
                                    mKidHomeAppInfo.setAppName(FolderNameUtils.getAppName(context,
                                            accessApp.getDescription(),DefaultAccountConfig.class));
                                } else {
                                    mKidHomeAppInfo.setAppIcon(resolveInfo.activityInfo.loadIcon(context
                                            .getPackageManager()));
                                    mKidHomeAppInfo.setAppName((String) resolveInfo.activityInfo.loadLabel((PackageManager) context
                                            .getPackageManager()));
                                }

                            } else {
                                if (accessApp.getIcon() != null) {
                                    mKidHomeAppInfo.setAppIconUrl(accessApp.getIcon());
                                    mKidHomeAppInfo.setAppName(FolderNameUtils.getAppName(context,
                                            accessApp.getDescription(),DefaultAccountConfig.class));
                                } else {
                                    // The package's icon is loaded at a fixed density of 480 dpi.
                                    mKidHomeAppInfo.setAppIcon(myContext.getResources().getDrawableForDensity(iconResourse,
                                            480));
                                    mKidHomeAppInfo.setAppName((String) resolveInfo.activityInfo.loadLabel((PackageManager) context
                                            .getPackageManager()));
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            // A missing package ends the scan for this entry without adding
                            // anything.
                            break;
                        } catch (Resources.NotFoundException e) {
                            // A missing icon resource falls back to the resolve info's own icon,
                            // and the item is still added below.
                            mKidHomeAppInfo.setAppIcon(resolveInfo.loadIcon(context.getPackageManager()));
                        } catch (Exception e) {
                            // Any other failure still adds the item with whatever fields were
                            // already set.
                            e.printStackTrace();
                        }
                        apps.add(mKidHomeAppInfo);
                        com.ralnoro.iwawahome2.ui.HomeApplication.kidHomeApps.add(mKidHomeAppInfo);
                    }
                }
            }
        }

        return apps;
    }
	/**
	 * Returns an empty string when the key is absent.
	 */
	public static String getPackage(String packageName,SharedPreferences sharePreferences ){
		return sharePreferences.getString(packageName,"");

	}

	/**
	 * Returns the MD5 of the string's UTF-8 bytes as 32 lowercase hex digits, or null if the
	 * algorithm or the charset is unavailable.
	 */
	public static String stringToMD5(String string) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			// toHexString drops leading zeros, so values below 0x10 get one added first; e.g. byte
			// 0x0A becomes "0a", not "a".
			if ((b & 0xFF) < 0x10) {
				hex.append("0");
			}
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, int dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for non-negative values; e.g. 3
		// dp at density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public int px2dip(Context context, int pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// The same rounding in reverse; e.g. 5 px at density 1.5 gives 3.33 + 0.5, truncated to 3.
		return (int) (pxValue / scale + 0.5f);

	}

	/**
	 * 转换成KidHomeAppInfo
	 *
     * @param context 上下文
	 * @param appInfo appInfo 对象
	 * @return KidHomeAppInfo 对象
	 */
    public static KidHomeAppInfo getKidHomeAppInfo(Context context, AppInfo appInfo) {
        KidHomeAppInfo mKidHomeAppInfo = new KidHomeAppInfo();
        // The entry must be package/activity; without a slash, es[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] es = appInfo.getEntry().split("/");
        mKidHomeAppInfo.setAppPackageName(es[0]);
        mKidHomeAppInfo.setAppMainClassName(es[1]);
        mKidHomeAppInfo.setAppName(getName(context, appInfo.getDescription()));
        mKidHomeAppInfo.setmEntry(appInfo.getEntry());
        mKidHomeAppInfo.setFolder(false);
        mKidHomeAppInfo.setAppIconUrl(appInfo.getIcon());
        mKidHomeAppInfo.setData(new FolderAppInfoData(new ArrayList<FolderAppInfo>()));
        mKidHomeAppInfo.setFolderEntry(new FolderEntry());
        return mKidHomeAppInfo;
    }

    /**
     * Resolves a display name for a description key through FolderNameUtils; a null or empty
     * description uses the appname_null key, while a null lookup result or an exception keeps the
     * description as given.
     */
    public static String getName(Context context, String description) {
        if (description == null || description.isEmpty()) {
            description = FolderNameUtils.getAppName(context, "appname_null", DefaultAccountConfig.class);
        } else {
            try {
                String appName = FolderNameUtils.getAppName(context, description, DefaultAccountConfig.class);
                if (appName != null) {
                    description = appName;
                }
            } catch (Exception e) {
            }
        }
        return description;

    }
}
