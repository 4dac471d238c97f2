/*
 * Posted on EventBus by GameScanService when the scan of the games folder has finished; it carries
 * nothing.
 */
package com.ralnoro.iwawa.iwawagames.event;

public class EmptyHolder {

    public EmptyHolder() {
    }
}
