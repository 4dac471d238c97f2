package com.ralnoro.iwawahome2.enums;

/**
 *app拦截 页面锁屏，密码类型
 */
public enum AppLock {
    /** 首次登录 */
    FIRSTLOGIN,
    /**app拦截 */
    APPINTERCEPT,
    /** 儿童锁屏，密码输入 */
    KIDLOCK,
    /** 儿童锁屏，无密码输入直接点击锁屏 */
    KIDLOCKPAGE
}
