/*
 * Opened from the Wi-Fi row of the parent settings: it opens the system's Wi-Fi settings screen
 * and closes itself, so back from the system screen returns to the settings list.
 */
package com.ralnoro.iwawahome2.ui.wifi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

public class WifiSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        finish();
    }
}
