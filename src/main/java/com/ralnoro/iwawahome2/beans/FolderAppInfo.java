/*
 * One app inside a home-screen folder: its name, icon (an asset path or a loaded drawable), package,
 * main class and "package/class" entry. Serializable because FolderAppInfoData is; the loaded icon
 * is not written.
 */
package com.ralnoro.iwawahome2.beans;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class FolderAppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appName;
    private String appIconUrl;
    private String appPackageName;
    private String appMainClassName;
    private String mEntry;
    private transient Drawable appIcon;

    public FolderAppInfo() {
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getAppMainClassName() {
        return appMainClassName;
    }

    public void setAppMainClassName(String appMainClassName) {
        this.appMainClassName = appMainClassName;
    }

    public String getmEntry() {
        return mEntry;
    }

    public void setmEntry(String mEntry) {
        this.mEntry = mEntry;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }
}
