/*
 * Lists the launcher activities whose packages are on the application database's default-app list,
 * as one sectioned list: a header, then one row per app with an open button and an uninstall
 * button. Package data is loaded in onCreate, turned into rows by refreshData on every resume and
 * on a RefreshEvent, and bound by the adapter through the superslim LayoutManager. launchableApps
 * and appsByPackage are always created and filled together, and the loaders, the event handlers
 * and the adapter all share them. When nothing matches, the recycler view is hidden and a message
 * is shown instead, with a button that opens page 0 of the host.
 */
package com.ralnoro.iwawa.iwawaapps.applist;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawaapps.bus.events.RefreshEvent;
import com.ralnoro.iwawa.iwawaapps.event.PackageInstalledEvent;
import com.ralnoro.iwawa.iwawaapps.event.PackageUninstalledEvent;
import com.ralnoro.iwawa.iwawaapps.ui.IWawaAppActivity;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawa.util.ItemSpacingDecoration;
import com.ralnoro.iwawahome2.ui.HomeApplication;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import org.xutils.common.util.LogUtil;

public class AppsFragment extends BaseFragment
{
    /**
     * Kept from onCreateView, because onCreateViewHolder inflates rows with it, so rows can only
     * be created after the view exists.
     */
    private LayoutInflater inflater;

    private View messageContainer;
    private ImageView graphicView;
    private TextView messageView;
    private TextView subMessageView;
    private Button actionButton;
    private View contentContainer;
    private RecyclerView recyclerView;

    private AppsAdapter adapter;
    /**
     * Package names allowed in the list; every filter below tests membership in this list, and it
     * stays null until loadDefaultPackages runs.
     */
    private List<String> defaultPackages;
    /**
     * Launcher activities of default packages, sorted by display label; the adapter builds one row
     * per element, so a package with two launcher activities gets two rows.
     */
    private List<ResolveInfo> launchableApps;
    /**
     * The same activities keyed by package name, used to tell whether a removed package was
     * listed; if a package has two activities, the later one in the query result wins.
     */
    private Map<String, ResolveInfo> appsByPackage;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The order matters: loadLaunchableApps filters against defaultPackages and does nothing
        // while that list is null or empty, and it needs the activity field the super call has
        // set.
        loadDefaultPackages();
        loadLaunchableApps();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;

