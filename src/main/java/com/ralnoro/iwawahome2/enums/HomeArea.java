package com.ralnoro.iwawahome2.enums;

/**
 * home页面区域
 */
public enum HomeArea {
    /** 登陆页面 */
    LOGINHOME,
    /** 家长区页面 */
    PARENTHOME,
    /** 儿童区页面 */
    KIDHOME,
    /** 返回android区页面 */
    BACKTOANDROID,
    /** 管理应用界面 */
    MANAGEMENTAPPLICATION,
    /** 休息页面 */
    RESTHOME
}
