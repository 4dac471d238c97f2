/*
 * Lets a parent choose which launchable apps a kid may use, and open or uninstall them. onCreate
 * reads the kid, remembers the currently active kid, makes this kid active, sets up the list, and
 * starts a loader that builds the app list from R.xml.configuration and the database. Each row's
 * checkbox changes the app's access status for the kid in memory only. onPause passes all apps to
 * insertApps1, restores the previous active kid and sets several HomeApplication flags. The
 * overflow icon on each row opens a popup to open or uninstall that app.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.LaunchableApp;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.utils.AppListLoader;
import com.ralnoro.iwawahome2.utils.FolderNameUtils;
import com.ralnoro.iwawahome2.utils.HomeApplication;

import java.util.List;

public class ParentApplicationActivity extends AdSupportActivity implements LoaderManager.LoaderCallbacks<List<LaunchableApp>>, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, TitleBar.OnBackClickListener {
    private static final String TAG13 = ParentApplicationActivity.class.getSimpleName();

    private Kid kid;
    private ParentApplicationActivity.AppListAdapter adapter;
    private ListView listView;
    private View progressContainer;

    /**
     * Result of the loader. It is null before loading finishes and after a reset, and both the
     * adapter and onPause check for that.
     */
    private List<LaunchableApp> apps;
    /*
     * active kid id from before this screen, restored in onPause()
     */
    private String previousKidId;
    /**
     * Last orientation handled in onConfigurationChanged. It starts undefined, so the first change
     * seen always rebuilds the adapter.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    private String[] kidHomePageNames;

    @Override
    public Loader<List<LaunchableApp>> onCreateLoader(int id, Bundle args) {
        // Only loader 0 is started, so id and args are not needed here.
        return new AppListLoader(this, R.xml.configuration, getDatabase());
    }

    @Override
    public void onLoadFinished(Loader<List<LaunchableApp>> loader, List<LaunchableApp> data) {
        apps = data;
        // The adapter reads apps directly, so it is only told to redraw; the list then replaces
        // the progress view.
        adapter.notifyDataSetChanged();
        listView.setVisibility(View.VISIBLE);
        progressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<List<LaunchableApp>> loader) {
        // Drops the old data and shows the progress view again until a new result arrives.
        apps = null;
        listView.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_applications);

        kid = getIntent().getParcelableExtra("kid");
        if (kid == null) {
            // back to parent homepage if no kid profile given
            gotoPage("parent_homepage");
            return;
        }

        // Records the currently active kid so onPause can restore it, then makes this kid active.
        showPermissionDialog();

        initViews();

        onViewsInitialized();

        // Starts loader 0, or reconnects to it; results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set again on every start, because onPause switches back to the previous kid.
        getDatabase().setActiveKid(kid.getId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Checkbox changes live only in the LaunchableApp objects until this point, where all apps
        // are passed to insertApps1 together; nothing is passed if loading never finished.
        if (apps != null) {
            getDatabase().insertApps1(apps);
        }
        // Restores the kid that was active before this screen, as recorded in
        // showPermissionDialog.
        getDatabase().setActiveKid(previousKidId);
        HomeApplication.isStarted = true;
        HomeApplication.switches[0] = true;
        HomeApplication.switches[1] = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(final View v) {
        // The popup is shown from a posted Runnable, once the current click has been handled, and
        // is anchored to the clicked overflow icon.
        v.post(new Runnable() {

            @Override
            public void run() {
                showPopupMenu(v);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change is handled. The first visible row and its offset are
        // saved, a new adapter is set so rows are inflated again, and the scroll position is
        // restored. For example, first visible row 12 at top -30 px with a 10 px
        // listview_top_padding is restored as row 12 at -40 px.
        if (orientation != newConfig.orientation) {
            int firstVisibleIndex = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            top -= getResources().getDimensionPixelSize(R.dimen.listview_top_padding);

            adapter = new ParentApplicationActivity.AppListAdapter();
            listView.setAdapter(adapter);

            listView.setSelectionFromTop(firstVisibleIndex, top);

            orientation = newConfig.orientation;
        }
    }

    public void getDescription() {
    }

    private void showPopupMenu(final View v) {
        // The tag holds the LaunchableApp that getView set on the overflow icon.
        final LaunchableApp app = (LaunchableApp) v.getTag();
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.parent_applications_popup, popup.getMenu());
        // Menu item at index 1 is disabled when isNativaApp returns true.
        if (app.isNativaApp()) {
            popup.getMenu().getItem(1).setEnabled(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.menu_open:
                    // An entry that does not start with this app's package must have the form
                    // package/class; it is split on "/" and launched as a new launcher task.
                    if (!app.getEntry().startsWith(getPackageName())) {
                        String[] parts = app.getEntry().split("/");
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        i.setClassName(parts[0], parts[1]);

                        i.putExtra("senca.iwawastore.intent.extra.LAUNCH_HOST", "iWawaHome");
                        startActivity(i);
                    } else if (app.getEntry().endsWith("com.ralnoro.iwawahome2.apps.CameraActivity")) {
                        requestCameraPermissions();
                    } else {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(app.getPackageName(), app.getClassNmae()));
                        intent.putExtra("senca.iwawastore.intent.extra.LAUNCH_HOST", "iWawaHome");
                        // Only this app's own activities get an app_name extra, resolved from the
                        // description with getAppName.
                        if (app.getPackageName().equals(getPackageName())) {
                            try {
                                String appName = FolderNameUtils.getAppName(
                                        ParentApplicationActivity.this,
                                        app.getAppObject().getDescription(),
                                        com.ralnoro.iwawa.common.config.DefaultAccountConfig.class);
                                intent.putExtra("app_name", appName);
                            } catch (Exception e) {
                                // fall back to the description as the app_name
                                intent.putExtra("app_name", app.getAppObject().getDescription());
                            }
                        }
                        intent.putExtra("parent_applications", 1043);
                        startActivity(intent);
                        transitionAnimation();
                    }
                    return true;
                case R.id.menu_uninstall:
                    uninstallApp(app.getPackageName());
                    return true;
                default:
                    return false;
                }
            }
        });
        popup.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // getView sets the tag before setChecked, so check changes made while a row is being bound
        // also reach here, already pointing at the app now shown; a box with no tag is ignored.
        LaunchableApp app = (LaunchableApp) buttonView.getTag();
        if (app != null) {
            String enableStatus = isChecked ? AccessStatus.ENABLE.toString() : AccessStatus.DISABLE.toString();
            app.addOrAlterAuthStatus(kid.getId(), enableStatus);
        }
    }

    @Override
    public boolean onBackClick() {
        this.onBackPressed();
        return false;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back leads to the parent home page through gotoPage instead of
        // the default finish.
        gotoPage("parent_homepage");
    }

    /**
     * Shows no dialog: it records the active kid for onPause, makes this kid active and reads
     * kid_home_page_show_names.
     */
    private void showPermissionDialog() {
        previousKidId = getDatabase().getActiveKidId();
        getDatabase().setActiveKid(kid.getId());
        kidHomePageNames = getResources().getStringArray(R.array.kid_home_page_show_names);
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setMode(2);
        titleBar.setTitle1Text(kid.getName());
        titleBar.setOnBackClickListener(this);

        listView = (ListView) findViewById(R.id.lst_apps);
        adapter = new ParentApplicationActivity.AppListAdapter();
        listView.setAdapter(adapter);
        progressContainer = findViewById(R.id.progressContainer);
    }

    private class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return apps == null ? 0 : apps.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ParentApplicationActivity.AppViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listview_parent_applications_item, parent, false);
                holder = new ParentApplicationActivity.AppViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.name = (TextView) convertView.findViewById(R.id.txt_name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk_auth);
                holder.checkBox.setOnCheckedChangeListener(ParentApplicationActivity.this);
                holder.overflowIcon = (ImageView) convertView.findViewById(R.id.iv_overflow);
                holder.overflowIcon.setOnClickListener(ParentApplicationActivity.this);
                convertView.setTag(holder);
            } else {
                holder = (ParentApplicationActivity.AppViewHolder) convertView.getTag();
            }

            LaunchableApp app = apps.get(position);
            holder.icon.setImageDrawable(app.getIcon());
            // apps of this package with a description get their localized
            // name, all others show their label
            String description = app.getAppObject().getDescription();
            if(description == null || description.isEmpty() || !app.getEntry().startsWith(getPackageName())){
                holder.name.setText(app.getLabel());
            }else{
                // If getAppName throws, the raw description is shown instead.
                try {
                    String appName = FolderNameUtils.getAppName(
                            ParentApplicationActivity.this,
                            app.getAppObject().getDescription(),
                            com.ralnoro.iwawa.common.config.DefaultAccountConfig.class);
                    holder.name.setText(appName);
                } catch (Exception e) {
                    holder.name.setText((app.getAppObject().getDescription()));
                }
            }
            // Tags are set on every bind, so the listeners find the app now shown in this recycled
            // row.
            holder.checkBox.setTag(app);
            holder.overflowIcon.setTag(app);

            // Only an ENABLE status, in any letter case, checks the box; null or any other status
            // leaves it unchecked.
            String authStatus = app.getAuthStatus(kid.getId());
            if (authStatus != null && authStatus.equalsIgnoreCase(AccessStatus.ENABLE.toString())) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            return convertView;
        }
    }

    /**
     * Caches a row's views in the convertView tag, so getView skips findViewById when a row is
     * reused.
     */
    private class AppViewHolder {
        ImageView icon;
        TextView name;
        CheckBox checkBox;
        ImageView overflowIcon;
    }
}
