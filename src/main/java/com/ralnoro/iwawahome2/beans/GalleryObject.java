/*
 * Describes one media folder: its ids, display name, path and path type, a media count, a bit set
 * of media types, details of the most recently added file, and a map from kid id to authorisation
 * status. The count helpers stop mediaCount from going below zero on decrement or subtraction,
 * while setMediaType only ever adds bits. It travels as a Parcelable, but only seven fields are
 * written. A copy read back from a Parcel therefore has the last-file fields null or 0 and an
 * empty auth map.
 */
package com.ralnoro.iwawahome2.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class GalleryObject implements Parcelable {
    private String id;
    private String bucketId;
    private String bucketDisplayName;
    private String path;
    private String pathType;
    private int mediaCount;
    private int mLastFileAddTime;
    private String mLastFilePath;
    private Boolean isLastFileVideo;
    private String lastFileVideoPath;

    /**
     * Bit set built up by setMediaType, which ORs bits in; this class has no way to clear them.
     */
    private int mediaType;

    /**
     * Kid id to status string. It starts empty, and setAuthKids stores the caller's map itself.
     */
    private HashMap<String, String> authKids = new HashMap<>();


    public GalleryObject() {

    }

    /**
     * Leaves mediaType at 0, lastFileVideoPath null and authKids empty.
     */
    public GalleryObject(String id, String bucketId, String bucketDisplayName, String path, String pathType, int mLastFileAddTime,
                         String mLastFilePath, Boolean isLastFileVideo, int mediaCount) {
        this.id = id;
        this.bucketId = bucketId;
        this.bucketDisplayName = bucketDisplayName;
        this.path = path;
        this.pathType = pathType;
        this.mLastFileAddTime = mLastFileAddTime;
        this.mLastFilePath = mLastFilePath;
        this.mediaCount = mediaCount;
        this.isLastFileVideo = isLastFileVideo;
    }

    public Boolean getIsLastFileVideo() {
        return isLastFileVideo;
    }

    public void setIsLastFileVideo(Boolean isLastFileVideo) {
        this.isLastFileVideo = isLastFileVideo;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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
     * Adds bits rather than replacing them: setMediaType(1) then setMediaType(2) leaves 3.
     */
    public void setMediaType(int mediaType) {
        this.mediaType |= mediaType;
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

    public int getmLastFileAddTime() {
        return mLastFileAddTime;
    }

    public void setmLastFileAddTime(int mLastFileAddTime) {
        this.mLastFileAddTime = mLastFileAddTime;
    }

    public String getmLastFilePath() {
        return mLastFilePath;
    }

    public void setmLastFilePath(String mLastFilePath) {
        this.mLastFilePath = mLastFilePath;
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

    public String getLastFileVideoPath() {
        return lastFileVideoPath;
    }

    public void setLastFileVideoPath(String lastFileVideoPath) {
        this.lastFileVideoPath = lastFileVideoPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the private Parcel constructor. The
        // last-file fields and authKids are not written.
        dest.writeString(id);
        dest.writeString(bucketId);
        dest.writeString(bucketDisplayName);
        dest.writeString(path);
        dest.writeString(pathType);
        dest.writeInt(mediaCount);
        dest.writeInt(mediaType);
    }

    public static final Parcelable.Creator<GalleryObject> CREATOR = new Parcelable.Creator<GalleryObject>() {
        @Override
        public GalleryObject createFromParcel(Parcel source) {
            return new GalleryObject(source);
        }

        @Override
        public GalleryObject[] newArray(int size) {
            return new GalleryObject[size];
        }
    };

    /**
     * Reads the values back in the same order writeToParcel wrote them; fields that were not
     * written keep their defaults.
     */
    private GalleryObject(Parcel in) {
        id = in.readString();
        bucketId = in.readString();
        bucketDisplayName = in.readString();
        path = in.readString();
        pathType = in.readString();
        mediaCount = in.readInt();
        mediaType = in.readInt();
    }

}
