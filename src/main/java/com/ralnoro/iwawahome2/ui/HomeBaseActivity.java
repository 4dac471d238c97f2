/*
 * Base of the kid-side screens (login, the three kid homes and the rest page). It binds the views
 * those screens share: the parent button, the exit prompt (ConfirmLayout), the number password
 * overlay, the management overlay, the app folder editor and the refresh overlay. The parent button
 * asks for the parent password and, when it is right, opens the parent home page. Each minute
 * (TIME_TICK, while started) checkTime runs, which the subclasses extend to refresh their
 * countdowns and rest state. When apps are installed, replaced or removed an event goes through
 * EventBus to every live kid screen, which rebuilds its app list in onEventMainThread().
 */
package com.ralnoro.iwawahome2.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.adapters.ItemClickListener2;
import com.ralnoro.iwawahome2.draggridview.KidDesktopManageMenticonActivity;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.enums.PasswordType;
import com.ralnoro.iwawahome2.enums.Role;
import com.ralnoro.iwawahome2.services.MyAppFilterService;
import com.ralnoro.iwawahome2.services.TimeLimitService;
import com.ralnoro.iwawahome2.ui.widget.AppFolderLayout;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.SoundPlayer;

import de.greenrobot.event.EventBus;

public class HomeBaseActivity extends ThemedHomeActivity implements View.OnClickListener {

    /**
     * Created by each subclass in onCreate with its own sounds.
     */
    protected SoundPlayer soundPlayer;
    /**
     * Exit prompt of the kid homes; OK calls onConfirmKidHome, cancel calls onCancelKidHome.
     */
    protected ConfirmLayout confirmLayout;
    /**
     * The parent button; the card screen calls it parentButton and the wheel screen
     * settingsButton, both name the same view.
     */
    protected View parentButton;
    protected View settingsButton;
    /**
     * The parent number password overlay; the login screen calls it numberLoginLayout and the rest
     * page passwordDialog, both name the same view.
     */
    protected NumberLoginLayout numberLoginLayout;
    protected NumberLoginLayout passwordDialog;
    protected ManagementLayout managementLayout;
    /**
     * Cleared by the login screen when it returns from a password screen, so that its next
     * onStart skips the sound player setup once.
     */
    protected boolean isSessionActive = true;
    /**
     * True while the parent password or the management overlay is shown.
     */
    protected boolean isPromptVisible;

    private AppFolderLayout appFolderLayout;
    /**
     * The pages of one folder over the home (the grid home has it); its rows are the management
     * actions, "manage applications" arranging the home's icons.
     */
    private KidClickFolderLayout clickFolderLayout;
    private ItemClickListener2 selectFolderListener;
    private View refreshLayout;

