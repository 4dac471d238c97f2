/*
 * Posted on EventBus when a game has been deleted; name is its package name.
 */
package com.ralnoro.iwawa.iwawagames.event;

public class NameHolder {
    public final String name;

    public NameHolder(String name) {
        this.name = name;
    }
}
