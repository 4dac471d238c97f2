/*
 * Shows the parent help manual from the app's bundled assets in a WebView, picking the manual
 * folder that best matches the device locale. The WebView is paused and resumed along with the
 * activity.
 */
package com.ralnoro.iwawahome2.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.ralnoro.iwawa.iwawahome_lite.R;

import java.util.Locale;

public class ParentHelpActivity extends AdSupportActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_help);

        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.help);
        startHideBarsTimer();
        webView = (WebView) findViewById(R.id.wv_help);
        // The path is tried from most to least specific. For example, with locale fr_CA it tries
        // "manual/fr_CA/index.html", then "manual/fr/index.html", then "manual/en/index.html".
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String htmlPath = "manual/" + language + "_" + country + "/index.html";
        try {
            // Opening the asset is only an existence probe: any exception means that folder is
            // missing, so the next candidate is tried.
            getAssets().open(htmlPath);
        } catch (Exception e) {
            htmlPath = "manual/" + (language + "_" + country).split("_")[0] + "/index.html";
            try {
                getAssets().open(htmlPath);
            } catch (Exception e1) {
                // The English manual is used without a probe, so it is the final fallback.
                htmlPath = "manual/en/index.html";
            }
        }
        webView.loadUrl("file:///android_asset/" + htmlPath);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarding the lifecycle lets the WebView pause and resume its own work along with the
        // activity.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
