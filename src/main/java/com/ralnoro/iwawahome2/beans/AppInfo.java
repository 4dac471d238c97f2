/*
 * Plain record for one launchable app: an entry string, name, icon asset name, native flag,
 * category, description, an int folder marker, and a map from kid id to authorisation status.
 * LaunchableApp reads the entry, name, icon and category and forwards its auth calls here.
 */
package com.ralnoro.iwawahome2.beans;

import java.util.HashMap;

public class AppInfo {

    /**
     * LaunchableApp splits this at "/" into package and class when it has no ResolveInfo.
     */
    private String entry;

    private String name;

    private String icon;

    private boolean isNative;

    private String category;

    private String description;
    /**
     * Stored and returned as a plain int, with no checks on its value.
     */
    private int ifFolder;

    /**
     * Kid id to status. addOrAlterAuthStatus overwrites an existing kid's status, setAuthKids
     * stores the caller's map itself, and getAuthKids returns the live map.
     */
    private HashMap<String, String> authKids = new HashMap<>();

    public AppInfo() {
    }

    public AppInfo(String entry, String name, String icon, boolean isNative, String category,
                   String description, int ifFolder) {
        this.entry = entry;
        this.name = name;
        this.icon = icon;
        this.isNative = isNative;
        this.category = category;
        this.description = description;
        this.ifFolder = ifFolder;
    }


    public int getIfFolder() {
        return ifFolder;
    }

    public void setIfFolder(int ifFolder) {
        this.ifFolder = ifFolder;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean getIsNative() {
        return isNative;
    }

    public void setIsNative(boolean isNative) {
        this.isNative = isNative;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthStatus(String kidId) {
        return authKids.get(kidId);
    }

    public void addOrAlterAuthStatus(String kidId, String status) {
        authKids.put(kidId, status);
    }

    public void setAuthKids(HashMap<String, String> authKids) {
        this.authKids = authKids;
    }

    public HashMap<String, String> getAuthKids() {
        return authKids;
    }
}
