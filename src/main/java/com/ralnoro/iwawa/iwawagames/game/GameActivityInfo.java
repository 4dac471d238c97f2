/*
 * Carries one activity entry of a game, four strings for its name, launch value, screen
 * orientation and action, and moves it between components as a Parcelable.
 */
package com.ralnoro.iwawa.iwawagames.game;

import android.os.Parcel;
import android.os.Parcelable;

public class GameActivityInfo implements Parcelable {

    private String name;
    private String launch;
    private String screenOrientation;
    private String action;

    public GameActivityInfo() {}

    /**
     * Reads the four strings in exactly the order writeToParcel writes them; adding or reordering
     * a field means changing both methods, or values land in the wrong fields.
     */
    public GameActivityInfo(Parcel parcel) {
        name = parcel.readString();
        launch = parcel.readString();
        screenOrientation = parcel.readString();
        action = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(launch);
        dest.writeString(screenOrientation);
        dest.writeString(action);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLaunch() {
        return launch;
    }

    public void setLaunch(String launch) {
        this.launch = launch;
    }

    public String getScreenOrientation() {
        return screenOrientation;
    }

    public void setScreenOrientation(String screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Lets Parcel.createTypedArray rebuild arrays of this type, as GameApplicationInfo does for
     * its activities.
     */
    public static final Parcelable.Creator<GameActivityInfo> CREATOR =
            new Parcelable.Creator<GameActivityInfo>()
            {

        @Override
        public GameActivityInfo[] newArray(int size) {
            return new GameActivityInfo[size];
        }

        @Override
        public GameActivityInfo createFromParcel(Parcel source) {
            return new GameActivityInfo(source);
        }
    };
}
