/*
 * The app updater against the update stand-in on the loopback address (the settings
 * "appupdater_update_url" and "parent_settings_update_url" point the app at it): the check at kid
 * login, the one from Parent Settings with its answers, the download and the version row. The
 * installed app is version 1 ("1.0", the manifest's).
 */
package com.ralnoro.appupdater;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnoro.appupdater.server.UpdateServer;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.MediaFiles;
import com.ralnoro.iwawahome2.services.KidSession;
import com.ralnoro.iwawahome2.ui.KidLoginPageActivity;
import com.ralnoro.iwawahome2.ui.ParentSettingsActivity;
import com.ralnoro.iwawahome2.utils.ActivityRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static com.ralnoro.iwawahome2.Polling.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The checks and the download finish asynchronously, so each test polls with waitFor before it
 * asserts. Every test starts against a server that offers version 2, "2.0".
 */
public class UpdateTest extends AppTestCase {

    /**
     * Both updateRowText and tapUpdateRow use this position, so a row added or removed ahead of it
     * makes them read and tap another row.
     */
    private static final int UPDATE_ROW = 9; // "key_update" in settings_keys

    private UpdateServer server;
    private byte[] update;

    /** The update stand-in offers a 10000-byte file as version 2; the app on Wi-Fi uses it. */
    @Before
    public void serveUpdate() throws Exception {
        update = new byte[10000];
        // A fixed seed gives the same content on every run, and downloads are compared with it
        // byte for byte.
        new Random(1).nextBytes(update);
        // This is the same name the tests later look for in the app's files folder.
        File file = new File(Files.createTempDirectory("updates").toFile(), "iwawahome-2.apk");
        Files.write(file.toPath(), update);
        server = new UpdateServer(file, 2, "2.0");
        // Port 0 lets the system pick a free port, and base prefixes each URL written below.
        String base = server.start("127.0.0.1", 0);
        // commit writes synchronously, so the URLs are stored before any activity in the test
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("appupdater_update_url", base + UpdateServer.UPDATER_PATH)
                .putString("parent_settings_update_url", base + UpdateServer.SETTINGS_PATH)
                .putString("app_category_list_url", base + "/none").commit();
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void stopServer() {
        // One test also stops the server earlier, to make the check fail.
        server.stop();
    }

    private ParentSettingsActivity openSettings() {
        // setup() takes the activity through create, start and resume, and the settings screen
        // starts its version check on opening, without a tap.
        grantStartPermissions();
        MediaFiles.install(); // the device's storage, which the settings list
        return Robolectric.buildActivity(ParentSettingsActivity.class,
                ActivityRouter.getIntent(app(), "parent_settings")).setup().get();
    }

    private static String updateRowText(ParentSettingsActivity settings) {
        ListView list = (ListView) settings.findViewById(R.id.lv_settings);
        // A new view from the adapter gives the row's text even when the row is not laid out on
        // screen.
        return ((TextView) list.getAdapter().getView(UPDATE_ROW, null, list)
                .findViewById(R.id.txt_subtitle)).getText().toString();
    }

    private static void tapUpdateRow(ParentSettingsActivity settings) {
        ListView list = (ListView) settings.findViewById(R.id.lv_settings);
        list.performItemClick(list.getAdapter().getView(UPDATE_ROW, null, list), UPDATE_ROW, UPDATE_ROW);
    }

    /** Waits for the updater's dialog showing the message; returns it. */
    private static AlertDialog waitForDialog(final String message) throws Exception {
        // contentEquals is needed because getMessage returns a CharSequence, and a dialog that is
        // not showing does not match.
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && message.contentEquals(shadowOf(dialog).getMessage());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String offer(String versionName) {
        // This is the size part for the 10000-byte file: 10000 / 1024 = 9.765625, shown as 9.77KB.
        return "V" + versionName + "   9.77KB";
    }

    /** The device's package manager: the app is signed with one key, and so is the file at path. */
    private void deviceReads(File apk, String packageName) {
        // One key stands for both the installed app and the archive, so their signatures match.
        // Only the archive's package name differs between tests.
        Signature key = new Signature("0a0b0c0d");
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .signatures = new Signature[]{key};
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[]{key};
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
    }

    @Test
    public void kidLoginChecksAtMostOncePerIntervalAndOffersTheNewVersion() throws Exception {
        KidSession.createFirstKid("Ann");
        Robolectric.buildActivity(KidLoginPageActivity.class,
                ActivityRouter.getIntent(app(), "kid_login_page")).setup();
        // Opening the login page alone is enough to run the check.
        AlertDialog offer = waitForDialog(offer("2.0"));
        assertEquals(app().getString(R.string.update_now),
                offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(app().getString(R.string.update_later),
                offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowDialog.reset();

        Robolectric.buildActivity(KidLoginPageActivity.class,
                ActivityRouter.getIntent(app(), "kid_login_page")).setup();
        // This runs pending main-thread tasks, so a dialog the second page would post gets shown.
        // A single counted check proves the second page did not ask again within the interval.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(1, server.getChecks());
    }

    @Test
    public void parentSettingsShowsTheNewVersionAndUpdateNowDownloadsItForInstalling() throws Exception {
        ParentSettingsActivity settings = openSettings();
        // The subtitle names the installed version 1.0, not the offered 2.0.
        final String newer = app().getString(R.string.a_new_version_is_available_for_update, "1.0");
        waitFor(() -> newer.equals(updateRowText(settings)));

        tapUpdateRow(settings);
        AlertDialog offer = waitForDialog(offer("2.0"));
        File apk = app().getFileStreamPath("iwawahome-2.apk");
        // The archive info is registered before Update now, so the package check of the downloaded
        // file sees this package name and key.
        deviceReads(apk, app().getPackageName());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The installer activity starting marks the end of the download and of the file check.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);

        ProgressDialog progress = null;
        // This keeps the last ProgressDialog shown, which must have reached 100 and been
        // dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                progress = (ProgressDialog) dialog;
            }
        }
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(update, Files.readAllBytes(apk.toPath()));
        // The installer gets the file through a content URI with read permission granted, not
        // through a file path.
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app().getContentResolver().openInputStream(install.getData())) {
            // Reading one byte more than the file makes a longer stream fail: 10001 bytes read
            // would not equal the 10000 served.
            byte[] read = new byte[update.length + 1];
            int n = in.read(read);
            assertArrayEquals(update, Arrays.copyOf(read, n));
        }
    }

