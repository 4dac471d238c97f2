/*
 * Two plain constants with no fields or methods of their own.
 */
package com.ralnoro.iwawahome2.enums;

/**
 * 性别，分别为BOY男孩和GIRL女孩
 */
public enum Gender {
    BOY, GIRL
}
