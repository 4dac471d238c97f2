/*
 * Runs the app's first screen. It shows a splash image and, once isStorageAndPhone() holds,
 * registers online if needed, creates first-run data and schedules routing after a delay. An
 * interstitial ad may take over that step: when the ad loads, the pending message is cancelled and
 * routing waits for the ad to close. Routing opens the home page or the kid login page when kids
 * exist. Otherwise it swaps in a form whose save inserts the first kid, seeds its data and apps,
 * and moves on to app retrieval.
 */
package com.ralnoro.iwawahome2.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.permission.PermissionCallback;
import com.permission.PermissionHelper;
import com.ralnoro.iwawa.common.config.DefaultAccountConfig;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.beans.IconItem;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.ScreenOrientationConfig;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.AppCategory;
import com.ralnoro.iwawahome2.enums.Gender;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.enums.PasswordType;
import com.ralnoro.iwawahome2.enums.TimeLimitMode;
import com.ralnoro.iwawahome2.enums.WebAccessMode;
import com.ralnoro.iwawahome2.ui.widget.BirthdayDialog;
import com.ralnoro.iwawahome2.ui.widget.CircleImageView;
import com.ralnoro.iwawahome2.ui.widget.ToastHelper;
import com.ralnoro.iwawahome2.utils.AvatarPicker;
import com.ralnoro.iwawahome2.utils.AvatarUtils;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.ralnoro.iwawahome2.utils.IdentificationGenerator;
import com.ralnoro.iwawahome2.utils.KidHomeUtils;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.PurchaseManager;
import com.ralnoro.iwawahome2.utils.TimeLimitUtils;
import com.ralnoro.iwawahome2.utils.UiUtils;
import com.ralnoro.iwawahome2.utils.billing.BillingInventory;
import com.ralnoro.iwawahome2.utils.billing.BillingPurchase;
import com.ralnoro.iwawahome2.utils.billing.BillingResult;
import com.ralnoro.registerlib.ConfigReader;
import com.ralnoro.registerlib.RegisterClient;
import com.ralnoro.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Splash entry activity: creates the first kid account if none exists,
 * otherwise routes to the home page or the kid login page.
 */
public class WelcomeActivity extends AdSupportActivity implements View.OnClickListener, PurchaseManager.PurchaseCallback {
    private static final String TAG = WelcomeActivity.class.getSimpleName();

    /**
     * Delay in milliseconds between the splash becoming visible and routeAfterSplash(), so the
     * splash shows for three seconds unless an ad takes over.
     */
    private static final int SPLASH_DELAY = 3000;

    private static final int MSG_START_NEXT = 1;
    private static final int DIALOG_BIRTHDAY_ID = 1;

    private RadioButton boyRadio;
    private RadioButton girlRadio;
    private ImageView cameraButton;
    private CircleImageView avatarView;
    private EditText nameEdit;
    private TextView birthdayView;
    
    /**
     * Set once a photo avatar is chosen; after that, gender changes keep the photo instead of
     * switching to the default boy or girl avatar.
     */
    private boolean avatarChanged;
    
    /**
     * Built by buildHomeItems() for the newly created kid and stored as that kid's default apps.
     */
    private List<AppInfo> homeItems;
    private Kid kid;

    /**
     * Also keeps startPermissions from scheduling the splash step again on later resumes.
     */
    private boolean splashDone;// if splash done, won't change background

    private InterstitialAd interstitialAd;

    /**
     * True while the interstitial is on screen.
     */
    private boolean adShowing;

    private PurchaseManager billingHelper;
    private ImageView splashView;

    /**
     * Boot logo image paths per orientation, read from the configuration XML; null means the
     * bundled splash drawable is used.
     */
    private ScreenOrientationConfig bootLogo;

