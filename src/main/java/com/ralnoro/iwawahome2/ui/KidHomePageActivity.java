/*
 * Runs the child's home screen. It pages the app list in HomeApplication.installedApps into grids
 * of pageSize apps, shows them in a ViewPager with an icon indicator, plays sounds and background
 * music through soundPlayer, and shows a time-remaining countdown. startHideBarsTimer, called from
 * onStart, does most of the setup: it finds the views, sets the grid shape via updateDateTime and
 * builds the pages via getGridView, so those views are null until onStart runs. currentPage is
 * shared by the page listener, onPause, onStart and longApp. Rotation and onEventMainThread
 * rebuild every page with the current sizes.
 */
package com.ralnoro.iwawahome2.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.adapters.KidAppGridAdapter;
import com.ralnoro.iwawahome2.adapters.KidHomeGridAdapter;
import com.ralnoro.iwawahome2.adapters.PageListAdapter;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.draggridview.AppGridUtils;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.services.MyAppFilterService;
import com.ralnoro.iwawahome2.services.TimeLimitService;
import com.ralnoro.iwawahome2.ui.widget.AppListGridView;
import com.ralnoro.iwawahome2.ui.widget.MaskImageView;
import com.ralnoro.iwawahome2.utils.AvatarUtils;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.ralnoro.iwawahome2.utils.ImageLoader;
import com.ralnoro.iwawahome2.utils.KidPreferences;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.SoundPlayer;
import com.viewpagerindicator.IconPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class KidHomePageActivity extends com.ralnoro.iwawahome2.ui.HomeBaseActivity {

    /**
     * Index of the visible page. The indicator listener and onPause keep it current, and
     * getGridView reads it back from the pager after each rebuild.
     */
    public int currentPage;
    /**
     * Zero-length array used only as the monitor for showPermissionDialog.
     */
    private final Object[] lock = new Object[0];
    private ViewPager viewPager;
    private List<View> gridViews;
    private List<KidHomeAppInfo> appInfos;
    private IconPageIndicator indicator;
    private PageListAdapter pagerAdapter;
    private KidHomeGridAdapter appGridAdapter;
    private KidAppGridAdapter kidAppAdapter;
    private ImageButton allAppsButton;
    private LinearLayout headLayout;
    private LinearLayout headLayoutPressed;
    private boolean screenOn;
    private Kid kid;

    /**
     * Grid selection captured in onPause and applied in onStart; it starts at 0.
     */
    private int savedSelection;

    /**
     * Apps per page: 10 in landscape and 12 in portrait. With 5 and 3 columns that gives two or
     * four rows. Both values must be set before any page build.
     */
    private int pageSize;
    private int columns;

    /**
     * Display size in pixels, taken once in onCreate. It is used for exact-size layout checks and
     * to cap the name width.
     */
    private int screenWidth6;
    private int screenHeight6;

    private DisplayMetrics metrics;

    private TextView countdownText;

    private View confirmButton;
    private View cancelButton;

    /**
     * Set to the latest created instance in onCreate.
     */
    public static Activity instance = null;

    /**
     * Tracks screen state in screenOn and pauses or resumes music with it, so onResume does not
     * start music while the screen is off. It is registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
                if (soundPlayer != null)
                    soundPlayer.playMusic();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                if (soundPlayer != null)
                    soundPlayer.pauseMusic();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records the kid home as the current home area before the layout is set.
        PrefsUtils.saveHomeArea(this, HomeArea.KIDHOME.toString());
        setContentView(R.layout.activity_kid_homepage);
        instance = this;
        // Clears the tutorial flag if it is set, so it reads false afterwards.
        if (PrefsUtils.loadBooleanData(this, "pref_show_login_tutorial", false)) {
            PrefsUtils.saveBooleanData(this, "pref_show_login_tutorial", false);
        }

        metrics = new DisplayMetrics();
        // Before API 16 the metrics path is used; otherwise getSize fills a Point. Either way the
        // default display's width and height in pixels are stored.
        if (Build.VERSION.SDK_INT < 16) {
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenHeight6 = metrics.heightPixels;
            screenWidth6 = metrics.widthPixels;
        } else {
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getSize(point);
            screenHeight6 = point.y;
            screenWidth6 = point.x;
        }

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Seeds screenOn with the current state, since the receiver only learns of later changes.
        screenOn = pm.isScreenOn();
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);

        // The four raw ids in the first array are the ones this class passes to playSound; the
        // second array holds the music resource.
        soundPlayer = new SoundPlayer(this, true, true,
                new int[]{R.raw.slide, R.raw.click, R.raw.app_click, R.raw.kid_exit},
                new int[]{R.raw.bg_kid_home_3});
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Must come first: it creates gridViews, viewPager and indicator, which the next lines
        // use.
        startHideBarsTimer();
        viewPager.setCurrentItem(currentPage);
        indicator.notifyDataSetChanged();

        //暂停后返回暂存的位置
        if (gridViews.size() > 0 && savedSelection != -1) {
            AppListGridView lastGridView = (AppListGridView) gridViews.get(currentPage);
            lastGridView.setSelection(savedSelection);
        }

        // Both switches default to off and are read for this kid on every start, because onStop
        // releases the player. setEnable is applied before initialize.
        boolean soundEnable = KidPreferences.getBooleanPreference(this, kid, "sound_effect", false);
        boolean musicEnable = KidPreferences.getBooleanPreference(this, kid, "background_music", false);
        soundPlayer.setEnable(soundEnable, musicEnable);
        soundPlayer.initialize();
        Log.i("KidHomePageActivity", "start");
    }

    @Override
    protected void onResume() {
        // Runs launcherDefault before the superclass resume.
        launcherDefault();
        // The filter service is started only when filtering is enabled and HomeApplication is not
        // yet initialized.
        if (isAppFilterEnabled()
                && !HomeApplication.isInitialized) {
            MyAppFilterService.startAppFilterService(this, kid.getId(), false);
        }
        super.onResume();
        Log.i("KidHomePageActivity", "onResume");
        // Music starts only if onCreate or the receiver last saw the screen on.
        if (screenOn && soundPlayer != null)
            soundPlayer.playMusic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("KidHomePageActivity", "onPause");
        // Captures the page and its grid selection so onStart can put them back; the local
        // currentPage is the same value.
        currentPage = viewPager.getCurrentItem();
        if (gridViews.size() > 0) {
            int currentPage = this.currentPage;
            int currentSelection = ((AppListGridView) gridViews.get(currentPage)).getSelectedItemPosition();
            savedSelection = currentSelection;

        }
        if (soundPlayer != null)
            soundPlayer.pauseMusic();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the player's resources; onStart initializes them again.
        if (soundPlayer != null)
            soundPlayer.release();
        if (appGridAdapter != null)
            appGridAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate. The fields are dropped and the empty layout is
        // set before the superclass destroy.
        unregisterReceiver(screenReceiver);
        pagerAdapter = null;
        kidAppAdapter = null;

        gridViews.clear();
        viewPager.destroyDrawingCache();
        gridViews = null;
        appInfos = null;
        viewPager.removeAllViews();
        viewPager = null;
        setContentView(R.layout.empty_layout);
        super.onDestroy();

    }

    @Override
    @SuppressLint("NewApi")
    protected void startHideBarsTimer() {
        // kid must be loaded first, because the background, name and avatar below read from it.
        kid = this.getKid();
        super.startHideBarsTimer();
        ImageLoader.from(this.getApplicationContext()).displayImage((ImageView) findViewById(R.id.home_bg),
                kid.getBackground(), kid.getName(), -1, isPortrait(), this, "page");

        // A fresh list on each call, so the previous pages are discarded.
        gridViews = new ArrayList<View>();
        allAppsButton = (ImageButton) findViewById(R.id.ibtn_kidhmoe_allapp);
        viewPager = (ViewPager) findViewById(R.id.vp_kid_apps);
        // Only on a display of exactly 1024 by 552 is the pager's top margin set to 110 pixels.
        if ((screenWidth6 == 1024) && (screenHeight6 == 552)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
            layoutParams.topMargin = 110;
        }

        indicator = (IconPageIndicator) findViewById(R.id.kid_indicator);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Plays the slide sound only on a real page change, then records the new page in
                // currentPage.
                if (position != currentPage) {
                    if (soundPlayer != null) {
                        soundPlayer.playSound(R.raw.slide);
                    }
                    currentPage = position;
                }
            }
        });

        TextView user_name = (TextView) findViewById(R.id.tv_kidhome_name);
        TextView user_name_pressed = (TextView) findViewById(R.id.tv_kidhome_name_pressed);
        // Caps both name labels at a third of the width plus one percent. For example, a width of
        // 1280 gives 426 + 12 = 438.
        user_name.setMaxWidth(screenWidth6 / 3 + screenWidth6 / 100);
        user_name.setText(kid.getName());
        user_name_pressed.setMaxWidth(screenWidth6 / 3 + screenWidth6 / 100);
        user_name_pressed.setText(kid.getName());
        MaskImageView head_iv = (MaskImageView) findViewById(R.id.iv_kidhome_head);
        MaskImageView head_iv_pressed = (MaskImageView) findViewById(R.id.iv_kidhome_head_pressed);
        // API 16 added setBackground; older versions use setBackgroundDrawable with the same
        // circular avatar.
        if (Build.VERSION.SDK_INT >= 16) {
            head_iv.setBackground(AvatarUtils.getCircleAvatarDrawable(this, kid.getAvatar()));
            head_iv_pressed.setBackground(AvatarUtils.getCircleAvatarDrawable(this, kid.getAvatar()));
        } else {
            head_iv.setBackgroundDrawable(AvatarUtils.getCircleAvatarDrawable(this, kid.getAvatar()));
            head_iv_pressed.setBackgroundDrawable(AvatarUtils.getCircleAvatarDrawable(this, kid.getAvatar()));
        }

        headLayout = (LinearLayout) findViewById(R.id.iv_kidhome_head_layout);
        headLayoutPressed = (LinearLayout) findViewById(R.id.iv_kidhome_head_layout_pressed);
        headLayout.setOnClickListener(this);
        // Shows the pressed overlay from touch down until up or cancel. Returning false lets the
        // click still reach onClick.
        headLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                    headLayoutPressed.setVisibility(View.VISIBLE);
                }
                if (arg1.getAction() == MotionEvent.ACTION_UP || arg1.getAction() == MotionEvent.ACTION_CANCEL) {
                    headLayoutPressed.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });

        countdownText = (TextView) findViewById(R.id.txt_countdown);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        LinearLayout.LayoutParams user_layoutParams = (LinearLayout.LayoutParams) user_name.getLayoutParams();
        // When isGamedroid() is true, the pager and name label get fixed margins and the countdown
        // gets a different text size.
        if (isGamedroid()) {
            layoutParams.topMargin = 110;
            Resources r = this.getResources();
            user_layoutParams.topMargin = (int) r.getDimension(R.dimen.kid_homename_margingtop_480);
            countdownText.setTextSize(getResources().getDimensionPixelSize(R.dimen.kid_countdown_text_size_480));
        }

        // updateDateTime must run before getGridView, because it sets the pageSize and columns
        // that the page loop uses.
        updateDateTime();
        getGridView();
        allAppsButton.setSoundEffectsEnabled(false);
        allAppsButton.setOnClickListener(this);
        // Shows or hides the countdown for the current remaining time.
        showPermissionDialog();
    }

    private void showPermissionDialog() {
        // Serialized on lock, since checkTime also calls this.
        synchronized (lock) {
            // With no TimeLimitService the default of 65535 is not below 1440, so the countdown is
            // hidden. A remaining value of 30 shows "30"; 0 or less is shown as 1 and clears
            // HomeApplication.isLocked.
            int remaining = 65535;
            TimeLimitService service = TimeLimitService.getInstance();
            if (service != null) {
                remaining = service.getTimeRemaining();
            }
            if (remaining < 1440) {
                if (remaining < 1) {
                    remaining = 1;
                    HomeApplication.isLocked = false;
                }
                countdownText.setText(remaining + "");
                countdownText.setVisibility(View.VISIBLE);
            } else {
                countdownText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onEventMainThread() {
        super.onEventMainThread();
        // Drops the current pages and rebuilds them from the latest installedApps, then hides the
        // refresh view.
        viewPager.removeAllViews();
        pagerAdapter = null;
        getGridView();
        hideRlrefresht();
    }

    /**
     * Splits the value stored under appSortId on slashes, so "a/b" gives two entries. Returns null
     * if the value is missing or empty.
     */
    public String[] getPackageName(String appSortId, SharedPreferences inputSp) {
        String getName = inputSp.getString(appSortId, "");
        if (getName != null && getName.length() != 0) {
            return getName.split("/");
        }
        return null;
    }

    public void playSound(int i) {
        soundPlayer.playSound(i);
    }

    @Override
    public void checkTime(boolean isTimeing) {
        // Any time check just refreshes the countdown.
        showPermissionDialog();
    }

    @Override
    public void onClick(View arg0) {
        // The all-apps button enters kid_allapps mode; the head layout plays the exit sound and
        // shows confirmLayout; any other id goes to the superclass.
        if (arg0.getId() == R.id.ibtn_kidhmoe_allapp) {
            soundPlayer.playSound(R.raw.click);
            enterMode("kid_allapps");
        } else if (arg0.getId() == R.id.iv_kidhome_head_layout) {
            soundPlayer.playSound(R.raw.kid_exit);
            confirmLayout.show();
            confirmButton = confirmLayout.getmIvOk();
            cancelButton = confirmLayout.getmIvCancel();
            Map<String, String> keys = new HashMap<String, String>();
            String modekey = "avatar";
            keys.put("Mode", modekey);
        } else {
            super.onClick(arg0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the confirm prompt is visible, Enter and gamepad A, X or Start first highlight
        // cancel, and a second press runs whichever button is highlighted. Up and down are
        // swallowed. Left and right swap highlight and focus. All other cases fall through to the
        // superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_START:
                if (confirmLayout.getVisibility() == View.VISIBLE && cancelButton != null) {
                    if (cancelButton.isPressed()) {
                        onCancelKidHome();
                    } else if (confirmButton.isPressed()) {
                        onConfirmKidHome();
                    } else {
                        cancelButton.setPressed(true);
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                if (confirmLayout.getVisibility() == View.VISIBLE && cancelButton != null) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (confirmLayout.getVisibility() == View.VISIBLE && cancelButton != null) {

                    if (cancelButton.isPressed()) {
                        cancelButton.setPressed(false);
                        confirmButton.setPressed(true);
                        confirmButton.requestFocus();
                    } else {
                        cancelButton.setPressed(true);
                        confirmButton.setPressed(false);
                        cancelButton.requestFocus();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfirmKidHome() {
        // Pauses music and clears the exit hint flag, then gives focus back to the pager and hides
        // the prompt before the superclass handles the exit.
        if (soundPlayer != null) soundPlayer.pauseMusic();
        if (PrefsUtils.loadBooleanData(this, "pref_kid_exit_hint", false)) {
            PrefsUtils.saveBooleanData(this, "pref_kid_exit_hint", false);
        }

        viewPager.setFocusable(true);
        viewPager.requestFocus();
        confirmLayout.setVisibility(View.INVISIBLE);
        super.onConfirmKidHome();
    }

    @Override
    public void onCancelKidHome() {
        // After the superclass runs, the prompt and its buttons lose focusability before the
        // prompt is hidden.
        super.onCancelKidHome();
        confirmLayout.setFocusable(false);
        confirmLayout.clearFocus();
        if (confirmButton != null && cancelButton != null) {
            confirmButton.setFocusable(false);
            cancelButton.setFocusable(false);
        }
        confirmLayout.setVisibility(View.INVISIBLE);
    }

    private void updateDateTime() {
        // Sets the grid shape and pager top margin for the current orientation. Portrait displays
        // with either side at 2048 pixels use the alternate margin.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        int top = getResources().getDimensionPixelSize(R.dimen.kid_viewpager_margintop);
        if (isPortrait()) {
            columns = 3;
            pageSize = 12;
            if ((screenWidth6 == 2048) || (screenHeight6 == 2048)) {
                top = getResources().getDimensionPixelSize(R.dimen.kid_viewpager_margintop1);
            }
        } else {
            columns = 5;
            pageSize = 10;
        }
        layoutParams.topMargin = top;
    }

    public void getGridView() {
        // Splits installedApps into pages of pageSize. With 23 apps and pageSize 10, pages 0-10
        // and 10-20 are full; then to=30 exceeds 23 by 7, which is at most 10, so a last page
        // holds items 20-22. With exactly 20 apps the loop stops when to equals the size. With no
        // apps the last-page branch builds one empty grid.
        String kidID = getDatabase().getActiveKidId();
        // Loads and sorts the active kid's apps into HomeApplication.installedApps before paging.
        AppGridUtils.getDataAndSorting(this, kidID);
        gridViews.clear();

        boolean flag = true;
        int from = 0;
        while (flag) {
            int to = from + pageSize;

            if (HomeApplication.installedApps.size() != 0 && to <= HomeApplication.installedApps.size()) {

                AppListGridView gridView = (AppListGridView) LayoutInflater.from(this).inflate(
                        R.layout.gridview_kid_apps, null);
                gridView.setNumColumns(columns);
                List list = new ArrayList();

                for (int i = from; i < to; i++) {
                    list.add(HomeApplication.installedApps.get(i));
                }
                // appGridAdapter ends up holding the adapter of the last page built.
                appGridAdapter = new KidHomeGridAdapter(list, this, kid, pageSize);
                gridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.kid_gridview_verticalSpacing));
                gridView.setAdapter(appGridAdapter);

                // The first grid built gets setLastGridView; every later one gets
                // setFirstGridview.
                if (gridViews.size() > 0) {
                    gridView.setFirstGridview(true);
                } else {
                    gridView.setLastGridView(true);
                }
                gridViews.add(gridView);
                gridView.setmPager(viewPager);

                if (to == HomeApplication.installedApps.size()) {

                    flag = false;
                }
                from = to;
            } else
                // 最后一页
                if ((to - HomeApplication.installedApps.size()) <= pageSize) {

                    List list = new ArrayList();
                    for (int i = from; i < HomeApplication.installedApps.size(); i++) {
                        list.add(HomeApplication.installedApps.get(i));

                    }
                    AppListGridView gridView = (AppListGridView) LayoutInflater.from(this).inflate(
                            R.layout.gridview_kid_apps, null);
                    gridView.setNumColumns(columns);
                    appGridAdapter = new KidHomeGridAdapter(list, this, kid, pageSize);
                    gridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.kid_gridview_verticalSpacing));
                    gridView.setAdapter(appGridAdapter);

                    from = HomeApplication.installedApps.size() - 1;
                    if (gridViews.size() > 0) {
                        gridView.setFirstGridview(true);
                    } else {
                        gridView.setLastGridView(true);
                    }

                    gridViews.add(gridView);
                    gridView.setmPager(viewPager);
                    flag = false;
                } else {
                    flag = false;
                }
        }
        // The new adapter replaces the old pages, and currentPage is then read back from the
        // pager.
        pagerAdapter = new PageListAdapter(gridViews);
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);
        indicator.notifyDataSetChanged();
        currentPage = viewPager.getCurrentItem();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the grid shape, margin and background for the new orientation, then rebuilds
        // every page so each holds the new pageSize.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        int kid_viewpager_margintop = getResources().getDimensionPixelSize(R.dimen.kid_viewpager_margintop);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = 5;
            pageSize = 10;
            ImageLoader.from(this.getApplicationContext()).displayImage((ImageView) findViewById(R.id.home_bg),
                    kid.getBackground(), kid.getName(), -1, false, this, "page");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            columns = 3;
            pageSize = 12;
            if ((screenWidth6 == 2048) || (screenHeight6 == 2048)) {
                kid_viewpager_margintop = getResources().getDimensionPixelSize(R.dimen.kid_viewpager_margintop1);
            }
            ImageLoader.from(this.getApplicationContext()).displayImage((ImageView) findViewById(R.id.home_bg),
                    kid.getBackground(), kid.getName(), -1, true, this, "page");
        }
        layoutParams.topMargin = kid_viewpager_margintop;
        viewPager.removeAllViews();
        pagerAdapter = null;
        getGridView();


    }

    @Override
    public void longApp(int position) {
        // Turns a position on the visible page into an index in the full list. For example, page 2
        // with pageSize 10 and position 3 gives 23.
        super.longApp(currentPage * pageSize + position);
    }


}
