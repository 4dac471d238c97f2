/*
 * Posted on EventBus when a downloaded game could not be installed. message holds the package name
 * of the game, and exception the cause.
 */
package com.ralnoro.iwawa.iwawagames.event;

public class FailureInfo {
    public final String message;
    public final Throwable exception;

    public FailureInfo(String message, Throwable exception) {
        this.message = message;
        this.exception = exception;
    }
}
