package com.ralnoro.iwawahome2.enums;

/**
 * 短时间锁屏之后直接可以跳转到哪个页面
 */
public enum JumpParentspage {
    /**儿童锁屏状态*/
    RESTPAGE,
    /**儿童首页*/
    KIDHOME,
    /**儿童首页管理频道界面*/
    KIDHOME_CHANNEL
}
