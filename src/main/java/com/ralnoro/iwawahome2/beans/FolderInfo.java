/*
 * Serializable bean for one app shown in a folder: its position index, icon URL and name. The
 * accessors are plain, with no checks, and index is 0 until set.
 */
package com.ralnoro.iwawahome2.beans;

import java.io.Serializable;

public class FolderInfo implements Serializable {
    private int index;
    private String appIconUrl;
    private String appName;

    public int getIndex() {
        return index;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
