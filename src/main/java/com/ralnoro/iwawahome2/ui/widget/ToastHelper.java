/*
 * Shows short messages through one toast, so a new message replaces the one on screen instead of
 * queuing behind it.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private static Toast toast;

    public static void showText(Context context, int resId, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), resId, duration);
        toast.show();
    }
}
