/*
 * Shows a grid of downloadable apps fetched from a remote service in two stages: a list of age
 * groups first, then one app list per group, merged into one sorted list. Age and category
 * spinners filter that merged list locally, without refetching. Each app's button reads Open or
 * Get from a set of installed launcher packages, which package events keep current. Loading, error
 * and empty states share one message panel with a retry button. onCreate must fill
 * installedPackages, and onViewCreated must set the filters, before any data arrives, because
 * binding and filtering read both.
 */
package com.ralnoro.iwawa.iwawaapps.applist;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawa.iwawaapps.event.PackageInstalledEvent;
import com.ralnoro.iwawa.iwawaapps.event.PackageUninstalledEvent;
import com.ralnoro.iwawa.iwawaapps.model.AgeRange;
import com.ralnoro.iwawa.iwawaapps.model.AppInfo;
import com.ralnoro.iwawa.iwawaapps.model.AppItem;
import com.ralnoro.iwawa.util.AppIconUtils;
import com.ralnoro.iwawa.util.GridSpacingDecoration;
import com.ralnoro.utils.NetworkUtils;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AppListFragment extends BaseFragment {

    /**
     * Kept from onCreateView because AppAdapter inflates its item views with it later.
     */
    private LayoutInflater inflater;

    private View progressContainer;
    private TextView progressText;
    private View contentContainer;
    private RecyclerView recyclerView;
    private View messageContainer;
    private ImageView messageIcon;
    private TextView messageText, subMessageText;
    private Button actionButton;

    private GridSpacingDecoration gridDecoration;
    private AppAdapter appAdapter;

    /**
     * Age groups parsed from the first response; while this is null or empty, loadData starts over
     * from the group request.
     */
    protected List<AppInfo> groups;

    /**
     * All apps from every group response, merged; later responses are appended and the whole list
     * re-sorted.
     */
    protected List<AppItem> apps;

    /**
     * Lookup of groups by id; filterApps and AppViewHolder.update look up app.getAge() here, so
     * each app's age value must match a group id.
     */
    protected HashMap<String, AppInfo> groupsById;
    /**
     * Groups whose id is in this list are skipped by loadAppsForGroups; it is reset to empty each
     * time the group list is parsed.
     */
    protected List<String> loadedGroupIds;
    /**
     * Counts failed group requests in the current round; loadAppsForGroups resets it to zero, and
     * an error is shown once it reaches issuedRequests.
     */
    private int pendingRequests;
    /**
     * Number of group requests started in the current round, that is the groups not yet loaded.
     */
    private int issuedRequests;
    /**
     * Packages that own a launcher activity; decides Open versus Get for each row.
     */
    private HashSet<String> installedPackages;

    /**
     * Maps a category filter value to its display name, built from two resource arrays matched by
     * index.
     */
    private Map<String, String> categoryNames;
    private int[] ageFilterValues;
    private String[] categoryFilterValues;
    /**
     * Set until the spinner's first selection callback, which fires on setup and is not a user
     * choice.
     */
    private boolean firstAgeSelection = true;
    private boolean firstCategorySelection = true;
    /**
     * A value of -1 means no age restriction.
     */
    private int ageFilter;
    private String categoryFilter;

    /**
     * Read by onBindViewHolder on every bind, so a change here reaches the grid once items are
     * rebound.
     */
    private int gridColumns;
    /**
     * Starts undefined so the first configuration change always recomputes the column count.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any view exists so the set is ready for package events and for binding rows.
        loadInstalledPackages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.fragment_progress_recyclerview, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The column count comes from resources, so it can differ between portrait and landscape.
        gridColumns = getResources().getInteger(R.integer.games_grid_view_columns);
        // 初始化进度指示器
        progressContainer = view.findViewById(R.id.progress_container);
        progressText = (TextView) view.findViewById(R.id.progress_text);
        ProgressBar progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
        // The indeterminate drawable is tinted by multiplying with a fixed color.
        progressBar.getIndeterminateDrawable().setColorFilter(0x7F857570, PorterDuff.Mode.MULTIPLY);

        // 初始化内容区
        contentContainer = view.findViewById(R.id.content_container);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The decoration holds its own column count, so onConfigurationChanged must update it
        // along with gridColumns.
        gridDecoration = new GridSpacingDecoration(gridColumns,
                getResources().getDimensionPixelSize(R.dimen.game_grid_horizontal_spacing),
                getResources().getDimensionPixelSize(R.dimen.game_grid_vertical_spacing));
        recyclerView.addItemDecoration(gridDecoration);
        // Each item is given grid-section layout params in onBindViewHolder, which this layout
        // manager reads.
        recyclerView.setLayoutManager(new LayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);

        appAdapter = new AppAdapter();
        // getItemId returns the position, so an item's id is its position in the current filtered
        // list.
        appAdapter.setHasStableIds(true);
        recyclerView.setAdapter(appAdapter);

        // 初始化消息组件
        messageContainer = view.findViewById(R.id.message_container);
        messageIcon = (ImageView) view.findViewById(R.id.iv_graphic);
        messageText = (TextView) view.findViewById(R.id.txt_message);
        subMessageText = (TextView) view.findViewById(R.id.txt_submessage);
        actionButton = (Button) view.findViewById(R.id.btn_message_action);
        actionButton.setText(R.string.retry);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked again on each tap; without a connection the same message
                // is shown instead of a doomed request.
                if (NetworkUtils.isConnect(activity.getApplicationContext())) {
                    loadData();
                } else {
                    showMessage(R.string.no_network_error);
                }
            }
        });

        // 初始化过滤器
        ageFilterValues = getResources().getIntArray(R.array.age_filter_values);
        categoryFilterValues = getResources().getStringArray(R.array.category_filter_values);
        // Both filters start at the first array entry, so each array must have at least one value.
        ageFilter = ageFilterValues[0];
        categoryFilter = categoryFilterValues[0];
        // The spinners are looked up in the activity's view, not the fragment's own layout.
        Spinner ageSpinner = (Spinner) activity.findViewById(R.id.spinner_age);
        String[] ageFilterNames = new String[ageFilterValues.length];
        for (int i = 0; i < ageFilterValues.length; i++) {
            // For example, values {-1, 3, 6} give labels for all ages, age 3 and age 6.
            if (ageFilterValues[i] == -1) {
                ageFilterNames[i] = getString(R.string.all_ages);
            } else {
                ageFilterNames[i] = getString(R.string.suitable_age, ageFilterValues[i]);
            }
        }
        setupSpinner(ageSpinner, ageFilterNames);
        ageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The initial selection fired on setup is ignored
                if (firstAgeSelection) {
                    firstAgeSelection = false;
                    return;
                }
                // The position indexes the values array, which must be in the same order as the
                // labels.
                ageFilter = ageFilterValues[position];
                // Before any app has loaded there is nothing to filter; the new value is still
                // stored and used once apps arrive.
                if (apps != null && apps.size() != 0) {
                    updateAppList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner typeSpinner = (Spinner) activity.findViewById(R.id.spinner_category);
        String[] categoryFilterNames = getResources().getStringArray(R.array.category_filter_names);
        categoryNames = new HashMap<>();
        // Names and values pair by index, so the names array must be at least as long as the
        // values array.
        for (int i = 0; i < categoryFilterValues.length; i++) {
            categoryNames.put(categoryFilterValues[i], categoryFilterNames[i]);
        }
        setupSpinner(typeSpinner, categoryFilterNames);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The initial selection fired on setup is ignored
                if (firstCategorySelection) {
                    firstCategorySelection = false;
                    return;
                }
                categoryFilter = categoryFilterValues[position];
                if (apps != null && apps.size() != 0) {
                    updateAppList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Initial load; without a connection only the message panel is shown and the retry button
        // starts the load later.
        if (NetworkUtils.isConnect(activity.getApplicationContext())) {
            loadData();
        } else {
            showMessage(R.string.no_network_error);
        }
    }

    private void setupSpinner(Spinner spinner, String[] itemNames) {
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, itemNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // For example, the first change from undefined to landscape re-reads the count; a later
        // change that keeps the orientation does nothing.
        if (orientation != newConfig.orientation) {
            int newNumColumns = getResources().getInteger(R.integer.games_grid_view_columns);
            gridColumns = newNumColumns;
            // The rebind after this is what pushes the new count into each item's layout params in
            // onBindViewHolder.
            gridDecoration.setSpanCount(gridColumns);
            if (appAdapter != null) {
                appAdapter.notifyDataSetChanged();
            }
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void refreshData() {
        super.refreshData();

        // Rebinding re-runs AppViewHolder.update, so buttons switch between Open and Get after
        // installedPackages changes.
        if (appAdapter != null) {
            appAdapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PackageInstalledEvent event) {
        LogUtil.d("AppInstalledEvent");
        // A package already in the set causes no refresh, so duplicate events are ignored.
        if (!installedPackages.contains(event.packageName)) {
            installedPackages.add(event.packageName);
            refreshData();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PackageUninstalledEvent event) {
        LogUtil.d("AppUninstalledEvent");
        // Only a package that was in the set triggers a rebind.
        if (installedPackages.contains(event.packageName)) {
            installedPackages.remove(event.packageName);
            refreshData();
        }
    }

    private void loadInstalledPackages() {
        // Insertion-ordered set; a package with several launcher activities is stored once.
        installedPackages = new LinkedHashSet<>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = activity.getPackageManager().queryIntentActivities(mainIntent, 0);
        for (ResolveInfo info : pkgAppsList) {
            installedPackages.add(info.activityInfo.packageName);
        }
    }

    private void loadData() {
        // Without groups the group list must be fetched first; the app requests start from its
        // onFinished.
        if (groups == null || groups.size() <= 0) {
            contentContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
            RequestParams params = new RequestParams(PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString("iwawaapps_ages_url", "https://api.example/home/app/v0/ages"));
            Locale defaultLocale = Locale.getDefault();
            // The language tag joins language and country, e.g. "en-US".
            params.addQueryStringParameter("lang", defaultLocale.getLanguage() + "-" + defaultLocale.getCountry());
            // Responses may be served from cache for up to 600000 ms, which is ten minutes.
            params.setCacheMaxAge(600000L);
            // The body can arrive through onCache or onSuccess; parsing waits for onFinished so it
            // runs once, after the other callbacks.
            x.http().get(params, new Callback.CacheCallback<String>() {

                private String responseBody = null;
                private boolean failed = false;

                @Override
                public void onSuccess(String result) {
                    // A null result leaves any body already taken from the cache in place.
                    if (result != null) {
                        responseBody = result;
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    failed = true;

                    if (ex instanceof HttpException) {
                        HttpException httpException = (HttpException) ex;
                        int responseCode = httpException.getCode();
                        String responseMsg = httpException.getMessage();
                        LogUtil.d("responseCode: " + responseCode + ", responseMsg: " + responseMsg);
                        // Example: an HttpException with code 408, or a message containing "timed
                        // out", shows the timeout text; any other error shows the generic failure.
                        if (responseCode == 408 || responseMsg.contains("timed out")) {
                            showMessage(R.string.connection_time_out_error);
                            return;
                        }
                    }
                    showMessage(R.string.failed_to_get_info);
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    // After an error onError has already shown a message, so nothing is parsed
                    // here.
                    if (!failed && responseBody != null) {
                        try {
                            groups = JSON.parseArray(responseBody, AppInfo.class);
                            if (groups != null && groups.size() > 0) {
                                // Both lookups are rebuilt from scratch, so every group is fetched
                                // again in loadAppsForGroups.
                                loadedGroupIds = new ArrayList<>();
                                groupsById = new HashMap<>();
                                for (AppInfo group : groups) {
                                    groupsById.put(group.getId(), group);
                                }
                                // Returning here skips the failure message below; an empty list or
                                // a parse exception falls through to it.
                                loadAppsForGroups();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showMessage(R.string.failed_to_get_info);
                    }
                }

                @Override
                public boolean onCache(String result) {
                    // Returning true accepts the cached body; it is then parsed in onFinished like
                    // a network result.
                    responseBody = result;
                    return true;
                }
            });
            // Stops here; the code below is only for the case where groups are already known.
            return;
        }

        // Apps already held are shown at once while the remaining groups load; with none held the
        // spinner stays up.
        if (apps != null && groups.size() > 0) {
            updateAppList();
        } else {
            contentContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
        }
        // Groups whose id is in loadedGroupIds are skipped, so only the others are requested
        // again.
        loadAppsForGroups();
    }

    private void loadAppsForGroups() {
        if (groups == null || groups.size() == 0) {
            return;
        }
        // Each call starts a new round of counting, so failures from an earlier round do not add
        // up.
        pendingRequests = 0;
        issuedRequests = groups.size() - loadedGroupIds.size();
        for (AppInfo group : groups) {
            // One request per group, all in flight at once; responses may finish in any order.
            if (!loadedGroupIds.contains(group.getId())) {
                RequestParams params = new RequestParams(group.getAppsUrl());
                params.setCacheMaxAge(600000L);
                x.http().get(params, new Callback.CacheCallback<String>() {

                    private String responseBody = null;
                    private boolean failed = false;

                    @Override
                    public void onSuccess(String result) {
                        if (result != null) {
                            responseBody = result;
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        failed = true;

                        // An error is shown only once every group request has failed
                        pendingRequests++;
                        // Example with three groups: the first two failures return quietly and the
                        // third shows the message.
                        if (pendingRequests < issuedRequests) {
                            return;
                        }
                        if (ex instanceof HttpException) {
                            HttpException httpException = (HttpException) ex;
                            int responseCode = httpException.getCode();
                            String responseMsg = httpException.getMessage();
                            LogUtil.d("responseCode: " + responseCode + ", responseMsg: " + responseMsg);
                            if (responseCode == 408 || responseMsg.contains("timed out")) {
                                showMessage(R.string.connection_time_out_error);
                                return;
                            }
                        }
                        showMessage(R.string.failed_to_get_info);
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {
                        // A failed request was already counted in onError, so returning here keeps
                        // it from being counted twice.
                        if (failed || responseBody == null) {
                            return;
                        }
                        try {
                            List<AppItem> itemList = JSON.parseArray(responseBody, AppItem.class);
                            loadedGroupIds.add(group.getId());
                            if (itemList != null && itemList.size() > 0) {
                                // The first non-empty list is used as it is; later ones are
                                // appended and the whole list re-sorted, and the grid refreshes
                                // after each response, an empty one included.
                                if (apps == null) {
                                    apps = itemList;
                                } else {
                                    apps.addAll(itemList);
                                    Collections.sort(apps, new AppItem.AppItemComparator());
                                }
                            }
                            updateAppList();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A body that cannot be parsed counts toward the same total as a
                            // network error.
                            pendingRequests++;
                            if (pendingRequests < issuedRequests) {
                                return;
                            }
                            showMessage(R.string.failed_to_get_info);
                        }
                    }

                    @Override
                    public boolean onCache(String result) {
                        responseBody = result;
                        return true;
                    }
                });
            }
        }
    }

    private void showMessage(int resId) {
        // Hiding the list leaves only the message; updateAppList makes it visible again when data
        // arrives.
        recyclerView.setVisibility(View.GONE);
        messageText.setText(resId);
        // Only the no-network message gets its own icon and hint; every other message shares the
        // reminder icon and try-later hint.
        if (resId == R.string.no_network_error) {
            messageIcon.setImageResource(R.drawable.ic_wuwangluo);
            subMessageText.setText(R.string.check_network);
        } else {
            messageIcon.setImageResource(R.drawable.ic_tixing);
            subMessageText.setText(R.string.try_again_later);
        }
        subMessageText.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        messageContainer.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
        // The content container is shown with the message inside it, replacing the spinner.
        contentContainer.setVisibility(View.VISIBLE);
    }

    private void updateAppList() {
        List<AppItem> displayApps = filterApps();
        if (appAdapter != null) {
            appAdapter.setAppList(displayApps);
            appAdapter.notifyDataSetChanged();
        }

        // With no match the sub-message and retry button are hidden, since retrying would not
        // change the filter result.
        if (displayApps.size() == 0) {
            messageIcon.setImageResource(R.drawable.ic_tixing);
            messageText.setText(R.string.no_game_found);
            subMessageText.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            messageContainer.setVisibility(View.VISIBLE);
        } else {
            // The list is made visible again here because showMessage may have hidden it.
            recyclerView.setVisibility(View.VISIBLE);
            messageContainer.setVisibility(View.GONE);
        }
        progressContainer.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
    }

    private List<AppItem> filterApps() {
        List<AppItem> displayApps = new ArrayList<>();
        // Returns a new list so the merged apps stay untouched; with no apps the result is empty.
        if (apps != null && apps.size() > 0) {
            for (AppItem app : apps) {
                AppInfo group = groupsById.get(app.getAge());
                AgeRange ageRange = group.getAgeRange();
                // The age range is inclusive: with ageFilter 5, a group from 3 to 6 matches (3 <=
                // 5 <= 6) and one from 7 to 10 does not; the category "all" matches every app.
                if ((ageFilter == -1 || (ageFilter >= ageRange.getStartAge() && ageFilter <= ageRange.getEndAge()))
                        && (categoryFilter.equals("all")
                        || categoryFilter.equals(app.getCategory()))) {
                    displayApps.add(app);
                }
            }
        }
        return displayApps;
    }

    private class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<AppItem> appList;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.app_item_green, parent, false);
            return new AppViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecyclerView.ViewHolder vh = holder;
            if (vh instanceof AppViewHolder) {
                AppItem app = appList.get(position);
                ((AppViewHolder) vh).update(app);
            }

            View itemView = vh.itemView;
            // Params are rebuilt on each bind so every item carries the current gridColumns.
            LayoutManager.LayoutParams lp = GridSLM.LayoutParams.
                    from(itemView.getLayoutParams());
            lp.setSlm(GridSLM.ID);
            ((GridSLM.LayoutParams) lp).setNumColumns(gridColumns);
            // Every item gets first position 0, so all items form one grid section.
            lp.setFirstPosition(0);
            itemView.setLayoutParams(lp);
        }

        @Override
        public long getItemId(int position) {
            // Ids follow position, so they change whenever the filtered list changes.
            return position;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return appList != null && appList.size() != 0 ? appList.size() : 0;
        }

        public void setAppList(List<AppItem> appList) {
            // The caller must notify the adapter afterward; updateAppList does so right after.
            this.appList = appList;
        }
    }

    private class AppViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView nameText, ageText, categoryText;
        private Button downloadButton;

        /**
         * The row's current item; the click listeners, made once in initViews, read it at click
         * time so a reused holder acts on its latest app.
         */
        private AppItem app;

        public AppViewHolder(View itemView) {
            super(itemView);

            initViews(itemView);
        }

        public void update(AppItem app) {
            this.app = app;
            x.image().bind(icon, app.getIconUrl(), imageOptions);
            String appName = app.getName();
            // An empty name falls back to the package name.
            if (!TextUtils.isEmpty(appName)) {
                nameText.setText(appName);
            } else {
                nameText.setText(app.getPackageName());
            }
            // A missing category, or one with no display name in categoryNames, shows a fixed
            // placeholder text.
            if (TextUtils.isEmpty(app.getCategory())
                    || !categoryNames.containsKey(app.getCategory())) {
                categoryText.setText("Unknow");
            } else {
                categoryText.setText(categoryNames.get(app.getCategory()));
            }
            // The age text comes from the app's group, looked up by its age value, shown as the
            // group's start and end age.
            AppInfo group = groupsById.get(app.getAge());
            AgeRange ageRange = group.getAgeRange();
            ageText.setText(getString(R.string.suitable_age_range,
                    ageRange.getStartAge(), ageRange.getEndAge()));

            // The label follows installedPackages, which the package events keep current.
            if (installedPackages.contains(app.getPackageName())) {
                downloadButton.setText(R.string.open);
            } else {
                downloadButton.setText(R.string.get);
            }
        }

        private void initViews(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openStore();
                }
            });
            nameText = (TextView) convertView.findViewById(R.id.txt_app_name);
            ageText = (TextView) convertView.findViewById(R.id.txt_age);
            categoryText = (TextView) convertView.findViewById(R.id.txt_category);
            downloadButton = (Button) convertView.findViewById(R.id.download_button);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Installed apps are launched in a new task; others go to a store page through
                    // openStore.
                    if (installedPackages.contains(app.getPackageName())) {
                        Intent intent = activity.getPackageManager()
                                .getLaunchIntentForPackage(app.getPackageName());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        openStore();
                    }
                }
            });
        }

        private void openStore() {
            // hr is the language and country joined by an underscore, e.g. "en_US".
            String hr = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                String pkgName = null;
                // For the zh_CN locale a store is picked by AppIconUtils.findZhOptimalStore;
                // elsewhere the Play Store package is used only if it is installed.
                if (hr.equals("zh_CN")) {
                    pkgName = AppIconUtils.findZhOptimalStore(activity);
                } else if (AppIconUtils.isAppInstalled(activity, "com.android.vending")) {
                    pkgName = "com.android.vending";
                }
                // With no package chosen the intent is left open, so any app that handles market
                // links may take it.
                if (pkgName != null) {
                    marketIntent.setPackage(pkgName);
                }
                // The market link names only the app's package.
                marketIntent.setData(Uri.parse("market://details?id="
                        + app.getPackageName()));
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(marketIntent);
            } catch (Exception e) {
                // No store app could handle the market link, fall back to the web page
                try {
                    // The web fallback carries the same package and the hr locale string, e.g.
                    // ending in "&hr=en_US".
                    hr = "https://play.google.com/store/apps/details?id="
                            + app.getPackageName() + "&hr=" + hr;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(hr)));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
