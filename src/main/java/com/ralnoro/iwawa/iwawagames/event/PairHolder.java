/*
 * Posted on EventBus when a game has been installed: first is its package name, second the folder
 * it was unpacked to.
 */
package com.ralnoro.iwawa.iwawagames.event;

public class PairHolder {
    public final String first;
    public final String second;

    public PairHolder(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
