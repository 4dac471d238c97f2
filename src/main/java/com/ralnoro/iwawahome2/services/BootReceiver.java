/*
 * Passes the system's boot and shutdown broadcasts to the application, which relaunches the home
 * after boot and saves the time limit and stops the services before power-off.
 */
package com.ralnoro.iwawahome2.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnoro.iwawahome2.ui.HomeApplication;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        HomeApplication application = (HomeApplication) context.getApplicationContext();
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            application.onBootCompleted();
        } else if (Intent.ACTION_SHUTDOWN.equals(action)
                || "android.intent.action.QUICKBOOT_POWEROFF".equals(action)) {
            application.onShutdown();
        }
    }
}
