/*
 * Holds a game's minimum, maximum and target SDK versions from the uses_sdk block of its manifest
 * and passes them between components as a Parcelable; unset values stay 0.
 */
package com.ralnoro.iwawa.iwawagames.game;

import android.os.Parcel;
import android.os.Parcelable;

public class UsesSdk implements Parcelable {

    private int minSdkVersion;
    private int maxSdkVersion;
    private int targetSdkVersion;

    public UsesSdk() { }

    /**
     * Reads min, max, then target, matching writeToParcel; both methods must change together.
     */
    public UsesSdk(Parcel source) {
        minSdkVersion = source.readInt();
        maxSdkVersion = source.readInt();
        targetSdkVersion = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(minSdkVersion);
        dest.writeInt(maxSdkVersion);
        dest.writeInt(targetSdkVersion);
    }

    public int getMinSdkVersion() {
        return minSdkVersion;
    }

    public void setMinSdkVersion(int minSdkVersion) {
        this.minSdkVersion = minSdkVersion;
    }

    public int getMaxSdkVersion() {
        return maxSdkVersion;
    }

    public void setMaxSdkVersion(int maxSdkVersion) {
        this.maxSdkVersion = maxSdkVersion;
    }

    public int getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public void setTargetSdkVersion(int targetSdkVersion) {
        this.targetSdkVersion = targetSdkVersion;
    }

    /**
     * GameInfo's parcel constructor reaches this through readParcelable to rebuild its nested
     * UsesSdk.
     */
    public static final Parcelable.Creator<UsesSdk> CREATOR =
        new Creator<UsesSdk>() {

            @Override
            public UsesSdk[] newArray(int size) {
                return new UsesSdk[size];
            }

            @Override
            public UsesSdk createFromParcel(Parcel source) {
                return new UsesSdk(source);
            }
        };
}
