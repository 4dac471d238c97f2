/*
 * Describes the application block of a game's JSON manifest (icon base name, label key and
 * activities) and turns it into displayable values from files under the game's install directory.
 * The label key is looked up in a locale-specific string JSON file with fallbacks. The icon base
 * name becomes a PNG path, preferring a variant sized for the screen density. packageName and
 * installPath are set by GameInfo and GameManager after parsing, and both must be set before
 * loadLabel or the icon methods return anything but their defaults.
 */
package com.ralnoro.iwawa.iwawagames.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.ralnoro.iwawa.iwawagames.util.FileUtils;
import com.ralnoro.iwawa.util.AppIconUtils;

import org.xutils.image.ImageDecoder;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class GameApplicationInfo implements Parcelable {

    private String icon;
    private String label;
    private GameActivityInfo[] activities;
    /**
     * Transient and exposed through serialize=false getters, so neither is written out when this
     * object becomes JSON; both still travel through the Parcel.
     */
    private transient String packageName;
    private transient String installPath;

    public GameApplicationInfo() { }

    /**
     * Field order must mirror writeToParcel; activities use the typed-array form, so
     * GameActivityInfo.CREATOR rebuilds each element.
     */
    public GameApplicationInfo(Parcel parcel) {
        this.icon = parcel.readString();
        this.label = parcel.readString();
        this.activities = parcel.createTypedArray(GameActivityInfo.CREATOR);
        this.packageName = parcel.readString();
        this.installPath = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeString(label);
        dest.writeTypedArray(activities, flags);
        dest.writeString(packageName);
        dest.writeString(installPath);
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The JSON key is label while the Java property is labelRes; the value is a key into the
     * string files, not text to display.
     */
    @JSONField(name = "label")
    public String getLabelRes() {
        return label;
    }

    @JSONField(name = "label")
    public void setLabelRes(String label) {
        this.label = label;
    }

    public GameActivityInfo[] getActivities() {
        return activities;
    }

    public void setActivities(GameActivityInfo[] activities) {
        this.activities = activities;
    }

    @JSONField(serialize = false)
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @JSONField(serialize = false)
    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    /**
     * Returns the localized label. It returns packageName instead when label or installPath is
     * empty, when no string file exists, when the key is absent, or when reading or parsing
     * throws. installPath must end in a separator, as parseGameInfo ensures, because paths are
     * built by plain concatenation.
     */
    public String loadLabel(Context context) {
        String result = packageName;
        if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(installPath)) {
            try {
                Locale locale = context.getResources()
                    .getConfiguration()
                    .locale;
                String stringFilePath = installPath + "res/values/string";
                // Tries the most specific file first. For locale en_US it checks
                // string-en-rUS.json, then string-en.json, then plain string.json under
                // res/values.
                File stringFile = new File(stringFilePath + "-" + locale.getLanguage()
                    + "-r" + locale.getCountry() + ".json");
                if (!stringFile.exists()) {
                    stringFile = new File(stringFilePath + "-" + locale.getLanguage() + ".json");
                    if (!stringFile.exists()) {
                        stringFile = new File(stringFilePath + ".json");
                    }
                }
                if (stringFile.exists()) {
                    String stringJson =
                        FileUtils.readFileToString(stringFile);
                    if (stringJson != null) {
                        JSONObject labelObject = JSON.parseObject(stringJson);
                        if (labelObject != null) {
                            // label is a key into that JSON object; a missing key leaves result as
                            // packageName.
                            String gameLabel = labelObject.getString(label);
                            if (gameLabel != null) {
                                result = gameLabel;
                            }
                        }
                    }
                }
            } catch (Exception ignore) { }
        }
        return result;
    }

    public Bitmap loadIcon(Context context) {
        return loadIconForDensity(AppIconUtils.getDensityName(context));
    }

    /**
     * Decodes the icon PNG for the given density. Returns null when icon or installPath is empty
     * or when decoding throws IOException.
     */
    public Bitmap loadIconForDensity(String density) {
        Bitmap icon = null;
        if (!TextUtils.isEmpty(this.icon) && !TextUtils.isEmpty(installPath)) {
            String iconFilePath = installPath + "res/icon/" + this.icon;
            int size = AppIconUtils.getIconSize(density);
            File iconFile = null;
            // When getIconSize returns -1, no sized variant is tried. Otherwise, with icon ic and
            // size 96, res/icon/ic-96.png is checked before falling back to res/icon/ic.png.
            if (size != -1) {
                iconFile = new File(iconFilePath + "-" + String.valueOf(size) + ".png");
            }
            if (iconFile == null || !iconFile.exists()) {
                iconFile = new File(iconFilePath + ".png");
            }
            try {
                icon = ImageDecoder.decodeBitmap(iconFile, null, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return icon;
    }

    public String getIconPath(Context context) {
        return getIconPathForDensity(AppIconUtils.getDensityName(context));
    }

    /**
     * Builds the same path as loadIconForDensity without decoding anything. The fallback path is
     * returned even when that file does not exist, so a non-null result does not mean the file is
     * readable.
     */
    public String getIconPathForDensity(String density) {
        String iconPath = null;
        if (!TextUtils.isEmpty(this.icon) && !TextUtils.isEmpty(installPath)) {
            String iconFilePath = installPath + "res/icon/" + this.icon;
            File iconFile = null;
            int size = AppIconUtils.getIconSize(density);
            if (size != -1) {
                iconFile = new File(iconFilePath + "-" + String.valueOf(size) + ".png");
            }
            if (iconFile == null || !iconFile.exists()) {
                iconFile = new File(iconFilePath + ".png");
            }
            iconPath = iconFile.getAbsolutePath();
        }
        return iconPath;
    }

    public static final Parcelable.Creator<GameApplicationInfo> CREATOR =
        new Parcelable.Creator<GameApplicationInfo>() {

            @Override
            public GameApplicationInfo[] newArray(int size) {
                return new GameApplicationInfo[size];
            }

            @Override
            public GameApplicationInfo createFromParcel(Parcel source) {
                return new GameApplicationInfo(source);
            }
        };
}
