/*
 * Callback that reports when a setting flow has finished.
 */
package com.ralnoro.iwawahome2.ui;

public interface OnFinishSettingListener {
    void onFinishSetting();
}
