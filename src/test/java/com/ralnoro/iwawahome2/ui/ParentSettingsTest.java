/*
 * Settings, opened from the dashboard's tile: the rows that lead elsewhere (language, Wi-Fi,
 * feedback mail), the storage path and the version row, and the check rows that the kid side and
 * the dashboard read back.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.MediaFiles;
import com.ralnoro.iwawahome2.ui.wifi.WifiSettingActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds a fresh settings screen through the dashboard and drives the real list rows by
 * their setting keys. It then reads the outcome back from started intents, from the settings
 * stored in the database, and from the other screens that read those settings.
 */
public class ParentSettingsTest extends ParentTestSupport {

    /**
     * The parent is seeded before the kid because addKid reads the parent id from the database.
     * The "Settings" tile is clicked on a dashboard opened by route, and the activity it starts is
     * built and returned.
     */
    private ParentSettingsActivity settings() {
        seedParent("1234");
        MediaFiles.install();
        addKid("Ann", "NONE", null);
        return openFromDashboard("Settings", ParentSettingsActivity.class);
    }

    /** The row of the setting key, scrolled into view. */
    private static View row(ParentSettingsActivity settings, String key) {
        // The row's adapter position is taken from the key's index in the settings_keys array, so
        // this relies on the list showing its rows in that array's order. A key missing from the
        // array gives -1.
        int position = Arrays.asList(settings.getResources().getStringArray(R.array.settings_keys))
                .indexOf(key);
        ListView list = settings.findViewById(R.id.lv_settings);
        // setSelection scrolls the row into view, and idle(0) lets the list lay it out. getChildAt
        // counts only the laid-out children, so the adapter position is made relative to the first
        // visible one: position 7 with first visible 5 is child 2.
        list.setSelection(position);
        idle(0);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void click(ParentSettingsActivity settings, String key) {
        View row = row(settings, key);
        ListView list = settings.findViewById(R.id.lv_settings);
        // The position passed is the list's own position for the row view, so the item-click
        // listener sees the same position a tap would give. idle(0) then runs anything the click
        // posted.
        list.performItemClick(row, list.getPositionForView(row), 0);
        idle(0);
    }

    private static String subtitle(ParentSettingsActivity settings, String key) {
        return ((TextView) row(settings, key).findViewById(R.id.txt_subtitle)).getText().toString();
    }

    @Test
    public void rowsOpenLanguageWifiAndMailAndShowStorageAndVersion() {
        ParentSettingsActivity settings = settings();

        // The language row shows a DialogFragment under the tag "dialog". Picking its first entry
        // starts the system locale settings.
        click(settings, "key_language");
        DialogFragment languages = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("dialog");
        ListView names = ((AlertDialog) languages.getDialog()).getListView();
        shadowOf(names).performItemClick(0);
        assertEquals("android.settings.LOCALE_SETTINGS",
                shadowOf(settings).getNextStartedActivity().getAction());

        // The Wi-Fi row starts WifiSettingActivity, which in turn starts the system Wi-Fi settings
        // and finishes itself.
        click(settings, "key_wifi");
        WifiSettingActivity wifi = openNext(settings, WifiSettingActivity.class);
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(wifi).getNextStartedActivity().getAction());
        assertTrue(wifi.isFinishing());

        // The feedback row starts a chooser whose EXTRA_INTENT carries the SENDTO mail intent, so
        // the mail intent's action, address and subject are read from inside the chooser.
        click(settings, "key_feedback");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@company.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).length() > 0);

        // The stored value is the absolute external storage path, while the row shows the
        // internal_storage label instead of the path.
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(storage, db().getSettingValue("key_storage"));
        assertEquals(app().getString(R.string.internal_storage), subtitle(settings, "key_storage"));

        // The version row's subtitle is the_latest_version formatted with the package's
        // versionName.
        assertEquals(app().getString(R.string.the_latest_version, versionName(settings)),
                subtitle(settings, "key_update"));
    }

    /**
     * getPackageInfo declares a checked exception, so it is wrapped in an AssertionError that
     * fails the test and keeps the cause.
     */
    private static String versionName(ParentSettingsActivity settings) {
        try {
            return settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0)
                    .versionName;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static CheckBox check(ParentSettingsActivity settings, String key) {
        return (CheckBox) row(settings, key).findViewById(R.id.chk_select);
    }

    @Test
    public void checkRowsTurnedOffAreOffWhereTheyAreRead() {
        // For each of the three keys, the row starts checked, and one click both stores "FALSE"
        // and unchecks the box. check() fetches the row again each time, because row() scrolls the
        // list and the list may reuse its views.
        ParentSettingsActivity settings = settings();
        for (String key : new String[]{"key_immersive_enabled", "key_iwawastore_enabled",
                "key_install_shortcut"}) {
            assertTrue(key, check(settings, key).isChecked());
            check(settings, key).performClick();
            assertEquals(key, "FALSE", db().getSettingValue(key));
            assertFalse(key, check(settings, key).isChecked());
        }

        // the kid side: the login page that the dashboard's back opens keeps the system bars
        KidLoginPageActivity login = open(KidLoginPageActivity.class, "kid_login_page");
        int bars = login.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(0, bars & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // the dashboard: no store tile
        ParentHomepageActivity dashboard = open(ParentHomepageActivity.class, "parent_homepage");
        assertFalse(tiles(dashboard).containsKey("App store"));

        // The settings activity is still alive, so clicking again turns immersive back on. A newly
        // built login page then hides the navigation bar.
        check(settings, "key_immersive_enabled").performClick();
        login = open(KidLoginPageActivity.class, "kid_login_page");
        bars = login.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((bars & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }
}
