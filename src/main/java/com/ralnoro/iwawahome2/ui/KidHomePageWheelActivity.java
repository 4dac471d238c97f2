/*
 * Runs the kid home screen as a wheel of twelve gondolas that can zoom into a horizontal gallery,
 * with each slot showing one of the active kid's apps or folders. updateDateTime, or reloadWheel
 * off the main thread, builds two twelve-entry bitmap arrays from the frame drawables, one for the
 * wheel and one for the gallery, and installs the listeners that link the wheel, the gallery and
 * the check box. Wheel slot i shows app 11 - i and gallery item i shows app i, and gallery
 * positions are kept above 12, so every jump between the two views goes through abs(11 - n) and n
 * + 12. The gallery selection is stored in selectedItemPosition once it has stayed put for 300 ms.
 * That value drives launching, key handling and the saved preference read back on start, while the
 * lifecycle methods pair up the screen receiver, the sound player and the bitmaps.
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
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.common.config.DefaultAccountConfig;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.adapters.ItemClickListener2;
import com.ralnoro.iwawahome2.adapters.WheelAdapter;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.draggridview.AppGridUtils;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.services.MyAppFilterService;
import com.ralnoro.iwawahome2.services.TimeLimitService;
import com.ralnoro.iwawahome2.ui.widget.GondolasGallery;
import com.ralnoro.iwawahome2.ui.widget.MaskImageView;
import com.ralnoro.iwawahome2.ui.widget.RoundSpinView;
import com.ralnoro.iwawahome2.utils.AvatarUtils;
import com.ralnoro.iwawahome2.utils.BitmapUtils;
import com.ralnoro.iwawahome2.utils.FolderNameUtils;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.ralnoro.iwawahome2.utils.KidPreferences;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.PreferenceUtils;
import com.ralnoro.iwawahome2.utils.SoundPlayer;
import com.ralnoro.iwawahome2.utils.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import us.feras.ecogallery.EcoGalleryAdapterView;

/**
 * Builds on HomeBaseActivity, which supplies soundPlayer, settingsButton, confirmLayout, the
 * database and the dialog callbacks used below, since none of them is declared in this class.
 */
@SuppressLint("NewApi")
public class KidHomePageWheelActivity extends HomeBaseActivity {

    private RoundSpinView       roundSpinView;
    private GondolasGallery     gondolasGallery;
    private CheckBox            gondolasCheckBox;

    /**
     * Shorter and longer side of the display in pixels; onCreate swaps them when needed, so
     * screenWidth8 is at least screenHeight8 in either orientation.
     */
    private int                 screenHeight8;
    private int                 screenWidth8;
    /**
     * Rebuilt together with the bitmap arrays, so after each rebuild the adapter and its item
     * listener are new objects.
     */
    private WheelAdapter        gondolaAdapter;
    private LinearLayout        headLayout;
    private LinearLayout        headLayoutPressed;
    private ImageButton         allAppsButton;
    /**
     * Taken from HomeApplication.installedApps on each rebuild; index i is the app drawn on
     * gallery item i and on wheel slot 11 - i.
     */
    private List<KidHomeAppInfo> appInfoList;
    /**
     * Set by onBigEnd; while true the gallery is showing and the confirm-type keys in onKeyDown
     * launch the selected app.
     */
    private boolean             spinFinished;
    /**
     * Gallery position, not an app index, and normally 12 or more; callers reduce it with % 12.
     * Zero means no position is known yet, which makes startHideBarsTimer load the saved one.
     */
    private int                 selectedItemPosition;
    /**
     * Monitor for getWeekdayText, so countdown updates from checkTime and startHideBarsTimer run
     * one at a time.
     */
    private Object[]            lock = new Object[] {};
    /**
     * Cleared while a tap-started zoom runs so the check box listener ignores the setChecked(true)
     * that the tap triggers; onBigEnd sets it again.
     */
    private boolean             selectEnabled = true;
    private TextView            countdownText;
    private Kid                 activeKid;

    /**
     * Holds the gallery; it is visible only while the wheel is zoomed in.
     */
    private RelativeLayout ecoGalleryLayout;
    // true when there are more apps than gondolas on the wheel
    private boolean tooManyApps;

    /**
     * Latest position seen by the gallery listener that reloadWheel installs; that listener's
     * settle thread compares against it.
     */
    private int lastGalleryPosition = 0;
    /**
     * Background layer views, index-aligned with gondolaBgDrawables and with the three delta
     * arrays below, so all five arrays must keep the same length of seven.
     */
    private int[] gondolaBgViewIds = {
            R.id.gondolas_bg_house1,
            R.id.gondolas_bg_trees1,
            R.id.gondolas_bg_house2,
            R.id.gondolas_bg_trees2,
            R.id.gondolas_bg_grass,
            R.id.gondolas_bg_grass2,
            R.id.gondolas_bg_zhijia
    };
    private int[] gondolaBgDrawables = {
            R.drawable.gondolas_bg_05,
            R.drawable.gondolas_bg_03,
            R.drawable.gondolas_bg_04,
            R.drawable.gondolas_bg_02,
            R.drawable.gondolas_bg_01,
            R.drawable.gondolas_bg_011,
            R.drawable.gondolas_bg_zhijia
    };
    /**
     * One frame per gondola; this length of twelve is the slot count written as 12 and 11
     * throughout the class.
     */
    private int[] frameDrawables = new int[] {
        R.drawable.ic_kuang01,  R.drawable.ic_kuang02,  R.drawable.ic_kuang03,
        R.drawable.ic_kuang04,  R.drawable.ic_kuang05,  R.drawable.ic_kuang06,
        R.drawable.ic_kuang07,  R.drawable.ic_kuang08,  R.drawable.ic_kuang09,
        R.drawable.ic_kuang10,  R.drawable.ic_kuang11,  R.drawable.ic_kuang12
    };
    /**
     * Decoded again on every rebuild and recycled in onDestroy.
     */
    private Bitmap[] frameBitmaps = new Bitmap[frameDrawables.length];
    private ImageView[] bgViews = new ImageView[gondolaBgViewIds.length];
    /**
     * Per-step changes to each background layer on every onBigProcess call, added while zooming in
     * and subtracted while zooming out. For the first layer, ten zoom-in steps move it 2 px right
     * and 2 px up and grow its scale by 0.02, and ten zoom-out steps undo exactly that.
     */
    private float[] bgTranslateXDeltas = {0.2f, -0.05f, -0.2f, 0.05f, 0f, 0f, 0f};
    private float[] bgTranslateYDeltas = {-0.2f, 0.2f, -0.2f, 0.2f, 0.5f, 0.5f, 0f};
    private float[] bgScaleDeltas = {0.002f, 0.005f, 0.002f, 0.005f, 0.007f, 0.007f, 0.1f};

