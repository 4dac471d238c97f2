/*
 * Loads, in the background, every app a parent can allow for a kid: the launcher activities of the
 * installed apps (this app's own launcher entry left out) and this app's built-in apps listed in
 * the configuration xml. Each entry "package/class" is looked up in the database, so it carries the
 * kids' access statuses stored for it; an entry not stored yet gets a new AppInfo. An app with no
 * category takes the default category stored for its package, else OTHER. The list is sorted by
 * label. Like WebsiteLoader, the result is cached across loader restarts and reloaded when the
 * content changed, nothing is cached yet, or the locale changed.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.content.AsyncTaskLoader;

import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.beans.LaunchableApp;
import com.ralnoro.iwawahome2.beans.PackageCategory;
import com.ralnoro.iwawahome2.db.DatabaseManager;
import com.ralnoro.iwawahome2.enums.AppCategory;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListLoader extends AsyncTaskLoader<List<LaunchableApp>> {

    private final WebsiteLoader.ConfigTracker configTracker = new WebsiteLoader.ConfigTracker();
    private final int configXml;
    private final DatabaseManager database;
    private List<LaunchableApp> results;

    public AppListLoader(Context context, int configXml, DatabaseManager database) {
        super(context);
        this.configXml = configXml;
        this.database = database;
    }

    @Override
    public List<LaunchableApp> loadInBackground() {
        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        List<LaunchableApp> apps = new ArrayList<LaunchableApp>();

        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(launcherIntent, 0);
        if (resolveInfos != null) {
            for (ResolveInfo ri : resolveInfos) {
                String packageName = ri.activityInfo.packageName;
                if (packageName.equals(context.getPackageName())) {
                    continue;
                }
                String entry = packageName + "/" + ri.activityInfo.name;
                AppInfo app = loadApp(entry);
                if (app == null) {
                    app = new AppInfo(entry, null, null, false, null, null, 0);
                }
                setCategory(app, packageName);
                LaunchableApp launchableApp = new LaunchableApp(context, app, ri);
                launchableApp.loadLabel(context);
                apps.add(launchableApp);
            }
        }

        for (AppInfo builtin : KidHomeUtils.getCategoryList(context, configXml)) {
            AppInfo app = loadApp(builtin.getEntry());
            if (app == null) {
                app = builtin;
            } else {
                if (app.getDescription() == null) {
                    app.setDescription(builtin.getDescription());
                }
                if (app.getIcon() == null) {
                    app.setIcon(builtin.getIcon());
                }
                if (app.getCategory() == null) {
                    app.setCategory(builtin.getCategory());
                }
            }
            setCategory(app, app.getEntry().split("/")[0]);
            apps.add(new LaunchableApp(context, app, null));
        }

        Collections.sort(apps, LABEL_COMPARATOR);
        return apps;
    }

    /**
     * The stored app with its kid statuses, or the bare stored app when no kid is linked to it.
     */
    private AppInfo loadApp(String entry) {
        AppInfo app = database.loadApp(entry, true);
        if (app == null) {
            app = database.loadApp(entry);
        }
        return app;
    }

    private void setCategory(AppInfo app, String packageName) {
        if (app.getCategory() == null || app.getCategory().isEmpty()) {
            PackageCategory category = database.loadDefaultAppCategory(packageName);
            if (category != null && category.getCategory() != null) {
                app.setCategory(category.getCategory());
            } else {
                app.setCategory(AppCategory.OTHER.toString());
            }
        }
    }

    /**
     * Orders by label with a Collator for the default locale; an app with no label sorts by its
     * description, then its entry.
     */
    private static final Comparator<LaunchableApp> LABEL_COMPARATOR = new Comparator<LaunchableApp>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(LaunchableApp lhs, LaunchableApp rhs) {
            return collator.compare(sortName(lhs), sortName(rhs));
        }

        private String sortName(LaunchableApp app) {
            if (app.getLabel() != null) {
                return app.getLabel();
            }
            if (app.getAppObject().getDescription() != null) {
                return app.getAppObject().getDescription();
            }
            return app.getEntry();
        }
    };

    @Override
    public void deliverResult(List<LaunchableApp> apps) {
        if (isReset()) {
            if (this.results != null) {
                releaseResults(this.results);
            }
        }
        List<LaunchableApp> oldApps = this.results;
        this.results = apps;

        if (isStarted()) {
            super.deliverResult(apps);
        }
        if (oldApps != null) {
            releaseResults(oldApps);
        }
    }

    @Override
    protected void onStartLoading() {
        if (this.results != null) {
            deliverResult(this.results);
        }
        boolean configChange = this.configTracker.configChanged(getContext().getResources());
        if (takeContentChanged() || this.results == null || configChange) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<LaunchableApp> apps) {
        super.onCanceled(apps);
        releaseResults(apps);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (this.results != null) {
            releaseResults(this.results);
            this.results = null;
        }
    }

    /**
     * Empty hook, called for each list that is replaced, cancelled or reset.
     */
    protected void releaseResults(List<LaunchableApp> list) {
    }
}
