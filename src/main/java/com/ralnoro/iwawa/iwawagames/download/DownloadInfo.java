/*
 * Holds the metadata of one downloadable game as mapped from JSON with fastjson. This covers
 * identity, version, supported SDK and age range, category, product details, and the archive's
 * download URL, MD5 checksum and size. It has no logic; every property is a plain field with a
 * getter and setter.
 */
package com.ralnoro.iwawa.iwawagames.download;

import com.alibaba.fastjson.annotation.JSONField;

public class DownloadInfo {
    private String packageName;
    private String name;
    /**
     * Numeric fields that are never set keep Java's default of 0, and string fields stay null.
     */
    private int versionCode;
    private String versionName;
    /**
     * The SDK bounds are kept as given; nothing here checks them against the device.
     */
    private int minSdkVersion;
    private int maxSdkVersion;
    private int targetSdkVersion;
    private String iconUrl;
    private String downloadUrl;
    private int minAge;
    private int maxAge;
    private String category;
    /**
     * Stored as a raw string; nothing here checks it against ProductType's codes.
     */
    private String productType;
    private String productId;
    private String productPack;
    private String md5;
    /**
     * Archive size is kept as a long, so sizes beyond the int range do not overflow.
     */
    private long fileSize;
    /**
     * Kept as text; no date parsing happens in this class.
     */
    private String releaseDate;
    
    /**
     * The JSON key is "package", which cannot be a Java identifier. Annotating both the getter and
     * the setter keeps writing and reading on that key.
     */
    @JSONField(name="package")
    public String getPackageName() {
        return packageName;
    }

    @JSONField(name="package")
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getMinSdkVersion() {
        return minSdkVersion;
    }

    public void setMinSdkVersion(int minSdkVersion) {
        this.minSdkVersion = minSdkVersion;
    }

    public int getMaxSdkVersion() {
        return maxSdkVersion;
    }

    public void setMaxSdkVersion(int maxSdkVersion) {
        this.maxSdkVersion = maxSdkVersion;
    }

    public int getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public void setTargetSdkVersion(int targetSdkVersion) {
        this.targetSdkVersion = targetSdkVersion;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    /**
     * The accessor names use ProductID while the field is productId; the JSON key follows the
     * accessors, not the field.
     */
    public String getProductID() {
        return productId;
    }

    public void setProductID(String productId) {
        this.productId = productId;
    }

    public String getProductPack() {
        return productPack;
    }

    public void setProductPack(String productPack) {
        this.productPack = productPack;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }
}
