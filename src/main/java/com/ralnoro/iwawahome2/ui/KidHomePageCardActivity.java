/*
 * Runs the child's home screen as a swipeable card carousel: every visible app or folder is drawn
 * into a labelled card bitmap, shown in a CardGallery and launched on tap. onCreate records the
 * home area, measures the screen, starts listening for screen on and off, creates the SoundPlayer
 * and then calls startHideBarsTimer. That method loads the active kid, binds the views, builds the
 * cards and sets up the animated theme chosen by the kid's background path. The lifecycle methods
 * share kid, cardBitmaps and one Handler: onStart rebuilds the theme or the cards when the kid's
 * settings changed, onResume posts the looping animation messages and onPause removes them. A
 * countdown label shows the remaining time reported by TimeLimitService.
 */
package com.ralnoro.iwawahome2.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawa.common.config.DefaultAccountConfig;
import com.ralnoro.iwawahome2.adapters.CardGalleryAdapter;
import com.ralnoro.iwawahome2.adapters.ItemClickListener2;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.beans.FolderAppInfoData;
import com.ralnoro.iwawahome2.beans.HomeResources;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.draggridview.AppGridAdapter;
import com.ralnoro.iwawahome2.draggridview.AppGridUtils;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.services.MyAppFilterService;
import com.ralnoro.iwawahome2.services.TimeLimitService;
import com.ralnoro.iwawahome2.ui.widget.CardGallery;
import com.ralnoro.iwawahome2.ui.widget.MaskImageView;
import com.ralnoro.iwawahome2.utils.AvatarUtils;
import com.ralnoro.iwawahome2.utils.BitmapUtils;
import com.ralnoro.iwawahome2.utils.FolderNameUtils;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.ralnoro.iwawahome2.utils.ImageLoader;
import com.ralnoro.iwawahome2.utils.KidPreferences;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.SoundPlayer;
import com.ralnoro.iwawahome2.utils.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import us.feras.ecogallery.EcoGalleryAdapterView;

/**
 * Extends HomeBaseActivity, which supplies soundPlayer, parentButton, confirmLayout, getDatabase
 * and the area and exit helpers used here. A theme index from 0 to 3 picks which home card
 * container and which animation set is live.
 */
@SuppressLint("NewApi")
public class KidHomePageCardActivity extends HomeBaseActivity {

    /**
     * The fengche views, their point overlays and their dagoba backgrounds are parallel arrays
     * indexed together in setupDefaultTheme and updateDateTime, so the three id arrays must keep
     * the same length.
     */
    private static int[] fengcheIds = new int[] { R.id.kidhome_fengche_1,
            R.id.kidhome_fengche_2, R.id.kidhome_fengche_3 };
    private static int[] fengchePointIds = new int[] { R.id.kidhome_fengche_point_1,
            R.id.kidhome_fengche_point_2, R.id.kidhome_fengche_point_3 };
    private static int[] fengcheDagobaIds = new int[] { R.id.kidhome_fengche_dagoba_1,
            R.id.kidhome_fengche_dagoba_2, R.id.kidhome_fengche_dagoba_3 };
    /**
     * The two clouds of the default theme; index 0 and index 1 are driven by separate handler
     * messages with different tick intervals.
     */
    private static int[] cloudIds = new int[] { R.id.kidhome_cloud_1, R.id.kidhome_cloud_2 };
    /**
     * One container per theme, in theme-index order; goToParentHome shows the container at the
     * current theme index and hides the rest.
     */
    private static int[] homeCardIds = new int[] { R.id.llyt_homecard_1, R.id.llyt_homecard_2,
            R.id.llyt_homecard_3, R.id.llyt_homecard_4 };
    /**
     * Monitor for updateCountdown, which is reached from onStart, startHideBarsTimer and
     * checkTime.
     */
    private final Object[] lock = new Object[0];
    /**
     * Set when more apps exist than maxCardCount, so only the first ones got cards.
     */
    private boolean truncated;
    /**
     * Tells onResume whether the display is lit, so music only restarts on a lit screen; seeded
     * from PowerManager in onCreate and updated by screenReceiver.
     */
    private boolean screenOn;
    private ImageButton allAppButton;
    /**
     * Static handle to the live instance, overwritten by each new onCreate; launchApp casts it to
     * HomeBaseActivity for the camera permission check.
     */
    public static Activity currentActivity = null;
    private CardGallery cardGallery;
    private CardGalleryAdapter cardAdapter;
    /**
     * Card images owned by this activity, one per shown app in appInfos order; they are recycled
     * when onStart rebuilds them and in onDestroy.
     */
    private Bitmap[] cardBitmaps;
    private ImageView defaultBgView;
    /**
     * Gallery position last reported by the selection listener; onEventMainThread reuses it to
     * restore the position after a reload.
     */
    private int selectedIndex;
    private View yesButton;
    private View noButton;
    private DisplayMetrics displayMetrics;
    /**
     * Card size in pixels from dimension resources, set in loadCardGallery and used by
     * drawCardLabel to scale every card.
     */
    private int cardWidth;
    private int cardHeight;
    private TextView nameText;
    private ImageView s1Flowers;
    private ImageView s1Cloud1;
    private ImageView s1Cloud2;
    private ImageView s1Cloud3;

    private ImageView s2Coral;
    private ImageView s2Shell;
    private ImageView s2Starfish;

    private ImageView s3Train;
    private ImageView s3Flowers;
    private ImageView s3Cloud1;
    private ImageView s3Cloud2;
    private ImageView s3Cloud3;


