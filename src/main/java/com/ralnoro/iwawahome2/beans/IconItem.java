/*
 * Plain bean for one icon slot: an entry string, an image URL, a display name, an index and an int
 * folder marker. The full constructor sets all five; the no-argument one leaves the strings null
 * and both ints 0. The accessors store and return values without checks.
 */
package com.ralnoro.iwawahome2.beans;

public class IconItem {

    private String entry;
    private String imgUrl;
    private String iconName;
    private int index;
    /**
     * An int rather than a boolean, stored exactly as given.
     */
    private int isFolder;

    public IconItem(String entry, String imgUrl, String iconName, int index, int isFolder) {
        this.entry = entry;
        this.imgUrl = imgUrl;
        this.iconName = iconName;
        this.index = index;
        this.isFolder = isFolder;
    }

    public IconItem() {
    }

    public int getIsFolder() {
        return isFolder;
    }

    public void setIsFolder(int isFolder) {
        this.isFolder = isFolder;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
