/*
 * Shows the parent settings list, built from parallel resource arrays of keys, actions, titles and
 * icons, and sends a tap on each row to language, Wi-Fi, overlay permission, storage, system
 * settings, feedback email or update handling. initData loads persisted settings, version info and
 * market apps before initViews binds the adapter. The adapter reads shared activity fields such as
 * checkStates, versionMessages, currentStorage and overlayPermissionGranted every time the list
 * redraws. A storage broadcast receiver and the storage dialog keep the chosen path in step with
 * mounted volumes. A background task posts the version and language to an update server and stores
 * the newest version code and the check time in preferences, while the nested dialog fragments
 * call back through storageChanged, storageDialogDismiss and doUpdate.
 */
package com.ralnoro.iwawahome2.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ralnoro.appupdater.UpdateInfo;
import com.ralnoro.appupdater.UpdateManager;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.ui.widget.BaseDialogFragment;
import com.ralnoro.iwawahome2.ui.wifi.WifiSettingActivity;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.ralnoro.iwawahome2.utils.LanguageUtils;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.StorageEnvironment;
import com.ralnoro.iwawahome2.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own list item click listener. A row position indexes straight into settingKeys, so
 * the order of the resource arrays decides which branch a tap takes.
 */
public class ParentSettingsActivity extends AdSupportActivity implements
        AdapterView.OnItemClickListener {

    // storage dialog
    private StorageDialogFragment storageDialog;
    // update check
    private UpdateManager appUpdater;
    /**
     * Minimum age, in milliseconds, of the last successful update check before initData starts
     * another background check. The age matters only when no newer version is already known.
     */
    private static final long checkInterval = 172800000;// 48 * 60 * 60 * 1000
    /**
     * Endpoint that UpdateCheckTask posts the version code and language to, unless the default
     * shared preference "parent_settings_update_url" names another.
     */
    private static String updateUrl = "http://updates.example/home/update/update.php";
    // settings
    private ListView settingsListView;
    private SettingsAdapter settingsAdapter;
    /**
     * The row count comes from this array's length, so every other per-row array must be at least
     * this long.
     */
    private int iconIds[];
    /**
     * One key per row. It drives dispatch in onItemClick and doubles as the database key for check
     * rows.
     */
    private String settingKeys[];
    /**
     * Per-row widget kind: "check" shows a checkbox, "value" shows a text taken from
     * versionMessages, and anything else shows neither.
     */
    private String settingActions[];
    /**
     * Holds two entries per row, the title at position*2 and the subtitle at position*2+1. For
     * example, row 3 reads indices 6 and 7.
     */
    private String settingTitles[];
    /**
     * Current state of every "check" row, keyed by its setting key. initData fills it from the
     * database and the checkbox listener updates it.
     */
    private HashMap<String, Boolean> checkStates;
    /**
     * Holds the text for the "key_version" entry. It is rebuilt when an update check reports a
     * higher version code.
     */
    private HashMap<String, String> versionMessages;
    /**
     * Language and country joined by an underscore, for example en_US. It is sent to the update
     * server and used to look up the display name.
     */
    private String languageCode;
    private String languageName;
    /**
     * Path of the storage in use. It is persisted under "key_storage", and refreshStorage keeps it
     * pointing at an entry of StorageUtils.storagePaths.
     */
    private String currentStorage;
    private int versionCode;
    /**
     * Highest version code known from preferences or the server. Comparing it with versionCode
     * picks which update message is shown.
     */
    private int newestVersionCode;
    private String versionName;

    /**
     * Market apps that resolve this package's store link and whose package is in the configured
     * list. It stays null when no activity handles the market link at all.
     */
    private ArrayList<ResolveInfo> updateApps;

    /**
     * Mirrors the "key_unlock_notification_bar" database value. permissionDialog toggles it and
     * onActivityResult recomputes it from the real permission state.
     */
    private boolean overlayPermissionGranted = false;

    /**
     * Keeps StorageUtils' path list in step with media events. Any action other than MEDIA_MOUNTED
     * removes the path; then the current selection is revalidated and the list redrawn.
     */
    private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registers only the file scheme, so the data URI path is the volume's
            // mount point.
            String path = intent.getData().getPath();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                StorageUtils.addStorage(path);
            } else {
                StorageUtils.removeStorage(path);
            }
            // refreshStorage may fall back to the first path. It also re-feeds an open storage
            // dialog before the row redraw that follows.
            refreshStorage();
            settingsAdapter.notifyDataSetChanged();
        }
    };

    private static final String TAG = ParentSettingsActivity.class
            .getSimpleName();

    /**
     * Branches on the key of the tapped row rather than its raw position, so each key keeps its
     * behaviour wherever its row sits in the arrays.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (settingKeys[position].equals("key_language")) {
            // These static flags are set on every language tap, whether or not the user goes on to
            // change the language.
            HomeApplication.switches[0] = true;
            HomeApplication.switches[1] = true;
            HomeApplication.isStarted = true;
            LanguageDialogFragment dlg = LanguageDialogFragment.newInstance();
            dlg.show(getFragmentManager(), "dialog");
        } else if (settingKeys[position].equals("key_wifi")) {
            Intent intent = new Intent(this, WifiSettingActivity.class);
            startActivity(intent);
        } else if (settingKeys[position].equals("key_permission")) {
            permissionDialog();
        } else if (settingKeys[position].equals("key_storage")) {
            // The dialog receives copies of the path list and label map. Later changes in
            // StorageUtils reach it only when refreshStorage calls initStorage again.
            storageDialog = StorageDialogFragment.newInstance();
            storageDialog.initStorage(
                    this,
                    currentStorage,
                    new ArrayList<String>(StorageUtils.storagePaths),
                    new HashMap<String, String>(StorageUtils.storageLabels));
            storageDialog.show(getFragmentManager(), "storage_dialog");

        } else if (settingKeys[position].equals("key_system_settings")) {
            openSystemSettings();
        } else if (settingKeys[position].equals("key_feedback")) {
            String feedbackPrompt = getString(R.string.setup_provide_feedback_app);
            String subject = "iwawa feedback";
            String content = "";
            // The subject timestamp is formatted with the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

            // If a format string or its arguments fail, the defaults above are kept: the fixed
            // subject and an empty body.
            try {
                subject = getString(R.string.setup_provide_feedback_header,
                        getString(getApplicationInfo().labelRes), versionName,
                        sdf.format(new Date()));
                content = getString(R.string.setup_provide_feedback_body,
                        getString(getApplicationInfo().labelRes), versionName,
                        Build.MODEL, Build.VERSION.RELEASE, Build.DISPLAY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendFeedbackEmail("mailto:support@company.example", feedbackPrompt,
                    subject, content);
        } else if (settingKeys[position].equals("key_update")) {
            // With no market app to offer, a tap runs the updater's own check directly. Otherwise
            // a dialog lists the market apps plus a last entry that falls back to that same check.
            if (this.updateApps == null || this.updateApps.size() == 0) {
                if (appUpdater != null) {
                    appUpdater.checkUpdate(true, false, 0);
                }
            } else {
                UpdateDialogFragment dlg = UpdateDialogFragment.newInstance(updateApps);
                dlg.show(getFragmentManager(), "update-dialog");
            }
        }
    }

    /**
     * initData must run before initViews, because the adapter created there reads the arrays and
     * maps initData fills. The receiver is registered only after the adapter exists, since
     * onReceive calls it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_settings);

        initData();
        initViews();
        this.startHideBarsTimer();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addDataScheme("file");
        registerReceiver(storageReceiver, filter);

        // Automatic updating is switched off, so the shared updater checks only when a row or
        // dialog entry asks it to. UpdateCheckTask talks to the server on its own and does not use
        // this instance.
        if (appUpdater == null) {
            appUpdater = UpdateManager.getInstance(this);
            appUpdater.setAutoUpdateEnable(false);
            appUpdater.setContext(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Unregisters the receiver added in onCreate and clears the context handed to the shared
     * updater there. Nulling the field makes a later doUpdate do nothing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(storageReceiver);
        if (appUpdater != null) {
            appUpdater.setContext(null);
            appUpdater = null;
        }
    }

    /**
     * Back navigates to the parent home page through openPage instead of running the default back
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        openPage("parent_homepage");
    }

    /**
     * Keeps currentStorage pointing at a listed path, so it needs storagePaths to be non-empty. A
     * null or unlisted path falls back to the first entry, and from KitKat on any path other than
     * the default storage does too. Only an actual change is written to the database. Example: if
     * the saved path was on a card that is now removed, the first listed path becomes current and
     * is saved.
     */
    private void refreshStorage() {
        boolean storageChanged = false;
        if (currentStorage == null) {
            currentStorage = StorageUtils.storagePaths.get(0);
            storageChanged = true;
        } else {
            if (StorageUtils.storagePaths.indexOf(currentStorage) == -1) {
                currentStorage = StorageUtils.storagePaths.get(0);
                storageChanged = true;
            } else {
                // From KitKat on, only the default storage is accepted. This matches the storage
                // dialog, which disables every row after the first on those versions.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    if (!currentStorage.equals(StorageEnvironment
                            .getDefaultStorage())) {
                        currentStorage = StorageUtils.storagePaths.get(0);
                        storageChanged = true;
                    }
                }
            }
        }
        if (storageChanged) {
            getDatabase().setSettingValue("key_storage", currentStorage);
        }
        // An open dialog gets fresh copies, so its sizes and check mark match the new path list.
        if (storageDialog != null) {
            storageDialog.initStorage(
                    this,
                    currentStorage,
                    new ArrayList<String>(StorageUtils.storagePaths),
                    new HashMap<String, String>(StorageUtils.storageLabels));
        }
    }

    /**
     * Called by the storage dialog with the chosen path. Picking the current path again does
     * nothing. Otherwise the choice is saved, and for non-default storage each kid from the
     * database gets an environment created on the new path. Only after that do currentStorage and
     * the row update.
     */
    public void storageChanged(final String path) {
        if (!currentStorage.equals(path)) {
            getDatabase().setSettingValue("key_storage", path);
            if (!StorageEnvironment.isDefaultStorage(path)) {
                List<Kid> kids = getDatabase().loadKids();
                for (Kid item : kids) {
                    StorageEnvironment.createKidEnvironment(path, item.getName());
                }
            }
            currentStorage = path;
            settingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called from the dialog's onDismiss so that refreshStorage stops pushing updates to a closed
     * dialog.
     */
    public void storageDialogDismiss() {
        storageDialog = null;
    }

    /**
     * Entry point for the update dialog's last row. It does nothing once onDestroy has cleared the
     * updater.
     */
    public void doUpdate() {
        if (appUpdater != null) {
            appUpdater.checkUpdate(true, false, 0);
        }
    }

    /**
     * Reads persisted settings and resources into the fields the adapter uses. The update decision
     * depends on the stored newest version code. A known newer version only changes the message.
     * Otherwise a background check runs when no version was ever stored or the last check is at
     * least checkInterval old.
     */
    private void initData() {
        this.overlayPermissionGranted = getDatabase().getBooleanSettingValue(
                "key_unlock_notification_bar");
        TypedArray icons = getResources().obtainTypedArray(
                R.array.settings_icons);
        // Resource ids are copied into a plain int array so the TypedArray can be recycled right
        // away.
        iconIds = new int[icons.length()];
        for (int i = 0; i < icons.length(); i++) {
            iconIds[i] = icons.getResourceId(i, 0);
        }
        icons.recycle();
        languageCode = Locale.getDefault().getLanguage() + "_"
                + Locale.getDefault().getCountry();
        languageName = LanguageUtils.getLanguageName(this, languageCode);
        currentStorage = getDatabase().getSettingValue("key_storage");
        // Storage options must be determined first, because refreshStorage falls back to the first
        // discovered path.
        StorageUtils.determineStorageOptions(this);
        refreshStorage();
        settingKeys = getResources().getStringArray(R.array.settings_keys);
        settingActions = getResources()
                .getStringArray(R.array.settings_actions);
        settingTitles = getResources().getStringArray(R.array.settings_titles);
        checkStates = new HashMap<String, Boolean>();
        // Only rows whose action is "check" get an entry, so checkStates holds nothing for the
        // other keys.
        for (int i = 0; i < settingActions.length; i++) {
            if (settingActions[i].equals("check")) {
                checkStates.put(settingKeys[i],
                        getDatabase().getBooleanSettingValue(settingKeys[i]));
            }
        }
        versionMessages = new HashMap<String, String>();
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            // If the lookup fails, versionCode 0 makes any stored newest code above zero count as
            // newer.
            versionName = "Unknow";
            versionCode = 0;
        }
        newestVersionCode = PrefsUtils.loadIntData(this,
                "pref_newest_version_code", 0);
        // Example: installed 12 and stored 15 shows the new-version message and starts no check.
        // Installed 15 and stored 12 shows the latest-version message and raises the stored code
        // to 15.
        if (newestVersionCode > versionCode) {
            try {
                versionMessages.put(
                        "key_version",
                        getString(R.string.a_new_version_is_available_for_update,
                                versionName));
            } catch (Exception e) {
                versionMessages.put("key_version", versionName);
            }
        } else {
            try {
                versionMessages.put(
                        "key_version",
                        getString(R.string.the_latest_version, versionName));
            } catch (Exception e) {
                versionMessages.put("key_version", versionName);
            }
            long lastCheckTime = PrefsUtils.loadLongData(this,
                    "pref_last_check_update_time", 0);
            // A stored code of 0 means no version was ever recorded, so a check runs whatever the
            // last check time, which also defaults to 0.
            if (newestVersionCode == 0
                    || (System.currentTimeMillis() - lastCheckTime >= checkInterval)) {
                UpdateCheckTask execTask = new UpdateCheckTask();
                execTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Raising the stored code to the installed one means a later server reply equal to the
            // installed code is not treated as a change.
            if (newestVersionCode < versionCode) {
                newestVersionCode = versionCode;
                PrefsUtils.saveIntData(this, "pref_newest_version_code", versionCode);
            }
        }

        // Finds every activity that handles this package's market link, then keeps only those
        // whose package is in the configured list. updateApps stays null if nothing resolves, and
        // is empty if nothing resolved is listed.
        Uri marketUri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(marketIntent, 0);
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            updateApps = new ArrayList<ResolveInfo>();
            List<String> marketPackages = Arrays.asList(getResources().getStringArray(R.array.update_macket_app_packages));
            for (ResolveInfo resolveInfo : resolveInfoList) {
                if (marketPackages.contains(resolveInfo.activityInfo.packageName)) {
                    updateApps.add(resolveInfo);
                }
            }
        }
    }

    /**
     * Binds the list to the adapter and routes row taps to onItemClick.
     */
    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setMode(7);

        settingsListView = (ListView) findViewById(R.id.lv_settings);
        settingsAdapter = new SettingsAdapter();
        settingsListView.setAdapter(settingsAdapter);
        settingsListView.setOnItemClickListener(this);
    }

    /**
     * A device without a settings screen only logs the failure.
     */
    private void openSystemSettings() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a SENDTO intent from a mailto URI so only email apps are offered. Null parts are left
     * out, and any failure to start the chooser is only logged.
     */
    private void sendFeedbackEmail(String uri, String feedbackPrompt,
            String subject, String content) {
        try
        {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            if (uri != null) {
                intent.setData(Uri.parse(uri));
            }
            if (subject != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (content != null) {
                intent.putExtra(Intent.EXTRA_TEXT, content);
            }
            // NEW_TASK lets the chosen mail app open in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, feedbackPrompt));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the stored overlay flag on every tap. On Marshmallow or later, whenever the app
     * cannot draw overlays, an alert also sends the user to the system overlay permission screen.
     * That screen's result comes back to onActivityResult.
     */
    public void permissionDialog() {
        boolean permissionRedface;
        // permissionRedface is the inverse of the flag below Marshmallow. From Marshmallow on, it
        // is true only when the flag is off and overlays are already allowed. The adapter's switch
        // uses the same expression.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            permissionRedface = (this.overlayPermissionGranted ? false : true);
        } else {
            permissionRedface = (this.overlayPermissionGranted ? false : Settings
                    .canDrawOverlays(this));
        }
        // ask for the overlay permission when it is missing
        if (!permissionRedface) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.permisson_dlg_title))
                            .setMessage(
                                    getString(R.string.permisson_dlg_msg_alertwindow))
                            .setPositiveButton(
                                    getString(R.string.permisson_dlg_btn_setting),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            Intent intent = new Intent(
                                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                    Uri.parse("package:"
                                                            + getPackageName()));
                                            // Request code 10 is the one onActivityResult checks
                                            // for.
                                            startActivityForResult(intent, 10);
                                        }
                                    }).setCancelable(false).show();
                }
            }
        }
        // The toggle happens even while the alert is still showing. onActivityResult later
        // overwrites the flag from the real permission state.
        this.overlayPermissionGranted = !this.overlayPermissionGranted;
        if (settingsAdapter != null) {
            settingsAdapter.notifyDataSetChanged();
        }
        getDatabase().setBooleanSettingValue("key_unlock_notification_bar",
                overlayPermissionGranted);
    }

    /**
     * On return from the overlay screen, the flag is set to the opposite of canDrawOverlays and
     * saved. For example, once overlays are allowed the flag becomes false, and getView then shows
     * the switch checked. Below Marshmallow only the list is redrawn.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 10:
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                this.overlayPermissionGranted = !Settings
                        .canDrawOverlays(ParentSettingsActivity.this);
                getDatabase().setBooleanSettingValue(
                        "key_unlock_notification_bar",
                        overlayPermissionGranted);
            }
            if (settingsAdapter != null) {
                settingsAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

    /**
     * Builds each row from the parallel arrays and the activity fields. getItem returns null, so
     * row taps are handled by position in onItemClick.
     */
    private class SettingsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return iconIds.length;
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
            SettingsViewHolder holder;
            // A new row gets its view holder and checkbox listener once. The listener reads the
            // setting key from the checkbox tag, so a recycled row writes to whichever key it
            // currently shows.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.listview_parent_settings_item, parent, false);
                holder = new SettingsViewHolder();
                holder.iconView = (ImageView) convertView
                        .findViewById(R.id.iv_icon);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.txt_title);
                holder.subtitleView = (TextView) convertView
                        .findViewById(R.id.txt_subtitle);
                holder.checkBox = (CheckBox) convertView
                        .findViewById(R.id.chk_select);
                holder.checkBox
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                // getView sets the tag before calling setChecked, so a change
                                // fired while a row is bound writes the stored value back under
                                // the right key.
                                checkStates.put((String) buttonView.getTag(),
                                        isChecked);
                                getDatabase().setBooleanSettingValue(
                                        (String) buttonView.getTag(),
                                        isChecked);
                                // the screens read it once per process: keep that copy in step
                                if ("key_immersive_enabled".equals(buttonView.getTag()))
                                    immersiveEnabled = isChecked;
                            }
                        });
                holder.valueView = (TextView) convertView
                        .findViewById(R.id.txt_value);
                holder.switchView = (Switch) convertView
                        .findViewById(R.id.s_witch);
                convertView.setTag(holder);
            } else {
                holder = (SettingsViewHolder) convertView.getTag();
            }
            holder.iconView.setImageResource(iconIds[position]);
            // Titles are stored in pairs: the title sits at the even index and the subtitle at the
            // odd index after it.
            holder.titleView.setText(settingTitles[position * 2]);
            if (settingKeys[position].equals("key_language")) {
                holder.subtitleView.setText(languageName);
                holder.subtitleView.setVisibility(View.VISIBLE);
            }else if (settingKeys[position].equals("key_permission")) {
                // Uses the same expression as permissionDialog. From Marshmallow on, the switch
                // shows checked when the flag is off and overlays are allowed.
                boolean permissionRedface;
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    permissionRedface = (overlayPermissionGranted ? false
                            : true);
                } else {
                    permissionRedface = (overlayPermissionGranted ? false
                            : Settings.canDrawOverlays(ParentSettingsActivity.this));
                }
                holder.switchView.setChecked(permissionRedface);
                holder.switchView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(R.string.setup_lst_itm_statusbar_note);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else if (settingKeys[position].equals("key_storage")) {
                // Shows the label mapped to the current storage path.
                holder.subtitleView.setText(StorageUtils.storageLabels.get(currentStorage));
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else if (settingKeys[position].equals("key_update")) {
                holder.subtitleView.setText(versionMessages.get("key_version"));
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else if(settingTitles[position * 2 + 1] == null) {
                holder.subtitleView.setVisibility(View.GONE);
            } else {
                holder.subtitleView.setText(settingTitles[position * 2 + 1]);
                holder.subtitleView.setVisibility(View.VISIBLE);
            }
            if (settingActions[position].equals("check")) {
                holder.valueView.setVisibility(View.GONE);
                holder.checkBox.setTag(settingKeys[position]);
                // This branch runs only for rows whose action is "check", and initData adds a
                // checkStates entry for each of those.
                holder.checkBox.setChecked(checkStates.get(settingKeys[position]));
                holder.checkBox.setVisibility(View.VISIBLE);
            } else if (settingActions[position].equals("value")) {
                holder.checkBox.setVisibility(View.GONE);
                // Value rows look up their text by key. Only "key_version" is ever put in
                // versionMessages, so a value row with another key shows empty text.
                holder.valueView.setText(versionMessages.get(settingKeys[position]));
                holder.valueView.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.valueView.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class SettingsViewHolder {
            ImageView iconView;
            TextView titleView;
            TextView subtitleView;
            CheckBox checkBox;
            TextView valueView;
            Switch switchView;
        }
    }

    /**
     * Lists the languages from resources and marks the one matching the current locale. Picking
     * any entry opens the system locale settings rather than changing the language inside the app.
     */
    public static class LanguageDialogFragment extends BaseDialogFragment {

        public static LanguageDialogFragment newInstance() {
            return new LanguageDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.language)
                    .setAdapter(new LanguageAdapter(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    try {
                                        Intent intent = new Intent(
                                                "android.settings.LOCALE_SETTINGS");
                                        getActivity().startActivity(intent);
                                    } catch (ActivityNotFoundException anfe) {
                                        anfe.printStackTrace();
                                    }
                                }

                            }).create();
            // Making the window not focusable keeps it from taking key input focus from the
            // activity.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.setCanceledOnTouchOutside(true);
            // Retaining the instance keeps the fragment object across configuration changes.
            setRetainInstance(true);
            return dialog;
        }

        private class LanguageAdapter extends BaseAdapter {
            private String languageNames[], languageCodes[],
                    currentLanguageName;
            private LayoutInflater inflater;

            /**
             * The current language is matched by display name. The check mark follows the name
             * LanguageUtils gives the locale, for example for en_US, and appears on no row if that
             * name is not in language_names.
             */
            public LanguageAdapter() {
                String languageAndCountryCode = Locale.getDefault()
                        .getLanguage()
                        + "_"
                        + Locale.getDefault().getCountry();
                currentLanguageName = LanguageUtils.getLanguageName(getActivity(),
                        languageAndCountryCode);
                languageNames = getResources().getStringArray(
                        R.array.language_names);
                languageCodes = getResources().getStringArray(
                        R.array.language_codes);
                inflater = LayoutInflater.from(getActivity());
            }

            @Override
            public int getCount() {
                return languageNames.length;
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
            public View getView(int position, View convertView,
                    ViewGroup parent) {
                LanguageViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(
                            R.layout.listview_language_item, parent, false);
                    holder = new LanguageViewHolder();
                    holder.nameView = (TextView) convertView
                            .findViewById(R.id.txt_name);
                    holder.selectIcon = (ImageView) convertView
                            .findViewById(R.id.iv_select);
                    convertView.setTag(holder);
                } else {
                    holder = (LanguageViewHolder) convertView.getTag();
                }
                holder.nameView.setText(languageNames[position]);
                if (languageNames[position].equals(currentLanguageName)) {
                    holder.selectIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.selectIcon.setVisibility(View.INVISIBLE);
                }
                return convertView;
            }

            private class LanguageViewHolder {
                TextView nameView;
                ImageView selectIcon;
            }
        }
    }

    /**
     * Lists the storage paths passed to initStorage with their free and total sizes and marks the
     * current one. A pick is reported back through storageChanged, and dismissing the dialog
     * clears the activity's reference to it.
     */
    public static class StorageDialogFragment extends BaseDialogFragment {
        /**
         * The adapter exists as soon as the fragment does, so initStorage can fill it before the
         * dialog is shown.
         */
        private StorageAdapter adapter = new StorageAdapter();

        public static StorageDialogFragment newInstance() {
            return new StorageDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.storage_path)
                    .setAdapter(adapter,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    ((ParentSettingsActivity) getActivity())
                                            .storageChanged((String) adapter
                                                    .getItem(which));
                                }

                            }).create();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.setCanceledOnTouchOutside(true);
            setRetainInstance(true);
            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Tells the activity the dialog is gone so it stops re-feeding it in refreshStorage.
            super.onDismiss(dialog);
            ((ParentSettingsActivity) getActivity()).storageDialogDismiss();
        }

        public void initStorage(Context context, String currentStorage,
                List<String> storagePaths, HashMap<String, String> storageLabels) {
            adapter.initStorage(context, currentStorage, storagePaths,
                    storageLabels);
        }

        private class StorageAdapter extends BaseAdapter {
            private String selectedPath;
            private List<String> storagePaths;
            private HashMap<String, String> storageLabels;
            private List<String> availableSizes, totalSizes;

            @Override
            public int getCount() {
                // Until initStorage runs, the list is empty.
                return storagePaths == null ? 0 : storagePaths.size();
            }

            @Override
            public Object getItem(int position) {
                return storagePaths == null ? null : storagePaths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean isEnabled(int position) {
                // From KitKat on, only the first path can be picked and the other rows are
                // disabled. This matches refreshStorage, which resets anything but the default
                // storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && position > 0) {
                    return false;
                }
                return super.isEnabled(position);
            }

            @Override
            public View getView(final int position, View convertView,
                    ViewGroup parent) {
                StorageViewHolder holder;
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(
                            R.layout.listview_storage_item, parent, false);
                    holder = new StorageViewHolder();
                    holder.nameView = (TextView) convertView
                            .findViewById(R.id.txt_storage_name);
                    holder.availableLabelView = (TextView) convertView
                            .findViewById(R.id.txt_avail_storage_name);
                    holder.availableSizeView = (TextView) convertView
                            .findViewById(R.id.txt_avail_storage_volume);
                    holder.totalLabelView = (TextView) convertView
                            .findViewById(R.id.txt_total_storage_name);
                    holder.totalSizeView = (TextView) convertView
                            .findViewById(R.id.txt_total_storage_volume);
                    holder.selectIcon = (ImageView) convertView
                            .findViewById(R.id.iv_select);
                    convertView.setTag(holder);
                } else {
                    holder = (StorageViewHolder) convertView.getTag();
                }
                holder.nameView.setText(storageLabels.get(storagePaths
                        .get(position)));
                // Labels are greyed out to match the enabled state, so disabled rows look
                // unavailable.
                holder.nameView.setEnabled(isEnabled(position));
                holder.availableLabelView.setEnabled(isEnabled(position));
                holder.totalLabelView.setEnabled(isEnabled(position));
                holder.availableSizeView.setText(availableSizes.get(position));
                holder.totalSizeView.setText(totalSizes.get(position));
                if (storagePaths.get(position).equals(selectedPath)) {
                    holder.selectIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.selectIcon.setVisibility(View.INVISIBLE);
                }
                return convertView;
            }

            /**
             * Stores the given lists and measures each path with StatFs on the calling thread,
             * then redraws the list. availableSizes and totalSizes stay index-aligned with
             * storagePaths; for example, position 1 shows the label and both sizes for
             * storagePaths[1].
             */
            @SuppressLint("NewApi")
            public void initStorage(Context context, String currentStorage,
                    List<String> storagePaths, HashMap<String, String> storageLabels) {
                this.selectedPath = currentStorage;
                this.storagePaths = storagePaths;
                this.storageLabels = storageLabels;
                this.availableSizes = new ArrayList<String>();
                this.totalSizes = new ArrayList<String>();
                for (String path : this.storagePaths) {
                    StatFs statFs = new StatFs(path);
                    long available, total;
                    // Before JELLY_BEAN_MR2 only int block counts exist, so they are widened to
                    // long before multiplying. For example, 4096-byte blocks times 1,000,000
                    // blocks is 4,096,000,000, which is beyond int range.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        available = (long) statFs.getAvailableBlocks()
                                * statFs.getBlockSize();
                        total = (long) statFs.getBlockCount()
                                * statFs.getBlockSize();
                    } else {
                        available = statFs.getAvailableBytes();
                        total = statFs.getTotalBytes();
                    }
                    // formatFileSize turns each byte count into a short localized text such as
                    // "1.5 GB".
                    this.availableSizes.add(Formatter.formatFileSize(context,
                            available));
                    this.totalSizes
                            .add(Formatter.formatFileSize(context, total));
                }
                notifyDataSetChanged();
            }

            private class StorageViewHolder {
                TextView nameView, availableLabelView, availableSizeView,
                        totalLabelView, totalSizeView;
                ImageView selectIcon;
            }
        }
    }

    /**
     * Offers each market app from updateApps plus a final extra entry. Picking an app opens this
     * package's store page in that app; the final entry runs the activity's own update check.
     */
    public static class UpdateDialogFragment extends BaseDialogFragment {
        private List<ResolveInfo> updateApps;

        public static UpdateDialogFragment newInstance(
                ArrayList<ResolveInfo> updateApps) {
            UpdateDialogFragment fragment = new UpdateDialogFragment();
            Bundle args = new Bundle();
            // The list travels in the fragment arguments as parcelables, so it survives the
            // fragment being re-created.
            args.putParcelableArrayList("update_apps", updateApps);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            updateApps = getArguments().getParcelableArrayList("update_apps");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.setup_app_update)
                    .setAdapter(new UpdateAppAdapter(),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Positions past the app list, which means only the extra last
                                    // row, fall through to doUpdate.
                                    if (updateApps != null && which < updateApps.size()) {
                                        ResolveInfo resolveInfo = updateApps.get(which);
                                        Uri marketUri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                        // Setting the component sends the link to the chosen
                                        // market app rather than letting the system pick one.
                                        marketIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                                        try {
                                            getActivity().startActivity(marketIntent);
                                        } catch (ActivityNotFoundException e) {
                                            // If that app cannot be started, the same store page
                                            // is opened as a web address in whatever handles it.
                                            // Any failure there is only logged.
                                            try
                                            {
                                                String url = "http://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
                                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                            } catch (Exception anfe) {
                                                anfe.printStackTrace();
                                            }
                                        }
                                    } else {
                                        ((ParentSettingsActivity) getActivity()).doUpdate();
                                    }
                                }
                            }).create();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.setCanceledOnTouchOutside(true);
            setRetainInstance(true);
            return dialog;
        }

        private class UpdateAppAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                // There is one more row than there are apps, for the extra entry at the end. For
                // example, two apps give three rows.
                return updateApps == null ? 1 : updateApps.size() + 1;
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
                UpdateViewHolder holder;
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.listview_update_item, parent, false);
                    holder = new UpdateViewHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                    holder.name = (TextView) convertView.findViewById(R.id.txt_name);
                    convertView.setTag(holder);
                } else {
                    holder = (UpdateViewHolder) convertView.getTag();
                }
                if (position < updateApps.size()) {
                    ResolveInfo resolveInfo = updateApps.get(position);
                    PackageManager pm = getActivity().getPackageManager();
                    holder.icon.setImageDrawable(resolveInfo.loadIcon(pm));
                    holder.name.setText(resolveInfo.loadLabel(pm));
                } else {
                    // The last row uses a bundled icon and the "other" label.
                    holder.icon.setImageResource(R.drawable.ic_gengxin);
                    holder.name.setText(R.string.other);
                }
                return convertView;
            }

            private class UpdateViewHolder {
                ImageView icon;
                TextView name;
            }

        }
    }

    /**
     * Posts the installed version code and language code as form data on a background thread and
     * parses the reply into an UpdateInfo. Back on the main thread it saves the check time and any
     * changed newest version code. Any network or parse failure returns null, which leaves
     * preferences untouched, so the next initData tries again.
     */
    private class UpdateCheckTask extends AsyncTask<Void, Void, UpdateInfo> {
        @Override
        protected UpdateInfo doInBackground(Void... ps) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(PreferenceManager.getDefaultSharedPreferences(
                        ParentSettingsActivity.this).getString("parent_settings_update_url", updateUrl));
                conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading each time out after 5 seconds, so a slow server ends the
                // task with null.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                conn.connect();

                DataOutputStream dos = new DataOutputStream(
                        conn.getOutputStream());
                // Example body: ver=12&lang=en_US. writeBytes sends only the low byte of each
                // character.
                dos.writeBytes("ver=" + versionCode + "&lang=" + languageCode);
                dos.flush();
                dos.close();

                InputStream is = conn.getInputStream();
                StringBuffer response = readStream(is);

                String versionInfo = response.toString();

                UpdateInfo ui = UpdateInfo.parse(versionInfo);

                return ui;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(UpdateInfo ui) {
            // Only a reply that parsed successfully updates the last check time.
            if (ui == null)
                return;
            PrefsUtils.saveLongData(ParentSettingsActivity.this, "pref_last_check_update_time",
                    System.currentTimeMillis());
            // Any different code from the server is stored. The message changes only when that
            // code is higher than the installed one; a lower reply is saved but leaves the current
            // message as it is.
            if (newestVersionCode != ui.versionCode) {
                PrefsUtils.saveIntData(ParentSettingsActivity.this, "pref_newest_version_code",
                        ui.versionCode);
                newestVersionCode = ui.versionCode;
                if (versionCode < newestVersionCode) {
                    try {
                        versionMessages.put(
                                "key_version",
                                getString(
                                        R.string.a_new_version_is_available_for_update,
                                        versionName));
                    } catch (Exception e) {
                        versionMessages.put("key_version", versionName);
                    }
                    if (settingsAdapter != null) {
                        settingsAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Reads the whole reply line by line, adding a newline after each line. It returns null
         * for a null stream or a read error. In that case toString in doInBackground throws, the
         * exception is caught there, and the task returns null.
         */
        private StringBuffer readStream(InputStream is) {
            StringBuffer response = null;
            if (is != null) {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            is));
                    response = new StringBuffer();
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line).append("\n");
                    }
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    response = null;
                }
            }
            return response;
        }
    }
}
