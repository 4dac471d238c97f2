/*
 * One website of the websites table: its name, address, thumbnail and favicon path (facicon maps
 * to the favicon column), with a map from kid id to the access status of that kid.
 */
package com.ralnoro.iwawahome2.beans;

import java.util.HashMap;

public class Favorite {
    private String id;
    private String name;
    private String url;
    private String thumbnail;
    private String facicon;

    /**
     * Kid id to status. It starts empty and is never null; setAuthKids stores the caller's map.
     */
    private HashMap<String, String> authKids = new HashMap<>();

    public Favorite() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFacicon() {
        return facicon;
    }

    public void setFacicon(String facicon) {
        this.facicon = facicon;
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
