/*
 * Two plain constants with no fields; DAILY has ordinal zero.
 */
package com.ralnoro.iwawahome2.enums;

/**
 * 时间限制模式,分别为DAILY每日限制和WEEKLY一周限制
 */
public enum TimeLimitMode {
    DAILY, WEEKLY
}