        View content = inflater.inflate(R.layout.fragment_progress_recyclerview, container, false);
        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        messageContainer = view.findViewById(R.id.message_container);
        graphicView = (ImageView) view.findViewById(R.id.iv_graphic);
        graphicView.setImageResource(R.drawable.ic_tixing);
        messageView = (TextView) view.findViewById(R.id.txt_message);
        messageView.setText(R.string.no_game_exist_download_first);
        subMessageView = (TextView) view.findViewById(R.id.txt_submessage);
        subMessageView.setVisibility(View.GONE);
        actionButton = (Button) view.findViewById(R.id.btn_message_action);
        actionButton.setText(R.string.goto_download);
        // This cast means the host must be an IWawaAppActivity; the button belongs to the
        // empty-list message.
        actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((IWawaAppActivity) activity).gotoPage(0);
            }
        });

        contentContainer = view.findViewById(R.id.content_container);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new ItemSpacingDecoration(1,
                getResources().getDimensionPixelSize(R.dimen.game_list_horizontal_spacing)));
        recyclerView.setLayoutManager(new LayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        // With no item animator, the full notifyDataSetChanged in refreshData redraws the rows
        // without change animations.
        recyclerView.setItemAnimator(null);

        // Created only after recyclerView and messageContainer are found, because the constructor
        // calls initData, which sets their visibility.
        adapter = new AppsAdapter();
        // The stable ids come from getItemId, which returns the position itself.
        adapter.setHasStableIds(true);

        recyclerView.setAdapter(adapter);
    }

    public void onEventMainThread(RefreshEvent event)
    {
        // Full reload: reread the default list from the database, rescan the launcher activities,
        // then rebuild the rows.
        loadDefaultPackages();
        loadLaunchableApps();
        refreshData();
    }

    public void onEventMainThread(PackageInstalledEvent event)
    {
        // Only default packages count. The new package's launcher activities are appended to both
        // collections and the list is resorted, but refreshData is not called here, so the rows
        // change on the next refresh, such as onResume.
        if (defaultPackages.contains(event.packageName))
        {
            PackageManager pm = activity.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setPackage(event.packageName);
            List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
            if (appList != null && appList.size() > 0)
            {
                // Both collections are still null if no earlier scan created them; creating them
                // together keeps the adapter and the uninstall check in step.
                if (launchableApps == null)
                {
                    launchableApps = new ArrayList<>();
                    appsByPackage = new HashMap<>();
                }
                for (ResolveInfo currApp : appList)
                {
                    String packageName = currApp.activityInfo.packageName;
                    if (defaultPackages.contains(packageName))
                    {
                        launchableApps.add(currApp);
                        appsByPackage.put(packageName, currApp);
                    }
                }
                // Sorted by the label PackageManager reports, the same order loadLaunchableApps
                // produces.
                if (launchableApps.size() > 1)
                    Collections.sort(launchableApps, new ResolveInfo.DisplayNameComparator(pm));
            }
        }
    }

    public void onEventMainThread(PackageUninstalledEvent event)
    {
        LogUtil.d("AppUninstalledEvent: " + event.packageName);

        // Packages missing from appsByPackage are ignored, so removing an unlisted app triggers no
        // rescan.
        if (appsByPackage != null && appsByPackage.containsKey(event.packageName))
        {
            // A full rescan replaces both collections rather than removing one entry; if the scan
            // keeps nothing, the old collections stay as they were.
            loadLaunchableApps();
            refreshData();
        }
    }

    @Override
    protected void refreshData()
    {
        super.refreshData();

        // adapter is null until onViewCreated, so an event that comes earlier changes only the
        // data fields, and initData picks them up when the adapter is built.
        if (adapter != null)
        {
            // initData replaces the whole entry list, hence a full notifyDataSetChanged rather
            // than item-level notifications.
            adapter.initData();

            adapter.notifyDataSetChanged();
        }

    }

    private void loadDefaultPackages()
    {
        // Needs the host's Application to be a HomeApplication; the returned list replaces the
        // previous one outright.
        defaultPackages = ((HomeApplication)getActivity().getApplication()).getDatabase().getDefaultAppPackageList();
    }

    private void loadLaunchableApps()
    {
        // With no default packages, nothing is queried and the previous collections are kept.
        if (defaultPackages != null && defaultPackages.size() > 0)
        {
            PackageManager pm = activity.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Asks for every launcher activity on the device, then keeps those whose package is in
            // defaultPackages; each contains call scans that list linearly.
            List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
            if (appList != null && appList.size() > 0)
            {
                // Fresh collections, so apps removed since the last scan drop out.
                launchableApps = new ArrayList<>();
                appsByPackage = new HashMap<>();
                for (ResolveInfo currApp : appList)
                {
                    String packageName = currApp.activityInfo.packageName;
                    if (defaultPackages.contains(packageName))
                    {
                        launchableApps.add(currApp);
                        appsByPackage.put(packageName, currApp);
                    }
                }
                if (launchableApps.size() > 1)
                    Collections.sort(launchableApps, new ResolveInfo.DisplayNameComparator(pm));
            }
        }
    }

    /**
     * One adapter row: the section header when header is true, with null data, or else an app row
     * whose data is a ResolveInfo.
     */
    private class ListEntry
    {
        private boolean header;
        private Object data;
        /**
         * Number of rows in the section including its header, for example 3 for a header and two
         * apps.
         */
        private int sectionCount;
        /**
         * Adapter position of the section's header, passed on to the superslim layout params; it
         * is always 0 here because there is only one section.
         */
        private int sectionFirstPosition;

        public ListEntry(boolean isHeader, Object data, int sectionCount, int sectionFirstPosition)
        {
            this.header = isHeader;
            this.data = data;
            this.sectionCount = sectionCount;
            this.sectionFirstPosition = sectionFirstPosition;
        }

        public boolean isHeader()
        {
            return header;
        }

        public Object getData()
        {
            return data;
        }

        public int getSectionCount()
        {
            return sectionCount;
        }

        public int getSectionFirstPosition()
        {
            return sectionFirstPosition;
        }
    }

    private class SectionViewHolder extends RecyclerView.ViewHolder
    {
        private TextView titleView;
        private TextView infoView;
        private FancyButton batchButton;

        private ListEntry entry;

        public SectionViewHolder(View itemView)
        {
            super(itemView);

            bindViews(itemView);
        }

        public void update(ListEntry entry)
        {
            this.entry = entry;

            // Shows the app count by taking the header out of sectionCount: 3 apps give a
            // sectionCount of 4 and the text "3".
            infoView.setText("" + (entry.getSectionCount() - 1));
        }

        protected void bindViews(View view)
        {
            titleView = (TextView) view.findViewById(R.id.txt_section_title);
            // The title and the hidden batch button are set once at creation because every header
            // looks the same; only the count changes in update.
            titleView.setText(R.string.installed);

            batchButton = (FancyButton) view.findViewById(R.id.btn_batch_action);
            batchButton.setVisibility(View.GONE);

            infoView = (TextView) view.findViewById(R.id.txt_info);
            infoView.setVisibility(View.VISIBLE);
        }
    }

    private class AppViewHolder extends RecyclerView.ViewHolder
    {
        public ImageView iconView;
        public TextView nameView;
        public View progressContainer;
        public TextView messageView;
        public ProgressBar progressBar;
        public FancyButton deleteButton;
        public FancyButton openButton;

        private ListEntry entry;

        public AppViewHolder(View itemView)
        {
            super(itemView);

            bindViews(itemView);
        }

        public void update(ListEntry entry)
        {
            this.entry = entry;

            ResolveInfo appInfo = (ResolveInfo) entry.getData();
            PackageManager pm = activity.getPackageManager();
            // Icon and label are loaded synchronously from PackageManager on every bind, not
            // through imageOptions.
            iconView.setImageDrawable(appInfo.activityInfo.loadIcon(pm));
            nameView.setText(appInfo.activityInfo.loadLabel(pm));

            // system apps that were never updated cannot be uninstalled
            boolean uninstallable = true;
            try
            {
                ApplicationInfo app = pm.getApplicationInfo(appInfo.activityInfo.packageName, 0);
                // For example, a preinstalled app with FLAG_SYSTEM set and FLAG_UPDATED_SYSTEM_APP
                // clear gets a disabled button; once it has been updated, both flags are set and
                // uninstall is allowed.
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
                    uninstallable = false;
            } catch (PackageManager.NameNotFoundException e)
            {
                // If the package can no longer be found, uninstallable stays true and the button
                // remains enabled.
                e.printStackTrace();
            }

            // Both branches set every color and the enabled state, because a recycled holder may
            // still carry the other state from the app it showed last.
            if (uninstallable)
            {
                deleteButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                deleteButton.setFocusBackgroundColor(getResources().getColor(R.color.green_pressed));
                deleteButton.setBorderColor(getResources().getColor(R.color.green_normal));
                deleteButton.setTextColor(getResources().getColor(R.color.green_normal));
                deleteButton.setEnabled(true);
            } else
            {
                int deleteColor = getResources().getColor(android.R.color.darker_gray);
                deleteButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                deleteButton.setFocusBackgroundColor(getResources().getColor(android.R.color.transparent));
                deleteButton.setBorderColor(deleteColor);
                deleteButton.setTextColor(deleteColor);
                deleteButton.setEnabled(false);
            }
        }

        protected void bindViews(View view)
        {
            iconView = (ImageView) view.findViewById(R.id.iv_icon);
            nameView = (TextView) view.findViewById(R.id.txt_name);
            progressContainer = view.findViewById(R.id.progress_container);
            // The progress views are never shown in this list.
            progressContainer.setVisibility(View.GONE);
            messageView = (TextView) view.findViewById(R.id.txt_msg);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

            deleteButton = (FancyButton) view.findViewById(R.id.btn_delete);
            deleteButton.setText(getString(R.string.uninstall));
            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // entry is read at click time, so a recycled holder acts on the app it is
                    // bound to now.
                    ResolveInfo appInfo = (ResolveInfo) entry.getData();
                    String pkg = appInfo.activityInfo.packageName;
                    Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                    // The package: URI names the app for the system uninstall screen.
                    uninstallIntent.setData(Uri.parse("package:" + pkg));
                    startActivity(uninstallIntent);
                }
            });

            openButton = (FancyButton) view.findViewById(R.id.btn_action);
            openButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            openButton.setFocusBackgroundColor(getResources().getColor(R.color.green_pressed));
            openButton.setBorderColor(getResources().getColor(R.color.green_normal));
            openButton.setTextColor(getResources().getColor(R.color.green_normal));
            openButton.setText(getString(R.string.open));
            openButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ResolveInfo appInfo = (ResolveInfo) entry.getData();

                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // NEW_TASK is needed because the app runs in its own task;
                        // RESET_TASK_IF_NEEDED makes it start the way a home-screen launch would.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        // An explicit component pins the exact activity that was listed, even if
                        // the package has several launcher activities.
                        intent.setComponent(new ComponentName(appInfo.activityInfo.packageName, appInfo.activityInfo.name));
                        activity.startActivity(intent);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {

        /**
         * Set by initData, which the constructor calls, so it is non-null once the adapter exists.
         */
        private List<ListEntry> entries;

        public AppsAdapter()
        {
            initData();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder viewHolder;
            // Type 1 marks a header (see getItemViewType); any other type gets an app row.
            if (viewType == 1)
            {
                View v = inflater.inflate(R.layout.listview_download_section_header, parent, false);
                viewHolder = new SectionViewHolder(v);
            } else
            {
                View v = inflater.inflate(R.layout.listview_download_item, parent, false);
                viewHolder = new AppViewHolder(v);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            ListEntry entry = entries.get(position);

            if (holder instanceof SectionViewHolder)
            {
                SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
                sectionViewHolder.update(entry);
            } else
            {
                AppViewHolder itemViewHolder = (AppViewHolder) holder;
                itemViewHolder.update(entry);
            }

            View itemView = holder.itemView;
            LayoutManager.LayoutParams lp = (LayoutManager.LayoutParams) itemView
                    .getLayoutParams();
            // Every row, header included, uses the linear section layout and points at its
            // section's first position; the cast relies on the layout params the superslim
            // LayoutManager creates.
            lp.setSlm(LinearSLM.ID);
            lp.setFirstPosition(entry.getSectionFirstPosition());
            itemView.setLayoutParams(lp);
        }

        @Override
        public int getItemCount()
        {
            return entries == null ? 0 : entries.size();
        }

        @Override
        public long getItemId(int position)
        {
            // The id is the position, so ids follow slots, not apps, and they shift when the list
            // changes.
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            return entries.get(position).isHeader() ? 1 : 0;
        }

        public ListEntry getItem(int position)
        {
            // Returns null for an empty list; any other out-of-range position still throws from
            // the list.
            return this.entries == null || this.entries.size() == 0 ? null : entries.get(position);
        }

        public void initData()
        {
            // add installed applications
            entries = new ArrayList<>();


            if (launchableApps != null && launchableApps.size() > 0)
            {
                // The count includes the header row: two apps give 3.
                int count = launchableApps.size() + 1;

                // With apps A and B this yields header(3, 0), A(3, 0), B(3, 0), so every row
                // points at position 0 as its section start.
                entries.add(new ListEntry(true, null, count, 0));
                for (ResolveInfo ai : launchableApps)
                    entries.add(new ListEntry(false, ai, count, 0));

                // initData changes view visibility, so it must not run before onViewCreated has
                // found these views.
                recyclerView.setVisibility(View.VISIBLE);
                messageContainer.setVisibility(View.GONE);
            } else
            {
                recyclerView.setVisibility(View.GONE);
                messageContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
