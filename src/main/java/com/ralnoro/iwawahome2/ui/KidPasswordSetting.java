/*
 * Password picker that switches between none, number and pattern modes through a RadioGroup. It
 * shows only the matching child setting view and keeps the choice in passwordType. getPassword and
 * isPasswordValid delegate to the child for the active mode. Child views are looked up in
 * onFinishInflate, so init and setOnPasswordSettingListener must run after inflation and outside
 * edit mode.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.enums.PasswordType;

public class KidPasswordSetting extends RelativeLayout implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = KidPasswordSetting.class.getSimpleName();
    /**
     * Stays NONE until init or a radio change selects another mode.
     */
    private String passwordType = PasswordType.NONE.toString();
    private RadioGroup passwordTypeGroup;
    private View noneSettingView;
    private NumberPasswordSetting numberSetting;
    private PatternPasswordSetting patternSetting;

    private OnPasswordSettingListener listener = null;

    public KidPasswordSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rbtn_none_password) {
            selectNone();
        } else if (checkedId == R.id.rbtn_number_password) {
            selectNumber();
        } else if (checkedId == R.id.rbtn_pattern_password) {
            selectPattern();
        }

        if (listener != null) {
            listener.onPasswordTypeChanged(passwordType);
        }
    }

    /**
     * Also forwarded to the number setting view, which requires onFinishInflate to have run.
     */
    public void setOnPasswordSettingListener(OnPasswordSettingListener listener) {
        this.listener = listener;
        numberSetting.setOnPasswordSettingListener(listener);
    }

    /**
     * Seeds only the child that matches the type with password and gives the other an empty
     * string; an unknown or null type falls back to none. If check changes the checked id,
     * RadioGroup calls onCheckedChanged, which repeats the selection and notifies the listener.
     */
    public void init(String passwordType, String password) {
        if (PasswordType.NUMBER.toString().equals(passwordType)) {
            initPasswords(password, "");
            selectNumber();
            checkButton(R.id.rbtn_number_password);
        } else if (PasswordType.PATTERN.toString().equals(passwordType)) {
            initPasswords("", password);
            selectPattern();
            checkButton(R.id.rbtn_pattern_password);
        } else {
            initPasswords("", "");
            selectNone();
            checkButton(R.id.rbtn_none_password);
        }
    }

    public String getPasswordType() {
        return passwordType;
    }

    /**
     * Returns null in none mode.
     */
    public String getPassword() {
        if (passwordType.equals(PasswordType.NUMBER.toString())) {
            return numberSetting.getPassword();
        } else if (passwordType.equals(PasswordType.PATTERN.toString())) {
            return patternSetting.getPassword();
        } else {
            return null;
        }
    }

    /**
     * None mode is always valid; otherwise the active child decides.
     */
    public boolean isPasswordValid() {
        if (passwordType.equals(PasswordType.NUMBER.toString())) {
            return numberSetting.isValid();
        } else if (passwordType.equals(PasswordType.PATTERN.toString())) {
            return patternSetting.isValid();
        } else {
            return true;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Skipped in the layout editor, which leaves the child fields null.
        if (!isInEditMode()) {
            passwordTypeGroup = (RadioGroup) findViewById(R.id.password_type_group);
            passwordTypeGroup.setOnCheckedChangeListener(this);

            noneSettingView = findViewById(R.id.none_password_setting_view);
            numberSetting = (NumberPasswordSetting) findViewById(R.id.number_password_setting_layout);
            patternSetting = (PatternPasswordSetting) findViewById(R.id.pattern_password_setting_layout);
        }
    }

    private void checkButton(int id) {
        passwordTypeGroup.check(id);
    }

    private void initPasswords(String numberPassword, String patternPassword) {
        numberSetting.init(numberPassword);
        patternSetting.init(patternPassword);
    }

    private void selectNone() {
        passwordType = PasswordType.NONE.toString();

        noneSettingView.setVisibility(VISIBLE);
        numberSetting.setVisibility(GONE);
        patternSetting.setVisibility(GONE);
    }

    private void selectNumber() {
        passwordType = PasswordType.NUMBER.toString();

        noneSettingView.setVisibility(GONE);
        numberSetting.setVisibility(VISIBLE);
        patternSetting.setVisibility(GONE);

    }

    private void selectPattern() {
        passwordType = PasswordType.PATTERN.toString();

        noneSettingView.setVisibility(GONE);
        numberSetting.setVisibility(GONE);
        patternSetting.setVisibility(VISIBLE);
    }

    /**
     * Adds a mode-change callback to OnFinishSettingListener.
     */
    public interface OnPasswordSettingListener extends OnFinishSettingListener {
        public void onPasswordTypeChanged(String type);
    }
}
