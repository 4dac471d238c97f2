/*
 * Drives the first-run WelcomeActivity in several scenarios. These cover the permission box that
 * holds the splash, refusing once versus for good, the kid form and what saving it stores, a
 * camera photo that is cropped into the avatar, and where the splash sends a known kid. Each test
 * launches the page through FirstRunSteps and then moves the main looper's clock past the
 * three-second splash. Permission answers go through the controller, and results are read from the
 * database, started intents, toasts and dialogs.
 */
package com.ralnoro.iwawahome2.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.AppInfo;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTestCase {

    /**
     * The app's own package, used for the app-details settings address and as the kid's only
     * whitelist entry.
     */
    private static final String PACKAGE = "com.ralnoro.iwawa.iwawahome_lite";
    private static final String GAMES_FOLDER = "folder/GAME";
    /**
     * A flattened component name of the app's own browser activity, as it appears among a kid's
     * enabled app entries.
     */
    private static final String BROWSER = PACKAGE
            + "/com.ralnoro.iwawahome2.apps.browser.BrowserActivity";
    /**
     * Two launcher apps installed before the first run. Only the calculator is expected to be
     * imported, as enabled.
     */
    private static final String CALCULATOR =
            "com.android.calculator2/com.android.calculator2.Calculator";
    private static final String NOTES = "com.example.notes/com.example.notes.Main";

    /** An app that the device's launcher lists. */
    private void installLauncherApp(String entry) {
        // The activity is registered together with a MAIN/LAUNCHER filter, so queries for launcher
        // activities find it like an installed app.
        ComponentName name = ComponentName.unflattenFromString(entry);
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(name, filter);
    }

    private static boolean showsForm(Activity welcome) {
        // The form is judged shown only when the name field can be found.
        return welcome.findViewById(R.id.et_name) != null;
    }

    /** Runs the main looper and the page's worker thread until the page asks for the next one. */
    private static Intent nextPage(Activity page) throws InterruptedException {
        // The loop polls at most 100 times. Each pass sleeps 50 ms of real time for the worker
        // thread, runs 100 ms of main-looper work, and checks for a started activity. It gives
        // null after about 5 s of real time if none is started.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            next = shadowOf(page).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void permissionBoxHoldsTheSplashUntilGrantedThenItRoutesAfterThreeSeconds() {
        FirstRunSteps.offline(app());
        ActivityController<WelcomeActivity> controller = FirstRunSteps.launch(app());
        WelcomeActivity welcome = controller.get();
        ImageView splash = (ImageView) welcome.findViewById(R.id.iv_splash_screen);
        // Before any permission is given, the splash image is up and the permission box covers it.
        assertEquals(R.drawable.splash_screen, shadowOf(splash.getDrawable()).getCreatedFromResId());
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        // A full back-key press, down then up, leaves the box showing.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(box.isShowing());

        // Refused once: the box is back and the splash stays.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_PHONE_STATE, true);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        box.findViewById(R.id.btn_permissions).performClick();
        // The permissions asked for are compared as a set, so their order does not matter.
        String[] asked = FirstRunSteps.answerPermissions(app(), controller, false);
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)), new HashSet<>(Arrays.asList(asked)));
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(box, again);
        assertTrue(again.isShowing());
        // The splash does not give way to the form, even 3 s later, while permission is still
        // refused.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(showsForm(welcome));

        // Allowed: the first-run data is made and the splash shows for three seconds.
        again.findViewById(R.id.btn_permissions).performClick();
        FirstRunSteps.answerPermissions(app(), controller, true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Granting creates the first-run data, and the stored parent password is "0".
        assertEquals("0", db().getParentLoginPassword());
        // The form appears only when the full 3000 ms have run: nothing at 2999 ms, the form after
        // 1 ms more.
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
        assertFalse(showsForm(welcome));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(showsForm(welcome));
    }

    @Test
    public void permissionRefusedForGoodLeadsToTheAppSettings() {
        // No rationale is set here, so the refusal counts as for good. A dialog with the
        // permisson_dlg_msg_must message follows, and its positive button opens this package's
        // app-details settings.
        FirstRunSteps.offline(app());
        ActivityController<WelcomeActivity> controller = FirstRunSteps.launch(app());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_permissions).performClick();
        FirstRunSteps.answerPermissions(app(), controller, false);

        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        assertEquals(app().getString(R.string.permisson_dlg_msg_must),
                shadowOf(settings).getMessage().toString());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals(Uri.parse("package:" + PACKAGE), next.getData());
    }

    @Test
    public void firstKidIsStoredWithItsDataAndItsAppsImportedOnTheWayToTheLoginPage()
            throws Exception {
        FirstRunSteps.offline(app());
        installLauncherApp(CALCULATOR);
        installLauncherApp(NOTES);
        // Permissions are granted before launch, so no box appears and the form is shown after 3
        // s.
        grantStartPermissions();
        WelcomeActivity welcome = FirstRunSteps.launch(app()).get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Saving with an empty name shows the kid_name_cannot_be_empty toast and stores no kid at
        // all.
        welcome.findViewById(R.id.bt_save).performClick();
        assertEquals(welcome.getString(R.string.kid_name_cannot_be_empty),
                ShadowToast.getTextOfLatestToast());
        assertNull(db().loadKids());

        Thread.sleep(600); // the save button takes no second tap within 600 ms
        ((EditText) welcome.findViewById(R.id.et_name)).setText("Ann");
        // Choosing girl stores "GIRL" as the gender and "1" as the avatar.
        welcome.findViewById(R.id.rbtn_girl).performClick();
        welcome.findViewById(R.id.bt_save).performClick();
        Kid kid = db().loadActiveKid();
        assertEquals("Ann", kid.getName());
        assertEquals("GIRL", kid.getGender());
        assertEquals("1", kid.getAvatar());
        assertEquals(db().getParentId(), kid.getParentId());
        List<String> enabled = new ArrayList<>();
        for (AppInfo app : db().getKidApps(kid.getId(), "ENABLE")) {
            enabled.add(app.getEntry());
        }
        // The saved kid's enabled entries include the games folder and the browser, its whitelist
        // holds only this package, and eight time-limit rows are stored.
        assertTrue(enabled.contains(GAMES_FOLDER));
        assertTrue(enabled.contains(BROWSER));
        assertEquals(Collections.singletonList(PACKAGE),
                db().getKidAppWhiteList(kid.getId(), "ENABLE"));
        assertEquals(8, db().loadTimeLimit(kid.getId()).size());

        // Saving starts a retrieve page and finishes the welcome page. nextPage runs that page
        // until it starts the login page, by which time the calculator is stored as enabled and
        // the notes app has no status.
        Intent retrieve = shadowOf(welcome).getNextStartedActivity();
        assertTrue(welcome.isFinishing());
        Intent login = nextPage(FirstRunSteps.follow(retrieve).get());
        assertEquals("ENABLE", db().getKidAppStatus(kid.getId(), CALCULATOR));
        assertNull(db().getKidAppStatus(kid.getId(), NOTES));
        Activity page = FirstRunSteps.follow(login).get();
        assertTrue(page instanceof KidLoginPageActivity);
        assertEquals("Ann", ((TextView) page.findViewById(R.id.tv_kid_name)).getText().toString());
    }

    /** Writes a picture where a camera or crop screen was asked to put it. */
    private static void writePicture(Intent request) throws Exception {
        // The output URI's path is "/external/" followed by a path relative to external storage,
        // so "/external/a/b.jpg" maps to b.jpg in folder a there. A 64 × 64 JPEG at quality 90 is
        // written to it.
        Uri uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app's FileProvider serves the external storage under "external".
        File file = new File(Environment.getExternalStorageDirectory(),
                uri.getPath().substring("/external/".length()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void photoTakenForTheNewKidIsCroppedAndKeptAsItsAvatar() throws Exception {
        FirstRunSteps.offline(app());
        grantStartPermissions();
        ActivityController<WelcomeActivity> controller = FirstRunSteps.launch(app());
        WelcomeActivity welcome = controller.get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The photo icon asks only for the camera permission, and the camera capture is started
        // once that is granted.
        welcome.findViewById(R.id.iv_photographic).performClick();
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA),
                Arrays.asList(FirstRunSteps.answerPermissions(app(), controller, true)));

        ShadowActivity.IntentForResult camera = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        writePicture(camera.intent);
        // Feeding back the camera result leads the page to start a crop request. The crop's result
        // comes with an empty intent, and the picture is read from the crop's output file.
        shadowOf(welcome).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        writePicture(crop.intent);
        shadowOf(welcome).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        ((EditText) welcome.findViewById(R.id.et_name)).setText("Ann");
        welcome.findViewById(R.id.bt_save).performClick();
        // The saved avatar is a path under the app's files/avatar, and a file exists there.
        String avatar = db().loadActiveKid().getAvatar();
        assertTrue(avatar.startsWith(new File(app().getFilesDir(), "avatar").getPath()));
        assertTrue(new File(avatar).isFile());
    }

    @Test
    public void splashSendsAKnownKidToTheLoginPageOrHomeWhenTheAppIsTheHome() {
        FirstRunSteps.offline(app());
        grantStartPermissions();
        // A kid exists before launch, so after 3 s the splash starts the login page, finishes, and
        // stores LOGINHOME as the home area.
        FirstRunSteps.createKid(app(), "Ann");

        WelcomeActivity welcome = FirstRunSteps.launch(app()).get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent login = shadowOf(welcome).getNextStartedActivity();
        assertEquals(KidLoginPageActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        assertEquals(HomeArea.LOGINHOME, PrefsUtils.loadHomeArea(app()));

        // The user picked this app as the home app.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        ComponentName home = new ComponentName(app(), HomePageActivity.class);
        // HomePageActivity is made the preferred handler for MAIN/HOME intents.
        app().getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY,
                new ComponentName[]{home}, home);
        // With the app as home, the next launch starts a HOME-category intent that carries
        // CLEAR_TASK and leaves HomePageActivity explicitly enabled.
        welcome = FirstRunSteps.launch(app()).get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app().getPackageManager().getComponentEnabledSetting(home));
    }
}
