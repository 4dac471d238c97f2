/*
 * This activity asks for the parent's number password through NumberLoginLayout. On the fast-track
 * callback it broadcasts DYNAMIC_AUTH_SUCCESS with the package name it was started with, then
 * closes; the other callback does nothing.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.enums.PasswordType;
import com.ralnoro.iwawahome2.enums.Role;

public class DynamicAuthPasswordActivity extends ThemedHomeActivity {
    private NumberLoginLayout numberLoginLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_auth_passsword);
        numberLoginLayout = (NumberLoginLayout) findViewById(R.id.numberlogin_layout);
        numberLoginLayout.setNumberLoginListener(new NumberLoginLayout.NumberLoginListener() {
            @Override
            public void onListener() {

            }

            @Override
            public void onFastTrackListener() {
                // The package_name extra is copied unchanged from the launching intent; if it is
                // absent, null is forwarded.
                Intent intent = new Intent("iwawahome2.intent.action.DYNAMIC_AUTH_SUCCESS");
                intent.putExtra("iwawahome2.intent.extra.package_name",
                        getIntent().getStringExtra("iwawahome2.intent.extra.package_name"));
                sendBroadcast(intent);
                finish();
            }
        });
        numberLoginLayout.show(Role.PARENT.toString(), null, PasswordType.NUMBER.toString(), false);
    }
}