    @Override
    public void onClick(View view) {
        int i = view.getId();
        // The field's current text goes to the dialog in a bundle, so the picker opens on the date
        // already shown.
        if (i == R.id.et_birthdays) {
            Bundle bundle = new Bundle();
            String birthday = ((EditText) view).getText().toString();
            bundle.putString(WelcomeActivity.KEY_BIRTHDAY, birthday);
            showDialog(DIALOG_BIRTHDAY_ID, bundle);

        } else if (i == R.id.bt_save) {
            // A second tap in quick succession is ignored, so the save path does not run twice.
            if (UiUtils.isFastDoubleClick()) {
                return;
            }

            showPermissionDialog();
        } else if (i == R.id.iv_photographic) {
            requestCameraPermissions();
        } else if (i == R.id.rbtn_boy) {
            selectGender(Gender.BOY.toString());

        } else if (i == R.id.rbtn_girl) {
            selectGender(Gender.GIRL.toString());
        }
    }

    /**
     * Saves the new kid. A blank name only shows a toast. Otherwise the kid is inserted and made
     * active, and its id is stored back on the object before buildHomeItems, which reads
     * kid.getId() for each item's access status. The default data, whitelist and app list are then
     * written under that id.
     */
    private void showPermissionDialog() {
        String name = nameEdit.getText().toString().trim();
        if (name == null || "".equals(name)) {
            ToastHelper.showText(this, R.string.kid_name_cannot_be_empty, Toast.LENGTH_SHORT);
        } else {
            kid.setName(name);
            String id = getDatabase().insertKid(kid);
            getDatabase().setActiveKid(id);
            kid.setId(id);
            KidHomeUtils.createIwawaDefaultApp(this, R.xml.configuration, DefaultAccountConfig.class);
            buildHomeItems();
            KidHomeUtils.addKidDefaultData(this, getDatabase(), R.xml.configuration, id, kid.getName());
            KidHomeUtils.createDefaultWhitelist(this, getDatabase(), R.xml.configuration, id, AccessStatus.ENABLE.toString());
            // Raises the same flag that createDefaultData() checks, so its first-run work is
            // skipped from now on.
            PrefsUtils.saveCreatedDefaultData(this, "TRUE");
            //重新保存内容集合
            getDatabase().insertAppsDefault(id, AccessStatus.ENABLE.toString(), homeItems);
            // Leaves for the app retrieval page once the kid and its data exist.
            retrieveApps();
        }
    }