    /**
     * One receiver for the whole process, on the application context, so several live kid screens
     * do not post the same package change more than once.
     */
    private static BroadcastReceiver packageReceiver;

    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkTime(false);
        }
    };

    /**
     * Posted on EventBus when an app is installed, replaced or removed.
     */
    public static class AppsChangedEvent {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        if (packageReceiver == null) {
            packageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    EventBus.getDefault().post(new AppsChangedEvent());
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            getApplicationContext().registerReceiver(packageReceiver, filter);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(timeTickReceiver);
        updatePromptVisible();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Binds the views shared by the kid screens; subclasses call it first from their own
     * startHideBarsTimer.
     */
    protected void startHideBarsTimer() {
        parentButton = findViewById(R.id.ibtn_parent);
        settingsButton = parentButton;
        if (parentButton != null) {
            parentButton.setSoundEffectsEnabled(false);
            parentButton.setOnClickListener(this);
        }
        confirmLayout = (ConfirmLayout) findViewById(R.id.confirm_layout);
        if (confirmLayout != null) {
            confirmLayout.setMessage(R.string.exit_kid_home);
            confirmLayout.setOnConfirmListener(new ConfirmLayout.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    onConfirmKidHome();
                }

                @Override
                public void onCancel() {
                    onCancelKidHome();
                }
            });
        }
        appFolderLayout = (AppFolderLayout) findViewById(R.id.appfoldername_layout);
        clickFolderLayout = (KidClickFolderLayout) findViewById(R.id.kid_click_folder_layout);
        if (clickFolderLayout != null) {
            clickFolderLayout.setOnManagementListener(new KidClickFolderLayout.OnFolderActionListener() {
                @Override
                public void onManagementApplication() {
                    startActivity(new Intent(HomeBaseActivity.this, KidDesktopManageMenticonActivity.class));
                }

                @Override
                public void onParentalControl() {
                    managementListener.onParentalControl();
                }

                @Override
                public void onBackToAndroid() {
                    managementListener.onBackToAndroid();
                }
            });
        }
        refreshLayout = findViewById(R.id.rl_refresh);
        initManagementsLayout();
    }

    /**
     * Binds the management overlay and the parent password overlay.
     */
    protected void initManagementsLayout() {
        managementLayout = (ManagementLayout) findViewById(R.id.management_layout);
        if (managementLayout != null) {
            managementLayout.setOnManagementListener(managementListener);
        }
        numberLoginLayout = (NumberLoginLayout) findViewById(R.id.numberlogin_layout);
        passwordDialog = numberLoginLayout;
        if (numberLoginLayout != null) {
            numberLoginLayout.setNumberLoginListener(new NumberLoginLayout.NumberLoginListener() {
                @Override
                public void onListener() {
                    openParentHome();
                }

                @Override
                public void onFastTrackListener() {
                    openParentHome();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v == parentButton) {
            showParentPassword();
        }
    }

    /**
     * Opens the number password overlay for the parent; time counting pauses while it shows.
     */
    protected void showParentPassword() {
        TimeLimitService.setInterval(true);
        isPromptVisible = true;
        passwordDialog.show(Role.PARENT.toString(), null, PasswordType.NUMBER.toString(), true);
    }

    /**
     * The parent password was accepted: the parent area is recorded and the parent home page
     * opened on top of this screen.
     */
    private void openParentHome() {
        isPromptVisible = false;
        TimeLimitService.setInterval(false);
        PrefsUtils.saveHomeArea(this, HomeArea.PARENTHOME.toString());
        startThemeActivity("parent_homepage");
    }

    private final ManagementLayout.ManagementListener managementListener =
            new ManagementLayout.ManagementListener() {
                @Override
                public void onManagementApplication() {
                    PasswordLauncher.show(HomeBaseActivity.this, 1005, null,
                            PasswordType.NUMBER.toString(), getDatabase().getParentLoginPassword(),
                            Role.PARENT.toString(), true);
                }

                @Override
                public void onParentalControl() {
                    showParentPassword();
                }

                @Override
                public void onBackToAndroid() {
                    PasswordLauncher.show(HomeBaseActivity.this, 1004, null,
                            PasswordType.NUMBER.toString(), getDatabase().getParentLoginPassword(),
                            Role.PARENT.toString(), true);
                }

                @Override
                public void onSwitchUser() {
                    managementLayout.showSwitchChild();
                }

                @Override
                public void onClickChild(String childId) {
                    managementLayout.hide();
                    TimeLimitService.setInterval(false);
                    getDatabase().setActiveKid(childId);
                    PrefsUtils.saveHomeArea(HomeBaseActivity.this, HomeArea.LOGINHOME.toString());
                    restartWithTheme("kid_login_page");
                }

                @Override
                public void onOpenLocklication() {
                    if (!isHomeDefault()) {
                        selectDefaultLauncher();
                    } else if (Build.VERSION.SDK_INT >= 21
                            && !MyAppFilterService.isUsageAccessGranted(HomeBaseActivity.this)) {
                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    }
                }
            };

    /**
     * Enables this app's home page and makes the system ask for the home app: a second, mock home
     * activity is enabled just while HOME is fired, so no preferred home answers it directly.
     */
    private void selectDefaultLauncher() {
        setMyHomeState(this, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        PackageManager pm = getPackageManager();
        ComponentName mockHome = new ComponentName(this, MockHomeActivity.class);
        pm.setComponentEnabledSetting(mockHome, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        pm.setComponentEnabledSetting(mockHome, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Shows the child-lock steps while this app is not the default home, or (API 21+) has no
     * usage access; the step still to do is shown in red. Hides them once both are done.
     */
    public void launcherDefault() {
        if (managementLayout == null) {
            return;
        }
        boolean homeDefault = isHomeDefault();
        if (Build.VERSION.SDK_INT < 21) {
            if (!homeDefault) {
                managementLayout.showWelcomeRoot(2);
                return;
            }
        } else if (!MyAppFilterService.isUsageAccessGranted(this)) {
            managementLayout.showWelcomeRoot(3);
            return;
        } else if (!homeDefault) {
            managementLayout.showWelcomeRoot(4);
            return;
        }
        if (managementLayout.isShowing() && managementLayout.isShowingChildLock()) {
            managementLayout.hide();
        }
    }

    /**
     * The app filter can only work when this app is the home app and, from API 21, can read
     * which app is in the foreground.
     */
    public boolean isAppFilterEnabled() {
        return isHomeDefault()
                && (Build.VERSION.SDK_INT < 21 || MyAppFilterService.isUsageAccessGranted(this));
    }

    /**
     * Runs each minute while the screen is started; subclasses refresh their time state and call
     * this to keep isPromptVisible in step with the overlays.
     */
    public void checkTime(boolean isTiming) {
        updatePromptVisible();
    }

    private void updatePromptVisible() {
        isPromptVisible = (passwordDialog != null && passwordDialog.isShowing())
                || (managementLayout != null && managementLayout.isShowing()
                && !managementLayout.isShowingChildLock());
    }

    /**
     * EventBus entry: shows the refresh overlay and lets the screen rebuild its apps.
     */
    public void onEventMainThread(AppsChangedEvent event) {
        if (refreshLayout != null) {
            refreshLayout.setVisibility(View.VISIBLE);
        }
        onEventMainThread();
    }

    /**
     * Marks the kid's app list for rebuilding; subclasses call this first and then rebuild their
     * pages and call hideRlrefresht.
     */
    public void onEventMainThread() {
        com.ralnoro.iwawahome2.utils.HomeApplication.isStarted = true;
        com.ralnoro.iwawahome2.utils.HomeApplication.switches[0] = true;
        com.ralnoro.iwawahome2.utils.HomeApplication.switches[1] = true;
    }

    public void hideRlrefresht() {
        if (refreshLayout != null) {
            refreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * OK on the exit prompt: back to the kid login page, which stops the time limit.
     */
    public void onConfirmKidHome() {
        PrefsUtils.saveHomeArea(this, HomeArea.LOGINHOME.toString());
        restartWithTheme("kid_login_page");
    }

    public void onCancelKidHome() {
        confirmLayout.hide();
    }

    /**
     * Opens the folder editor for the item at index in the kid's home list.
     */
    public void longApp(int index) {
        appFolderLayout.setVisibility(View.VISIBLE);
        appFolderLayout.setList(selectFolderListener, index);
    }

    /**
     * Shows the apps of the folder at index in the kid's home list in pages over the home.
     */
    public void openFolder(int index) {
        clickFolderLayout.setIndex(index);
        clickFolderLayout.show();
    }

    public void setSelectFolderListener(ItemClickListener2 listener) {
        this.selectFolderListener = listener;
    }

    public void hiddenProgress() {
        appFolderLayout.hiddenProgress();
    }
}
