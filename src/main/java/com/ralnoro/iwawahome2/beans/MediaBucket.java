/*
 * Describes one media bucket: its ids, a display name and an original name, a real path and a path
 * for showing, a path type, a media count, a bit set of media types, and a map from kid id to
 * authorisation status. The count helpers stop mediaCount from going below zero on decrement or
 * subtraction, and media-type bits can be set and cleared separately. As a Parcelable it writes
 * every field except authKids, so a copy read from a Parcel starts with an empty auth map.
 */
package com.ralnoro.iwawahome2.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class MediaBucket implements Parcelable {
    private String id;
    private String bucketId;
    private String bucketDisplayName;
    private String bucketOriginalName;
    private String path;
    private String pathShow;
    private String pathType;
    private int mediaCount;

    /**
     * Bit set changed only through setMediaType, which ORs bits in, and unsetMediaType, which
     * masks them out.
     */
    private int mediaType;

    /**
     * Kid id to status string. It starts empty, and setAuthKids stores the caller's map itself.
     */
    private HashMap<String, String> authKids = new HashMap<>();


    public MediaBucket() {

    }

    /**
     * Leaves pathShow null, mediaType 0 and authKids empty.
     */
    public MediaBucket(String id, String bucketId, String bucketDisplayName, String bucketOriginalName, String path, String pathType, int mediaCount) {
        this.id = id;
        this.bucketId = bucketId;
        this.bucketDisplayName = bucketDisplayName;
        this.bucketOriginalName = bucketOriginalName;
        this.path = path;
        this.pathType = pathType;
        this.mediaCount = mediaCount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketDisplayName() {
        return bucketDisplayName;
    }

    public void setBucketDisplayName(String bucketDisplayName) {
        this.bucketDisplayName = bucketDisplayName;
    }

    public String getBucketOriginalName() {
        return bucketOriginalName;
    }

    public void setBucketOriginalName(String bucketOriginalName) {
        this.bucketOriginalName = bucketOriginalName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPathShow() {
        return pathShow;
    }

    public void setPathShow(String pathShow) {
        this.pathShow = pathShow;
    }

    public String getPathType() {
        return pathType;
    }

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    public void incMediaCount() {
        mediaCount++;
    }

    /**
     * Stops at zero: called at 0, the count stays 0.
     */
    public void decMediaCount() {
        if (mediaCount > 0) {
            mediaCount--;
        }
    }

    public void addMediaCount(int count) {
        mediaCount += count;
    }

    /**
     * Clamps at zero: with mediaCount 3, subMediaCount(5) gives 0 rather than -2.
     */
    public void subMediaCount(int count) {
        mediaCount -= count;
        if (mediaCount < 0) {
            mediaCount = 0;
        }
    }

    /**
     * Adds bits: with mediaType 1, setMediaType(2) gives 3.
     */
    public void setMediaType(int mediaType) {
        this.mediaType |= mediaType;
    }

    /**
     * Clears only the given bits: with mediaType 3, unsetMediaType(1) gives 2.
     */
    public void unsetMediaType(int mediaType) {
        this.mediaType &= ~mediaType;
    }

    public int getMediaType() {
        return mediaType;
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

    /**
     * Returns the live map, so a caller's changes show up in getAuthStatus.
     */
    public HashMap<String, String> getAuthKids() {
        return authKids;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the private Parcel constructor; authKids is
        // not written.
        dest.writeString(id);
        dest.writeString(bucketId);
        dest.writeString(bucketDisplayName);
        dest.writeString(bucketOriginalName);
        dest.writeString(path);
        dest.writeString(pathShow);
        dest.writeString(pathType);
        dest.writeInt(mediaCount);
        dest.writeInt(mediaType);
    }

    public static final Parcelable.Creator<MediaBucket> CREATOR = new Parcelable.Creator<MediaBucket>() {
        @Override
        public MediaBucket createFromParcel(Parcel source) {
            return new MediaBucket(source);
        }

        @Override
        public MediaBucket[] newArray(int size) {
            return new MediaBucket[size];
        }
    };

    /**
     * Reads the values back in writeToParcel's order; authKids stays the fresh empty map.
     */
    private MediaBucket(Parcel in) {
        id = in.readString();
        bucketId = in.readString();
        bucketDisplayName = in.readString();
        bucketOriginalName = in.readString();
        path = in.readString();
        pathShow = in.readString();
        pathType = in.readString();
        mediaCount = in.readInt();
        mediaType = in.readInt();
    }

}
