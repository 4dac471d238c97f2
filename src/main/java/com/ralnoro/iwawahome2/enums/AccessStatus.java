/*
 * Two plain constants with no fields or methods of their own.
 */
package com.ralnoro.iwawahome2.enums;

/**
 * Session状态,ENABLE表示状态可用,DISABLE表示状态禁止
 */
public enum AccessStatus {
    ENABLE, DISABLE
}
