/*
 * Pairs a package name with a category string. The getter for the package is named
 * getPackagetName, and the no-argument constructor leaves both fields null.
 */
package com.ralnoro.iwawahome2.beans;

public class PackageCategory {
    private String packageName;
    private String category;

    public PackageCategory() {

    }

    public PackageCategory(String packageName, String category) {
        this.packageName = packageName;
        this.category = category;
    }

    public String getPackagetName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
