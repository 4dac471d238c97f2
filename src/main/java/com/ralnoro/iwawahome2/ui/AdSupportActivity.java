/*
 * Shows an ad banner on activities that extend this class. It does so only when one of two things
 * holds: the activity is a RegisterActivity, or the user lacks the NO_MORE_ADS purchase while the
 * device is online and the register config is not valid. onCreate reads the purchase flag once.
 * Subclasses then call onPageContentReady or onViewsInitialized, which run startHideBarsTimer to
 * find the ad_view banner, attach a listener that shows or hides it, and load an ad. Resume, pause
 * and destroy are forwarded to the banner while it exists, and a configuration change replaces it
 * with a fresh banner that loads again.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.utils.PurchaseHelper;
import com.ralnoro.register.RegisterActivity;
import com.ralnoro.registerlib.ConfigReader;
import com.ralnoro.utils.NetworkUtils;

public class AdSupportActivity extends ThemedHomeActivity {

    private AdView adView;
    private AdRequest adRequest;

    /**
     * Set in onCreate, so it is ready before any setup call; true skips the banner for every
     * activity except RegisterActivity.
     */
    protected boolean adFree;
    protected TitleBar titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adFree = PurchaseHelper.havePurchase(this, "NO_MORE_ADS");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null until startHideBarsTimer builds a banner, and again after stopHideBarsTimer, so
        // each lifecycle call checks first.
        if (adView != null) adView.resume();
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only an existing banner is rebuilt, so a screen without ads gets none after a rotation.
        if (adView != null) {
            showPermissionDialog();
        }
    }


    protected void startHideBarsTimer() {
        // A RegisterActivity skips the purchase, network and config checks and always gets the
        // banner.
        boolean isRegisterActivity = this instanceof RegisterActivity;
        if (!isRegisterActivity && (adFree || !NetworkUtils.isConnect(getApplicationContext()) ||
                ConfigReader.isRegisterConfigValid()))
            return;

        Log.d("HomeBaseActivity", "init ad view");
        // The current layout must hold a view with id ad_view; if it does not, findViewById
        // returns null and setAdListener throws.
        adView = (AdView) findViewById(R.id.ad_view);
        // Ads requested from the emulator and from each listed device id are served as test ads.
        adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("9CB3B3A91E295D9330857758FF522E7F")
                .addTestDevice("49AA6512C08077DF3FB2FDC1A34DCE58")
                .addTestDevice("468E3E781DBA406F78EF68260EE18F98")
                .addTestDevice("2882BBDEBA08873B12767FC9A55B204D")
                .addTestDevice("B95789AB056657B418D0FA97EE284EC9")
                .addTestDevice("F6B473390EEAF01DE0262F2EC18965F6")
                .addTestDevice("FF4ADAED21C61329CC3DBEE969AD3622")
                .addTestDevice("840508054086679944B89909BA80E459")
                .addTestDevice("7A45877B5C93864F35960B7D4BFEAF7D")
                .addTestDevice("23FD10039E0C967F323738E0AB429DB3")
                .build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The banner stays hidden until an ad arrives, and it is set back to GONE on
                // failure so no empty space is left.
                adView.setVisibility(View.VISIBLE);
                Log.d("HomeBaseActivity", "ad loaded.");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
                Log.d("HomeBaseActivity", "onAdFailedToLoad: " + errorCode);
            }
        });
        adView.loadAd(adRequest);
    }

    /**
     * Called by the screens once their content view is set: sets up the banner.
     */
    protected void onPageContentReady() {
        startHideBarsTimer();
    }

    protected void onViewsInitialized() {
        startHideBarsTimer();
    }

    protected void stopHideBarsTimer() {
        // no banner was made when ads were off or the device offline at the start
        if (adView == null) return;
        ((ViewGroup) adView.getParent()).removeView(adView);
        // gone for good, so that a rotation does not make it again
        adView.destroy();
        adView = null;
    }

    // Replaces the ad view with a fresh one in the same place and reloads the ad
    private void showPermissionDialog() {
        // The unit id, layout params and parent are read before detaching, so the new banner takes
        // the old one's place and unit.
        String adUnitId = adView.getAdUnitId();
        ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
        ViewGroup parent = (ViewGroup) adView.getParent();
        parent.removeView(adView);
        adView = null;

        AdView newAdView = new AdView(this);
        // SMART_BANNER sizes the ad to the current screen width, which may have changed with the
        // configuration.
        newAdView.setAdSize(AdSize.SMART_BANNER);
        newAdView.setAdUnitId(adUnitId);
        newAdView.setId(R.id.ad_view);
        newAdView.setLayoutParams(layoutParams);
        // It starts hidden; the listener added by startHideBarsTimer shows it once an ad loads.
        newAdView.setVisibility(View.GONE);

        // It must be attached before startHideBarsTimer, which looks the banner up by the same id.
        parent.addView(newAdView);

        // If the checks now skip the ads, adView stays null after this call.
        startHideBarsTimer();
    }
}