    /**
     * Default avatars are "0" for a boy and "1" for a girl. They are applied only while no photo
     * has been picked, but the gender is always updated.
     */
    private void selectGender(String gender) {
        if (gender.equals(Gender.BOY.toString())) {
            if (!avatarChanged) {
                avatarView.setImageBitmap(AvatarUtils.getAvatar(WelcomeActivity.this,
                        "0"));
                kid.setAvatar("0");
            }
            kid.setGender(Gender.BOY.toString());

        } else {
            if (!avatarChanged) {
                avatarView.setImageBitmap(AvatarUtils.getAvatar(WelcomeActivity.this,
                        "1"));
                kid.setAvatar("1");
            }
            kid.setGender(Gender.GIRL.toString());
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        splashView = (ImageView) findViewById(R.id.iv_splash_screen);
        // The boot logo has to be loaded before setSplashIcon, which chooses between it and the
        // bundled drawable.
        bootLogo = KidHomeUtils.getbootLogoImageFile(this, R.xml.configuration);
        setSplashIcon();

        TextView tv = (TextView) findViewById(R.id.txt_version);
        // Shows "v" followed by versionName; any failure in the package lookup shows a fixed
        // fallback label instead.
        try {
            tv.setText("v" + getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            tv.setText("Test Version");
        }

        intNewVersion();

        if (hasTelephony() && isInstallationIwawaCall()){
            startCallingService();
        }

        // The billing helper is created only when ads are on and the register configuration is not
        // valid; onDestroy disposes of it.
        if (!adFree && !ConfigReader.isRegisterConfigValid()) {
            billingHelper = new PurchaseManager(this);
            billingHelper.setOnPurchaseListener(this);
        }

        // The ad is requested here only if the check already holds at creation; a later resume
        // that passes it does not request one.
        if (isStorageAndPhone()) {
            showSplashAd();
        }

        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume. splashDone stops it from scheduling the splash step again once
        // routing has happened.
        startPermissions();
        // The radio buttons exist only after the create-account form is bound, so they are null on
        // the splash layout.
        if (boyRadio != null) {
            boyRadio.setText(getResources().getString(R.string.boy));
        }

        if (girlRadio != null) {
            girlRadio.setText(getResources().getString(R.string.girl));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While the ad is showing, the listener is kept so that onAdClosed can still route onward.
        if (interstitialAd != null && !adShowing) {
            // Remove ad listener to avoid show ad.
            interstitialAd.setAdListener(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Picks the boot logo image for the new orientation.
        setSplashIcon();
    }


    @Override
    public void onSetupFinished(BillingResult result) {

    }

    @Override
    public void onQueryInventoryFinished(BillingInventory inventory) {

    }

    @Override
    public void onFindPurchase(BillingPurchase purchase) {
        // A found purchase of this SKU turns ads off; onNotFindPurchase turns them back on for the
        // same SKU. Only ad checks made after the callback see the change.
        if (purchase != null && "iwawahome.no_more_ads".equals(purchase.getSku())) {
            adFree = true;
        }
    }

    @Override
    public void onNotFindPurchase(BillingPurchase purchase) {
        if (purchase != null && "iwawahome.no_more_ads".equals(purchase.getSku())) {
            adFree = false;
        }
    }

    @Override
    public void onPurchaseFinished(BillingResult result, BillingPurchase purchase) {

    }

    /**
     * Routes when the delayed MSG_START_NEXT arrives; onAdLoaded removes that message, so the ad's
     * close does the routing instead.
     */
    private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_NEXT:
                    routeAfterSplash();
                    break;
                default:
                    super.handleMessage(msg);

            }
        }
    };
    
    private void bindViews() {
        boyRadio = (RadioButton) findViewById(R.id.rbtn_boy);
        girlRadio = (RadioButton) findViewById(R.id.rbtn_girl);
        cameraButton = (ImageView) findViewById(R.id.iv_photographic);
        avatarView = (CircleImageView) findViewById(R.id.iv_head_portrait);
        nameEdit = (EditText) findViewById(R.id.et_name);
        birthdayView = (TextView) findViewById(R.id.et_birthdays);
        Button saveBtn = (Button) findViewById(R.id.bt_save);

        boyRadio.setOnClickListener(this);
        girlRadio.setOnClickListener(this);
        birthdayView.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
    }

    /**
     * Requests an interstitial only when ads are on, the network is connected and the register
     * configuration is not valid. If the ad loads before the splash delay ends and ads are still
     * on, the timed step is cancelled and the ad is shown; closing it routes onward. If the delay
     * ends first, routeAfterSplash drops the listener, so a late load is never shown.
     */
    private void showSplashAd() {
        if (!adFree && NetworkUtils.isConnect(getApplicationContext())
                && !ConfigReader.isRegisterConfigValid()) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.splash_screen_interstitial_ad_unit_id));

            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    if (!adFree) {
                        // clear all messages.
                        splashHandler.removeMessages(MSG_START_NEXT);

                        adShowing = true;

                        interstitialAd.show();
                    }
                }

