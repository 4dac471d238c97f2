/*
 * Same three constants, in the same order, as TimeLimitCtrlMode, but a separate type.
 */
package com.ralnoro.iwawahome2.enums;

/**
 * 网页访问模式,LIMIT限制访问，FULL完全访问，FORBID禁止访问。
 */
public enum WebAccessMode {
    LIMIT, FULL, FORBID
}
