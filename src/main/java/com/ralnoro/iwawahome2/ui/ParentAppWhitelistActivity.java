/*
 * Shows and edits one kid's list of whitelisted package names stored with ENABLE status. onCreate
 * reads the kid from the intent. showPermissionDialog then loads the stored whitelist and the
 * installed packages into fields, and initViews builds a RecyclerView whose adapter turns that
 * state into rows: a header, an input row for adding a package, then one row per whitelisted
 * package. Adding goes through addPackage, and removal goes through a confirmation dialog that
 * calls doDelete; both change the in-memory list and the database together and then rebuild every
 * row. The holders read the shared installedPackages map and packageManager to show icons and
 * labels, so showPermissionDialog must run before initViews.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.ui.widget.BaseDialogFragment;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParentAppWhitelistActivity extends AdSupportActivity {
    private static final String TAG12 = ParentAppWhitelistActivity.class.getSimpleName();

    /**
     * Kid whose whitelist is edited, taken from the "kid" intent extra; every database call below
     * uses its id.
     */
    private Kid kid;
    private RecyclerView recyclerView;
    private WhitelistAdapter adapter;

    private PackageManager packageManager;
    /**
     * Package name stored under pref_last_blocked_app. It pre-fills the input row and is cleared,
     * in memory and in preferences, once that package is added.
     */
    private String lastBlockedApp;
    /**
     * In-memory copy of the kid's ENABLE package names. addPackage and doDelete keep it in step
     * with the database, and initItemData builds the rows from it.
     */
    private List<String> whitelist;
    /**
     * Installed package names, without duplicates, in the order getInstalledPackages returned
     * them; this list backs the autocomplete dropdown.
     */
    private List<String> packageNames;
    /**
     * Installed packages keyed by package name. A whitelist entry missing from this map is shown
     * as unknown.
     */
    private Map<String, PackageInfo> installedPackages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_app_whitelist);

        // Every later step reads kid.getId(), so the early return below keeps onCreate from
        // reaching those steps with a null kid.
        kid = getIntent().getParcelableExtra("kid");
        if (kid == null) {
            // back to parent homepage if no kid profile given
            gotoPage("parent_homepage");
            return;
        }

        // Must come before initViews, because initItemData and the holders read whitelist,
        // installedPackages and packageManager, which this call fills.
        showPermissionDialog();

        initViews();

        onViewsInitialized();
    }

    /**
     * Shows no dialog. It loads the last blocked app from preferences, the kid's ENABLE whitelist
     * from the database, and the installed package list into fields.
     */
    private void showPermissionDialog() {
        packageManager = getPackageManager();
        lastBlockedApp = PrefsUtils.loadStringData(this, "pref_last_blocked_app");
        String kidId = kid.getId();
        whitelist = getDatabase().getKidAppWhiteList(kidId, AccessStatus.ENABLE.toString());
        // A null result from the database becomes an empty list, so later contains, add and remove
        // calls need no null check.
        if (whitelist == null) {
            whitelist = new ArrayList<>();
        }

        List<PackageInfo> pis = packageManager.getInstalledPackages(0);
        installedPackages = new HashMap<>();
        packageNames = new ArrayList<>();
        // Each package goes into the map for lookup and into the list for the dropdown; the
        // contains check keeps a name from being listed twice.
        for (PackageInfo pi : pis) {
            installedPackages.put(pi.packageName, pi);
            if (!packageNames.contains(pi.packageName)) {
                packageNames.add(pi.packageName);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.whitelist);
        titleBar.setTitle1Text(kid.getName());

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null); // no item animations when the data set changes
        adapter = new WhitelistAdapter();
        adapter.initItemData();
        // setHasStableIds has to be called before setAdapter, since RecyclerView refuses the
        // change once the adapter has observers.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns true only when the name is non-empty and not already whitelisted, so the caller
     * clears the input only on success. An empty name does nothing; a duplicate shows a toast and
     * returns false. For example, with whitelist [a.b], the input "a.b" gives the toast and false,
     * while "c.d" is appended, stored with ENABLE status and causes the rows to be rebuilt.
     */
    private boolean addPackage(String packageName) {
        boolean isAddPackageSuccess = false;

        if (!TextUtils.isEmpty(packageName)) {
            if (whitelist.contains(packageName)) {
                Toast.makeText(this, R.string.package_already_exist, Toast.LENGTH_SHORT).show();
            } else {
                isAddPackageSuccess = true;
                // Once the last blocked app is whitelisted it is forgotten, so the input row is no
                // longer pre-filled with it.
                if (packageName.equals(lastBlockedApp)) {
                    lastBlockedApp = null;
                    PrefsUtils.removeSharedPreferencesData(this, "pref_last_blocked_app");
                }
                whitelist.add(packageName);
                getDatabase().insertKidAppWhiteList(kid.getId(), packageName, AccessStatus.ENABLE.toString());
                // All rows are rebuilt and redrawn rather than one row being inserted, because a
                // newly added installed package is placed before the not-installed entries, not at
                // the end.
                adapter.initItemData();
                adapter.notifyDataSetChanged();
            }
        }
        return isAddPackageSuccess;
    }

    /**
     * Public because DeleteConfirmDialog calls it through its activity. It removes the name from
     * memory and the database, then rebuilds all rows; an empty name is ignored.
     */
    public void doDelete(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            whitelist.remove(packageName);
            getDatabase().deleteKidAppWhiteList(kid.getId(), packageName);
            adapter.initItemData();
            adapter.notifyDataSetChanged();
        }
    }

    /*
    * RecyclerView items & Adapter
    */
    private class ListItem {
        /**
         * Fields of one list row. header, sectionManager and sectionFirstPosition feed the
         * superslim layout params in onBindViewHolder.
         */
        private boolean header;
        private int section;
        private int sectionManager; // See com.tonicartos.superslim.LinearSLM
        private int sectionFirstPosition;
        /**
         * Holds the package name as a String for package rows, and null for the header and input
         * rows; PackageItemHolder casts it back to String.
         */
        private Object data; // whitelist item

        public ListItem(boolean header, int section, int sectionManager, int sectionFirstPosition, Object data) {
            this.header = header;
            this.section = section;
            this.sectionManager = sectionManager;
            this.sectionFirstPosition = sectionFirstPosition;
            this.data = data;
        }

        public boolean isHeader() {
            return header;
        }

        public int getSection() {
            return section;
        }

        public int getSectionManager() {
            return sectionManager;
        }

        public int getSectionFirstPosition() {
            return sectionFirstPosition;
        }

        public Object getData() {
            return data;
        }
    }

    /**
     * Holds the rows in items. initItemData has to be called before notifyDataSetChanged for
     * whitelist changes to show.
     */
    private class WhitelistAdapter extends RecyclerView.Adapter<BaseHolder> {
        private List<ListItem> items;

        @Override
        public int getItemCount() {
            // Before initItemData runs, items is null and the list shows no rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            ListItem item = items.get(position);
            // View type 0 is the header, 1 the input row and 2 a package row. The input row is
            // chosen by position alone, because initItemData always puts it at index 1, after the
            // header at 0. For example, with two whitelisted packages, positions 0, 1, 2 and 3
            // give types 0, 1, 2 and 2.
            return item.isHeader() ? 0 : (position == 1 ? 1 : 2);
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            ListItem item = items.get(position);
            holder.bindItem(item);
            final View lp = holder.itemView;
            // Converts the view's current layout params into superslim LayoutManager params, sets
            // the row's section manager and first position on them, and puts them back on the view
            // at every bind.
            final LayoutManager.LayoutParams layoutParams = LayoutManager.LayoutParams.from(lp.getLayoutParams());
            layoutParams.setSlm(item.getSectionManager());
            layoutParams.setFirstPosition(item.getSectionFirstPosition());
            lp.setLayoutParams(layoutParams);
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseHolder holder;
            // Each view type gets its own layout and holder; any type other than 0 or 1 becomes a
            // package row.
            if (viewType == 0) {
                View view = getLayoutInflater().inflate(R.layout.parent_app_whitelist_section_header, parent, false);
                holder = new HeaderHolder(view);
            } else if (viewType == 1) {
                View view = getLayoutInflater().inflate(R.layout.parent_app_whitelist_section_add, parent, false);
                holder = new AddPackageHolder(view);
            } else {
                View view = getLayoutInflater().inflate(R.layout.parent_app_whitelist_section_item, parent, false);
                holder = new PackageItemHolder(view);
            }
            return holder;
        }

        /**
         * Rebuilds items from whitelist on every call: the header and input row first, then
         * installed whitelisted packages, then not-installed ones, each group kept in whitelist
         * order. All rows share section 0 and first position 0. For example, whitelist [x, y, z]
         * with only y installed gives header, input, y, x, z.
         */
        public void initItemData() {
            items = new ArrayList<>();
            items.add(new ListItem(true, 0, LinearSLM.ID, 0, null));
            items.add(new ListItem(false, 0, LinearSLM.ID, 0, null));

            // With an empty whitelist only the header and input row remain.
            if (whitelist != null && whitelist.size() > 0) {
                List<PackageInfo> installedInList = new ArrayList<>();
                List<String> notInstalledInList = new ArrayList<>();
                for (String pn : whitelist) {
                    // Split by whether the package is installed now, so that not-installed entries
                    // are listed last.
                    if (installedPackages.containsKey(pn)) {
                        installedInList.add(installedPackages.get(pn));
                    } else {
                        notInstalledInList.add(pn);
                    }
                }

                if (installedInList.size() > 0) {
                    for (PackageInfo pi : installedInList) {
                        items.add(new ListItem(false, 0, LinearSLM.ID, 0, pi.packageName));
                    }
                }
                if (notInstalledInList.size() > 0) {
                    for (String pn : notInstalledInList) {
                        items.add(new ListItem(false, 0, LinearSLM.ID, 0, pn));
                    }
                }
            }
        }
    }

    private class BaseHolder extends RecyclerView.ViewHolder {
        /**
         * Row last bound to this holder. Click handlers read it at click time, so after recycling
         * they act on the row now shown.
         */
        protected ListItem item;

        public BaseHolder(View itemView) {
            super(itemView);
        }

        public void bindItem(ListItem item) {
            this.item = item;
        }
    }

    private class HeaderHolder extends BaseHolder {
        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Input row: typing a package name previews its icon and label, the dropdown suggests
     * installed packages, and the add button passes the trimmed text to addPackage.
     */
    private class AddPackageHolder extends BaseHolder {
        private ImageView icon;
        private TextView name;
        private AutoCompleteTextView packageInput;
        private Button addButton;

        public AddPackageHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            name = (TextView) itemView.findViewById(R.id.txt_name);
            packageInput = (AutoCompleteTextView) itemView.findViewById(R.id.txt_package);
            packageInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Trimmed so that surrounding spaces don't stop the match. Any text that is
                    // not exactly an installed package name, including partial input, shows the
                    // ic_mowentubiao drawable and the unknown string.
                    String packageName = s.toString().trim();
                    if (installedPackages.containsKey(packageName)) {
                        PackageInfo packageInfo = installedPackages.get(packageName);
                        icon.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
                        name.setText(packageInfo.applicationInfo.loadLabel(packageManager));

                    } else {
                        icon.setImageResource(R.drawable.ic_mowentubiao);
                        name.setText(R.string.unknown);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            packageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Closes the suggestion list on Done; returning false leaves the event
                    // unconsumed, so the default Done handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        packageInput.dismissDropDown();
                    }
                    return false;
                }
            });
            packageInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a suggestion has already put its text in the field, which updated
                    // the preview through onTextChanged; this only calls hideSoftInput.
                    hideSoftInput();
                }
            });
            // Suggestions come from packageNames, and each row looks up its PackageInfo in
            // installedPackages for the icon, label and package name. Both were filled in the same
            // loop, so every name has a map entry.
            packageInput.setAdapter(new ArrayAdapter<String>(ParentAppWhitelistActivity.this, R.layout.package_dropdown_item, packageNames) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view;
                    // Reuses convertView when one is given and inflates package_dropdown_item only
                    // for a new row.
                    if (convertView == null) {
                        view = getLayoutInflater().inflate(R.layout.package_dropdown_item, parent, false);
                    } else {
                        view = convertView;
                    }

                    String packageName = getItem(position);
                    PackageInfo packageInfo = installedPackages.get(packageName);

                    ImageView iv = (ImageView) view.findViewById(R.id.iv_icon);
                    iv.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
                    TextView txt = (TextView) view.findViewById(R.id.txt_name);
                    txt.setText(packageInfo.applicationInfo.loadLabel(packageManager));
                    txt = (TextView) view.findViewById(R.id.txt_package);
                    txt.setText(packageInfo.packageName);

                    return view;
                }
            });
            // The watcher is already attached, so this setText runs onTextChanged and the preview
            // matches the pre-filled last blocked app right away.
            packageInput.setText(lastBlockedApp);

            addButton = (Button) itemView.findViewById(R.id.btn_add);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String packageName = packageInput.getText().toString().trim();
                    // The input is cleared only when addPackage accepted the name, so a duplicate
                    // stays visible next to its toast.
                    if (addPackage(packageName)) {
                        packageInput.setText("");
                    }
                }
            });
        }

        @Override
        public void bindItem(ListItem item) {
            super.bindItem(item);
            String packageName = packageInput.getText().toString().trim();
            if (!TextUtils.isEmpty(packageName) && installedPackages.containsKey(packageName)) {
                PackageInfo packageInfo = installedPackages.get(packageName);
                icon.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
                name.setText(packageInfo.applicationInfo.loadLabel(packageManager));
            } else {
                icon.setImageResource(R.drawable.ic_mowentubiao);
                name.setText(R.string.unknown);
            }
        }
    }

    /**
     * One whitelisted package, showing its icon, label and name, with a delete button that asks
     * for confirmation first.
     */
    private class PackageItemHolder extends BaseHolder {
        private ImageView icon;
        private TextView name;
        private TextView packageName;
        private Button deleteButton;

        public PackageItemHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            name = (TextView) itemView.findViewById(R.id.txt_name);
            packageName = (TextView) itemView.findViewById(R.id.txt_package);
            deleteButton = (Button) itemView.findViewById(R.id.btn_delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the package name from the row bound at click time; doDelete runs only
                    // if the user confirms in the dialog.
                    DeleteConfirmDialog.newInstance((String) item.getData()).show(getFragmentManager(), "delete-dialog");
                }
            });
        }

        @Override
        public void bindItem(ListItem item) {
            super.bindItem(item);
            String pn = (String) item.getData();
            // A whitelisted package that is not installed still shows its stored name, together
            // with the ic_mowentubiao drawable and the unknown label.
            if (installedPackages.containsKey(pn)) {
                PackageInfo packageInfo = installedPackages.get(pn);
                icon.setImageDrawable(packageInfo.applicationInfo.loadIcon(packageManager));
                name.setText(packageInfo.applicationInfo.loadLabel(packageManager));
                packageName.setText(packageInfo.packageName);
            } else {
                icon.setImageResource(R.drawable.ic_mowentubiao);
                name.setText(R.string.unknown);
                packageName.setText(pn);
            }
        }
    }

    /**
     * Static, with an empty constructor, so the framework can recreate it; the package name
     * travels in the fragment arguments.
     */
    public static class DeleteConfirmDialog extends BaseDialogFragment {
        public DeleteConfirmDialog() {
        }

        public static DeleteConfirmDialog newInstance(String packageName) {
            DeleteConfirmDialog dialog = new DeleteConfirmDialog();
            Bundle args = new Bundle();
            args.putString("package_name", packageName);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read from the arguments set in newInstance, so the name is still there after the
            // dialog is recreated.
            final String packageName = getArguments().getString("package_name");
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.delete_str)
                    .setMessage(R.string.sure_delete_package)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        // On OK the dialog calls doDelete on its host, which must be a
                        // ParentAppWhitelistActivity for the cast to succeed.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((ParentAppWhitelistActivity) getActivity()).doDelete(packageName);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        // Cancel only closes the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus, and touches
            // outside the dialog do not close it.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.setCanceledOnTouchOutside(false);
            // Keeps this fragment instance across configuration changes.
            setRetainInstance(true);
            return dialog;
        }
    }
}
