/*
 * Three plain constants, with NONE first so its ordinal is zero.
 */
package com.ralnoro.iwawahome2.enums;

/** 账号角色,小孩和家长 */
public enum Role {
    NONE, KID, PARENT
}
