/*
 * Lets a parent edit a kid's screen-time schedule: it loads one ScheduleRule per day key plus a
 * weekly rule into dayLimits, shows them in a RecyclerView and writes them all back to the
 * database on every pause. The adapter builds one mode header followed by either a single weekly
 * row or seven daily rows, depending on timeLimitMode. Each row's view holder tags its widgets
 * with the ScheduleRule it shows, and the activity's listener methods read that tag, edit the rule
 * in place and then refresh the list. onCreate must load the data before setupViews, because view
 * holders read the spinner key arrays when they are created.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.ScheduleRule;
import com.ralnoro.iwawahome2.enums.TimeLimitCtrlMode;
import com.ralnoro.iwawahome2.enums.TimeLimitMode;
import com.ralnoro.iwawahome2.ui.widget.BaseDialogFragment;
import com.ralnoro.iwawahome2.utils.TimeLimitUtils;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParentTimeActivity extends AdSupportActivity implements
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        RadioGroup.OnCheckedChangeListener {

    private static final String TAG = ParentTimeActivity.class.getSimpleName();

    /**
     * Comes from the "kid" intent extra; when it is null nothing else is loaded, and saveSettings
     * checks for that.
     */
    private Kid kid;
    /**
     * String form of a TimeLimitMode; null or empty is treated as weekly both when building rows
     * and when checking the header's radio button.
     */
    private String timeLimitMode;
    /**
     * Keyed by TimeLimitUtils.getDayName(i) for i from 0 to 7: keys 0 to 6 feed the daily rows and
     * key 7 the single weekly row. The rows edit these same rule objects through view tags, so the
     * whole map is what gets saved.
     */
    private HashMap<String, ScheduleRule> dayLimits = new HashMap<String, ScheduleRule>();

    private String[] dayNames;
    /**
     * Each keys array holds spinner labels and the values array of the same name holds the number
     * stored in the rule at the same index, so a spinner position indexes straight into the
     * values.
     */
    private String[] sessionLengthKeys;
    private int[] sessionLengthValues;
    private String[] sessionRestKeys;
    private int[] sessionRestValues;
    private String[] sessionTimesKeys;
    private int[] sessionTimesValues;

    private RecyclerView recyclerView;
    private TimeAdapter adapter;
    /**
     * Starts as undefined, so the first configuration change that reports a real orientation
     * already counts as a change and rebuilds the adapter.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_parent_time);
        // Without a kid the page goes home and returns before loading anything; onPause still runs
        // later, but saveSettings then returns at once.
        kid = getIntent().getParcelableExtra("kid");
        if (kid == null) {
            gotoPage("parent_homepage");
            return;
        }

        showPermissionDialog();
        setupViews();
        startHideBarsTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause persists edits however the page is left, including through the
        // back-button jump to the home page.
        saveSettings();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A fresh adapter makes the RecyclerView inflate new rows under the new configuration. The
        // scroll place is kept by remembering the first visible position and its top offset: a row
        // at position 3 whose top is at -40 px is scrolled back to position 3 with offset -40.
        if (orientation != newConfig.orientation) {
            if (recyclerView != null && adapter != null) {
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItemPosition = llm.findFirstVisibleItemPosition();
                View itemView = llm.findViewByPosition(firstVisibleItemPosition);
                float offset = itemView.getTop();

                adapter = new TimeAdapter();
                adapter.initItemData();
                adapter.setHasStableIds(true);
                recyclerView.setAdapter(adapter);
                llm.scrollToPositionWithOffset(firstVisibleItemPosition, (int) offset);
            }
            // Recorded even when no list exists yet, so the next change is compared with the
            // current orientation.
            orientation = newConfig.orientation;
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the parent home page instead of finishing the activity; saving still
        // happens through onPause.
        gotoPage("parent_homepage");
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int groupId = group.getId();

        // The mode buttons only change the mode string. Posting the rebuild defers it until this
        // check-change callback has returned, so the list is not rebound while the group is still
        // dispatching.
        if (groupId == R.id.rgrp_time_mode) {
            if (checkedId == R.id.rbtn_weekly) {
                timeLimitMode = TimeLimitMode.WEEKLY.toString();
            } else if (checkedId == R.id.rbtn_daily) {
                timeLimitMode =  TimeLimitMode.DAILY.toString();
            }

            group.post(new Runnable() {
                @Override
                public void run() {
                    adapter.initItemData();
                    adapter.notifyDataSetChanged();
                }
            });
        } else if (groupId == R.id.rgrp_time_ctrl_mode) {
            // The rule comes from the tag set in TimeSlotViewHolder.bindItem, so the new mode is
            // written straight into the shared dayLimits entry. The refresh then switches the row
            // between its edit fields and its figure.
            final ScheduleRule timeLimit = (ScheduleRule) group.getTag();

            if (checkedId == R.id.rbtn_limited) {
                timeLimit.setCtrlMode(TimeLimitCtrlMode.LIMIT.toString());
            } else if (checkedId == R.id.rbtn_full) {
                timeLimit.setCtrlMode(TimeLimitCtrlMode.FULL.toString());
            } else if (checkedId == R.id.rbtn_forbid) {
                timeLimit.setCtrlMode(TimeLimitCtrlMode.FORBID.toString());
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // A new start time is only accepted if it is not after the end time. With end "18:30"
        // (1110 minutes), picking 19:00 (1140) is dropped silently, while 18:30 itself is
        // accepted. If the end time is empty or cannot be parsed, the pick is dropped as well.
        if (viewId == R.id.txt_start_time) {
            final ScheduleRule timeLimit = (ScheduleRule) v.getTag();
            TimePickerDialog.OnTimeSetListener callback = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    // the start time may not be later than the end time
                    int value = hour * 60 + minute;
                    String endTimeStr = timeLimit.getEndTime();
                    if (!TextUtils.isEmpty(endTimeStr)) {
                        try {
                            String[] array = endTimeStr.split(":");
                            int endTime = Integer.parseInt(array[0]) * 60 + Integer.parseInt(array[1]);
                            if (value > endTime) return;
                            // Zero-padded 24-hour text, so 7:05 becomes "07:05"; this is the same
                            // "HH:MM" shape that TimePickerFragment and these comparisons split on
                            // ':'.
                            String startTimeStr = String.format("%02d:%02d", hour, minute);
                            timeLimit.setStartTime(startTimeStr);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {}
                    }
                }
            };
            TimePickerFragment.newInstance(R.string.start_time, timeLimit.getStartTime(), callback).show(getFragmentManager(), "start_time_dialog");
        } else if (viewId == R.id.txt_end_time) {
            final ScheduleRule timeLimit = (ScheduleRule) v.getTag();
            TimePickerDialog.OnTimeSetListener callback = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    // the end time may not be earlier than the start time
                    int value = hour * 60 + minute;
                    String startTimeStr = timeLimit.getStartTime();
                    if (!TextUtils.isEmpty(startTimeStr)) {
                        try {
                            String[] array = startTimeStr.split(":");
                            int startTime = Integer.parseInt(array[0]) * 60 + Integer.parseInt(array[1]);
                            if (value < startTime) return;
                            String endTimeStr = String.format("%02d:%02d", hour, minute);
                            timeLimit.setEndTime(endTimeStr);
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {}
                    }
                }
            };
            TimePickerFragment.newInstance(R.string.end_time, timeLimit.getEndTime(), callback).show(getFragmentManager(), "end_time_dialog");
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int viewId = parent.getId();
        ScheduleRule timeLimit = (ScheduleRule) parent.getTag();
        String ctrlMode = timeLimit.getCtrlMode();
        // Spinner picks are only stored while the rule is LIMIT. Because a null mode returns here,
        // picks on a row that is shown as limited but still has no mode are not stored until a
        // mode button is chosen.
        if (ctrlMode == null || !ctrlMode.equals(TimeLimitCtrlMode.LIMIT.toString())) {
            return;
        }

        if (viewId == R.id.spn_session_length) {
            // The position selects from the parallel values array: position 2 stores
            // sessionLengthValues[2], not the label text.
            timeLimit.setSessionLength(sessionLengthValues[position]);
        } else if (viewId == R.id.spn_session_rest) {
            timeLimit.setSessionRestLength(sessionRestValues[position]);
        } else if (viewId == R.id.spn_session_times) {
            timeLimit.setSessionTimes(sessionTimesValues[position]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Dialog fragment for picking a time. The listener is passed through the constructor and kept
     * in a field because it cannot go into the arguments Bundle, and setRetainInstance keeps this
     * instance, together with the listener, across configuration changes. After the process was
     * killed the system rebuilds it through the public constructor, without a listener.
     */
    public static class TimePickerFragment extends BaseDialogFragment {

        private TimePickerDialog.OnTimeSetListener listener;

        /**
         * timeStr must have the form "HH:MM", because onCreateDialog splits it on ':' and parses
         * both parts.
         */
        public static TimePickerFragment newInstance(int titleRes, String timeStr, TimePickerDialog.OnTimeSetListener listener) {
            TimePickerFragment f = new TimePickerFragment(listener);
            Bundle args = new Bundle();
            args.putInt("titleRes", titleRes);
            args.putString("time", timeStr);
            f.setArguments(args);
            return f;
        }

        private TimePickerFragment(TimePickerDialog.OnTimeSetListener listener) {
            this.listener = listener;
        }

        /**
         * Used when the system restores the dialog after the process was killed.
         */
        public TimePickerFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final int titleRes = getArguments().getInt("titleRes");
            String timeStr = getArguments().getString("time");
            // A null time string or one without ':' throws here, so every rule shown must carry
            // both times.
            String[] array = timeStr.split(":");
            int hour = Integer.parseInt(array[0]);
            int minute = Integer.parseInt(array[1]);

            // The true argument selects the 24-hour picker. The override re-applies titleRes after
            // every change, so the heading stays the fixed title whatever the base call does to
            // it.
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), listener, hour, minute, true) {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    super.onTimeChanged(view, hourOfDay, minute);
                    setTitle(titleRes);
                }
            };
            dialog.setTitle(titleRes);
            // The dialog window is flagged so that it does not take input focus.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.setCanceledOnTouchOutside(false);

            setRetainInstance(true);
            return dialog;
        }
    }

    /**
     * Despite its name, this only loads data: the mode from the kid, eight rules (indices 0 to 6
     * daily and 7 weekly) from the database, and the label and value arrays that the rows and
     * spinners need.
     */
    private void showPermissionDialog() {
        timeLimitMode = kid.getTimeLimitMode();
        for (int i = 0; i < 8; i++) {
            dayLimits.put(TimeLimitUtils.getDayName(i), TimeLimitUtils.getTimeLimit(getDatabase(), kid.getId(), i));
        }

        dayNames = getResources().getStringArray(R.array.time_ctrl_day_names);
        sessionLengthKeys = getResources().getStringArray(R.array.session_length_keys);
        sessionLengthValues = getResources().getIntArray(R.array.session_length_values);
        sessionRestKeys = getResources().getStringArray(R.array.session_rest_keys);
        sessionRestValues = getResources().getIntArray(R.array.session_rest_values);
        sessionTimesKeys = getResources().getStringArray(R.array.session_times_keys);
        sessionTimesValues = getResources().getIntArray(R.array.session_times_values);
    }

    private void setupViews() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setMode(5);
        titleBar.setTitle1Text(kid.getName());

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // With no item animator, the frequent notifyDataSetChanged calls rebind rows in place
        // without running change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every time scrolling comes to rest, all rows are rebound from the current rule
                // objects.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        adapter = new TimeAdapter();
        // Stable ids are simply positions (see getItemId).
        adapter.setHasStableIds(true);
        adapter.initItemData();
        recyclerView.setAdapter(adapter);
    }

    private void saveSettings() {
        if (kid == null) return;

        // The mode is written only when it is non-empty and differs from the kid's stored mode.
        // All eight rules are always inserted, including the ones that the current mode does not
        // show.
        if (!TextUtils.isEmpty(timeLimitMode) && !timeLimitMode.equals(kid.getTimeLimitMode())) {
            getDatabase().saveKidTimeLimitMode(kid.getId(), timeLimitMode);
        }

        getDatabase().insertTimeLimit(kid.getId(), dayLimits);
    }

    /**
     * Adapter over SectionEntry items: view type 0 is the mode header and 1 is a rule row. The
     * items list is rebuilt by initItemData whenever the mode changes.
     */
    private class TimeAdapter extends RecyclerView.Adapter<SectionViewHolder> {

        private List<SectionEntry> items;

        @Override
        public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SectionViewHolder viewHolder;

            if (viewType == 0) {
                View view = getLayoutInflater().inflate(R.layout.parent_time_section_header, parent, false);
                viewHolder = new ModeHeaderViewHolder(view);
            } else {
                View view = getLayoutInflater().inflate(R.layout.parent_time_section_item, parent, false);
                viewHolder = new TimeSlotViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(SectionViewHolder holder, int position) {
            SectionEntry item = items.get(position);
            holder.bindItem(item);

            View itemView = holder.itemView;
            // Each entry's section manager and first-position values are copied onto the row's
            // layout params every time the row is bound.
            LayoutManager.LayoutParams layoutManagerParams = LayoutManager.LayoutParams.from(itemView.getLayoutParams());
            layoutManagerParams.setSlm(item.getSectionManager());
            layoutManagerParams.setFirstPosition(item.getSectionFirstPosition());
            itemView.setLayoutParams(layoutManagerParams);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            // An id is a position, not a rule, so after a switch between weekly and daily mode the
            // same id can stand for a different rule.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            SectionEntry item = items.get(position);
            return item.isHeader() ? 0 : 1;
        }

        /**
         * Weekly or unset mode gives 2 items (the header plus the rule under key 7), while daily
         * mode gives 8 items (the header plus keys 0 to 6). Any other mode string leaves only the
         * header. Every entry uses section 0, first position 0 and the same section manager value.
         */
        public void initItemData() {
            items = new ArrayList<SectionEntry>();
            items.add(new SectionEntry(true, 0, LinearSLM.ID, 0, null));

            if (TextUtils.isEmpty(timeLimitMode) || timeLimitMode.equals(TimeLimitMode.WEEKLY.toString())) {
                ScheduleRule timeLimit = dayLimits.get(TimeLimitUtils.getDayName(7));
                items.add(new SectionEntry(false, 0, LinearSLM.ID, 0, timeLimit));
            } else if (timeLimitMode.equals(TimeLimitMode.DAILY.toString())) {
                for (int i = 0; i < 7; i++) {
                    ScheduleRule timeLimit = dayLimits.get(TimeLimitUtils.getDayName(i));
                    items.add(new SectionEntry(false, 0, LinearSLM.ID, 0, timeLimit));
                }
            }
        }
    }

    /**
     * One list entry: data holds the ScheduleRule for a rule row and is null for the header.
     */
    private class SectionEntry {
        private boolean header;
        private int section;
        private int sectionManager;
        private int sectionFirstPosition;
        private Object data;

        public SectionEntry(boolean header, int section, int sectionManager, int sectionFirstPosition, Object data) {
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
     * Base holder that only remembers the entry it was last bound to, for subclasses to read.
     */
    private class SectionViewHolder extends RecyclerView.ViewHolder {

        protected SectionEntry item;

        public SectionViewHolder(View itemView) {
            super(itemView);
        }

        public void bindItem(SectionEntry item) {
            this.item = item;
        }
    }

    private class ModeHeaderViewHolder extends SectionViewHolder {

        private RadioGroup modeGroup;

        public ModeHeaderViewHolder(View itemView) {
            super(itemView);

            modeGroup = (RadioGroup) itemView.findViewById(R.id.rgrp_time_mode);
        }

        @Override
        public void bindItem(SectionEntry item) {
            super.bindItem(item);

            // The listener is detached while the button is checked from code, so bindItem does not
            // fire onCheckedChanged, which would rebuild the list in the middle of binding.
            modeGroup.setOnCheckedChangeListener(null);
            if (TextUtils.isEmpty(timeLimitMode) || timeLimitMode.equals(TimeLimitMode.WEEKLY.toString())) {
                modeGroup.check(R.id.rbtn_weekly);
            } else {
                modeGroup.check(R.id.rbtn_daily);
            }
            modeGroup.setOnCheckedChangeListener(ParentTimeActivity.this);
        }
    }

    /**
     * A row that edits one ScheduleRule. Its widgets are wired to the activity once, at creation,
     * and each bind only moves the tags to the rule now shown, which is how the shared listeners
     * know which rule to change.
     */
    private class TimeSlotViewHolder extends SectionViewHolder {

        private TextView dayText;

        private RadioGroup ctrlModeGroup;

        private ImageView figure;

        private View editLayout;

        private TextView startTimeText;
        private TextView endTimeText;
        private Spinner sessionLengthSpinner;
        private Spinner sessionRestSpinner;
        private Spinner sessionTimesSpinner;

        public TimeSlotViewHolder(View itemView) {
            super(itemView);

            dayText = (TextView) itemView.findViewById(R.id.tv_day);

            ctrlModeGroup = (RadioGroup) itemView.findViewById(R.id.rgrp_time_ctrl_mode);

            figure = (ImageView) itemView.findViewById(R.id.iv_figure);

            editLayout = itemView.findViewById(R.id.tlyt_time_ctrl_edit);

            startTimeText = (TextView) itemView.findViewById(R.id.txt_start_time);
            startTimeText.setOnClickListener(ParentTimeActivity.this);

            endTimeText = (TextView) itemView.findViewById(R.id.txt_end_time);
            endTimeText.setOnClickListener(ParentTimeActivity.this);

            sessionLengthSpinner = (Spinner) itemView.findViewById(R.id.spn_session_length);
            // The keys arrays must already be loaded (by showPermissionDialog) before any row is
            // created.
            sessionLengthSpinner.setAdapter(createAdapter(sessionLengthKeys));
            sessionLengthSpinner.setOnItemSelectedListener(ParentTimeActivity.this);

            sessionRestSpinner = (Spinner) itemView.findViewById(R.id.spn_session_rest);
            sessionRestSpinner.setAdapter(createAdapter(sessionRestKeys));
            sessionRestSpinner.setOnItemSelectedListener(ParentTimeActivity.this);

            sessionTimesSpinner = (Spinner) itemView.findViewById(R.id.spn_session_times);
            sessionTimesSpinner.setAdapter(createAdapter(sessionTimesKeys));
            sessionTimesSpinner.setOnItemSelectedListener(ParentTimeActivity.this);
        }

        @Override
        public void bindItem(SectionEntry item) {
            super.bindItem(item);

            ScheduleRule timeLimit = (ScheduleRule) this.item.getData();
            // Tags are set, and the ctrl-mode listener is removed, before any widget state is
            // changed, so programmatic checks below do not write back into the rule.
            ctrlModeGroup.setTag(timeLimit);
            ctrlModeGroup.setOnCheckedChangeListener(null);
            startTimeText.setTag(timeLimit);
            endTimeText.setTag(timeLimit);
            sessionLengthSpinner.setTag(timeLimit);
            sessionRestSpinner.setTag(timeLimit);
            sessionTimesSpinner.setTag(timeLimit);

            // dayNames must have an entry for every index that getDayNameIndex returns for the
            // eight keys, including the weekly one.
            int index = TimeLimitUtils.getDayNameIndex(timeLimit.getDayName());
            dayText.setText(dayNames[index]);

            String ctrlMode = timeLimit.getCtrlMode();
            // A null mode is displayed as limited, with the edit fields visible.
            if (ctrlMode == null || ctrlMode.equals(TimeLimitCtrlMode.LIMIT.toString())) {
                figure.setVisibility(View.INVISIBLE);
                editLayout.setVisibility(View.VISIBLE);

                ctrlModeGroup.check(R.id.rbtn_limited);
                startTimeText.setText(timeLimit.getStartTime());
                endTimeText.setText(timeLimit.getEndTime());
                // indexOf falls back to position 0 when a stored value is not in the array, so a
                // stored 45 missing from the values shows the first option.
                sessionLengthSpinner.setSelection(indexOf(sessionLengthValues, timeLimit.getSessionLength()));
                sessionRestSpinner.setSelection(indexOf(sessionRestValues, timeLimit.getSessionRestLength()));
                sessionTimesSpinner.setSelection(indexOf(sessionTimesValues, timeLimit.getSessionTimes()));
            } else {
                figure.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.INVISIBLE);
                if (ctrlMode.equals(TimeLimitCtrlMode.FULL.toString())) {
                    ctrlModeGroup.check(R.id.rbtn_full);
                    figure.setImageResource(R.drawable.btn_wuxianzhishijian);
                } else {
                    ctrlModeGroup.check(R.id.rbtn_forbid);
                    figure.setImageResource(R.drawable.btn_jinzhishiyong);
                }
            }
            ctrlModeGroup.setOnCheckedChangeListener(ParentTimeActivity.this);
        }

        private ArrayAdapter<String> createAdapter(String[] keys) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ParentTimeActivity.this,
                    R.layout.time_control_spinner_item, keys);
            adapter.setDropDownViewResource(R.layout.time_control_spinner_dropdown_item);

            return adapter;
        }

        /**
         * Linear search that returns the first matching index, and 0 when the value is absent or
         * the array is empty.
         */
        private int indexOf(int[] array, int target) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] == target) {
                    return i;
                }
            }
            return 0;
        }
    }
}