    @Test
    public void theCheckTellsTheLatestVersionOrTheNewOneOrThatItFailed() throws Exception {
        ParentSettingsActivity settings = openSettings();
        String latest = app().getString(R.string.msg_lastest_version);
        // older, same and newer than the installed version; OK closes "latest", Later the offer
        Object[][] answers = {{0, "0.9", latest, DialogInterface.BUTTON_POSITIVE},
                {1, "1.0", latest, DialogInterface.BUTTON_POSITIVE},
                {2, "2.0", offer("2.0"), DialogInterface.BUTTON_NEGATIVE}};
        // Codes 0 and 1 are not newer than the installed 1, so both answer "latest"; only code 2
        // gives the offer.
        for (Object[] answer : answers) {
            server.setVersion((Integer) answer[0], (String) answer[1]);
            // Resetting lets getLatestAlertDialog see only this round's dialog.
            ShadowDialog.reset();
            tapUpdateRow(settings);
            waitForDialog((String) answer[2]).getButton((Integer) answer[3]).performClick();
        }
        // With nothing listening, the check cannot connect and reports the failure.
        server.stop();
        ShadowDialog.reset();
        tapUpdateRow(settings);
        waitForDialog(app().getString(R.string.msg_get_version_info_fail));
    }

    @Test
    public void aDownloadThatIsNotThisAppSignedTheSameIsDeletedAndReportedFailed() throws Exception {
        ParentSettingsActivity settings = openSettings();
        tapUpdateRow(settings);
        AlertDialog offer = waitForDialog(offer("2.0"));
        File apk = app().getFileStreamPath("iwawahome-2.apk");
        // The archive has the same key but another package name, so the downloaded file must be
        // rejected.
        deviceReads(apk, "com.example.other");
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog(app().getString(R.string.msg_download_installation_file_fail));
        assertFalse(apk.exists());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
