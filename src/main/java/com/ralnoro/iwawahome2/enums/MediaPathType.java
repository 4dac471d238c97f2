/*
 * Four plain constants with no fields; their ordinals follow declaration order.
 */
package com.ralnoro.iwawahome2.enums;

/**
 * 多媒体路径类型
 */
public enum MediaPathType {
    NORMAL,
    RECURSION,
    SET,
    FOLDERNAME
}
