/*
 * Seven plain constants with no fields; their ordinals follow declaration order.
 */
package com.ralnoro.iwawahome2.enums;

/**
 * 应用categories
 */
public enum AppCategory {
    GAME, LEARNING, STORY, DRAWING, CAMERA, WEB, OTHER
}
