/*
 * Four plain constants; NONE is declared first, so its ordinal is zero.
 */
package com.ralnoro.iwawahome2.enums;

/**
 * 密码类型,NONE表示没有密码,NUMBER表示密码为数字,CHARACTER表示密码为字符,
 * PATTERN表示密码为图案.
 */
public enum PasswordType {
    NONE, NUMBER, CHARACTER, PATTERN
}
