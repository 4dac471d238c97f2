/*
 * The registration gate and the online registration screen. ConfiguredDevice is the app on a
 * device that has a register config (made with the project's own CryptoUtil.desEncoder and
 * ConfigReader.getKey(), naming this app and the refusing register stand-in on the loopback
 * address); the system hosts AuthorizeService for the binding, and the native library is the
 * refusing stand-in. Nothing here passes the check: every registration is refused.
 */
package com.ralnoro.register;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.ui.ApplicationImpl;
import com.ralnoro.iwawahome2.ui.FirstRunSteps;
import com.ralnoro.register.server.RefusingRegisterServer;
import com.ralnoro.registerlib.ConfigReader;
import com.ralnoro.registerlib.CryptoUtil;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static com.ralnoro.iwawahome2.Polling.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test runs with ConfiguredDevice as its application unless it overrides this, so the
 * register gate runs at app start.
 */
@Config(application = RegisterTest.ConfiguredDevice.class)
public class RegisterTest extends AppTestCase {

    /** The app on a device with a register config; the gate runs as the app starts. */
    public static class ConfiguredDevice extends ApplicationImpl {
        /**
         * The server the config points to; tests change its refusal code, stop it and read the
         * last request it received.
         */
        final RefusingRegisterServer server = new RefusingRegisterServer();
        String registerUrl;
        /**
         * Volatile so the write in exit() is seen by the polling in gate(), which may run on
         * another thread.
         */
        volatile boolean exited;

        @Override
        public void onCreate() {
            try {
                // Port 0 picks a free port; the returned URL goes into the config and is later
                // compared with the intent extra.
                registerUrl = server.start("127.0.0.1", 0);
                // authApps lists this package with an empty purchases array.
                JSONArray apps = new JSONArray().put(new org.json.JSONObject()
                        .put("app", getPackageName()).put("purchases", new JSONArray()));
                String config = new org.json.JSONObject().put("tag", "SencaRegister")
                        .put("regType", "CARD").put("regUrl", registerUrl)
                        .put("authApps", apps).toString();
                File file = configFile();
                file.getParentFile().mkdirs();
                // Encrypted with the encoder and key that ConfigReader reads with, then stored as
                // ASCII text at the path ConfigReader looks in.
                Files.write(file.toPath(), CryptoUtil.desEncoder(config, ConfigReader.getKey())
                        .getBytes(StandardCharsets.US_ASCII));
            } catch (Exception e) {
                // A setup failure fails the test instead of letting the app start without a
                // config.
                throw new AssertionError(e);
            }
            // Lets the gate read the config from external storage.
            shadowOf(this).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            // A bindService call to AuthorizeService from this application then receives this
            // service's binder.
            AuthorizeService service = Robolectric.buildService(AuthorizeService.class).create().get();
            shadowOf(this).setComponentNameAndServiceForBindService(
                    new ComponentName(this, AuthorizeService.class), service.onBind(null));
            // Called last: the gate runs inside the app's start, so the file, permission and
            // binding must already be in place.
            super.onCreate();
        }

        /** The process would end here (killProcess and System.exit). */
        @Override
        public void exit() {
            // Only records the call, so the test JVM keeps running and tests can wait for it.
            exited = true;
        }
    }

    /** Where ConfigReader looks for the config on the external storage. */
    static File configFile() throws Exception {
        // Reads ConfigReader's static registerFilePath field, so the test writes and deletes
        // exactly where the reader looks.
        return new File((String) getStatic(ConfigReader.class, "registerFilePath"));
    }

    @After
    public void removeConfig() throws Exception {
        // Only ConfiguredDevice has a server; the test running on ApplicationImpl skips this.
        if (app() instanceof ConfiguredDevice) {
            ((ConfiguredDevice) app()).server.stop();
        }
        // Deleted after each test so a later test does not start with a config left over.
        configFile().delete();
    }

    private ConfiguredDevice device() {
        return (ConfiguredDevice) app();
    }

