/*
 * Shows the apps of one folder in HomeApplication.installedApps as swipeable pages of three-column
 * grids, in an overlay that also has three action rows forwarding to an OnFolderActionListener.
 * Callers set the folder with setIndex and then call show. show reloads the active kid, the
 * folder's apps and the screen size before building pages, so each show reflects current data. A
 * touch that starts outside the action container hides the overlay. The hosting context must be a
 * HomeBaseActivity, since it is cast for the database and window manager.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.adapters.KidClickAppsAdapter;
import com.ralnoro.iwawahome2.adapters.ViewListPagerAdapter;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.viewpagerindicator.IconPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class KidClickFolderLayout extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = KidClickFolderLayout.class.getSimpleName();

    private LinearLayout containerLayout;
    private LinearLayout managementApplicationLayout;
    private LinearLayout parentalControlLayout;
    private LinearLayout backToAndroidLayout;
    public ViewPager viewPager;
    public TextView folderNameView;
    private List<KidHomeAppInfo> folderApps;
    private Kid activeKid;
    private List<View> pageViews;
    private KidClickAppsAdapter appAdapter;
    private Context context;
    /**
     * Nine apps per page fill a three-by-three grid with the column count below.
     */
    private int itemsPerPage = 9;
    private int columns = 3;
    private int screenWidth;
    private int screenHeight;
    /**
     * Index into HomeApplication.installedApps; it must be set before show.
     */
    private int folderIndex;
    private IconPageIndicator pageIndicator;

    private OnFolderActionListener listener;

    public LinearLayout getmLlManagementApplication() {
        return managementApplicationLayout;
    }

    public KidClickFolderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public KidClickFolderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public KidClickFolderLayout(Context context) {
        super(context);
        this.context = context;
    }

    public LinearLayout getmLlParentalControl() {
        return parentalControlLayout;
    }

    public LinearLayout getmLlBackToAndroid() {
        return backToAndroidLayout;
    }

    public void setIndex(int folderIndex) {
        this.folderIndex = folderIndex;
    }

    /**
     * Rebuilds all pages before fading in.
     */
    public void show() {
        bindViews();
        this.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_in));
        this.setVisibility(VISIBLE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void hide() {
        this.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_out));
        this.setVisibility(INVISIBLE);
    }

    public void setOnManagementListener(OnFolderActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_management_application) {
            if (listener != null) {
                listener.onManagementApplication();
            }
            hide();

        } else if (id == R.id.ll_parental_control) {
            if (listener != null) {
                listener.onParentalControl();
            }
            hide();

        } else if (id == R.id.ll_back_to_android) {
            if (listener != null) {
                listener.onBackToAndroid();
            }
            hide();

        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // A layout preview has no real views to bind.
        if (isInEditMode()) {
            return;
        }
        containerLayout = (LinearLayout) findViewById(R.id.ll_management);
        managementApplicationLayout = (LinearLayout) findViewById(R.id.ll_management_application);
        parentalControlLayout = (LinearLayout) findViewById(R.id.ll_parental_control);
        backToAndroidLayout = (LinearLayout) findViewById(R.id.ll_back_to_android);

        managementApplicationLayout.setOnClickListener(this);
        parentalControlLayout.setOnClickListener(this);
        backToAndroidLayout.setOnClickListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside containerLayout closes the overlay and is consumed. Other events
                // fall through to normal dispatch.
                if (!isTouchInView(ev, containerLayout)) {
                    hide();
                    return true;
                }
            default:
                return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Compares raw screen coordinates with the view's on-screen rectangle, edges included.
     */
    public boolean isTouchInView(MotionEvent ev, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        final float tX = ev.getRawX();
        final float tY = ev.getRawY();
        return tX >= x && tX <= x + view.getWidth()
                && tY >= y
                && tY <= y + view.getHeight();
    }

    /**
     * Copies the icon, name, package and main class of each app in the folder into KidHomeAppInfo
     * objects for the grid adapter.
     */
    private List<KidHomeAppInfo> loadFolderApps(int index) {

        List<FolderAppInfo> appInfoList = HomeApplication.installedApps.get(index).getData().getInfoList();
        List<KidHomeAppInfo> kidAppInfoList = new ArrayList<KidHomeAppInfo>();
        for (FolderAppInfo folderAppInfo : appInfoList) {
            KidHomeAppInfo kidHomeAppInfo = new KidHomeAppInfo();
            kidHomeAppInfo.setAppIcon(folderAppInfo.getAppIcon());
            kidHomeAppInfo.setAppIconUrl(folderAppInfo.getAppIconUrl());
            kidHomeAppInfo.setAppName(folderAppInfo.getAppName());
            kidHomeAppInfo.setAppPackageName(folderAppInfo.getAppPackageName());
            kidHomeAppInfo.setAppMainClassName(folderAppInfo.getAppMainClassName());
            kidAppInfoList.add(kidHomeAppInfo);
        }
        return kidAppInfoList;
    }

    /**
     * Splits folderApps into pages of itemsPerPage. For 20 apps, pages 0-8 and 9-17 come from the
     * full-page branch; then loopEnd 27 exceeds 20, so the last page holds 18-19 and the loop
     * stops. For 18 apps, the second full page ends exactly at the size and stops the loop. An
     * empty folder yields a single empty page.
     */
    private void getGridView() {
        pageViews = new ArrayList<View>();

        boolean canContinue = true;
        int loopStart = 0;
        while (canContinue) {
            int loopEnd = loopStart + itemsPerPage;
            if (HomeApplication.installedApps.size() == 0
                    || loopEnd > folderApps.size()
                    ) {
                if ((loopEnd - folderApps.size()) <= itemsPerPage) {
                    // 装载末页应用数据
                    List<KidHomeAppInfo> pageApps = new ArrayList<KidHomeAppInfo>();
                    for (int j = loopStart; j < folderApps.size(); j++) {
                        pageApps.add(folderApps.get(j));
                    }
                    GridView appGrid = new GridView(context);
                    // Each page grid is a centered square two thirds of the screen height.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenHeight / 3 * 2,
                            screenHeight / 3 * 2);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    appGrid.setLayoutParams(layoutParams);
                    appGrid.setNumColumns(this.columns);
                    appAdapter = new KidClickAppsAdapter(pageApps, context, activeKid);
                    appGrid.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.kid_gridview_verticalSpacing));
                    appGrid.setAdapter(appAdapter);
                    loopStart = HomeApplication.installedApps.size() - 1;
                    pageViews.add(appGrid);
                }
                canContinue = false;
            } else {
                List<KidHomeAppInfo> pageApps = new ArrayList<KidHomeAppInfo>();
                for (int j = loopStart; j < loopEnd; j++) {
                    pageApps.add(folderApps.get(j));
                }
                GridView appGrid = new GridView(context);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenHeight / 3 * 2,
                        screenHeight / 3 * 2);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                appGrid.setLayoutParams(layoutParams);
                appGrid.setNumColumns(this.columns);
                appAdapter = new KidClickAppsAdapter(pageApps, context, activeKid);
                appGrid.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.kid_gridview_verticalSpacing));
                appGrid.setAdapter(appAdapter);
                pageViews.add(appGrid);
                // Stops when a full page ends exactly at the last app, so no empty page follows.
                if (loopEnd == folderApps.size()) {
                    canContinue = false;
                }
            }
            loopStart = loopEnd;
        }

        // The indicator is rebound and refreshed because the page count changes with each folder.
        ViewListPagerAdapter tipsAdapter = new ViewListPagerAdapter(pageViews);
        viewPager.setAdapter(tipsAdapter);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.notifyDataSetChanged();
    }

    /**
     * Below Jelly Bean the size comes from DisplayMetrics, otherwise from Display.getSize. The
     * pager becomes a centered square of screenHeight / 3 * 2 pixels; a height of 1000 gives 666
     * because of integer division. The folder name gets a bottom margin of screenHeight / 12.
     */
    private void updateLayoutSize() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((HomeBaseActivity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
        } else {
            Point size = new Point();
            ((HomeBaseActivity) context).getWindowManager().getDefaultDisplay().getSize(size);
            screenHeight = size.y;
            screenWidth = size.x;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenHeight / 3 * 2, screenHeight / 3 * 2);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        viewPager.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams layoutParams1 = (LayoutParams) folderNameView.getLayoutParams();
        layoutParams1.setMargins(0, 0, 0, screenHeight / 12);
    }

    private void bindViews() {
        // The context must be a HomeBaseActivity for this cast to succeed.
        activeKid = ((HomeBaseActivity) context).getDatabase().loadActiveKid();
        viewPager = (ViewPager) findViewById(R.id.vp_folder_apps);
        folderNameView = (TextView) findViewById(R.id.tv_folder_name);
        pageIndicator = (IconPageIndicator) findViewById(R.id.kid_folder_indicator);

        folderApps = loadFolderApps(folderIndex);
        String appFolderName = HomeApplication.installedApps.get(folderIndex).getAppFolderName();
        // An empty or null folder name falls back to the untitled string.
        if (!("".equals(appFolderName) || appFolderName == null)) {
            folderNameView.setText(appFolderName);
        } else {
            folderNameView.setText(context.getString(R.string.untitled_folder));
        }
        // The screen size must be read before getGridView, which sizes each page grid from
        // screenHeight.
        updateLayoutSize();
        getGridView();
    }

    /**
     * onClick calls hide after each of these callbacks.
     */
    public interface OnFolderActionListener {
        void onManagementApplication();

        void onParentalControl();

        void onBackToAndroid();
    }

}
