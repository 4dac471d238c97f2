/*
 * Test shadow of android.os.Process: killProcess throws instead of recording, so a path that ends
 * in killProcess and System.exit (killAppAndGoHome) can be run up to the kill without ending the
 * test JVM.
 */
package com.ralnoro.iwawahome2.ui;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class StopAtKillShadow extends ShadowProcess {

    /** Thrown where the app would kill its process. */
    public static class Killed extends RuntimeException {
    }

    @Implementation
    protected static void killProcess(int pid) {
        throw new Killed();
    }
}