    private DisplayMetrics displayMetrics4;

    /**
     * Whether the display is lit, so that onResume starts music only on a lit screen; seeded in
     * onCreate and kept current by screenReceiver.
     */
    private boolean screenOn;
    /**
     * Starts or pauses the background music as the screen turns on or off; registered in onCreate
     * and unregistered in onDestroy.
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
    /**
     * Buttons of the exit confirmation that onKeyDown switches between with the D-pad;
     * onConfirmKidHome clears them.
     */
    private View dialogYesButton, dialogNoButton;

    /**
     * Static reference to the running instance, set in onCreate. It is used as the context for
     * rebuilding and launching, and launchApp compares app packages against its package name.
     */
    public static Activity currentActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsUtils.saveHomeArea(this, HomeArea.KIDHOME.toString());
        setContentView(R.layout.activity_kid_homepage_wheel);

        currentActivity = this;

        activeKid = getDatabase().loadActiveKid();

        // Before API 16 the size comes from DisplayMetrics, and later from Display.getSize. Both
        // branches swap when needed, so an 800 by 1280 portrait screen yields screenHeight8 800
        // and screenWidth8 1280.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            displayMetrics4 = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics4);
            screenHeight8 = displayMetrics4.heightPixels;
            screenWidth8 = displayMetrics4.widthPixels;
            if (screenHeight8 > screenWidth8) {
                screenHeight8 = displayMetrics4.widthPixels;
                screenWidth8 = displayMetrics4.heightPixels;
            }
        } else {
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getSize(point);
            screenHeight8 = point.y;
            screenWidth8 = point.x;
            if (screenHeight8 > screenWidth8) {
                screenHeight8 = point.x;
                screenWidth8 = point.y;
            }
        }

        // Reads the screen state once; the receiver registered next keeps it current from then on.
        screenOn = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, intentFilter);

        // Four short effects and one background track; onStart enables and initializes the player
        // from the kid's preferences.
        soundPlayer = new SoundPlayer(this, true, true, new int[] {
                R.raw.wav_wheel_cheer, R.raw.wav_wheel_switch,
                R.raw.click, R.raw.kid_exit
        }, new int[] { R.raw.mp3_wheel_bg });

        showPermissionDialog();
    }

    /**
     * Shows no dialog. It binds the wheel, check box, gallery and background views, paints each
     * background layer, builds the wheel through updateDateTime, and logs the system navigation
     * bar flag and height when those resources exist.
     */
    private void showPermissionDialog() {
        roundSpinView = (RoundSpinView) findViewById(R.id.kidhome_rsv);
        gondolasCheckBox = (CheckBox) findViewById(R.id.kidhome_check_gondolas);
        gondolasGallery = (GondolasGallery) findViewById(R.id.kidhome_gallery_gondolas);
        ecoGalleryLayout = (RelativeLayout) findViewById(R.id.ecogallery_layout);

        for (int i = 0; i < bgViews.length; i ++) {
            bgViews[i] = (ImageView) findViewById(gondolaBgViewIds[i]);
            bgViews[i].setBackgroundResource(gondolaBgDrawables[i]);
        }

        updateDateTime();

        Resources resource =(Resources) this.getResources();
        // getIdentifier returns 0 for a missing resource, so the checks skip the log on devices
        // without these entries.
        int resourceId = resource.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId > 0) {
            Log.e("KidHomePageWheelActivity", "" + resource.getBoolean(resourceId));
        }
        resourceId = resource.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            Log.e("KidHomePageWheelActivity", "" + resource.getDimensionPixelSize(resourceId));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        startHideBarsTimer();

        boolean wheelSoundEnabled = KidPreferences.getBooleanPreference(
                currentActivity, activeKid, "wheel_sound_effect", false);
        boolean wheelMusicEnabled = KidPreferences.getBooleanPreference(
                currentActivity, activeKid, "wheel_background_music", false);
        soundPlayer.setEnable(wheelSoundEnabled, wheelMusicEnabled);
        soundPlayer.initialize();

        // HomeApplication.switches[0] requests a single rebuild of the wheel; clearing it makes
        // later starts skip the rebuild.
        if (HomeApplication.switches[0]) {
            // re-draw
            updateDateTime();

            HomeApplication.switches[0] = false;
        }
    }

    @Override
    protected void onResume() {
        launcherDefault();
        if (isAppFilterEnabled() && !HomeApplication.isInitialized)
                    MyAppFilterService.startAppFilterService(this, activeKid.getId(), false);
        super.onResume();
        Log.i("KidHomePageWheelActivity", "onResume");

        if (screenOn && soundPlayer != null)
            soundPlayer.playMusic();

        // On every resume, places the last background layer, horizontally centred, with a top
        // margin equal to the wheel's getCircle() value.
        RelativeLayout.LayoutParams childLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        childLayoutParams.setMargins(0, roundSpinView.getCircle(), 0, 0);
        childLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bgViews[bgViews.length - 1].setLayoutParams(childLayoutParams);
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("KidHomePageWheelActivity", "onPause");
        if (soundPlayer != null)
            soundPlayer.pauseMusic();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (soundPlayer != null)
            soundPlayer.release();
    }

    @Override
    protected void onDestroy() {
        roundSpinView.recycledBitmap();
        for (int i = 0; i < frameDrawables.length; i ++)
            BitmapUtils.recycledBitmap(frameBitmaps[i]);
        unregisterReceiver(screenReceiver);
        setContentView(R.layout.empty_layout);
        super.onDestroy();
    }

    @Override
    @SuppressLint("NewApi")
    protected void startHideBarsTimer() {
        super.startHideBarsTimer();
        if (HomeApplication.isStarted) {
            activeKid = getDatabase().loadActiveKid();
        }
        // Only when no selection is known, loads the saved gallery position and turns it into a
        // wheel slot. A saved 17 gives 17 % 12 = 5 and abs(11 - 5) = 6, the slot that shows the
        // same app as gallery item 5.
        if (selectedItemPosition == 0) {
            selectedItemPosition = PreferenceUtils.getInt(this, "mItemSelected",selectedItemPosition);
            int retval = Math.abs(11 - selectedItemPosition % frameDrawables.length);
            roundSpinView.setPositionOr90(retval);
        }
        allAppsButton = (ImageButton) findViewById(R.id.ibtn_kidhmoe_allapp);
        headLayout = (LinearLayout) findViewById(R.id.iv_kidhome_head_layout);
        headLayoutPressed = (LinearLayout) findViewById(R.id.iv_kidhome_head_layout_pressed);

        // The settings button stays hidden on this screen.
        settingsButton.setVisibility(View.INVISIBLE);

        TextView nameTextView = (TextView) findViewById(R.id.tv_kidhome_name);
        TextView nameTextViewPressed = (TextView) findViewById(R.id.tv_kidhome_name_pressed);

        // Caps each name at one third plus one hundredth of the longer screen side, for example
        // 426 + 12 = 438 px when that side is 1280.
        nameTextView.setMaxWidth(screenWidth8 / 3 + screenWidth8 / 100);
        nameTextView.setText(activeKid.getName());
        nameTextViewPressed.setMaxWidth(screenWidth8 / 3 + screenWidth8 / 100);
        nameTextViewPressed.setText(activeKid.getName());

        // setBackground exists from API 16 on, so older versions fall back to
        // setBackgroundDrawable; both set the same circular avatar on the normal and the pressed
        // header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ((MaskImageView) findViewById(R.id.iv_kidhome_head)).setBackground(AvatarUtils
                    .getCircleAvatarDrawable(this, activeKid.getAvatar()));
            ((MaskImageView) findViewById(R.id.iv_kidhome_head_pressed)).setBackground(AvatarUtils
                    .getCircleAvatarDrawable(this, activeKid.getAvatar()));
        }
        else {
            ((MaskImageView) findViewById(R.id.iv_kidhome_head)).setBackgroundDrawable(AvatarUtils
                    .getCircleAvatarDrawable(this, activeKid.getAvatar()));
            ((MaskImageView) findViewById(R.id.iv_kidhome_head_pressed)).setBackgroundDrawable(AvatarUtils
                    .getCircleAvatarDrawable(this, activeKid.getAvatar()));
        }
        countdownText = (TextView) findViewById(R.id.txt_countdown);

        LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams) nameTextView.getLayoutParams();
        // On this device the name's top margin and the countdown text size come from the _480
        // dimension resources.
        if (isGamedroid()) {
            textLayoutParams.topMargin = (int)getResources().getDimension(R.dimen.kid_homename_margingtop_480);
            countdownText.setTextSize(getResources().getDimension(R.dimen.kid_countdown_text_size_480));
        }

        // System click sounds are turned off because onClick plays its own sounds.
        allAppsButton.setSoundEffectsEnabled(false);
        allAppsButton.setOnClickListener(this);
        headLayout.setSoundEffectsEnabled(false);
        headLayout.setOnClickListener(this);

        // Shows the pressed copy of the header while a finger is down and hides it on release or
        // cancel. Returning false leaves the event to the click listener, so onClick still fires.
        headLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    headLayoutPressed.setVisibility(View.VISIBLE);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    headLayoutPressed.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });


        getWeekdayText();
    }


    /**
     * Rebuilds both bitmap arrays and installs every wheel, check box and gallery listener on the
     * main thread; reloadWheel does the same work in a background task. appInfoList is read from
     * HomeApplication.installedApps right after AppGridUtils.getDataAndSorting runs for the active
     * kid.
     */
    private void updateDateTime() {
        AppGridUtils.getDataAndSorting(currentActivity, getDatabase().getActiveKidId());
        appInfoList = HomeApplication.installedApps;
        // Frames are decoded fresh on each rebuild because icons are painted onto thumbnails made
        // from them.
        for (int i = 0; i < frameDrawables.length; i ++)
            frameBitmaps[i] = BitmapFactory.decodeResource(getResources(),
                    frameDrawables[i]);
        // Half the longer screen side, for example 640 for 1280; every gallery cell is a square of
        // this size.
        int gondolaHeape = (int)(screenWidth8 * 0.5);
        for (int i = 0; i < frameDrawables.length; i ++) {
            // Wheel slot i uses frame 11 - i at 200 by 200 and gallery item i uses frame i, so an
            // app gets the same frame on the wheel and in the gallery.
            wheelBitmaps[i] = BitmapUtils.getBitmapThumbnail(
                    frameBitmaps[frameBitmaps.length - i - 1], 200, 200);
            wheelIconBitmaps[i] = BitmapUtils.getBitmapThumbnail(frameBitmaps[i],
                    gondolaHeape, gondolaHeape);
            if (appInfoList != null) {
                // count is capped at 12; it is recomputed on every pass but depends only on the
                // list size.
                int count = 0;
                if (appInfoList.size() > 12){
                    count = 12;
                    tooManyApps = true;
                }else{
                    count = appInfoList.size();
                    tooManyApps=false;
                }
                // Fills wheel slots from the end. With 5 apps only i = 7 to 11 pass (12 - i <= 5),
                // drawing apps 4 down to 0, so slot i holds app 11 - i and the empty slots come
                // first; with more than 12 apps every slot gets apps 11 down to 0.
                if (tooManyApps || frameDrawables.length - i <= count) {
                    Canvas canvas = new Canvas(wheelBitmaps[i]);
                    Drawable iconDrawable = appInfoList.get(frameBitmaps.length - i - 1)
                            .getAppIcon();
                    // Without a drawable, the icon is loaded from the asset named wheel_ plus the
                    // icon url and scaled to 80 by 46 at x 60; a drawable icon is scaled to 46 by
                    // 46 at x 77. Both are centred on the 200-pixel frame, since 60 + 40 and 77 +
                    // 23 are both 100, and both sit 137 px down.
                    if (iconDrawable == null) {
                        canvas.drawBitmap(BitmapUtils.getBitmapThumbnail(getImageFromAssetsFile(
                            currentActivity, "wheel_" + appInfoList.get(frameBitmaps.length - i - 1)
                            .getAppIconUrl()), 80, 46), 60, 137, null);
                    } else {
                        // Any drawable, adaptive icons too, is painted into a bitmap.
                        Bitmap bmp = AppGridUtils.drawableToBitmap(iconDrawable);
                        canvas.drawBitmap(BitmapUtils.getBitmapThumbnail(bmp, 46, 46), 77, 137,
                                null);
                    }
                }

                // Gallery item i gets app i only if that app exists, and only the first 12 are
                // drawn. At gondolaHeape 640, a drawable icon becomes 152 by 152 at (244, 436),
                // centred since 244 + 76 = 320, and an asset icon becomes 248 by 155 at (200,
                // 435).
                if (appInfoList.size() > i && i < 12) {
                    Canvas canvas = new Canvas(wheelIconBitmaps[i]);
                    Drawable iconDrawable = appInfoList.get(i).getAppIcon();
                    if (iconDrawable == null) {
                        canvas.drawBitmap(BitmapUtils.getBitmapThumbnail(getImageFromAssetsFile(
                                currentActivity,
                                "wheel_"
                                        + appInfoList.get(i).getAppIconUrl()),
                                (int) (gondolaHeape / 2.58),
                                (int) (gondolaHeape / 4.1237)),
                                (int) (gondolaHeape / 3.2),
                                (int) (gondolaHeape / 1.471), null);
                    } else {
                        Bitmap bmp = AppGridUtils.drawableToBitmap(iconDrawable);
                        canvas.drawBitmap(
                                BitmapUtils.getBitmapThumbnail(bmp,
                                        (int) (gondolaHeape / 4.21),
                                        (int) (gondolaHeape / 4.21)),
                                (int) (gondolaHeape / 2.614),
                                (int) (gondolaHeape / 1.467), null);
                    }
                }
            }
        }

        // Hands the finished arrays to the wheel and to a new gallery adapter, and then replaces
        // every listener so that each one refers to the current adapter.
        roundSpinView.initBitmap(wheelBitmaps);
        gondolaAdapter = new WheelAdapter(currentActivity, wheelIconBitmaps);
        gondolasGallery.setAdapter(gondolaAdapter);

        roundSpinView.setOnRoundSpinViewListener(new RoundSpinView.RoundSpinListener() {

            @Override
            public void onSingleTapUp(int position) {
                selectEnabled = false;
                roundSpinView.setScaleGondolas(true, position);
                int selectPosition;

                selectPosition = Math.abs(position - 11);
                gondolasGallery.setSelection(selectPosition + frameDrawables.length);

                gondolasCheckBox.setChecked(true);
                gondolasCheckBox.setClickable(false);
                if (soundPlayer != null)
                    soundPlayer.playSound(R.raw.wav_wheel_switch);
            }
        });

        roundSpinView.setOnRoundBigListener(new RoundSpinView.RoundBigListener() {
            @Override
            public void onBigEnd(Boolean b) {
                spinFinished = b;
                if (b) {
                    roundSpinView.setVisibility(View.INVISIBLE);
                    ecoGalleryLayout.setVisibility(View.VISIBLE);
                }

                gondolasGallery.requestFocus();
                gondolasGallery.requestDisallowInterceptTouchEvent(true);

                gondolasCheckBox.setClickable(true);
                selectEnabled = true;
            }
        });

        roundSpinView.setOnRoundBigProcessListener(new RoundSpinView.RoundBigProcessListener() {
            @Override
            public void onBigProcess(Boolean b) {
                if (b) {
                    for (int i = 0; i < gondolaBgViewIds.length; i ++) {
                        setBgTransform(bgViews[i],
                                bgViews[i].getTranslationX() + bgTranslateXDeltas[i],
                                bgViews[i].getTranslationY() + bgTranslateYDeltas[i],
                                bgViews[i].getScaleX() + bgScaleDeltas[i]);
                    }
                } else {
                    for (int i = 0; i < gondolaBgViewIds.length; i ++) {
                        setBgTransform(bgViews[i],
                                bgViews[i].getTranslationX() - bgTranslateXDeltas[i],
                                bgViews[i].getTranslationY() - bgTranslateYDeltas[i],
                                bgViews[i].getScaleX() - bgScaleDeltas[i]);
                    }
                }
            }
        });

        gondolasCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked && roundSpinView.zoomedIn) {
                    int change = Math.abs(11- gondolasGallery.getSelectedItemPosition() % frameDrawables.length);
                    roundSpinView.setPositionOr90(change);
                    roundSpinView.setScaleGondolas(false, 0);
                    ecoGalleryLayout.setVisibility(View.INVISIBLE);
                    roundSpinView.setVisibility(View.VISIBLE);
                    gondolasCheckBox.setClickable(false);
                }else {
                    if (!selectEnabled)
                        return;

                    // setSelectScaleGondolas returns the zoomed wheel slot, which is mapped to the
                    // gallery the same way a tap is.
                    int position = Math.abs(roundSpinView.setSelectScaleGondolas(true) - 11);
                    gondolasGallery.setSelection(position + frameDrawables.length);
                    gondolasCheckBox.setClickable(false);
                }

                if (soundPlayer != null)
                    soundPlayer.playSound(R.raw.wav_wheel_switch);
            }
        });

        // Waits for the gallery to settle. Each selection records pendingPosition and starts a
        // thread that sleeps 300 ms; only if no newer selection arrived by then does the thread
        // post to the handler, which stores the gallery's selected position once for each settled
        // position.
        gondolasGallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {

            // Starts at -1 so that the first settled position is always stored.
            private int lastHandled = -1;
            private int pendingPosition = 0;

            @Override
            public void onNothingSelected(EcoGalleryAdapterView<?> parent) {

            }

            @SuppressLint("NewApi")
            @Override
            public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position,
                    long id) {
                // Gives focus, including focus in touch mode, to the gallery child at index
                // position % 12 when that child exists.
                if (gondolasGallery.getChildAt(position % 12) != null) {
                    gondolasGallery.getChildAt(position % 12).requestFocus();
                    gondolasGallery.getChildAt(position % 12).setFocusableInTouchMode(true);
                }

                pendingPosition = position;

                // Created inside a main-thread callback, so it is bound to the main looper and
                // handleMessage reads the gallery on the UI thread.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        // the selection stayed put for 300 ms: remember it
                        if (lastHandled != pendingPosition) {
                            lastHandled = pendingPosition;
                            selectedItemPosition = gondolasGallery.getSelectedItemPosition();
                        }
                    }
                };

                final Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // The position is captured when the thread starts, so a newer selection
                        // during the sleep makes the comparison fail and this thread posts
                        // nothing.
                        int currentPosition = pendingPosition;

                        try {
                            sleep(300);
                            if (currentPosition == pendingPosition)
                                handler.sendEmptyMessage(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // Positions up to 12 are moved up by 12 without starting a thread, so 5 becomes
                // 17. That setSelection calls this listener again, which then starts the wait, so
                // stored positions stay above 12.
                if (position <= frameDrawables.length)
                    gondolasGallery.setSelection(frameDrawables.length + position);
                else
                    thread.start();

            }
        });

        gondolaAdapter.setOnGondolaItemListener(new WheelAdapter.GondolaItemListener() {
            @Override
            public void onSelect(int position) {
                if (selectedItemPosition != position) {
                    // Use selection move by key event
                    if (selectedItemPosition - position > 0)
                        gondolasGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
                    else
                        gondolasGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                } else {
                    position = Math.abs(position % frameDrawables.length);
                    launchApp(position);
                }
            }

            @Override
            public void onlong(int position) {
                // Reduces the gallery position to an app index and passes it to longApp only when
                // that app exists.
                position = position % 12;
                if (appInfoList.size() > position)
                    longApp(position);
            }
        });
        // After a folder choice the wheel is rebuilt in the background and the gallery moves to
        // the chosen position.
        setSelectFolderListener(new ItemClickListener2() {
            @Override
            public void onItemClick(int position) {
                reloadWheel(position);
            }
        });
        // Moves the gallery to the app index of the last launch; the selection listener lifts the
        // value above 12 when needed, and saved starts at 0.
        gondolasGallery.setSelection(saved);
    }

    /**
     * Scales evenly on both axes. The values are absolute, so callers pass the current value plus
     * or minus a delta.
     */
    private void setBgTransform(ImageView bgImage, float x, float y, float s) {
        bgImage.setTranslationX(x);
        bgImage.setTranslationY(y);
        bgImage.setScaleX(s);
        bgImage.setScaleY(s);
    }

    /**
     * Updates the time-limit countdown. Without a TimeLimitService the value stays 65535 and the
     * countdown is hidden; any value below 1440 is shown, with zero or less raised to 1 and
     * HomeApplication.isLocked cleared, so the text never reads 0.
     */
    private void getWeekdayText() {
        synchronized (lock) {
            int timeLeft = 65535;
            TimeLimitService tl = TimeLimitService.getInstance();
            if (tl != null) {
                timeLeft = tl.getTimeRemaining();
            }

            if (timeLeft < 1440) {
                if (timeLeft < 1) {
                    timeLeft = 1;
                    HomeApplication.isLocked = false;
                }
                countdownText.setText(String.valueOf(timeLeft));
                countdownText.setVisibility(View.VISIBLE);
            } else {
                countdownText.setVisibility(View.GONE);
            }
        }
    }

    @SuppressWarnings("static-access")
    public String[] getPackageName(String key, SharedPreferences sp) {
        String appName = sp.getString(key, "");
        if (appName == null || appName.length() == 0)
            return null;
        return appName.split("/");
    }

    /**
     * Passes straight through to soundPlayer, which must already exist.
     */
    public void playSound(int sound_finished) {
        soundPlayer.playSound(sound_finished);
    }

    @Override
    public void checkTime(boolean forreadboot) {
        getWeekdayText();
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.ibtn_kidhmoe_allapp) {
            openPage("kid_allapps");
        } else if (viewId == R.id.iv_kidhome_head_layout) {
            soundPlayer.playSound(R.raw.kid_exit);
            confirmLayout.show();
            dialogYesButton = confirmLayout.getmIvOk();
            dialogNoButton = confirmLayout.getmIvCancel();
        }  else
            super.onClick(view);
    }

    @Override
    public void onConfirmKidHome() {
        if (soundPlayer != null)
            soundPlayer.pauseMusic();
        if (PrefsUtils.loadBooleanData(this, "pref_kid_exit_hint", false))
            PrefsUtils.saveBooleanData(this, "pref_kid_exit_hint", false);
        confirmLayout.setVisibility(View.INVISIBLE);
        dialogYesButton = null;
        dialogNoButton = null;
        super.onConfirmKidHome();
    }

    @Override
    public void onCancelKidHome() {
        // Removes focus from the dialog as well as hiding it, so it holds no focus once it is
        // invisible.
        super.onCancelKidHome();
        confirmLayout.setFocusable(false);
        confirmLayout.clearFocus();
        confirmLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_START:
                if (spinFinished) {
                    // Reduces the stored gallery position to the app index, for example 17 to 5.
                    launchApp(selectedItemPosition % 12);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (confirmLayout.getVisibility() == View.VISIBLE){
                    if (dialogNoButton.isPressed()){
                        dialogNoButton.setPressed(false);
                        dialogYesButton.setPressed(true);
                        dialogYesButton.requestFocus();
                    } else {
                        dialogNoButton.requestFocus();
                        dialogNoButton.setPressed(true);
                        dialogYesButton.setPressed(false);
                    }
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Loads a bitmap from the app's assets
    public Bitmap getImageFromAssetsFile(Context context, String url) {
        Bitmap image = null;
        AssetManager am = context.getResources().getAssets();
        InputStream is;

        try {
            is = am.open(url);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A missing asset draws as an empty icon.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        return Bitmap.createScaledBitmap(image, imageWidth, imageHeight, false);
    }

    private void launchApp(int position) {
        // Ignores rapid repeat taps and indices beyond the list. It records the index in saved and
        // the gallery position in the mItemSelected preference, which startHideBarsTimer reads
        // back. Folders open KidAllAppsActivity with the index and the folder name, and apps are
        // started by explicit component.
        if (!UiUtils.isFastDoubleClick()) {
            if (appInfoList != null && appInfoList.size() > position) {
                saved = position;

                KidHomeAppInfo appInfo = appInfoList.get(position);

                PreferenceUtils.saveInt(currentActivity, "mItemSelected",
                        selectedItemPosition);

                if (appInfo.isFolder()) {
                    Intent intent = new Intent(currentActivity, KidAllAppsActivity.class);
                    intent.putExtra("index", position);
                    intent.putExtra("type", FolderNameUtils.getFolderName(this, appInfo.getAppName(),
                            DefaultAccountConfig.class));
                    startActivity(intent);
                } else {
                    Intent appIntent = new Intent(Intent.ACTION_MAIN);
                    // Apps from other packages start as launcher entries in a new task. One named
                    // package also receives the kid name, the language as language_COUNTRY such as
                    // en_US, and, below API 19, the storage setting when one is stored.
                    if (!appInfo.getAppPackageName().equals(
                            KidHomePageWheelActivity.currentActivity.getPackageName())) {
                        if (appInfo.getAppPackageName().equals("com.ralnoro.iwawa.iwawadraw")) {
                            appIntent.putExtra("iwawahome2.intent.extra.kid_name", activeKid.getName());
                            String storagePath = getDatabase().getSettingValue(
                                    "key_storage");
                            if (storagePath != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                appIntent.putExtra("iwawahome2.intent.extra.storage", storagePath);
                            }
                            String currentLanguage = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
                            appIntent.putExtra("iwawahome2.intent.extra.language", currentLanguage);
                        }
                        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                | Intent.FLAG_ACTIVITY_NEW_TASK);

                    } else {
                        // Activities inside this application get the app_name extra. The camera
                        // activity first needs the CAMERA permission; if it is missing, the
                        // permission is requested and nothing launches.
                        if (appInfo.getAppMainClassName().equals("com.ralnoro.iwawahome2.apps.CameraActivity")) {
                            if (!((HomeBaseActivity) currentActivity).isPermissionGranted("android.permission.CAMERA", 0)) {
                                ((HomeBaseActivity) currentActivity).requestCameraPermissions();
                                return;
                            }
                        }
                        appIntent.putExtra("app_name", appInfo.getAppName());
                    }
                    appIntent.setComponent(new ComponentName(appInfo.getAppPackageName(),
                            appInfo.getAppMainClassName()));
                    // Every launch carries the host extra, whichever branch built the intent.
                    appIntent.putExtra("senca.iwawastore.intent.extra.LAUNCH_HOST", "iWawaHome");
                    startActivity(appIntent);
                    transitionAnimation();
                }
            }
        }
    }

    /**
     * Renders a view at exactly width by height into a new bitmap through the drawing cache. Focus
     * and pressed state are cleared, and the cache flag, cache background colour and alpha are
     * forced to usable values and then restored after the copy. Returns null for a null view, and
     * logs and returns null when no cache is produced.
     */
    public Bitmap getViewBitmap(View v, int width, int height) {
        Bitmap bitmap = null;
        if (v != null) {
            v.clearFocus();
            v.setPressed(false);
            boolean willNotCache = v.willNotCacheDrawing();
            v.setWillNotCacheDrawing(false);

            int color = v.getDrawingCacheBackgroundColor();
            v.setDrawingCacheBackgroundColor(0);

            float alpha = v.getAlpha();
            v.setAlpha(1.0f);

            // A cache built with a nonzero background colour is destroyed so that
            // buildDrawingCache makes a new one on the transparent colour set above.
            if (color != 0)
                v.destroyDrawingCache();

            v.measure(
                    View.MeasureSpec.makeMeasureSpec(width,
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height,
                            View.MeasureSpec.EXACTLY));
            v.layout(0, 0, width, height);
            v.buildDrawingCache();
            Bitmap cacheBitmap = v.getDrawingCache();
            if (cacheBitmap == null) {
                Log.e("view.ProcessImageToBlur", new StringBuilder()
                        .append("failed getViewBitmap(").append(v).append(")")
                        .toString(), new RuntimeException());
                return null;
            }
            // Copies the cache bitmap because destroyDrawingCache below discards the original.
            bitmap = Bitmap.createBitmap(cacheBitmap);

            v.setAlpha(alpha);

            v.destroyDrawingCache();
            v.setWillNotCacheDrawing(willNotCache);
            v.setDrawingCacheBackgroundColor(color);
        }
        return bitmap;
    }
    /**
     * Repeats updateDateTime in an AsyncTask. loadInBackground decodes the frames and draws the
     * icons off the main thread, and applyWheelData, called from onPostExecute on the main thread,
     * installs the arrays and listeners, hides the progress indicator and selects position in the
     * gallery.
     */
    private void reloadWheel(final int position) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                loadInBackground(params);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                applyWheelData(aVoid);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            // Follows the same layout rules as updateDateTime: wheel slot i holds app 11 - i,
            // gallery item i holds app i, and only the first twelve apps are drawn. It writes
            // appInfoList, tooManyApps and the shared bitmap arrays, which applyWheelData then
            // reads.
            protected Void loadInBackground(Void... params) {

                AppGridUtils.getDataAndSorting(currentActivity, getDatabase().getActiveKidId());
                appInfoList = HomeApplication.installedApps;
                for (int i = 0; i < frameDrawables.length; i++)
                    frameBitmaps[i] = BitmapFactory.decodeResource(getResources(),
                            frameDrawables[i]);
                int gondolaHeape = (int)(screenWidth8 * 0.5);
                for (int i = 0; i < frameDrawables.length; i ++) {
                    wheelBitmaps[i] = BitmapUtils.getBitmapThumbnail(
                            frameBitmaps[frameBitmaps.length - i - 1], 200, 200);
                    wheelIconBitmaps[i] = BitmapUtils.getBitmapThumbnail(frameBitmaps[i],
                            gondolaHeape, gondolaHeape);
                    if (appInfoList != null) {
                        int count = 0;
                        if (appInfoList.size() > 12){
                            count = 12;
                            tooManyApps = true;
                        }else{
                            count = appInfoList.size();
                            tooManyApps=false;
                        }
                        if (tooManyApps || frameDrawables.length - i <= count) {
                            Canvas canvas = new Canvas(wheelBitmaps[i]);
                            Drawable iconDrawable = appInfoList.get(frameBitmaps.length - i - 1)
                                    .getAppIcon();
                            if (iconDrawable == null) {
                                canvas.drawBitmap(BitmapUtils.getBitmapThumbnail(getImageFromAssetsFile(
                                        currentActivity, "wheel_" + appInfoList.get(frameBitmaps.length - i - 1)
                                                .getAppIconUrl()), 80, 46), 60, 137, null);
                            } else {
                                Bitmap bmp = AppGridUtils.drawableToBitmap(iconDrawable);
                                canvas.drawBitmap(BitmapUtils.getBitmapThumbnail(bmp, 46, 46), 77, 137,
                                        null);
                            }
                        }

                        if (appInfoList.size() > i && i < 12) {
                            Canvas canvas = new Canvas(wheelIconBitmaps[i]);
                            Drawable iconDrawable = appInfoList.get(i).getAppIcon();
                            if (iconDrawable == null) {
                                canvas.drawBitmap(BitmapUtils.getBitmapThumbnail(getImageFromAssetsFile(
                                        currentActivity,
                                        "wheel_"
                                                + appInfoList.get(i).getAppIconUrl()),
                                        (int) (gondolaHeape / 2.58),
                                        (int) (gondolaHeape / 4.1237)),
                                        (int) (gondolaHeape / 3.2),
                                        (int) (gondolaHeape / 1.471), null);
                            } else {
                                Bitmap bmp = AppGridUtils.drawableToBitmap(iconDrawable);
                                canvas.drawBitmap(
                                        BitmapUtils.getBitmapThumbnail(bmp,
                                                (int) (gondolaHeape / 4.21),
                                                (int) (gondolaHeape / 4.21)),
                                        (int) (gondolaHeape / 2.614),
                                        (int) (gondolaHeape / 1.467), null);
                            }
                        }
                    }
                }
                return null;
            }

            // Touches views, so it must run on the main thread; being called from onPostExecute
            // ensures that.
            protected void applyWheelData(Void data) {
                super.onPostExecute(data);
                roundSpinView.initBitmap(wheelBitmaps);
                gondolaAdapter = new WheelAdapter(currentActivity,
                        wheelIconBitmaps);
                gondolasGallery.setAdapter(gondolaAdapter);
                roundSpinView
                        .setOnRoundSpinViewListener(new RoundSpinView.RoundSpinListener() {

                            @Override
                            public void onSingleTapUp(int position) {
                                selectEnabled = false;
                                roundSpinView.setScaleGondolas(true, position);
                                int selectPosition;

                                selectPosition = Math.abs(position - 11);
                                gondolasGallery.setSelection(selectPosition + frameDrawables.length);

                                gondolasCheckBox.setChecked(true);
                                gondolasCheckBox.setClickable(false);
                                if (soundPlayer != null)
                                    soundPlayer.playSound(R.raw.wav_wheel_switch);
                            }
                        });

                roundSpinView.setOnRoundBigListener(new RoundSpinView.RoundBigListener() {
                    @Override
                    public void onBigEnd(Boolean b) {
                        spinFinished = b;
                        if (b) {
                            roundSpinView.setVisibility(View.INVISIBLE);
                            ecoGalleryLayout.setVisibility(View.VISIBLE);
                        }

                        gondolasGallery.requestFocus();
                        gondolasGallery.requestDisallowInterceptTouchEvent(true);

                        gondolasCheckBox.setClickable(true);
                        selectEnabled = true;
                    }
                });

                roundSpinView.setOnRoundBigProcessListener(new RoundSpinView.RoundBigProcessListener() {
                    @Override
                    public void onBigProcess(Boolean b) {
                        if (b) {
                            for (int i = 0; i < gondolaBgViewIds.length; i ++) {
                                setBgTransform(bgViews[i],
                                        bgViews[i].getTranslationX() + bgTranslateXDeltas[i],
                                        bgViews[i].getTranslationY() + bgTranslateYDeltas[i],
                                        bgViews[i].getScaleX() + bgScaleDeltas[i]);
                            }
                        } else {
                            for (int i = 0; i < gondolaBgViewIds.length; i ++) {
                                setBgTransform(bgViews[i],
                                        bgViews[i].getTranslationX() - bgTranslateXDeltas[i],
                                        bgViews[i].getTranslationY() - bgTranslateYDeltas[i],
                                        bgViews[i].getScaleX() - bgScaleDeltas[i]);
                            }
                        }
                    }
                });

                gondolasCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isChecked && roundSpinView.zoomedIn) {
                            int change = Math.abs(11- gondolasGallery.getSelectedItemPosition() % frameDrawables.length);
                            roundSpinView.setPositionOr90(change);
                            roundSpinView.setScaleGondolas(false, 0);
                            ecoGalleryLayout.setVisibility(View.INVISIBLE);
                            roundSpinView.setVisibility(View.VISIBLE);
                            gondolasCheckBox.setClickable(false);
                        }else {
                            if (!selectEnabled)
                                return;

                            int position = Math.abs(roundSpinView.setSelectScaleGondolas(true) - 11);
                            gondolasGallery.setSelection(position + frameDrawables.length);
                            gondolasCheckBox.setClickable(false);
                        }

                        if (soundPlayer != null)
                            soundPlayer.playSound(R.raw.wav_wheel_switch);
                    }
                });

                // Same settle logic as the listener in updateDateTime, except that the latest
                // position lives in the activity field lastGalleryPosition instead of in the
                // listener.
                gondolasGallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {

                    private int lastHandled = -1;

                    @Override
                    public void onNothingSelected(EcoGalleryAdapterView<?> parent) {

                    }

                    @SuppressLint("NewApi")
                    @Override
                    public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position,
                                               long id) {
                        if (gondolasGallery.getChildAt(position % 12) != null) {
                            gondolasGallery.getChildAt(position % 12).requestFocus();
                            gondolasGallery.getChildAt(position % 12).setFocusableInTouchMode(true);
                        }

                        lastGalleryPosition = position;

                        final Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message message) {
                                // the selection stayed put for 300 ms: remember it
                                if (lastHandled != lastGalleryPosition) {
                                    lastHandled = lastGalleryPosition;
                                    selectedItemPosition = gondolasGallery.getSelectedItemPosition();
                                }
                            }
                        };

                        final Thread thread = new Thread() {
                            @Override
                            public void run() {
                                int lastPosition = lastGalleryPosition;

                                try {
                                    sleep(300);
                                    if (lastPosition == lastGalleryPosition)
                                        handler.sendEmptyMessage(0);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        if (position <= frameDrawables.length)
                            gondolasGallery.setSelection(frameDrawables.length + position);
                        else
                            thread.start();

                    }
                });

                gondolaAdapter.setOnGondolaItemListener(new WheelAdapter.GondolaItemListener() {
                    @Override
                    public void onSelect(int position) {
                        if (selectedItemPosition != position) {
                            // Use selection move by key event
                            if (selectedItemPosition - position > 0)
                                gondolasGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
                            else
                                gondolasGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                        } else {
                            position = Math.abs(position % frameDrawables.length);
                            launchApp(position);
                        }
                    }

                    @Override
                    public void onlong(int position) {
                        position = position % 12;
                        // Checks HomeApplication.installedApps, the same list that appInfoList was
                        // taken from during the rebuild.
                        if (HomeApplication.installedApps.size() > position)
                            longApp(position);
                    }
                });
                setSelectFolderListener(new ItemClickListener2() {
                    @Override
                    public void onItemClick(int position) {
                        reloadWheel(position);
                    }
                });
                // Hides the progress indicator only after the new adapter and listeners are in
                // place, then selects the position that the folder listener passed in.
                hiddenProgress();
                gondolasGallery.setSelection(position);
            }

        }.execute();
    }

    /**
     * Shared output of updateDateTime and reloadWheel: wheelBitmaps feeds the wheel through
     * initBitmap and wheelIconBitmaps feeds the gallery adapter, and each rebuild replaces every
     * entry.
     */
    Bitmap[] wheelBitmaps = new Bitmap[frameDrawables.length];
    Bitmap[] wheelIconBitmaps = new Bitmap[frameDrawables.length];

    @SuppressLint("NewApi")
    @Override
    public void onEventMainThread() {
        super.onEventMainThread();
        updateDateTime();
        hideRlrefresht();
    }

    /**
     * App index of the last launch; the gallery is moved to it after each updateDateTime rebuild,
     * so the wheel comes back on that app.
     */
    private int saved = 0;
}