    /** The gate's end: waits for the app to exit; returns the activity it opened first. */
    private Intent gate() throws Exception {
        // Both must hold: the app has exited and has started an activity.
        waitFor(() -> device().exited && shadowOf(app()).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, so a later call does not
        // return it again.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Opens the screen the gate asked for, as the system resolves it. */
    private RegisterActivity open(Intent register) throws Exception {
        // Checks that the manifest routes the intent to RegisterActivity before building that
        // activity.
        assertEquals(RegisterActivity.class.getName(),
                app().getPackageManager().resolveActivity(register, 0).activityInfo.name);
        return Robolectric.buildActivity(RegisterActivity.class, register).setup().get();
    }

    private void connectWifi() {
        // Reports an active Wi-Fi connection, then gives it a MAC address and SSID; the query must
        // later send this MAC in upper case.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("a0:b1:c2:d3:e4:f5");
        shadowOf(wifi).setSSID("home");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** Waits until the query's answer has shown the form. */
    private void waitForForm(final View form) throws Exception {
        // A request at the server, plus a visible form with its code pane, means the query's
        // answer has been handled.
        waitFor(() -> device().server.getLastRequest() != null && form.getVisibility() == View.VISIBLE
                && form.findViewById(R.id.register_code_pane).getVisibility() == View.VISIBLE);
    }

    private static String toast() {
        // The text is read from the toast's own view through its message id.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message))
                .getText().toString();
    }

    /** Taps Commit; returns the message shown once the screen takes input again. */
    private String commit(final Button commit) throws Exception {
        // Cleared so a toast from an earlier tap cannot end the wait.
        ShadowToast.reset();
        commit.performClick();
        // Polls until the button is enabled and a toast exists; the reset above makes the toast
        // condition meaningful.
        waitFor(() -> commit.isEnabled() && ShadowToast.getLatestToast() != null);
        return toast();
    }

    @Test
    public void withAConfigTheUnregisteredAppOpensRegistrationAndEnds() throws Exception {
        // The gate's intent carries the package, register type and URL that the config names.
        Intent register = gate();
        assertEquals("com.ralnoro.intent.action.REGISTER", register.getAction());
        assertEquals(app().getPackageName(), register.getStringExtra("EXTRA_LAUNCH_PACKAGE"));
        assertEquals("CARD", register.getStringExtra("EXTRA_REGISTER_TYPE"));
        assertEquals(device().registerUrl, register.getStringExtra("EXTRA_REGISTER_URL"));
        assertEquals(RegisterActivity.class.getName(),
                app().getPackageManager().resolveActivity(register, 0).activityInfo.name);
    }

    @Test
    @Config(application = ApplicationImpl.class)
    public void withoutAConfigTheAppRunsUnregistered() throws Exception {
        // Grants the start permissions and keeps the first run offline, so the welcome form opens.
        grantStartPermissions();
        FirstRunSteps.offline(app());
        android.app.Activity welcome = FirstRunSteps.launch(app()).get();
        // Runs four seconds of main-looper time so delayed start work happens before the checks.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(welcome.findViewById(R.id.et_name) != null);
        // Without a config, no service is bound, the application starts no activity and the
        // process is not killed.
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theScreenQueriesThenRefusesEmptyFieldsAndShowsTheServersAnswer() throws Exception {
        FirstRunSteps.offline(app());
        RegisterActivity screen = open(gate());
        View form = screen.findViewById(R.id.card_register_layout);
        // Offline, the form stays hidden and the Wi-Fi settings prompt shows.
        assertEquals(View.GONE, form.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wifi_setting_layout).getVisibility());
        screen.findViewById(R.id.btn_wifi_setting).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        connectWifi();
        // The connectivity broadcast makes the screen send its query.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForForm(form);
        assertEquals("KEY_QUERY", device().server.getLastRequest().getString("Command"));
        // The MAC from connectWifi, sent in upper case.
        assertEquals("A0:B1:C2:D3:E4:F5", device().server.getLastRequest().getString("MAC"));

        Button commit = (Button) form.findViewById(R.id.btn_commit);
        // An empty serial is refused on the screen itself, so the last request is still the query.
        commit.performClick();
        assertEquals(app().getString(R.string.sn_empty), toast());
        assertEquals("KEY_QUERY", device().server.getLastRequest().getString("Command"));

        ((EditText) form.findViewById(R.id.sn)).setText("SN-1");
        ((EditText) form.findViewById(R.id.product_code)).setText("P1");
        ((EditText) form.findViewById(R.id.register_code)).setText("R1");
        assertEquals(app().getString(R.string.registration_order_invalid), commit(commit));
        JSONObject sent = device().server.getLastRequest();
        assertEquals("KEY_INSERT", sent.getString("Command"));
        // OrderID joins the product code and the register code: P1 + R1 gives P1R1.
        assertEquals("P1R1", sent.getString("OrderID"));
        assertEquals("SN-1", sent.getString("CardID"));
        // A refusal leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void everyRefusalShowsItsMessage() throws Exception {
        // Wi-Fi is up before the screen opens, so the query runs without a broadcast.
        connectWifi();
        RegisterActivity screen = open(gate());
        View form = screen.findViewById(R.id.card_register_layout);
        waitForForm(form);
        Button commit = (Button) form.findViewById(R.id.btn_commit);
        ((EditText) form.findViewById(R.id.sn)).setText("SN-1");
        // Fields are checked in order (serial, product code, register code), and each tap names
        // the first empty one.
        commit.performClick();
        assertEquals(app().getString(R.string.product_code_empty), toast());
        ((EditText) form.findViewById(R.id.product_code)).setText("P1");
        commit.performClick();
        assertEquals(app().getString(R.string.register_code_empty), toast());
        ((EditText) form.findViewById(R.id.register_code)).setText("R1");

        // Each refusal code the server sends, paired with the string the screen must show for it.
        String[][] answers = {
                {"ORDER_OVERNUMBER", app().getString(R.string.registration_order_overnumber)},
                {"ORDER_OVERDUE", app().getString(R.string.registration_order_overdue)},
                {"CARD_INVALID", app().getString(R.string.sn_invalid)},
                {"CARD_REPEAT", app().getString(R.string.sn_repeat)},
                {"BLOCKED", app().getString(R.string.registration_failed)}};
        for (String[] answer : answers) {
            device().server.setRefusal(answer[0]);
            // The code serves as the assertion message, naming the refusal that failed.
            assertEquals(answer[0], answer[1], commit(commit));
        }
        // With the server down, the screen shows the same failure message as for BLOCKED.
        device().server.stop();
        assertEquals(app().getString(R.string.registration_failed), commit(commit));
        assertFalse(screen.isFinishing());
    }
}
