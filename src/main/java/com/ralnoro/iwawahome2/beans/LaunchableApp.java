/*
 * Wraps an AppInfo record, and optionally the ResolveInfo of an installed activity, to supply a
 * launcher's name, package, class, icon and auth statuses. With a ResolveInfo, package and class
 * come from it, and icon and label come from the package manager once the installed file exists.
 * Without one, package and class are split from the AppInfo entry, and the icon comes from the
 * host app's assets. getIcon and loadLabel share the iconLoaded flag, so calling loadLabel first
 * changes which branch getIcon takes.
 */
package com.ralnoro.iwawahome2.beans;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.io.File;

public class LaunchableApp {

    private AppInfo appObject;
    private Context context;
    /**
     * Set true by loadLabel or getIcon once the installed file was found, and false when it was
     * missing.
     */
    private boolean iconLoaded;
    private Drawable icon;
    private final ResolveInfo resolveInfo;
    /**
     * Installed package source file, null when there is no ResolveInfo; its existence is checked
     * before any icon or label is loaded.
     */
    private final File appFile;

    public LaunchableApp(Context context, AppInfo appObject, ResolveInfo resolveInfo) {
        this.context = context;
        this.resolveInfo = resolveInfo;
        this.appObject = appObject;
        if (resolveInfo == null) {
            appFile = null;
        } else {
            appFile = new File(resolveInfo.activityInfo.applicationInfo.sourceDir);
        }
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    public AppInfo getAppObject() {
        return appObject;
    }

    public String getEntry() {
        return appObject.getEntry();
    }

    public String getLabel() {
        return appObject.getName();
    }

    public String getPackageName() {
        // Without a ResolveInfo, the entry is split at "/": entry "pkg/pkg.Main" gives "pkg" here
        // and "pkg.Main" from getClassNmae.
        return resolveInfo != null ? resolveInfo.activityInfo.packageName : getEntry().split("/")[0];
    }

    public String getClassNmae() {
        return resolveInfo != null ? resolveInfo.activityInfo.name : getEntry().split("/")[1];
    }

    public boolean isNativaApp() {
        // True with no ResolveInfo, or when the application carries the system or updated-system
        // flag.
        return resolveInfo == null ? true : (resolveInfo.activityInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    public String getCategory() {
        return appObject.getCategory();
    }

    public void setCategory(String category) {
        appObject.setCategory(category);
    }

    public String getAuthStatus(String kidId) {
        return appObject.getAuthStatus(kidId);
    }

    public void addOrAlterAuthStatus(String kidId, String status) {
        appObject.addOrAlterAuthStatus(kidId, status);
    }

    /**
     * With a ResolveInfo: a cached icon is returned once iconLoaded is true. Otherwise the icon is
     * loaded from the package manager if the file exists, and a missing file falls through to the
     * default icon. Without one, only entries starting with the host package name read the asset
     * named by AppInfo.getIcon, cached after the first success, and any failure there also ends at
     * the default system icon.
     */
    public Drawable getIcon() {
        if (resolveInfo != null) {
            if (icon != null) {
                if (iconLoaded) {
                    return icon;
                } else {
                    if (appFile.exists()) {
                        iconLoaded = true;
                        icon = resolveInfo.loadIcon(context.getPackageManager());
                        return icon;
                    }
                }
            } else {
                if (appFile.exists()) {
                    icon = resolveInfo.loadIcon(context.getPackageManager());
                    return icon;
                } else {
                    iconLoaded = false;
                }
            }
        } else {
            if (getEntry().startsWith(context.getPackageName())) {
                if (icon != null) {
                    return icon;
                } else {
                    try {
                        icon = Drawable.createFromStream(context.getAssets().open(appObject.getIcon()), null);
                        return icon;
                    } catch (Exception e) {
                    }
                }
            }
        }

        return context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
    }

    @Override
    public String toString() {
        return appObject.getName();
    }

    /**
     * Runs only with a ResolveInfo, and only when no name is set yet or iconLoaded is false. If
     * the file is missing, or the loaded label is null, the package name becomes the name.
     */
    public void loadLabel(Context context) {

        if (resolveInfo != null && (getLabel() == null || !iconLoaded)) {
            if (!appFile.exists()) {
                iconLoaded = false;
                appObject.setName(resolveInfo.activityInfo.packageName);
            } else {
                iconLoaded = true;
                CharSequence label = resolveInfo.loadLabel(context.getPackageManager());
                appObject.setName(label == null ? resolveInfo.activityInfo.packageName : label.toString());
            }
        }
    }
}
