/*
 * Test helper: runs the main looper while the code's own threads and tasks (servers on the
 * loopback address, AsyncTasks) do their work, until a condition holds.
 */
package com.ralnoro.iwawahome2;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

public final class Polling {

    private Polling() {
    }

    /** Fails if the condition does not hold within about ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }
}
