/*
 * Shows a kid's per-app usage statistics as a list whose first row is a time-range filter spinner
 * and whose other rows are read from a database cursor. Picking a range calls reloadData, which
 * cancels any running LoadCursorTask and starts a new one; the task empties the list, queries in
 * the background from the start time that getSinceTime gives, then stores the result in the shared
 * cursor field and has StatisticsAdapter rebuild its ListItem list. Each ListItem keeps a row
 * index into that cursor, and ItemViewHolder moves the cursor to that index when binding, reading
 * columns through AppUsageEntry and resolving icon and label through PackageManager. The activity
 * owns the cursor: closeCursor must run before it is replaced or the activity goes away, and
 * initItemData must run whenever it changes.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own click and spinner-selection listener, so the header's spinner reports straight
 * back into filterIndex and reloadData.
 */
public class ParentStatisticsActivity extends AdSupportActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = ParentStatisticsActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private StatisticsAdapter adapter;
    private View progressContainer;
    private ImageView noDataView;

    private Kid kid;
    private Cursor cursor;
    /**
     * Spinner position of the active range; 0 to 5 map to a start time in getSinceTime, any other
     * value loads all history. Starting at 1 makes the first load cover the past week.
     */
    private int filterIndex = 1;
    /**
     * True while the spinner dropdown is taken to be open; the header uses it to pick the open or
     * closed spinner background.
     */
    private boolean filterOpened = false;
    /**
     * Starts undefined so the first configuration change always counts as an orientation change
     * and rebuilds the adapter.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private LoadCursorTask loadTask;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Choosing the range already in effect does nothing, so a header rebind that calls
        // setSelection(filterIndex) does not start another load.
        if (filterIndex != position) {
            filterIndex = position;
            reloadData();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Same effect as the touch listener set in HeaderViewHolder: mark the dropdown open and
        // show the open background.
        if (id == R.id.spn_filter) {
            filterOpened = true;
            v.setBackgroundResource(R.drawable.abc_spinner_open);
        }
    }

    /**
     * Deletes every stored record for the kid, then drops the cursor and rebuilds the adapter so
     * only the header row remains.
     */
    public void clearData(View view) {
        getDatabase().deleteKidIdRecord(kid.getId());
        closeCursor();
        adapter.initItemData();
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the kid's records with random usage sessions for the last 1096 days, then loads
     * again. The running task is cancelled first so it cannot publish a cursor over the freshly
     * written data. All inserts run on the calling thread.
     */
    public void generateTestData(View v) {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        getDatabase().deleteKidIdRecord(kid.getId());

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(mainIntent, 0);

        Random random = new Random();
        for (int i = 0; i < 1096; i++) {
            // Between 10 and 100 sessions are attempted for each day.
            int total = random.nextInt(91) + 10;
            Calendar calendar = Calendar.getInstance();
            // Moves back i days and resets the clock to midnight, so each day's sessions start at
            // 00:00.
            calendar.add(Calendar.DAY_OF_YEAR, -i);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            for (int j = 0; j < total; j++) {
                long st = calendar.getTimeInMillis();
                // Each session lasts 1 to 60 whole minutes, in milliseconds.
                long duration = 60 * 1000 * (random.nextInt(60) + 1);
                int n = random.nextInt(list.size());
                ResolveInfo info = list.get(n);
                String packageName = info.activityInfo.packageName;
                getDatabase().insertKidAppCount(kid.getId(), packageName, st, st + duration);
                // Sessions run back to back; once one ends on the next calendar day the loop
                // stops. For example 30 sessions averaging 50 minutes reach 25 hours, so the day
                // ends before a high total is reached.
                calendar.setTimeInMillis(st + duration);
                if (year != calendar.get(Calendar.YEAR) || month != calendar.get(Calendar.MONTH) || day != calendar.get(Calendar.DAY_OF_MONTH)) {
                    break;
                }
            }
        }
        loadTask = new LoadCursorTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Log.d(TAG, "generate test data");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_statistics);

        // Without a kid nothing is initialised and the parent home page is opened instead, so
        // adapter, views and loadTask stay null.
        kid = getIntent().getParcelableExtra("kid");
        if (kid == null) {
            openPage("parent_homepage");
        } else {
            prepare();
            initViews();
            startHideBarsTimer();
            reloadData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask never reaches onPostExecute, so no cursor is stored after
        // teardown; closeCursor then releases the current one.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        closeCursor();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back when the dropdown closes; rebinding the header makes bindItem set the
        // closed background again.
        if (filterOpened && hasFocus) {
            filterOpened = false;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On an orientation change the adapter is replaced so every row is inflated again, and the
        // scroll place is kept: if row 12 is first visible with its top at -40 px, the list
        // returns to row 12 at -40 after the swap.
        if (orientation != newConfig.orientation) {
            if (recyclerView != null && adapter != null) {
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                final int fv = manager.findFirstVisibleItemPosition();
                float scrollOffset = manager.findViewByPosition(fv).getTop();
                //Re-create adapter
                adapter = new StatisticsAdapter();
                adapter.initItemData();
                adapter.setHasStableIds(true);
                recyclerView.setAdapter(this.adapter);
                manager.scrollToPositionWithOffset(fv, (int) scrollOffset);
            }
            orientation = newConfig.orientation;
        }
    }

    private void prepare() {

    }

    private void initViews() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setMode(6);
        titleBar.setTitle1Text(kid.getName());

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        // No item animator, so notifyDataSetChanged swaps rows without animation.
        recyclerView.setItemAnimator(null);
        adapter = new StatisticsAdapter();
        adapter.initItemData();
        // Stable ids are the positions themselves, see getItemId.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(this.adapter);

        noDataView = (ImageView) findViewById(R.id.iv_nodata);
        progressContainer = findViewById(R.id.progressContainer);
    }

    private void reloadData() {
        // Only one load runs at a time; cancelling the old task keeps its result from overwriting
        // the cursor of the new one.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LoadCursorTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Returns the start of the chosen range in milliseconds, counted back from now with the time
     * of day kept. For index 2 at 15 March 10:30 it returns 15 February 10:30. Unknown indexes
     * return -1, which doInBackground treats as all history. The logged month is zero-based.
     */
    private long getSinceTime(int index) {
        Calendar calendar = Calendar.getInstance();
        Log.d(TAG, "curTime: " + calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH)
                + ", " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND));
        switch (index) {
            case 0:
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case 1:
                calendar.add(Calendar.WEEK_OF_YEAR, -1);
                break;
            case 2:
                calendar.add(Calendar.MONTH, -1);
                break;
            case 3:
                calendar.add(Calendar.MONTH, -3);
                break;
            case 4:
                calendar.add(Calendar.MONTH, -6);
                break;
            case 5:
                calendar.add(Calendar.YEAR, -1);
                break;
            default:
                return -1;
        }
        Log.d(TAG, "sinceTime: " + calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH)
                + ", " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND));
        return calendar.getTimeInMillis();
    }

    /**
     * Can be called repeatedly; the field is nulled so the cursor is closed only once.
     */
    private void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    private class LoadCursorTask extends AsyncTask<Void, Void, Cursor> {

        /**
         * Runs on the UI thread before the query. The old cursor is closed before initItemData, so
         * the list holds only the header and no row refers to a closed cursor while loading.
         */
        @Override
        protected void onPreExecute() {
            closeCursor();
            adapter.initItemData();
            adapter.notifyDataSetChanged();
            noDataView.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            long st1 = System.currentTimeMillis();
            long sinceTime = getSinceTime(filterIndex);
            Cursor c;
            if (sinceTime == -1) {
                c = getDatabase().getKidAppCount(kid.getId());
            } else {
                c = getDatabase().getKidAppCount(kid.getId(), sinceTime);
            }
            long st2 = System.currentTimeMillis();
            long diff_time = st2 - st1;
            Log.d(TAG, "load data used time: " + diff_time);
            if (diff_time < 1000) {
                SystemClock.sleep(1000 - diff_time);
            }

            return c;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // The only place the cursor field receives a query result; the no-data image shows
            // when the result is null or has no rows.
            cursor = result;
            adapter.initItemData();
            adapter.notifyDataSetChanged();
            if (cursor == null || cursor.getCount() < 1) {
                noDataView.setVisibility(View.VISIBLE);
            }
            progressContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Values of one cursor row. Each column is read only if present and read errors are swallowed,
     * so a missing or unreadable column leaves null or 0. The app_name column holds a package name
     * or package/class, and the time column fills count.
     */
    private class AppUsageEntry {
        private String entry;
        private int percent;
        private int total;
        private int count;

        public String getEntry() {
            return entry;
        }

        public int getPercent() {
            return percent;
        }

        public int getTotal() {
            return total;
        }

        public int getCount() {
            return count;
        }

        public void fromCursor(Cursor cursor) {
            if (cursor != null) {
                int index;
                index = cursor.getColumnIndex("app_name");
                if (index != -1) {
                    try {
                        this.entry = cursor.getString(index);
                    } catch (Exception e) {
                    }
                }
                index = cursor.getColumnIndex("percent");
                if (index != -1) {
                    try {
                        this.percent = cursor.getInt(index);
                    } catch (Exception e) {
                    }
                }
                index = cursor.getColumnIndex("total");
                if (index != -1) {
                    try {
                        this.total = cursor.getInt(index);
                    } catch (Exception e) {
                    }
                }
                index = cursor.getColumnIndex("time");
                if (index != -1) {
                    try {
                        this.count = cursor.getInt(index);
                    } catch (Exception e) {
                    }
                }
            }

        }

    }

    /**
     * View type 0 is the filter header, 1 an app row; the item list is rebuilt from the activity's
     * cursor by initItemData.
     */
    private class StatisticsAdapter extends RecyclerView.Adapter<BaseViewHolder> {

        private List<ListItem> items;

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseViewHolder vh;
            if (viewType == 0) {
                View view = getLayoutInflater().inflate(R.layout.parent_statistics_header, parent, false);
                vh = new HeaderViewHolder(view);
            } else {
                View view = getLayoutInflater().inflate(R.layout.parent_statistics_item, parent, false);
                vh = new ItemViewHolder(view);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            ListItem item = items.get(position);
            holder.bindItem(item);

            final View view = holder.itemView;
            // The ListItem's section manager and first position are copied onto the item view's
            // layout params before they are set back.
            LayoutManager.LayoutParams lp = LayoutManager.LayoutParams.from(view.getLayoutParams());
            lp.setSlm(item.getSectionManager());
            lp.setFirstPosition(item.getSectionFirstPosition());
            view.setLayoutParams(lp);
        }

        @Override
        public int getItemViewType(int position) {
            ListItem item = items.get(position);
            return item.isHeader() ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, which holds because the whole item list is rebuilt whenever the
            // data changes.
            return position;
        }

        /**
         * Index 0 is always the header, so cursor row i sits at adapter position i + 1. A null or
         * empty cursor leaves only the header. All rows share section 0 and first position 0.
         */
        public void initItemData() {
            items = new ArrayList<ListItem>();
            ListItem item = new ListItem(true, 0, LinearSLM.ID, 0, 0, null);
            items.add(item);
            if (cursor != null && cursor.getCount() > 0) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    item = new ListItem(false, 0, LinearSLM.ID, 0, i, cursor);
                    items.add(item);
                }
            }
        }
    }

    /**
     * Holds the last bound ListItem; subclasses extend bindItem to fill their views.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder {

        protected ListItem item;

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public void bindItem(ListItem item) {
            this.item = item;
        }
    }

    private class HeaderViewHolder extends BaseViewHolder {

        private Spinner filterSpinner;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            filterSpinner = (Spinner) itemView.findViewById(R.id.spn_filter);
            String[] options = getResources().getStringArray(R.array.parent_statistics_filters);
            // The dropdown reuses convertView when given one and shows the check icon only beside
            // the entry equal to filterIndex.
            filterSpinner.setAdapter(new ArrayAdapter<String>(ParentStatisticsActivity.this, R.layout.statistics_spinner_item, options) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.statistics_spinner_dropdown_item, parent, false);
                    }
                    TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
                    tv.setText(this.getItem(position));
                    ImageView iv = (ImageView) convertView.findViewById(R.id.iv_select);
                    if (position == filterIndex) {
                        iv.setVisibility(View.VISIBLE);
                    } else {
                        iv.setVisibility(View.INVISIBLE);
                    }
                    return convertView;
                }
            });
            filterSpinner.setOnItemSelectedListener(ParentStatisticsActivity.this);
            // Returning false lets the spinner handle the touch as usual and open its dropdown.
            filterSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        filterOpened = true;
                        v.setBackgroundResource(R.drawable.abc_spinner_open);
                    }
                    return false;
                }
            });
        }

        @Override
        public void bindItem(ListItem item) {
            super.bindItem(item);
            // A new header holder is made each time the adapter is replaced, so the spinner is set
            // back to the active range on every bind.
            filterSpinner.setSelection(filterIndex);
            if (filterOpened) {
                filterSpinner.setBackgroundResource(R.drawable.abc_spinner_open);
            } else {
                filterSpinner.setBackgroundResource(R.drawable.abc_spinner_close);
            }
        }
    }

    private class ItemViewHolder extends BaseViewHolder {

        private TextView indexView;
        private ImageView iconView;
        private TextView nameView;
        private TextView percentView;
        private TextView timeView;
        private TextView countView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            indexView = (TextView) itemView.findViewById(R.id.txt_index);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            nameView = (TextView) itemView.findViewById(R.id.txt_name);
            percentView = (TextView) itemView.findViewById(R.id.txt_percent);
            timeView = (TextView) itemView.findViewById(R.id.txt_time);
            countView = (TextView) itemView.findViewById(R.id.txt_count);
        }

        @Override
        public void bindItem(ListItem item) {
            super.bindItem(item);

            // Shows a 1-based rank: cursor row 0 displays 1.
            int cursorIndex = item.getCursorIndex();
            indexView.setText("" + (cursorIndex + 1));
            Cursor cursor = item.getCursor();
            PackageManager pm = getPackageManager();

            // The cursor is shared by all rows, so each bind moves it to its own row first; a null
            // cursor or an out-of-range index falls through to the placeholder values.
            if (cursor != null && cursor.moveToPosition(cursorIndex)) {
                AppUsageEntry entry = new AppUsageEntry();
                entry.fromCursor(cursor);
                //利用包名找图标
                if (TextUtils.isEmpty(entry.getEntry())) {
                    iconView.setImageResource(android.R.drawable.sym_def_app_icon);
                    nameView.setText("Unknown");
                } else {
                    String s = entry.getEntry();
                    // An entry of pkg/pkg.Main splits into package and activity class; a bare pkg
                    // gives one part and the launcher query is limited to that package.
                    String[] cs = s.split("/");
                    // When isAppInstalled reports the package missing, the default icon and the
                    // raw package name are shown.
                    if (!isAppInstalled(cs[0])) {
                        iconView.setImageResource(android.R.drawable.sym_def_app_icon);
                        nameView.setText(cs[0]);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        if (cs.length == 1) {
                            intent.setPackage(cs[0]);
                        } else {
                            ComponentName name = new ComponentName(cs[0], cs[1]);
                            intent.setComponent(name);
                        }
                        // Icon and label come from the first launcher activity matching the
                        // package or component; with no match the row falls back like an
                        // uninstalled app.
                        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
                        if (list != null && list.size() > 0) {
                            iconView.setImageDrawable(list.get(0).loadIcon(pm));
                            nameView.setText(list.get(0).loadLabel(pm));
                        } else {
                            iconView.setImageResource(android.R.drawable.sym_def_app_icon);
                            nameView.setText(cs[0]);
                        }
                    }
                }
                // Percent, total and count are passed as arguments to their formatted string
                // resources.
                percentView.setText(getString(R.string.x_percent, entry.getPercent()));
                timeView.setText(getString(R.string.x_mins, entry.getTotal()));
                countView.setText(getString(R.string.x_times, entry.getCount()));
            } else {
                // Placeholder row when there is no usable cursor row: default icon, Unknown and
                // zeros.
                iconView.setImageResource(android.R.drawable.sym_def_app_icon);
                nameView.setText("Unknown");
                percentView.setText(getString(R.string.x_percent, 0));
                timeView.setText(getString(R.string.x_mins, 0));
                countView.setText(getString(R.string.x_times, 0));
            }
        }
    }

    /**
     * Position data for one list row. The header carries a null cursor; other rows keep a
     * reference to the activity's current cursor and a row index, so they become stale when
     * closeCursor runs, which is why every cursor change is followed by initItemData.
     */
    private class ListItem {
        private boolean header;
        private int section;
        private int sectionManager;
        private int sectionFirstPosition;
        private int cursorIndex;
        private Cursor cursor;

        public ListItem(boolean header, int section, int manager, int first, int index, Cursor cursor) {
            this.header = header;
            this.section = section;
            this.sectionManager = manager;
            this.sectionFirstPosition = first;
            this.cursorIndex = index;
            this.cursor = cursor;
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

        public int getCursorIndex() {
            return cursorIndex;
        }

        public Cursor getCursor() {
            return cursor;
        }
    }

}
