/*
 * The "reset_password" page that the parent password prompt opens from its "forgot password"
 * link. It is NumberLoginLayout's own reset path, shown on a page of its own: the layout is shown
 * for the parent and its forgot-password button is pressed, which asks for the reset code. The
 * right code sets the parent password back to "0" and the layout turns to its sum challenge; once
 * that is solved the page closes with RESULT_OK, and the parent password prompt then asks for the
 * sum. Whenever the layout hides itself (cancel, a touch outside its panel, or a password set
 * through its own "set my own password" path) the page closes too.
 */
package com.ralnoro.iwawahome2.ui;

import android.os.Bundle;
import android.view.ViewTreeObserver;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.enums.PasswordType;
import com.ralnoro.iwawahome2.enums.Role;

public class ResetPasswordActivity extends ThemedHomeActivity {
    private NumberLoginLayout numberLoginLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        numberLoginLayout = (NumberLoginLayout) findViewById(R.id.numberlogin_layout);
        numberLoginLayout.setNumberLoginListener(new NumberLoginLayout.NumberLoginListener() {
            @Override
            public void onListener() {
            }

            @Override
            public void onFastTrackListener() {
                setResult(RESULT_OK);
                finish();
                transitionAnimation();
            }
        });
        numberLoginLayout.show(Role.PARENT.toString(), null, PasswordType.NUMBER.toString(), false);
        // With a parent password set, this button is the layout's "forgot password", which
        // switches it to the reset code entry.
        findViewById(R.id.mtv_random_pwd1).performClick();
        // The layout hides itself when it is cancelled, touched outside its panel, or done with a
        // new password of its own; the page closes with it.
        numberLoginLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!numberLoginLayout.isShowing() && !isFinishing()) {
                    finish();
                    transitionAnimation();
                }
                return true;
            }
        });
    }
}
