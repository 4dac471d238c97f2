/*
 * Loads one kid's list of Favorite websites in the background and keeps it across loader restarts.
 * loadInBackground picks all websites in FULL access mode, or the kid's enabled ones in LIMIT
 * mode, and sorts them. Built without a kid, it loads every website with each kid's status, as
 * the parent's internet screen lists them. deliverResult caches the list and passes it on only
 * while the loader is started. onStartLoading re-delivers the cached list and reloads when
 * content changed, nothing is cached yet, or ConfigTracker reports a locale change.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.content.AsyncTaskLoader;

import com.ralnoro.iwawahome2.beans.Favorite;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.WebAccessMode;

import java.util.Collections;
import java.util.List;

public class WebsiteLoader extends AsyncTaskLoader<List<Favorite>>
{
    private final ConfigTracker configTracker = new ConfigTracker();
    private String kidId;
    private String accessMode;
    private DatabaseManager websiteRepo;
    private List<Favorite> results;
    private boolean allWebsites;

    public WebsiteLoader(Context context, String kidId, String accessMode, DatabaseManager websiteRepo)
    {
        super(context);
        this.kidId = kidId;
        this.accessMode = accessMode;
        this.websiteRepo = websiteRepo;
    }

    public WebsiteLoader(Context context, DatabaseManager websiteRepo)
    {
        super(context);
        this.websiteRepo = websiteRepo;
        this.allWebsites = true;
    }

    @Override
    public List<Favorite> loadInBackground()
    {
        List<Favorite> favorites = null;
        if (allWebsites)
        {
            favorites = websiteRepo.loadWebsites(true);
            if (favorites != null && favorites.size() > 1)
            {
                Collections.sort(favorites, WebsiteComparators.FAVORITE_COMPARATOR);
            }
            return favorites;
        }
        // A null kidId, or an accessMode other than FULL or LIMIT, yields null; accessMode itself
        // must not be null.
        if(kidId != null)
        {
            if (accessMode.equals(WebAccessMode.FULL.toString()))
            {
                favorites = websiteRepo.loadWebsites();
            }
            else if (accessMode.equals(WebAccessMode.LIMIT.toString()))
            {
                favorites = websiteRepo.getKidWebsites(kidId, AccessStatus.ENABLE.toString());
            }

            // Sorting is skipped for lists with zero or one entry.
            if (favorites != null && favorites.size() > 1)
            {
                Collections.sort(favorites, WebsiteComparators.FAVORITE_COMPARATOR);
            }
        }
        return favorites;
    }

    @Override
    public void deliverResult(List<Favorite> apps)
    {
        // When the loader is reset, the previous list is released before it is replaced.
        if (isReset())
        {
            if (this.results != null)
            {
                releaseResults(this.results);
            }
        }
        List<Favorite> oldApplications = this.results;
        this.results = apps;

        if (isStarted())
        {
            super.deliverResult(apps);
        }
        if (oldApplications != null)
        {
            releaseResults(oldApplications);
        }
    }

    @Override
    protected void onStartLoading()
    {
        if (this.results != null)
        {
            deliverResult(this.results);
        }
        boolean configChange = this.configTracker.configChanged(
                getContext().getResources());
        if (takeContentChanged() || this.results == null || configChange)
        {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<Favorite> apps)
    {
        super.onCanceled(apps);
        releaseResults(apps);
    }

    @Override
    protected void onReset()
    {
        super.onReset();
        onStopLoading();
        if (this.results != null)
        {
            releaseResults(this.results);
            this.results = null;
        }
    }

    /**
     * Empty hook, called for each list that is replaced, cancelled or reset.
     */
    protected void releaseResults(List<Favorite> list)
    {}

    public static class ConfigTracker
    {
        final Configuration last_config = new Configuration();

        /**
         * updateFrom copies the new configuration into last_config and returns a bitmask of
         * changed fields. Only the locale bit counts, so other changes such as rotation do not
         * force a reload.
         */
        boolean configChanged(Resources resources)
        {
            int i = last_config.updateFrom(resources.getConfiguration());

            return (i & ActivityInfo.CONFIG_LOCALE) != 0;
        }
    }
}
