/*
 * Serializable bean for one entry on a kid's home screen, which may be a single app or a folder.
 * For an app it holds launch details such as name, package, main class, icon URL or Drawable,
 * type, category and md5. For a folder it holds a folder name, a FolderEntry list, a
 * FolderAppInfoData list and a string entry. The isFolder and appGroup flags tell the cases apart.
 * The accessors are plain, and some fields are also public.
 */
package com.ralnoro.iwawahome2.beans;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class KidHomeAppInfo implements Serializable {

    private String appName;
    private boolean appGroup;
    private String appIconUrl;
    private String appType;
    private String appPackageName;
    private String appMainClassName;
    private String category;
    private String md5;
    private String appFolderName;
    /**
     * A list of entries, kept apart from the single-string mEntry field below; the setters of one
     * never touch the other.
     */
    private FolderEntry folderEntry;
    /**
     * Public and also reachable through getData/setData; both routes read and write this same
     * field.
     */
    public FolderAppInfoData data;
    public String mEntry;
    public boolean isFolder;
    /**
     * Loaded icon image, held next to appIconUrl; neither setter changes the other. Not
     * serialized, as a Drawable is not Serializable.
     */
    private transient Drawable appIcon;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getAppFolderName() {
        return appFolderName;
    }

    public void setAppFolderName(String appFolderName) {
        this.appFolderName = appFolderName;
    }

    public FolderEntry getFolderEntry() {
        return folderEntry;
    }

    public void setFolderEntry(FolderEntry folderEntry) {
        this.folderEntry = folderEntry;
    }

    public String getmEntry() {
        return mEntry;
    }

    public void setmEntry(String mEntry) {
        this.mEntry = mEntry;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public void setFolder(boolean folder) {
        isFolder = folder;
    }

    public FolderAppInfoData getData() {
        return data;
    }

    public void setData(FolderAppInfoData data) {
        this.data = data;
    }


    /**
     * Sets the icon URL through its setter. It leaves appType, category, md5, appFolderName,
     * folderEntry, mEntry and appIcon null.
     */
    public KidHomeAppInfo(String appIconUrl, String appName, String appPackageName, String appMainClassName, boolean appGroup, boolean isFolder, FolderAppInfoData data) {
        this.setAppIconUrl(appIconUrl);
        this.appName = appName;
        this.appPackageName = appPackageName;
        this.appMainClassName = appMainClassName;
        this.appGroup = appGroup;
        this.isFolder = isFolder;
        this.data = data;
    }

    public KidHomeAppInfo() {

    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public boolean isAppGroup() {
        return appGroup;
    }

    public void setAppGroup(boolean appGroup) {
        this.appGroup = appGroup;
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

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }
}
