/*
 * One address a kid has visited, a row of the url_suggestions table: the address, its title, the
 * kid and the time of the last visit in milliseconds.
 */
package com.ralnoro.iwawahome2.beans;

public class BrowserHistoryItem {
    private String url;
    private String title;
    private String kidId;
    private long lastAccessTime;

    public BrowserHistoryItem() {
    }

    public BrowserHistoryItem(String url, String kidId, String title, long lastAccessTime) {
        this.url = url;
        this.kidId = kidId;
        this.title = title;
        this.lastAccessTime = lastAccessTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getKidId() {
        return kidId;
    }

    public void setKidId(String kidId) {
        this.kidId = kidId;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    /**
     * A null time, as a missing column gives, is stored as 0.
     */
    public void setLastAccessTime(Long lastAccessTime) {
        this.lastAccessTime = lastAccessTime == null ? 0 : lastAccessTime;
    }
}