    /**
     * Active kid loaded from the database; onStart compares a freshly loaded copy with this one to
     * detect background or desktop-theme changes.
     */
    private Kid kid;
    private LinearLayout headLayout;
    private LinearLayout headPressedLayout;
    private TextView countdownText;
    /**
     * Upper limit on cards built: with 45 installed apps only the first 30 get bitmaps.
     */
    private final int maxCardCount = 30;
    /**
     * Shared list from HomeApplication.installedApps, filled by AppGridUtils.getDataAndSorting;
     * card i and gallery position i map to appInfos.get(i).
     */
    private List<KidHomeAppInfo> appInfos;
    private View[] homeCardViews = new View[homeCardIds.length];
    private ImageView[] fengcheViews = new ImageView[fengcheIds.length];
    private ImageView[] fengchePointViews = new ImageView[fengchePointIds.length];
    private ImageView[] fengcheDagobaViews = new ImageView[fengchePointIds.length];
    private ImageView[] cloudViews = new ImageView[cloudIds.length];
    /**
     * Screen size in pixels, read once in onCreate; slideCloud uses screenWidth as its wrap point
     * and startHideBarsTimer uses it for the name width.
     */
    private int screenHeight = 0;
    private int screenWidth = 0;
    /**
     * Main-thread animation clock. Each message code selects one view and one tick method, and
     * every tick method reposts its own code, so an animation keeps running until stopCarousel
     * removes that code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 291:
                    rotateFengche(5, 291);
                    break;
                case 564:
                    moveCloud(cloudViews[0], 10, 564);
                    break;
                case 837:
                    moveCloud(cloudViews[1], 30, 837);
                    break;
                case 257:
                    bobImage(s1Flowers, 100, 257);
                    break;
                case 258:
                    moveCloud(s1Cloud1, 30, 258);
                    break;
                case 259:
                    moveCloud(s1Cloud2, 30, 259);
                    break;
                case 260:
                    slideCloud(s1Cloud3, 30, 260, 2);
                    break;
                case 769:
                    slideCloud(s3Train, 20, 769, 2);
                    break;
                case 770:
                    moveCloud(s3Cloud1, 30, 770);
                    break;
                case 771:
                    moveCloud(s3Cloud2, 10, 771);
                    break;
                case 772:
                    moveCloud(s3Cloud3, 10, 772);
                    break;
                default:
                    break;
            }
            super.handleMessage(message);
        }
    };

    /**
     * Keeps screenOn and the background music in step with the display: screen on resumes music,
     * screen off pauses it. Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
                if (soundPlayer != null) {
                    soundPlayer.playMusic();
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                if (soundPlayer != null) {
                    soundPlayer.pauseMusic();
                }
            }
        }
    };
    private int cloudOffset;
    private int flowerOffset;

    /**
     * Direction used by bobImage, +1 while moving down and -1 while moving up; only s1Flowers is
     * bobbed, so a single field serves.
     */
    private int translationDirection = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the kid home as the current area before the layout is built.
        PrefsUtils.saveHomeArea(this, HomeArea.KIDHOME.toString());
        setContentView(R.layout.activity_kid_homepage_card);
        currentActivity = this;
        displayMetrics = new DisplayMetrics();
        // Below API 16 the size comes from getMetrics; newer devices use Display.getSize.
        if (Build.VERSION.SDK_INT < 16) {
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenHeight = displayMetrics.heightPixels;
            screenWidth = displayMetrics.widthPixels;
        } else {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            screenHeight = size.y;
            screenWidth = size.x;
        }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Initial value only; the receiver reports later changes.
        screenOn = pm.isScreenOn();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);

        // Four effect clips for card click, card slide, click and kid exit, plus one background
        // track; whether each kind plays is set later through setEnable in onStart.
        soundPlayer = new SoundPlayer(this, true, true,
                new int[]{R.raw.iwawa_card_click, R.raw.iwawa_card_slide, R.raw.click, R.raw.kid_exit},
                new int[]{R.raw.iwawa_card_bg});

        // Only logs whether the platform reports a navigation bar and how tall it is; nothing is
        // shown to the user.
        showPermissionDialog();
        // Must run after soundPlayer exists and before onStart: it loads kid, binds the views and
        // builds the cards, and onStart reads kid as the old value.
        startHideBarsTimer();

    }

    private void showPermissionDialog() {

        Resources res = getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            boolean hasMenu = res.getBoolean(id);
            Log.e("KidHomePageCardActivity", "" + hasMenu);
        }
        int id2 = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id2 > 0) {
            int height = res.getDimensionPixelSize(id2);
            Log.e("KidHomePageCardActivity", "" + height);
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("onStart");
        // Relies on startHideBarsTimer having set kid during onCreate; a null kid here would
        // throw.
        Kid oldKid = kid;
        kid = getDatabase().loadActiveKid();
        // On a background change the new theme is set up first, then the images of the old theme
        // are released, using the index of the old path.
        if (!oldKid.getBackground().equals(kid.getBackground())) {
            goToParentHome();

            releaseTheme(themeIndex(oldKid.getBackground()));
        }
        // Name and avatar are refreshed only once HomeApplication.isStarted is set.
        if (HomeApplication.isStarted) {
            nameText.setText(kid.getName());
            refreshAvatar();
        }

        // Cards are rebuilt when the desktop theme changed or HomeApplication.switches[1] requests
        // it; that flag is cleared after the rebuild.
        if (!oldKid.getDesktopTheme().equals(kid.getDesktopTheme())
                || HomeApplication.switches[1]) {
            AppGridUtils.getDataAndSorting(this, getDatabase().getActiveKidId());
            appInfos = HomeApplication.installedApps;
            // Recycles the previous cards before allocating a new array so their pixel memory is
            // freed.
            if (cardBitmaps != null) {
                for (int i = 0; i < cardBitmaps.length; i++) {
                    cardBitmaps[i].recycle();
                    cardBitmaps[i] = null;
                }
            }
            // Same 30-card cap as loadCardGallery.
            if (appInfos.size() > maxCardCount) {
                cardBitmaps = new Bitmap[maxCardCount];
                truncated = true;
            } else {
                cardBitmaps = new Bitmap[appInfos.size()];
                truncated = false;
            }
            for (int i = 0; i < cardBitmaps.length; i++) {
                BitmapUtils.isRecycledBitmap(cardBitmaps[i]);
            }
            for (int i = 0; i < cardBitmaps.length; i++) {
                Bitmap cardBitmap = null;
                // Without an icon drawable, the card is a prebuilt asset named "card_" plus the
                // icon URL. Otherwise the icon is drawn onto one of five frames, cycling by
                // position, so card 7 uses frame 2.
                if (appInfos.get(i).getAppIcon() == null) {
                    cardBitmap = loadBitmap("card_" + appInfos.get(i).getAppIconUrl());
                } else {
                    cardBitmap = loadBitmap(HomeResources.cardFramePaths[i % 5])
                            .copy(Bitmap.Config.ARGB_8888, true);
                    // The icon thumbnail is a square two thirds of the frame width, centred
                    // horizontally and set two thirds of the way down the spare height: on a
                    // 300×300 frame it is 200×200 at x 50, y 66.
                    int cardThumbWidth = cardBitmap.getWidth() / 3 * 2;
                    int cardThumbHeight = cardBitmap.getHeight() / 3 * 2;
                    int cardCanvasWidth = cardBitmap.getWidth();
                    int cardCanvasHeight = cardBitmap.getHeight();
                    new Canvas(cardBitmap).drawBitmap(
                            BitmapUtils.getBitmapThumbnail(
                                    AppGridUtils.drawableToBitmap(appInfos.get(i).getAppIcon()),
                                    cardThumbWidth, cardThumbWidth),
                            (cardCanvasWidth - cardThumbWidth) / 2, (cardCanvasHeight - cardThumbWidth) / 3 * 2, null);
                }
                // Folders are labelled with the localized name from FolderNameUtils; apps use
                // their own name.
                if (appInfos.get(i).isFolder()) {
                    cardBitmaps[i] = drawCardLabel(cardBitmap, FolderNameUtils.getFolderName(this,
                            appInfos.get(i).getAppName(), DefaultAccountConfig.class));
                } else {
                    cardBitmaps[i] = drawCardLabel(cardBitmap, appInfos.get(i).getAppName());
                }
            }
            HomeApplication.switches[1] = false;
            // Hands the new array to the adapter and refreshes it so the gallery draws the rebuilt
            // cards.
            cardAdapter.setBimapS(cardBitmaps);
            cardAdapter.notifyDataSetChanged();
        }

        // Both sound switches default to off when the kid has no stored preference. initialize
        // runs on every start because onStop releases the player.
        boolean soundEnabled = KidPreferences.getBooleanPreference(this, kid, "card_sound_effect",
                false);
        boolean musicEnabled = KidPreferences.getBooleanPreference(this, kid,
                "card_background_music", false);
        soundPlayer.setEnable(soundEnabled, musicEnabled);
        soundPlayer.initialize();

        // Refreshes the countdown each time the screen becomes visible.
        updateCountdown();

    }

    /**
     * Frees the drawables of the theme with the given index; 99 and other unknown values do
     * nothing.
     */
    private void releaseTheme(int id) {
        switch (id) {
            case 0:
                updateDateTime();
                break;
            case 1:
                releaseS1();
                break;
            case 2:
                releaseS2();
                break;
            case 3:
                releaseS3();
                break;
            default:
                break;
        }
    }

    /**
     * Releases the default theme's backdrop, fengche images, dagoba backgrounds and cloud images.
     */
    private void updateDateTime() {

        BitmapUtils.releaseViewBackground(defaultBgView);
        for (int i = 0; i < fengcheViews.length; i++) {
            BitmapUtils.releaseViewResouce(fengcheViews[i]);
            BitmapUtils.releaseViewBackground(fengcheDagobaViews[i]);
        }
        for (int i = 0; i < cloudViews.length; i++) {
            BitmapUtils.releaseViewResouce(cloudViews[i]);
        }
    }

    /**
     * Releases the backgrounds of the theme 1 flower and its three clouds.
     */
    private void releaseS1() {
        BitmapUtils.releaseViewBackground(s1Flowers);
        BitmapUtils.releaseViewBackground(s1Cloud1);
        BitmapUtils.releaseViewBackground(s1Cloud2);
        BitmapUtils.releaseViewBackground(s1Cloud3);
    }

    private void releaseS2() {}

    /**
     * Releases the backgrounds of the theme 3 clouds and train.
     */
    private void releaseS3() {
        BitmapUtils.releaseViewBackground(s3Cloud1);
        BitmapUtils.releaseViewBackground(s3Cloud2);
        BitmapUtils.releaseViewBackground(s3Cloud3);
        BitmapUtils.releaseViewBackground(s3Train);
    }

    @Override
    protected void onResume() {
        launcherDefault();
        // The app filter service is started only when this is the default home and
        // HomeApplication.isInitialized is still false.
        if (isHomeDefault() && !HomeApplication.isInitialized) {
            MyAppFilterService.startAppFilterService(this, kid.getId(), false);
        }
        super.onResume();
        // Music resumes only while the display is on, so a resume behind a dark screen stays
        // silent.
        if (screenOn && soundPlayer != null) {
            soundPlayer.playMusic();
        }
        // Restarts the theme animations that onPause stopped.
        updateCarousel();
    }

    /**
     * Posts the first tick of each animation of the current theme, with staggered delays from 700
     * to 2000 ms. Theme 2 moves only through frame drawables, so it posts nothing.
     */
    private void updateCarousel() {
        switch (themeIndex(kid.getBackground())) {
            case 0:
                handler.sendEmptyMessageDelayed(291, 700);
                handler.sendEmptyMessageDelayed(564, 1000);
                handler.sendEmptyMessageDelayed(837, 1500);
                break;
            case 1:
                handler.sendEmptyMessageDelayed(257, 700);
                handler.sendEmptyMessageDelayed(258, 1000);
                handler.sendEmptyMessageDelayed(259, 1500);
                handler.sendEmptyMessageDelayed(260, 2000);
                break;
            case 3:
                handler.sendEmptyMessageDelayed(769, 700);
                handler.sendEmptyMessageDelayed(770, 1000);
                handler.sendEmptyMessageDelayed(771, 1500);
                handler.sendEmptyMessageDelayed(772, 2000);
                break;

            default:
                break;
        }
    }

    /**
     * Removes every pending tick of the current theme. The theme is worked out from kid at call
     * time, so this must run before kid's background changes, or the old theme's codes stay
     * queued.
     */
    private void stopCarousel() {
        switch (themeIndex(kid.getBackground())) {
            case 0:
                handler.removeMessages(291);
                handler.removeMessages(564);
                handler.removeMessages(837);
                break;
            case 1:
                handler.removeMessages(257);
                handler.removeMessages(258);
                handler.removeMessages(259);
                handler.removeMessages(260);
                break;
            case 3:
                handler.removeMessages(769);
                handler.removeMessages(770);
                handler.removeMessages(771);
                handler.removeMessages(772);
                break;

            default:
                break;
        }

    }

    @Override
    protected void onPause() {
        // Pausing music and removing the ticks means nothing plays or animates while the screen is
        // hidden.
        super.onPause();
        if (soundPlayer != null) {
            soundPlayer.pauseMusic();
        }
        stopCarousel();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (soundPlayer != null) {
            // Releases the player; onStart calls initialize again before it is used.
            soundPlayer.release();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop listening, detach the layout, free the theme images, drop the
        // pending ticks, then recycle the cards.
        unregisterReceiver(screenReceiver);

        // Swapping to an empty layout detaches the theme and gallery views before their bitmaps
        // are released.
        this.setContentView(R.layout.empty_layout);
        releaseTheme(themeIndex(kid.getBackground()));

        stopCarousel();
        // Any tick method would fail from here on, which is why stopCarousel removes the pending
        // messages first.
        handler = null;
        if (cardBitmaps != null) {
            for (int i = 0; i < cardBitmaps.length; i++) {
                BitmapUtils.recycledBitmap(cardBitmaps[i]);
            }
        }
        cardAdapter = null;
        // Asks for a garbage collection once the large card bitmaps are recycled.
        System.gc();
        super.onDestroy();
    }

    // Activity method end

    @SuppressLint("NewApi")
    @Override
    protected void startHideBarsTimer() {
        // Besides starting the base timer, this binds the views, loads the active kid, builds the
        // card gallery and sets up the theme; onCreate calls it once.
        super.startHideBarsTimer();
        kid = getDatabase().loadActiveKid();
        for (int i = 0; i < homeCardIds.length; i++) {
            homeCardViews[i] = findViewById(homeCardIds[i]);
        }
        allAppButton = (ImageButton) findViewById(R.id.ibtn_kidhmoe_allapp);
        headLayout = (LinearLayout) findViewById(R.id.iv_kidhome_head_layout);
        headPressedLayout = (LinearLayout) findViewById(R.id.iv_kidhome_head_layout_pressed);
        cardGallery = (CardGallery) findViewById(R.id.kidhome_gallery);
        // The parent button from the base class is hidden on the kid's screen.
        parentButton.setVisibility(View.INVISIBLE);


        nameText = (TextView) findViewById(R.id.tv_kidhome_names);
        TextView nameText2 = (TextView) findViewById(R.id.tv_kidhome_name_pressed);
        // Names are capped at a third of the screen width plus one percent: on a 1280 px screen
        // that is 426 + 12 = 438 px.
        nameText.setMaxWidth(screenWidth / 3 + screenWidth / 100);
        nameText.setText(kid.getName());
        nameText2.setMaxWidth(screenWidth / 3 + screenWidth / 100);
        nameText2.setText(kid.getName());

        refreshAvatar();
        countdownText = (TextView) findViewById(R.id.txt_countdowns);

        LinearLayout.LayoutParams venderParam = (LinearLayout.LayoutParams) nameText.getLayoutParams();

        // When isGamedroid() is true, the 480 dimension variants replace the name's top margin and
        // the countdown text size.
        if (isGamedroid()) {
            venderParam.topMargin = getResources().getDimensionPixelSize(R.dimen.kid_homename_margingtop_480);
            countdownText.setTextSize(getResources().getDimensionPixelSize(R.dimen.kid_countdown_text_size_480));
        }

        // System click sounds are turned off because soundPlayer plays its own effects.
        allAppButton.setSoundEffectsEnabled(false);
        allAppButton.setOnClickListener(this);
        headLayout.setSoundEffectsEnabled(false);
        headLayout.setOnClickListener(this);
        // Shows the pressed head layout while the finger is down and hides it on up or cancel.
        // Returning false lets the click listener still open the exit confirmation.
        headLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    headPressedLayout.setVisibility(View.VISIBLE);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    headPressedLayout.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });
        // Builds the cards at position 0 before the theme is set up, so the gallery and adapter
        // exist when onStart runs.
        loadCardGallery(0);

        goToParentHome();
        updateCountdown();
    }

    /**
     * Displays the kid's background in home_bg through ImageLoader. An OutOfMemoryError is caught,
     * so a failed load leaves the previous background in place.
     */
    private void loadBackgroundImage(String path) {
        try {
            ImageLoader.from(getApplicationContext())
                    .displayImage((ImageView) findViewById(R.id.home_bg), kid.getBackground(), kid.getName(), -1,
                            isPortrait(), this, "card");
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Shows the container of the current theme, hides the others, builds that theme's views and
     * animations, and loads the background. An unknown background maps to 99, so every container
     * is hidden and no theme is built.
     */
    private void goToParentHome() {
        int themeId = themeIndex(kid.getBackground());
        for (int i = 0; i < homeCardViews.length; i++) {
            if (i == themeId) {
                homeCardViews[i].setVisibility(View.VISIBLE);
            } else {
                homeCardViews[i].setVisibility(View.GONE);
            }
        }
        String bgPath = kid.getBackground() + "/bg.png";
        switch (themeId) {
            case 0:
                setupDefaultTheme();
                break;
            case 1:
                setupS1Theme();
                break;
            case 2:
                setupS2Theme();
                break;
            case 3:
                openDesktopManage();
                break;
            default:
                break;
        }
        loadBackgroundImage(bgPath);
    }

    /**
     * Sets up theme 3: three cloud images, a looping seven-frame flower animation (500 ms per
     * frame, a 3.5 s cycle) and the train image that the 769 tick slides across the screen.
     */
    private void openDesktopManage() {
        s3Train = (ImageView) findViewById(R.id.homecard_s3_train);
        s3Flowers = (ImageView) findViewById(R.id.homecard_s3_flowers);
        s3Cloud1 = (ImageView) findViewById(R.id.homecard_s3_cloud1);
        s3Cloud2 = (ImageView) findViewById(R.id.homecard_s3_cloud2);
        s3Cloud3 = (ImageView) findViewById(R.id.homecard_s3_cloud3);

        // setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable. The
        // same split recurs for every background set in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            s3Cloud1.setBackground(loadDrawable("card_theme/anim/skin_s3/bg_wujian05.png"));
            s3Cloud2.setBackground(loadDrawable("card_theme/anim/skin_s3/bg_wujian06.png"));
            s3Cloud3.setBackground(loadDrawable("card_theme/anim/skin_s3/bg_wujian06.png"));
        } else {
            s3Cloud1.setBackgroundDrawable(loadDrawable("card_theme/anim/skin_s3/bg_wujian05.png"));
            s3Cloud2.setBackgroundDrawable(loadDrawable("card_theme/anim/skin_s3/bg_wujian06.png"));
            s3Cloud3.setBackgroundDrawable(loadDrawable("card_theme/anim/skin_s3/bg_wujian06.png"));
        }

        String[] sources = new String[]{"card_theme/anim/skin_s3/bg_wujian03_1.png",
                "card_theme/anim/skin_s3/bg_wujian03_2.png", "card_theme/anim/skin_s3/bg_wujian03_3.png",
                "card_theme/anim/skin_s3/bg_wujian03_4.png", "card_theme/anim/skin_s3/bg_wujian03_5.png",
                "card_theme/anim/skin_s3/bg_wujian03_6.png", "card_theme/anim/skin_s3/bg_wujian03_7.png",};
        startFrameAnimation(s3Flowers, sources, 500);

        Drawable booteleDrawable = loadDrawable("card_theme/anim/skin_s3/bg_wujian02.png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            s3Train.setBackground(booteleDrawable);
        } else {
            s3Train.setBackgroundDrawable(booteleDrawable);
        }
    }

    /**
     * Sets up theme 2, which moves only through frame drawables. Coral and shell play frames
     * 1-2-3-4-3-2, so each loop runs forth and back; the starfish plays frames 1 to 6. Six 500 ms
     * frames give a 3 s cycle.
     */
    private void setupS2Theme() {
        s2Coral = (ImageView) findViewById(R.id.homecard_s2_coral);
        s2Shell = (ImageView) findViewById(R.id.homecard_s2_shell);
        s2Starfish = (ImageView) findViewById(R.id.homecard_s2_starfish);

        String[] sourcesCoral = new String[]{"card_theme/anim/skin_s2/bg_wujian04_1.png",
                "card_theme/anim/skin_s2/bg_wujian04_2.png", "card_theme/anim/skin_s2/bg_wujian04_3.png",
                "card_theme/anim/skin_s2/bg_wujian04_4.png", "card_theme/anim/skin_s2/bg_wujian04_3.png",
                "card_theme/anim/skin_s2/bg_wujian04_2.png",};

        String[] sourcesShell = new String[]{"card_theme/anim/skin_s2/bg_wujian02_1.png",
                "card_theme/anim/skin_s2/bg_wujian02_2.png", "card_theme/anim/skin_s2/bg_wujian02_3.png",
                "card_theme/anim/skin_s2/bg_wujian02_4.png", "card_theme/anim/skin_s2/bg_wujian02_3.png",
                "card_theme/anim/skin_s2/bg_wujian02_2.png",};

        String[] sourcesStarfish = new String[]{"card_theme/anim/skin_s2/bg_wujian03_1.png",
                "card_theme/anim/skin_s2/bg_wujian03_2.png", "card_theme/anim/skin_s2/bg_wujian03_3.png",
                "card_theme/anim/skin_s2/bg_wujian03_4.png", "card_theme/anim/skin_s2/bg_wujian03_5.png",
                "card_theme/anim/skin_s2/bg_wujian03_6.png",};

        startFrameAnimation(s2Coral, sourcesCoral, 500);
        startFrameAnimation(s2Shell, sourcesShell, 500);
        startFrameAnimation(s2Starfish, sourcesStarfish, 500);

    }

    /**
     * Builds a looping AnimationDrawable with one frame per asset path, each shown for duration
     * ms, sets it as the view's background and starts it at once.
     */
    private void startFrameAnimation(View view, String[] sources, int duration) {
        AnimationDrawable animationDrawable = new AnimationDrawable();
        for (int i = 0; i < sources.length; i++) {
            animationDrawable.addFrame(loadDrawable(sources[i]), duration);
        }
        animationDrawable.setOneShot(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(animationDrawable);
        } else {
            view.setBackgroundDrawable(animationDrawable);
        }
        animationDrawable.start();
    }

    /**
     * Sets up theme 1: a flower image that bobImage moves up and down, and three cloud images
     * moved by the 258 to 260 ticks.
     */
    private void setupS1Theme() {
        s1Flowers = (ImageView) findViewById(R.id.homecard_s1_flowers);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            s1Flowers.setBackground(loadDrawable("card_theme/anim/skin_s1/bg_wujian02.png"));
        } else {
            s1Flowers.setBackgroundDrawable(loadDrawable("card_theme/anim/skin_s1/bg_wujian02.png"));
        }
        s1Cloud1 = (ImageView) findViewById(R.id.homecard_s1_cloud1);
        s1Cloud2 = (ImageView) findViewById(R.id.homecard_s1_cloud2);
        s1Cloud3 = (ImageView) findViewById(R.id.homecard_s1_cloud3);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            s1Cloud1.setBackground(loadDrawable("card_theme/anim/skin_s1/bg_wujian03.png"));
            s1Cloud2.setBackground(loadDrawable("card_theme/anim/skin_s1/bg_wujian04.png"));
            s1Cloud3.setBackground(loadDrawable("card_theme/anim/skin_s1/bg_wujian05.png"));
        } else {
            s1Cloud1.setBackgroundDrawable(loadDrawable("card_theme/anim/skin_s1/bg_wujian03.png"));
            s1Cloud2.setBackgroundDrawable(loadDrawable("card_theme/anim/skin_s1/bg_wujian04.png"));
            s1Cloud3.setBackgroundDrawable(loadDrawable("card_theme/anim/skin_s1/bg_wujian05.png"));
        }
    }

    /**
     * Sets up theme 0: a backdrop, three fengche wheels with point overlays and dagoba bases, and
     * two clouds. One decoded bitmap or drawable is shared by every view that shows it.
     */
    private void setupDefaultTheme() {
        Bitmap bitmap = loadBitmap("card_theme/anim/skin_default/bg_wujian02.png");
        Bitmap fengcheBitmap = loadBitmap("card_theme/anim/skin_default/bg_wujian03.png");
        Bitmap pointBitmap = loadBitmap("card_theme/anim/skin_default/bg_wujian04.png");
        Bitmap cloudBitmap1 = loadBitmap("card_theme/anim/skin_default/bg_wujian05.png");
        Bitmap cloudBitmap2 = loadBitmap("card_theme/anim/skin_default/bg_wujian05.png");
        Drawable dagobaNormalDrawable = loadDrawable("card_theme/anim/skin_default/bg_wujian08.png");
        Drawable dagobaFlowersDrawable = loadDrawable("card_theme/anim/skin_default/bg_wujian10.png");
        Drawable fengcheBackDrawable = loadDrawable("card_theme/anim/skin_default/bg_wujian01.png");
        defaultBgView = (ImageView) findViewById(R.id.kidhome_card_default_bg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            defaultBgView.setBackground(fengcheBackDrawable);
        } else {
            defaultBgView.setBackgroundDrawable(fengcheBackDrawable);
        }
        for (int i = 0; i < fengcheIds.length; i++) {
            fengcheViews[i] = (ImageView) findViewById(fengcheIds[i]);
            fengchePointViews[i] = (ImageView) findViewById(fengchePointIds[i]);
            fengcheDagobaViews[i] = (ImageView) findViewById(fengcheDagobaIds[i]);
            fengchePointViews[i].setImageBitmap(pointBitmap);
            // Wheels start rotated 0, 60 and 120 degrees so they stay out of step while
            // rotateFengche turns each one by a degree per tick.
            fengcheViews[i].setRotation(i * 60);
            // The third wheel uses its own image and the flower dagoba; the first two share the
            // normal ones.
            if (i == 2) {
                fengcheViews[i].setImageBitmap(bitmap);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    fengcheDagobaViews[i].setBackground(dagobaFlowersDrawable);
                } else {
                    fengcheDagobaViews[i].setBackgroundDrawable(dagobaFlowersDrawable);
                }
            } else {
                fengcheViews[i].setImageBitmap(fengcheBitmap);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    fengcheDagobaViews[i].setBackground(dagobaNormalDrawable);
                } else {
                    fengcheDagobaViews[i].setBackgroundDrawable(dagobaNormalDrawable);
                }
            }
        }
        for (int i = 0; i < cloudIds.length; i++) {
            cloudViews[i] = (ImageView) findViewById(cloudIds[i]);
            // Starts each cloud one width left of the origin, the same point slideCloud wraps back
            // to.
            cloudViews[i].setTranslationX(-cloudViews[i].getWidth());
            if (i == 0) {
                cloudViews[i].setImageBitmap(cloudBitmap1);
            } else {
                cloudViews[i].setImageBitmap(cloudBitmap2);
            }
        }

    }

    /**
     * Reloads the app list, rebuilds every card, installs a new adapter and listeners, then
     * selects selectedIndex clamped to the last app.
     */
    private void loadCardGallery(final int selectedIndex) {
        cardWidth = (int) getResources().getDimension(R.dimen.kidhome_gallery_card_width);
        cardHeight = (int) getResources().getDimension(R.dimen.kidhome_gallery_card_height);
        AppGridUtils.getDataAndSorting(this, getDatabase().getActiveKidId());
        appInfos = HomeApplication.installedApps;

        // Only the first maxCardCount apps get cards; truncated records that some were left out.
        if (appInfos.size() > maxCardCount) {
            cardBitmaps = new Bitmap[maxCardCount];
            truncated = true;
        } else {
            cardBitmaps = new Bitmap[appInfos.size()];
            truncated = false;
        }

        for (int i = 0; i < cardBitmaps.length; i++) {
            Bitmap cardBitmap = null;
            if (appInfos.get(i).getAppIcon() == null) {
                cardBitmap = loadBitmap("card_" + appInfos.get(i).getAppIconUrl());
            } else {
                cardBitmap = loadBitmap(HomeResources.cardFramePaths[i % 5])
                        .copy(Bitmap.Config.ARGB_8888, true);
                int thumbnailWidth = cardBitmap.getWidth() / 3 * 2;
                int thumbnailHeight = cardBitmap.getHeight() / 3 * 2;
                int canvasWidth = cardBitmap.getWidth();
                int canvasHeight = cardBitmap.getHeight();
                new Canvas(cardBitmap).drawBitmap(
                        BitmapUtils.getBitmapThumbnail(
                                AppGridUtils.drawableToBitmap(appInfos.get(i).getAppIcon()), thumbnailWidth,
                                thumbnailWidth),
                        (canvasWidth - thumbnailWidth) / 2, (canvasHeight - thumbnailWidth) / 3 * 2, null);
            }


            if (appInfos.get(i).isFolder()) {
                cardBitmaps[i] = drawCardLabel(cardBitmap, FolderNameUtils.getFolderName(this,
                        appInfos.get(i).getAppName(), DefaultAccountConfig.class));
            } else {
                cardBitmaps[i] = drawCardLabel(cardBitmap, appInfos.get(i).getAppName());
            }
        }
        // A new adapter is created on every call, including the reloads from a folder choice and
        // from onEventMainThread.
        cardAdapter = new CardGalleryAdapter(this, cardBitmaps);
        cardGallery.setAdapter(cardAdapter);
        cardGallery.setOnItemClickListener(new EcoGalleryAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(EcoGalleryAdapterView<?> parent, View view, int which, long id) {
                if (soundPlayer != null) {
                    soundPlayer.playSound(R.raw.iwawa_card_click);
                }
                // which is the gallery position, matching the index into appInfos.
                launchApp(which);
            }
        });
        // After a folder choice the gallery is rebuilt with the chosen position selected, and the
        // progress indicator is hidden.
        setSelectFolderListener(new ItemClickListener2() {
            @Override
            public void onItemClick(int which) {
                loadCardGallery(which);
                hiddenProgress();
            }
        });

        // Returning true consumes the long press, so no click follows it.
        cardGallery.setOnItemLongClickListener(new EcoGalleryAdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(EcoGalleryAdapterView<?> parent, View view, int which, long id) {
                longApp(which);
                return true;
            }
        });

        cardGallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int which, long arg3) {
                if (soundPlayer != null) {
                    soundPlayer.playSound(R.raw.iwawa_card_slide);
                }
                KidHomePageCardActivity.this.selectedIndex = which;
            }

            @Override
            public void onNothingSelected(EcoGalleryAdapterView<?> arg0) {

            }
        });

        // Clamps to the last app: with 5 apps, a request for position 8 selects 4.
        int index = selectedIndex >= HomeApplication.installedApps.size() ? HomeApplication.installedApps.size() - 1
                : selectedIndex;
        cardGallery.setSelection(index);
    }

    /**
     * Decodes an asset by path. An IOException is printed and null is returned, so a missing asset
     * gives callers null.
     */
    private Bitmap loadBitmap(String path) {
        AssetManager assetManager = getResources().getAssets();
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = assetManager.open(path);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Wraps loadBitmap's result with the resources for density; a missing asset yields a drawable
     * holding a null bitmap.
     */
    private Drawable loadDrawable(String path) {
        Bitmap bitmap = loadBitmap(path);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Maps the four known background paths to theme indexes 0 to 3; any other path gives 99, which
     * no switch in this class handles.
     */
    private int themeIndex(String background) {
        return background.equals("card_theme/bg/skin_default") ? 0 : (background.equals("card_theme/bg/skin_s1") ? 1
                : (background.equals("card_theme/bg/skin_s2") ? 2
                : (background.equals("card_theme/bg/skin_s3") ? 3 : 99)));
    }


    /**
     * Scales the card to cardWidth×cardHeight, copies it into a mutable bitmap, and draws the name
     * in white bold with a black shadow, centred at half the card width and one sixth of its
     * height.
     */
    private Bitmap drawCardLabel(Bitmap bitmap, String cardName) {
        float width = getResources().getDimension(R.dimen.kidhome_gallery_card_width);
        float height = getResources().getDimension(R.dimen.kidhome_gallery_card_height);
        Bitmap cardBitmap = BitmapUtils.getBitmapThumbnail(bitmap, cardWidth, cardHeight);
        Bitmap icon = cardBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (cardBitmap.isRecycled()) {
            cardBitmap.recycle();
        }
        Canvas canvas = new Canvas(icon);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        textPaint.setShadowLayer(2.0f, 1.0f, 1.0f, getResources().getColor(R.color.black));
        float size = getResources().getDimension(R.dimen.card_text_size);
        textPaint.setTextSize(size);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        String name = cardName;
        Rect text_rect = new Rect();
        Paint textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        textPaint2.setTextSize(size);
        textPaint2.getTextBounds(name, 0, name.length(), text_rect);
        int textWidth = text_rect.width();
        // shorten names that don't fit on the card
        if (textWidth - icon.getWidth() > -47) {
            // The average glyph width estimates how many characters fit. For a 200 px icon and a
            // 20-character name 240 px wide: 12 px per character, 200/12 − 4 = 12 characters kept,
            // then "..". The branch is entered once the text comes within 47 px of the icon width.
            int textCount = textWidth / name.length();
            int leftWidth = icon.getWidth() / textCount - 4;
            // Keeps the whole name when it is shorter than the estimate, otherwise the first
            // leftWidth characters.
            int tempWidth = leftWidth - name.length() > 0 ? name.length() : leftWidth;
            name = name.substring(0, tempWidth) + "..";
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.drawText(name, ((int) (width / 2)), (int) (height / 6), textPaint);
        canvas.restore();

        return icon;
    }

    /**
     * Shows the remaining time when it is below 1440 and hides the label at or above that value.
     */
    private void updateCountdown() {
        synchronized (lock) {
            // without the time limit service the countdown stays hidden
            int countdown = 65535;
            TimeLimitService service = TimeLimitService.getInstance();
            if (service != null) {
                countdown = service.getTimeRemaining();
            }
            if (countdown < 1440) {
                // A value of 0 or less is shown as 1 and clears HomeApplication.isLocked, so a 0
                // from the service displays "1".
                if (countdown < 1) {
                    countdown = 1;
                    HomeApplication.isLocked = false;
                }
                countdownText.setText(countdown + "");
                countdownText.setVisibility(View.VISIBLE);
            } else {
                countdownText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the preference split at '/', so "a/b" gives ["a", "b"]; a missing or empty value
     * gives null.
     */
    public String[] getPackageName(String str, SharedPreferences mPreferences) {
        String preference = mPreferences.getString(str, "");
        if (preference == null || preference.length() == 0) {
            return null;
        }
        return preference.split("/");
    }

    /**
     * Lets other code play one of this screen's effects; soundPlayer must already exist, which
     * holds once onCreate has run.
     */
    public void playSound(int resId) {
        soundPlayer.playSound(resId);
    }

    @Override
    public void checkTime(boolean isAnalog) {
        updateCountdown();
    }

    /**
     * A cloud step of 1 px per tick; offset is the delay in ms before the next tick.
     */
    private void moveCloud(ImageView cloudView, int offset, int msg) {
        slideCloud(cloudView, offset, msg, 1);

    }

    /**
     * Moves the view 1 px per tick between translation 0 and 30 and reverses at either end. The
     * reversal depends on the translation landing exactly on 0 or 30, which holds while it starts
     * at a whole value and steps by 1.
     */
    private void bobImage(ImageView flowerView, int offset, int msg) {
        // The next tick is queued before the move, so the loop keeps a fixed rate.
        handler.sendEmptyMessageDelayed(msg, offset);
        float y = flowerView.getTranslationY();

        if (y == 30) {
            translationDirection = -1;
        } else if (y == 0) {
            translationDirection = 1;
        }

        flowerView.setTranslationY(y + translationDirection);
    }

    /**
     * Moves the view right by inc px per tick and wraps it to one width left of the screen once it
     * passes the right edge: with a 1280 px screen and a 200 px cloud, x 1480 jumps to −200.
     */
    private void slideCloud(ImageView cloudView, int offset, int msg, int inc) {
        handler.sendEmptyMessageDelayed(msg, offset);
        float x = cloudView.getTranslationX();
        x = x + inc;
        x = x >= screenWidth + cloudView.getWidth() ? -cloudView.getWidth() : x;
        cloudView.setTranslationX(x);
    }

    /**
     * Turns every wheel by 1 degree per tick, reposting every offset ms, and wraps the angle so it
     * stays below 360.
     */
    private void rotateFengche(int offset, int msg) {
        handler.sendEmptyMessageDelayed(msg, offset);
        float angel;
        for (int i = 0; i < fengcheIds.length; i++) {
            angel = fengcheViews[i].getRotation() + 1;
            if (angel >= 360) {
                angel -= 360;
            }
            fengcheViews[i].setRotation(angel);
        }

    }

    @Override
    public void onClick(View v) {
        // The all-apps button enters the kid all-apps area; the head plays the exit sound and
        // shows the exit confirmation; other views go to the base class.
        if (v.getId() == R.id.ibtn_kidhmoe_allapp) {
            enterArea("kid_allapps");
        } else if (v.getId() == R.id.iv_kidhome_head_layout) {
            soundPlayer.playSound(R.raw.kid_exit);
            confirmLayout.show();
            yesButton = confirmLayout.getmIvOk();
            noButton = confirmLayout.getmIvCancel();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onConfirmKidHome() {
        // Music is paused and the confirmation hidden before the base class handles the confirmed
        // exit.
        if (soundPlayer != null) {
            soundPlayer.pauseMusic();
        }
        confirmLayout.setVisibility(View.INVISIBLE);
        super.onConfirmKidHome();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Up and down, while no confirmation shows, make the gallery focusable in touch mode and
        // consume the key. Left and right, while it shows, swap the pressed state between no and
        // yes. All other keys go to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (confirmLayout.getVisibility() != View.VISIBLE) {
                    cardGallery.setFocusableInTouchMode(true);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (confirmLayout.getVisibility() == View.VISIBLE) {
                    if (noButton.isPressed()) {
                        noButton.setPressed(false);
                        yesButton.setPressed(true);
                        yesButton.requestFocus();
                    } else {
                        noButton.requestFocus();
                        noButton.setPressed(true);
                        yesButton.setPressed(false);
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
    public void onCancelKidHome() {
        // After the base cancel, focus moves from the confirmation back to the gallery and the
        // confirmation is hidden.
        super.onCancelKidHome();
        confirmLayout.setFocusable(false);
        confirmLayout.clearFocus();
        if (yesButton != null && noButton != null) {
            yesButton.setFocusable(false);
            noButton.setFocusable(false);
        }
        for (int i = 0; i < cardGallery.getChildCount(); i++) {
            cardGallery.getChildAt(i).requestFocus();
        }
        cardGallery.setFocusable(true);
        cardGallery.requestFocus();
        confirmLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the stored string, or an empty string when the key is absent.
     */
    public String getPackage(String str, SharedPreferences mPreferences) {
        return mPreferences.getString(str, "");
    }

    /**
     * Ignores fast repeated taps and positions past the end of the list. Folders open
     * KidAllAppsActivity with the index and display name; apps get an explicit MAIN intent to
     * their component carrying a launch-host extra.
     */
    private void launchApp(int which) {
        if (!UiUtils.isFastDoubleClick() && appInfos.size() > which) {
            final KidHomeAppInfo appInfo = appInfos.get(which);
            if (appInfos.get(which).isFolder()) {
                Intent intent = new Intent(this, KidAllAppsActivity.class);
                intent.putExtra("index", which);
                intent.putExtra("type", FolderNameUtils.getFolderName(this, appInfo.getAppName(),
                        DefaultAccountConfig.class));
                startActivity(intent);
            } else {
                final Intent intent2 = new Intent(Intent.ACTION_MAIN);
                // Other packages start as launcher entries in a new task; activities of this
                // package get the app name instead.
                if (!appInfo.getAppPackageName().equals(getPackageName())) {
                    // One named package also gets the kid name and the locale as language_country,
                    // such as en_US; the storage setting is added only below API 19.
                    if (appInfo.getAppPackageName().equals("com.ralnoro.iwawa.iwawadraw")) {
                        intent2.putExtra("iwawahome2.intent.extra.kid_name", kid.getName());
                        String pathStr = getDatabase().getSettingValue("key_storage");
                        if (null != pathStr && Build.VERSION.SDK_INT < 19) {
                            intent2.putExtra("iwawahome2.intent.extra.storage", pathStr);
                        }
                        intent2.putExtra("iwawahome2.intent.extra.language",
                                Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
                    }
                    intent2.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                } else {
                    // The camera activity of this package needs the CAMERA permission; without it,
                    // the permission is requested and nothing launches.
                    if (appInfo.getAppMainClassName().equals("com.ralnoro.iwawahome2.apps.CameraActivity") && !((HomeBaseActivity) currentActivity).isPermissionGranted("android.permission.CAMERA", 0)) {
                        ((HomeBaseActivity) currentActivity).requestCameraPermissions();
                        return;
                    }
                    intent2.putExtra("app_name", appInfo.getAppName());
                }
                intent2.setComponent(new ComponentName(appInfo.getAppPackageName(), appInfo.getAppMainClassName()));
                intent2.putExtra("senca.iwawastore.intent.extra.LAUNCH_HOST", "iWawaHome");
                startActivity(intent2);
                // Plays the base class transition after starting the activity.
                transitionAnimation();
            }
        }
    }

    /**
     * Binds a folder's app list to the grid through a new AppGridAdapter.
     */
    public void initiFolder(FolderAppInfoData folderAppInfoData, GridView gridView) {
        List<FolderAppInfo> list = folderAppInfoData.getInfoList();
        AppGridAdapter gridAdapter = new AppGridAdapter(list, this, 0);
        gridView.setAdapter(gridAdapter);
    }

    /**
     * Renders the view off screen at exactly width×height into its drawing cache and returns an
     * independent copy, restoring alpha, the cache flag and the cache background afterwards.
     * Returns null for a null view or when no cache is produced.
     */
    public Bitmap getViewBitmap(View view, int width, int height) {
        Bitmap bitmap = null;
        if (view != null) {
            view.clearFocus();
            view.setPressed(false);
            boolean willNotCache = view.willNotCacheDrawing();
            view.setWillNotCacheDrawing(false);
            int color = view.getDrawingCacheBackgroundColor();
            view.setDrawingCacheBackgroundColor(0);
            float alpha = view.getAlpha();
            view.setAlpha(1.0f);
            if (color != 0) {
                view.destroyDrawingCache();
            }
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
            view.buildDrawingCache();
            final Bitmap cacheBitmap = view.getDrawingCache();
            if (cacheBitmap == null) {
                Log.e("view.ProcessImageToBlur", "failed getViewBitmap(" + view + ")", new RuntimeException());
            } else {
                bitmap = Bitmap.createBitmap(cacheBitmap);
                view.setAlpha(alpha);
                view.destroyDrawingCache();
                view.setWillNotCacheDrawing(willNotCache);
                view.setDrawingCacheBackgroundColor(color);
            }
        }
        return bitmap;
    }

    /**
     * Sets the kid's circular avatar on both the normal and pressed head views, so the press
     * overlay shows the same picture.
     */
    private void refreshAvatar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ((MaskImageView) findViewById(R.id.iv_kidhome_head)).setBackground(
                    AvatarUtils.getCircleAvatarDrawable(this, kid.getAvatar()));
            ((MaskImageView) findViewById(R.id.iv_kidhome_head_pressed)).setBackground(
                    AvatarUtils.getCircleAvatarDrawable(this, kid.getAvatar()));
        } else {
            ((MaskImageView) findViewById(R.id.iv_kidhome_head)).setBackgroundDrawable(
                    AvatarUtils.getCircleAvatarDrawable(this, kid.getAvatar()));
            ((MaskImageView) findViewById(R.id.iv_kidhome_head_pressed)).setBackgroundDrawable(
                    AvatarUtils.getCircleAvatarDrawable(this, kid.getAvatar()));
        }
    }

    @Override
    public void onEventMainThread() {
        super.onEventMainThread();
        loadCardGallery(selectedIndex);
        hideRlrefresht();
    }
}
