/*
 * Stand-in for org.cocos2dx.lib.Cocos2dxHelper of the Cocos2d-x engine (not served by Maven; the
 * engine is not rebuilt here). Keeps the running engine activity and ends the player process.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {

    private static Activity sActivity;

    static void init(Activity activity) {
        sActivity = activity;
    }

    static void clear(Activity activity) {
        if (sActivity == activity) {
            sActivity = null;
        }
    }

    /**
     * The engine activity of this process, or null when none is running.
     */
    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * Kills the process this is called in.
     */
    public static void terminateProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
