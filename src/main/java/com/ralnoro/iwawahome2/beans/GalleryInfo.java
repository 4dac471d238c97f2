/*
 * Serializable bean for one gallery item, holding its name, uri, optional video uri, bucket id, an
 * int data value and two flags. The full constructor sets everything except the selection flag.
 * The no-argument constructor leaves every field empty except isSelect.
 */
package com.ralnoro.iwawahome2.beans;

import java.io.Serializable;

public class GalleryInfo implements Serializable {
    private String name;
    private String uri;
    private String bucketId;
    private int data;
    private String videoUri;
    /**
     * Boxed Boolean; stays null after the no-argument constructor.
     */
    private Boolean isVideo;
    /**
     * Starts false and neither constructor sets it, so it changes only through setIsSelect.
     */
    private Boolean isSelect = false;

    public GalleryInfo(String name, String uri, String videoUri, String bucketId, int data, Boolean isVideo) {
        this.name = name;
        this.uri = uri;
        this.videoUri = videoUri;
        this.bucketId = bucketId;
        this.data = data;
        this.isVideo = isVideo;
    }

    public GalleryInfo() {

    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getVideoUri() {
        return videoUri;
    }

    public void setVideoUri(String videoUri) {
        this.videoUri = videoUri;
    }

    public Boolean getIsVideo() {
        return isVideo;
    }

    public void setIsVideo(Boolean isVideo) {
        this.isVideo = isVideo;
    }

    public Boolean getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(Boolean select) {
        isSelect = select;
    }
}