                @Override
                public void onAdClosed() {
                    adShowing = false;

                    routeAfterSplash();
                }

            });

            // The emulator and a fixed list of device ids are registered as test devices for this
            // request.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .addTestDevice("9C52050EC478D6ED1BE397850D10B962")
                    .addTestDevice("491C94BB65E6AE99376D22FEDDED350A")
                    .addTestDevice("4603102319783EDF98E24B48DE96E886")
                    .addTestDevice("28A7386486FE0243E150101F4ADEDDEB")
                    .addTestDevice("B971FDB77561C2EC81688518BB5FFC2B")
                    .addTestDevice("F664354C22D174EE918D2453F17A835C")
                    .addTestDevice("FF5FD8E7018C6A2A2580BC41CCC323FC")
                    .addTestDevice("840508054086679944B89909BA80E459")
                    .addTestDevice("7AE573F5653CED37F681565FDC6B1D35")
                    .addTestDevice("23826C0ADC0F1E4A1648DCC88F1AA596").build();

            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Reached from the handler or from onAdClosed. splashDone is set first, so later resumes and
     * orientation changes leave the new screen alone. With at least one stored kid, the active
     * kid's time limit is checked before the app opens the home page (when isHomeDefault() holds)
     * or the kid login page. With no kids, this same activity swaps to the create-account layout.
     */
    private void routeAfterSplash() {
        splashDone = true;

        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
        }

        List<Kid> kids = getDatabase().loadKids();
        if (kids != null && kids.size() > 0) {
            TimeLimitUtils.timeLimitCheck(getDatabase(), getDatabase().getActiveKidId());
            if (isHomeDefault()) {
                goToHomePage();
            } else {
                // The session is marked logged out and paused, and the home area is saved, before
                // the login page opens; this activity then finishes.
                HomeApplication.isLoggedIn = false;
                HomeApplication.isPaused = true;
                PrefsUtils.saveHomeArea(this, HomeArea.LOGINHOME.toString());
                switchToPage("kid_login_page");
                finish();
            }
        } else {
            // The form views exist only after this setContentView, so bindViews must come before
            // initNewKid, which writes the birthday into birthdayView.
            setContentView(R.layout.activity_create_child_account);
            bindViews();
            initNewKid();
            onPageContentReady();
        }
    }

    /**
     * Saves the home state and area, then sends the HOME action in a new, cleared task, so the
     * default home activity handles it.
     */
    private void goToHomePage() {
        HomePageActivity.firstRun = false;
        setMyHomeState(this, 1);
        PrefsUtils.saveHomeArea(this, HomeArea.LOGINHOME.toString());
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchAndFinish(intent);
    }

    private void retrieveApps() {
        launchPage("retrieve_app");
    }

    /**
     * Starts the service through an implicit action only, so whichever component the device
     * registers for that action receives it.
     */
    private void startCallingService() {
        Intent it = new Intent();
        it.setAction("android.intent.action.START_CALLING_SERVICE");
        startService(it);
    }

    /**
     * Sets up an unsaved kid with these defaults: no password, boy with avatar "0", today's date
     * as birthday, a weekly time limit, limited web access and default skins. The name stays empty
     * until save, and each call generates a new identification.
     */
    private void initNewKid() {
        kid = new Kid();
        kid.setName("");
        kid.setParentId(getDatabase().getParentId());
        kid.setPasswordType(PasswordType.NONE.toString());
        kid.setGender(Gender.BOY.toString());
        kid.setAvatar("0");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String birthday = formatter.format(Calendar.getInstance().getTime());
        kid.setBirthday(birthday);
        kid.setTimeLimitMode(TimeLimitMode.WEEKLY.toString());
        kid.setWebAccessMode(WebAccessMode.LIMIT.toString());

        kid.setBackground("bg/skin_default");
        kid.setDesktopTheme("frame/skin_default");
        kid.setLoginTheme("0");

        String kidIdentification = IdentificationGenerator.generateIdentification();
        kid.setIdentification(kidIdentification);
        birthdayView.setText(kid.getBirthday());
    }

    private static final String KEY_BIRTHDAY = "key_birthday";
    private DatePickerDialog.OnDateSetListener birthdateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            monthOfYear++; // convert value from zero-based to normal human expected value
            // Uses the same zero-padded yyyy-MM-dd layout that birthdayToCalendar parses; for
            // example, picker month index 2 becomes "03".
            String birthdayValue = String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear, dayOfMonth);

            kid.setBirthday(birthdayValue);
            birthdayView.setText(birthdayValue);
        }
    };
    
    /**
     * Builds the birthday picker for any id it gets, opening on the date in args; text that does
     * not parse opens on today. The dialog cannot be cancelled by the back key or by touching
     * outside it.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        String birthday = args.getString(KEY_BIRTHDAY);
        Calendar cal = birthdayToCalendar(birthday);
        BirthdayDialog dialog = new BirthdayDialog(this,
                birthdateListener,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DatePickerDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cast relies on BirthdayDialog being a DatePickerDialog. Forwarding to its
                // own onClick lets it read the picker and call birthdateListener with the chosen
                // date.
                DatePickerDialog picker = (DatePickerDialog) dialog;
                picker.onClick(dialog, which);
            }
        });
        dialog.setIcon(0);
        dialog.setTitle(R.string.birthday);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // From API 11, where getDatePicker exists, the calendar view is hidden and only the
        // spinners remain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ((DatePickerDialog) dialog).getDatePicker().setCalendarViewShown(false);
        }
        return dialog;
    }

    /**
     * Parses yyyy-MM-dd text. Null or malformed input falls back to the current time instead of
     * throwing.
     */
    public static Calendar birthdayToCalendar(String birthday) {
        Calendar cal;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            cal = Calendar.getInstance();
            cal.setTime(formatter.parse(birthday));
        } catch (Exception e) {
            e.printStackTrace();
            cal = Calendar.getInstance();
        }
        return cal;
    }
    
    /**
     * Turns each cached app entry into an enabled AppInfo. Its display name is looked up by the
     * entry's index in kid_home_page_show_names, and its position string is its place in the list:
     * "0", "1" and so on. cachedApps must already be filled, and each index must fall within the
     * names array.
     */
    private void buildHomeItems() {
        homeItems = new ArrayList<>();
        String[] showNames = getResources().getStringArray(R.array.kid_home_page_show_names);

        int i = 0;
        int j = 0;
        List<IconItem> Apps = KidHomeUtils.cachedApps;
        // i and j always advance together, so the position string equals the list index.
        for (; j < Apps.size(); i++, j++) {
            AppInfo app = new AppInfo(
                    Apps.get(j).getEntry(),
                    showNames[Apps.get(j).getIndex()],
                    Apps.get(j).getImgUrl(), true,
                    AppCategory.OTHER.toString(),
                    i + "",
                    Apps.get(j).getIsFolder()
            );

            // Needs kid.getId() to be set already, which showPermissionDialog does before calling
            // here.
            app.addOrAlterAuthStatus(kid.getId(), AccessStatus.ENABLE.toString());
            homeItems.add(app);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful 1011 result starts AvatarPicker's crop step. A successful 1013 result saves
        // the cropped image and uses its path as the avatar. A failed or cancelled 1013 result
        // deletes the temporary avatar file.
        switch (requestCode) {
            case 1011:
                if (resultCode == RESULT_OK) {
                    AvatarPicker.startAvatarCrop(this);
                }
                break;
            case 1013:
                if (resultCode == RESULT_OK) {
                    String avatarPath = AvatarPicker.saveAvatar(this, data);
                    showAvatar(avatarPath);
                    kid.setAvatar(avatarPath);
                } else {
                    AvatarPicker.deleteTempAvatar();
                }
                break;
            default:

                break;
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showAvatar(String pathName) {
        // Also sets avatarChanged, so later gender changes no longer replace the photo.
        avatarView.setImageBitmap(AvatarUtils.getAvatar(this, pathName));
        avatarChanged = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is swallowed, so this screen cannot be left with it.
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    public Drawable bitmap2Drawable(Bitmap bitmap) {
        return new BitmapDrawable(bitmap);
    }

    /**
     * Whether the screen orientation is portrait.
     */
    public boolean isScreenOriatationPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Shows the boot logo for the current screen orientation.
     */
    public void setSplashIcon() {
        // Without a configured logo, the bundled drawable is used. With one, the file for the
        // current orientation is shown. If that orientation has no file, the bundled drawable is
        // set only while splashDone is false, so after routing the image stays as it was.
        if (bootLogo == null) {
            splashView.setImageResource(R.drawable.splash_screen);

        } else if (isScreenOriatationPortrait()) {
            if(bootLogo.getPortraitImageFile()!=null){
                showSplashImage(bootLogo.getPortraitImageFile());
            } else if (!splashDone) {
                splashView.setImageResource(R.drawable.splash_screen);
            }
        } else {
            if(bootLogo.getLandscapeImageFile()!=null){
                showSplashImage(bootLogo.getLandscapeImageFile());
            } else if (!splashDone) {
                splashView.setImageResource(R.drawable.splash_screen);
            }
        }
    }
    /**
     * A missing file falls back to the bundled drawable. If opening the stream throws, the current
     * image stays unchanged.
     */
    private void showSplashImage(String filePath) {
        if (filePath != null) {
            File img = new File(filePath);
            if (img.exists()) {
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(img));
                    splashView.setImageBitmap(bitmap);
                } catch (Exception e) {
                }
            } else{
                splashView.setImageResource(R.drawable.splash_screen);
            }
        }
    }
    /** Common permissions management begins */
    public void startPermissions() {
        // Does nothing until isStorageAndPhone() holds. After that, registration runs on a
        // background thread when RegisterClient needs it, first-run data is created, and, while
        // routing has not happened, the splash is made visible and the routing message is
        // scheduled SPLASH_DELAY later.
        if (isStorageAndPhone()) {
            if (RegisterClient.needRegister(this)) {
                new Thread() {
                    @Override
                    public void run() {
                        new RegisterClient(getApplicationContext()).launchOnlineAppRegisterFlow();
                    }
                }.start();
            }

            createDefaultData();

            if (!splashDone) {
                splashView.setVisibility(View.VISIBLE);

                splashHandler.sendEmptyMessageDelayed(MSG_START_NEXT, SPLASH_DELAY);
            }
        }
    }
    @Override
    public void requestCameraPermissions() {
        // Once CAMERA is granted, avatar capture starts and its result returns through
        // onActivityResult. A denial does nothing; the rationale case shows only an explanation
        // dialog and does not ask again.
        new PermissionHelper(this).requestPermissions(
                new String[]{Manifest.permission.CAMERA},
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        AvatarPicker.startAvatarCapture(WelcomeActivity.this);
                    }

                    @Override
                    public void onDenied(List<String> forevers) {

                    }

                    @Override
                    public void onShouldShowRationale(List<String> forevers) {
                        new AlertDialog.Builder(WelcomeActivity.this)
                                .setTitle(R.string.permisson_dlg_title)
                                .setMessage(R.string.permisson_dlg_msg_camera)
                                .setPositiveButton(R.string.permisson_dlg_btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                });
    }
    /** Common permissions management end */

    /** Adds the default data on first startup and installs the launcher shortcut. */
    private void createDefaultData() {
        // Works only while the created-default-data flag is unset. The flag is saved only when the
        // default account is created successfully, so a failed attempt runs again on the next
        // resume.
        if (!PrefsUtils.isCreatedDefaultData(this)) {
            if (KidHomeUtils.createDefaultAccount(this, getDatabase(), R.xml.configuration, DefaultAccountConfig.class)) {
            	PrefsUtils.saveCreatedDefaultData(this, "TRUE");
            }
            
            // A missing setting counts as install, because only the exact text "FALSE" turns it
            // off.
            boolean shouldInstallShortcut =
                    !TextUtils.equals("FALSE", getDatabase().getSettingValue("key_install_shortcut"));
            if (shouldInstallShortcut) {
                addShortcut();
            }
        }
    }
    /**
     * Broadcasts the launcher's INSTALL_SHORTCUT action carrying the app's own launch intent, name
     * and icon. The "duplicate" extra set to false asks the launcher not to add a second copy.
     */
    private void addShortcut() {
        Intent shortcutIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        intent.putExtra("duplicate", false);
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(intent);
    }
}
