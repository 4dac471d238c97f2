/*
 * Keeps a static, insertion-ordered list of activities that callers register and unregister, so
 * that the finish methods can close every listed activity, or all but one, in a single call.
 */
package com.ralnoro.iwawahome2.utils;

import android.app.Activity;

import java.util.LinkedList;

public class ActivityStack {
    private static LinkedList<Activity> activities = new LinkedList<Activity>();

    public static void add(Activity a) {
        activities.add(a);
    }

    public static void remove(Activity a) {
        activities.remove(a);
    }

    public static Activity get(int index) {
        return activities.get(index);
    }

    /**
     * Throws NoSuchElementException when the list is empty; get likewise throws for an index
     * outside the list.
     */
    public static Activity getLast() {
        return activities.getLast();
    }

    public static void finishAll() {
        // Finishing does not take an activity out of the list; null entries and activities already
        // finishing are skipped.
        for (Activity a : activities) {
            if (a != null && !a.isFinishing()) {
                a.finish();
            }
        }
    }

    public static void finishAllExcept(Activity except) {
        for (Activity a : activities) {
            if (a != except && a != null && !a.isFinishing()) {
                a.finish();
            }
        }
    }

    public static int size() {
        return activities.size();
    }
}
