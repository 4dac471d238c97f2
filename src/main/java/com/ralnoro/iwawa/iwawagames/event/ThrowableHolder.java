/*
 * Posted on EventBus when a game download fails; throwable is the error the request reported.
 */
package com.ralnoro.iwawa.iwawagames.event;

public class ThrowableHolder {
    public final Throwable throwable;

    public ThrowableHolder(Throwable throwable) {
        this.throwable = throwable;
    }
}
