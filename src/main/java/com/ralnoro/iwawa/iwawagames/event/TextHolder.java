/*
 * Posted on EventBus when the install of a downloaded game starts; text is its package name.
 */
package com.ralnoro.iwawa.iwawagames.event;

public class TextHolder {
    public final String text;

    public TextHolder(String text) {
        this.text = text;
    }
}
