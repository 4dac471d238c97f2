/*
 * Models a game's manifest as parsed from JSON: package, version, an application block and SDK
 * bounds, plus the directory the game is installed in. Setting the package name or install path
 * pushes the value down into the application block when one is present, so the label and icon
 * lookups there can resolve. The load and icon methods simply delegate to that block and fall back
 * when it is absent. The whole object, nested parts included, can pass through a Parcel.
 */
package com.ralnoro.iwawa.iwawagames.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class GameInfo implements Parcelable {

    private String packageName;
    private int versionCode;
    private String versionName;
    private GameApplicationInfo applicationInfo;
    private UsesSdk usesSdk;
    /**
     * Transient, and its getter is marked serialize=false, so it is never written out as JSON;
     * GameManager.parseGameInfo sets it after parsing.
     */
    private transient String installPath;

    public GameInfo() { }

    /**
     * Only CREATOR calls this; nested Parcelables are read with their own class loaders, in the
     * same order writeToParcel wrote them.
     */
    private GameInfo(Parcel source) {
        packageName = source.readString();
        versionCode = source.readInt();
        versionName = source.readString();
        applicationInfo = source.readParcelable(GameApplicationInfo.class.getClassLoader());
        usesSdk = source.readParcelable(UsesSdk.class.getClassLoader());
        installPath = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeParcelable(applicationInfo, flags);
        dest.writeParcelable(usesSdk, flags);
        dest.writeString(installPath);
    }

    @JSONField(name = "package")
    public String getPackageName() {
        return packageName;
    }

    /**
     * Reaches only an application block that is already set. If the parser calls this before
     * setApplicationInfo, the block misses the value, and parseGameInfo sets the package on the
     * block again afterwards.
     */
    @JSONField(name = "package")
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        if (applicationInfo != null) {
            applicationInfo.setPackageName(packageName);
        }
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @JSONField(name = "application")
    public GameApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    @JSONField(name = "application")
    public void setApplicationInfo(GameApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    /**
     * Never returns null: a missing uses_sdk creates and keeps a UsesSdk whose three bounds are
     * all 0.
     */
    @JSONField(name = "uses_sdk")
    public UsesSdk getUsesSdk() {
        if (usesSdk == null) {
            usesSdk = new UsesSdk();
        }
        return usesSdk;
    }

    @JSONField(name = "uses_sdk")
    public void setUsesSdk(UsesSdk usesSdk) {
        this.usesSdk = usesSdk;
    }

    @JSONField(serialize = false)
    public String getInstallPath() {
        return installPath;
    }

    /**
     * Same rule as setPackageName: an application block set later does not receive this path.
     */
    public void setInstallPath(String installPath) {
        this.installPath = installPath;
        if (applicationInfo != null) {
            applicationInfo.setInstallPath(installPath);
        }
    }

    /**
     * With no application block this returns the raw package name, the same fallback
     * GameApplicationInfo.loadLabel uses.
     */
    public String loadLabel(Context context) {
        return applicationInfo != null ? applicationInfo.loadLabel(context) : packageName;
    }

    public Bitmap loadIcon(Context context) {
        return applicationInfo != null ? applicationInfo.loadIcon(context) : null;
    }

    public Bitmap loadIconForDensity(String density) {
        return applicationInfo != null ? applicationInfo.loadIconForDensity(density) : null;
    }

    public String getIconPathForDensity(String density) {
        return applicationInfo != null ? applicationInfo.getIconPathForDensity(density) : null;
    }

    public static final Parcelable.Creator<GameInfo> CREATOR =
        new Creator<GameInfo>() {

            @Override
            public GameInfo[] newArray(int size) {
                return new GameInfo[size];
            }

            @Override
            public GameInfo createFromParcel(Parcel source) {
                return new GameInfo(source);
            }
        };

}
