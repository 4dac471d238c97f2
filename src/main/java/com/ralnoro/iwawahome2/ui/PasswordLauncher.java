/*
 * Opens a password screen for a result and then runs the caller's transition animation. The first
 * show picks the pattern screen when the type string equals PasswordType.PATTERN's text, and the
 * number screen otherwise. It gets that intent from ActivityRouter and passes it to the second
 * show, which adds the extras and starts it.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralnoro.iwawahome2.enums.PasswordType;
import com.ralnoro.iwawahome2.utils.ActivityRouter;

public class PasswordLauncher {

    /**
     * A null passwordType counts as not a pattern and opens the number screen.
     */
    public static void show(Context context, int reqCode, String passwordInfo, String passwordType,
                            String password, String role, boolean isFastChannel) {
        Intent intent;
        if (passwordType != null && passwordType.equals(PasswordType.PATTERN.toString())) {
            intent = ActivityRouter.getIntent(context, "pattern_login_password");
        } else {
            intent = ActivityRouter.getIntent(context, "number_login_password");
        }
        show(context, intent, reqCode, passwordInfo, passwordType, password, role, isFastChannel);
    }

    public static void show(Context context, Intent intent, int reqCode, String passwordInfo,
                            String passwordType, String password, String role, boolean isFastChannel) {
        if (passwordType != null && passwordType.equals(PasswordType.PATTERN.toString())) {
            // The pattern screen receives only the password; role, fast channel and password info
            // go only to the other screen.
            intent.putExtra("iwawahome2.intent.extra.password", password);
            ((Activity) context).startActivityForResult(intent, reqCode);
        } else {
            intent.putExtra("iwawahome2.intent.extra.password", password);
            intent.putExtra("iwawahome2.intent.extra.role", role);
            intent.putExtra("iwawahome2.intent.extra.fast_channel", isFastChannel);
            // The password_info extra is left out when it is null, so the receiving screen finds
            // it absent.
            if (passwordInfo != null) {
                intent.putExtra("iwawahome2.intent.extra.password_info", passwordInfo);
            }
            ((Activity) context).startActivityForResult(intent, reqCode);
        }
        ((ThemedHomeActivity) context).transitionAnimation();
    }

}
