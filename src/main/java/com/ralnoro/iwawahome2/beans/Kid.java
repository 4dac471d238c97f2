/*
 * A kid profile, one row of the kid table. getName and setName read and write firstName, the name
 * the database stores. background holds the background path and themeSelect the home theme
 * (0 grid, 1 wheel, 2 card); the DAO stores them together as "<background>:<themeSelect>".
 * mBackgroundMusic and mSoundEffect hold "TRUE" when the theme's music and click sounds are on.
 * As a Parcelable it writes every field, since receivers save the whole kid back with updateKid.
 */
package com.ralnoro.iwawahome2.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries one kid's profile and settings as plain fields, passed between screens as a Parcelable.
 * The Parcel constructor and writeToParcel walk the fields in one fixed order, so adding, removing
 * or moving a field means changing both alike; otherwise every later field reads shifted. The
 * nullable numbers go through writeValue and readValue, so a null survives the trip. isActive and
 * themeSelect are primitives, and their setters take boxed values and fold a null to false or 0.
 */
public class Kid implements Parcelable {
    private String id;
    private String parentId;
    private String firstName;
    private String middleName;
    private String lastName;
    private String gender;
    private String avatar;
    private String birthday;
    private String passwordType;
    private String password;
    /**
     * These defaults apply only to a kid built with new Kid(); the Parcel constructor overwrites
     * them with whatever was written, null included.
     */
    private String background = "bg/skin_default";
    private String desktopTheme = "frame/skin_default";
    private String loginTheme = "0";
    private String webAccessMode;
    private String timeLimitMode;
    private String identification;
    private String mBackgroundMusic;
    private String mSoundEffect;
    /**
     * Boxed so that an unset length, count or logout time stays null instead of reading as 0.
     */
    private Integer sessionLength;
    private Integer sessionTimes;
    private Long lastLogoutTime;
    /**
     * Primitive, so it is never null here; setIsActive turns a null input into false.
     */
    private boolean isActive;
    private int themeSelect;

    public Kid() {
    }

    /**
     * Reads exactly writeToParcel's sequence: eighteen strings, three tagged values, one byte, one
     * int. A mismatch does not fail at once; it silently puts values into the wrong fields.
     */
    protected Kid(Parcel in) {
        id = in.readString();
        parentId = in.readString();
        firstName = in.readString();
        middleName = in.readString();
        lastName = in.readString();
        gender = in.readString();
        avatar = in.readString();
        birthday = in.readString();
        passwordType = in.readString();
        password = in.readString();
        background = in.readString();
        desktopTheme = in.readString();
        loginTheme = in.readString();
        webAccessMode = in.readString();
        timeLimitMode = in.readString();
        identification = in.readString();
        mBackgroundMusic = in.readString();
        mSoundEffect = in.readString();
        // readValue returns null when null was written, so the casts hand back null for an unset
        // session or logout time.
        sessionLength = (Integer) in.readValue(Integer.class.getClassLoader());
        sessionTimes = (Integer) in.readValue(Integer.class.getClassLoader());
        lastLogoutTime = (Long) in.readValue(Long.class.getClassLoader());
        // Any nonzero byte counts as active; writeToParcel only ever writes 1 or 0.
        isActive = in.readByte() != 0;
        themeSelect = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the Parcel constructor's reads, field for field.
        dest.writeString(id);
        dest.writeString(parentId);
        dest.writeString(firstName);
        dest.writeString(middleName);
        dest.writeString(lastName);
        dest.writeString(gender);
        dest.writeString(avatar);
        dest.writeString(birthday);
        dest.writeString(passwordType);
        dest.writeString(password);
        dest.writeString(background);
        dest.writeString(desktopTheme);
        dest.writeString(loginTheme);
        dest.writeString(webAccessMode);
        dest.writeString(timeLimitMode);
        dest.writeString(identification);
        dest.writeString(mBackgroundMusic);
        dest.writeString(mSoundEffect);
        // writeValue writes a type tag before the number, or a null marker, which is why the
        // reader uses readValue and not readInt or readLong.
        dest.writeValue(sessionLength);
        dest.writeValue(sessionTimes);
        dest.writeValue(lastLogoutTime);
        dest.writeByte((byte) (isActive ? 1 : 0));
        dest.writeInt(themeSelect);
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are reported.
        return 0;
    }

    /**
     * Parcel looks this field up by name, so it must stay public, static and called CREATOR; each
     * rebuilt kid goes through the protected Parcel constructor.
     */
    public static final Creator<Kid> CREATOR = new Creator<Kid>() {
        @Override
        public Kid createFromParcel(Parcel in) {
            return new Kid(in);
        }

        @Override
        public Kid[] newArray(int size) {
            return new Kid[size];
        }
    };

    /**
     * Same field as getFirstName, so setName and setFirstName overwrite each other's value.
     */
    public String getName() {
        return firstName;
    }

    public void setName(String name) {
        this.firstName = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getPasswordType() {
        return passwordType;
    }

    public void setPasswordType(String passwordType) {
        this.passwordType = passwordType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getDesktopTheme() {
        return desktopTheme;
    }

    public void setDesktopTheme(String desktopTheme) {
        this.desktopTheme = desktopTheme;
    }

    public String getLoginTheme() {
        return loginTheme;
    }

    public void setLoginTheme(String loginTheme) {
        this.loginTheme = loginTheme;
    }

    public String getWebAccessMode() {
        return webAccessMode;
    }

    public void setWebAccessMode(String webAccessMode) {
        this.webAccessMode = webAccessMode;
    }

    public String getTimeLimitMode() {
        return timeLimitMode;
    }

    public void setTimeLimitMode(String timeLimitMode) {
        this.timeLimitMode = timeLimitMode;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public String getmBackgroundMusic() {
        return mBackgroundMusic;
    }

    public void setmBackgroundMusic(String mBackgroundMusic) {
        this.mBackgroundMusic = mBackgroundMusic;
    }

    public String getmSoundEffect() {
        return mSoundEffect;
    }

    public void setmSoundEffect(String mSoundEffect) {
        this.mSoundEffect = mSoundEffect;
    }

    public Integer getSessionLength() {
        return sessionLength;
    }

    public void setSessionLength(Integer sessionLength) {
        this.sessionLength = sessionLength;
    }

    public Integer getSessionTimes() {
        return sessionTimes;
    }

    public void setSessionTimes(Integer sessionTimes) {
        this.sessionTimes = sessionTimes;
    }

    public Long getLastLogoutTime() {
        return lastLogoutTime;
    }

    public void setLastLogoutTime(Long lastLogoutTime) {
        this.lastLogoutTime = lastLogoutTime;
    }

    /**
     * Named getIsActive rather than isActive, matching the setIsActive that takes a boxed Boolean.
     */
    public boolean getIsActive() {
        return isActive;
    }

    /**
     * A null flag, as a missing column gives, counts as not active.
     */
    public void setIsActive(Boolean isActive) {
        // For example, setIsActive(null) and setIsActive(false) both leave false; only a true
        // value sets it.
        this.isActive = isActive != null && isActive;
    }

    public int getThemeSelect() {
        return themeSelect;
    }

    /**
     * A null input stores 0, the same value a kid made with new Kid() starts with; for example,
     * setThemeSelect(null) followed by getThemeSelect() returns 0.
     */
    public void setThemeSelect(Integer themeSelect) {
        this.themeSelect = themeSelect == null ? 0 : themeSelect;
    }
}
