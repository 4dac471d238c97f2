/*
 * Stand-in for com.google.android.gms.ads.AdSize of Google Mobile Ads (Play services, not served
 * by Maven Central). Names the banner size of an AdView.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize("SMART_BANNER");

    private final String name;

    private AdSize(String name) {
        this.name = name;
    }

    /** The size named in an adSize XML attribute, or null if it is not one known here. */
    static AdSize fromName(String name) {
        return SMART_BANNER.name.equals(name) ? SMART_BANNER : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
