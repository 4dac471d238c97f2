/*
 * Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads (Play services, not
 * served by Maven Central). Callbacks of an AdView or InterstitialAd; each does nothing unless
 * overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
