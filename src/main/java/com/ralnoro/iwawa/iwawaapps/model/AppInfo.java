/*
 * Plain data holder for one app's id, age range, category names, image URL and apps URL, with no
 * checks on any of them.
 */
package com.ralnoro.iwawa.iwawaapps.model;

import java.util.List;

public class AppInfo
{

    private String id;

    private AgeRange ageRange;

    /**
     * The setter keeps the caller's list reference and the getter hands the same list back, so
     * changes made through either side are shared.
     */
    private List<String> categories;

    private String imageUrl;

    private String appsUrl;

    //getter and setter methods

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public AgeRange getAgeRange()
    {
        return ageRange;
    }

    public void setAgeRange(AgeRange ageRange)
    {
        this.ageRange = ageRange;
    }

    public List<String> getCategories()
    {
        return categories;
    }

    public void setCategories(List<String> categories)
    {
        this.categories = categories;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public String getAppsUrl()
    {
        return appsUrl;
    }

    public void setAppsUrl(String appsUrl)
    {
        this.appsUrl = appsUrl;
    }
}
