/*
 * Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads (Play services, not
 * served by Maven Central). Holds the test devices named for a request; ads are never fetched
 * here, so every request ends in a failure reported to the ad's listener.
 */
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    /** Code passed to AdListener.onAdFailedToLoad: no ad could be fetched (no ad network here). */
    static final int ERROR_CODE_NETWORK_ERROR = 2;

    private final Set<String> testDevices;

    private AdRequest(Set<String> testDevices) {
        this.testDevices = Collections.unmodifiableSet(testDevices);
    }

    public static final class Builder {

        private final Set<String> testDevices = new LinkedHashSet<String>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new LinkedHashSet<String>(testDevices));
        }
    }
}
