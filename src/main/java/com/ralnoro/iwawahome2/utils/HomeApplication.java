/*
 * Holds process-wide launcher state: static flags and app lists that other code reads and writes
 * directly, a list of open activities that exit() finishes together, and the main thread's id,
 * Thread and Handler captured in onCreate. Until onCreate has run, the main-thread getters return
 * -1 or null.
 */
package com.ralnoro.iwawahome2.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HomeApplication extends Application {

    private static HomeApplication instance;

    public static boolean isRunning = false;
    public static boolean isStarted = false;
    public static boolean[] switches = {false, false};
    public static List<KidHomeAppInfo> installedApps = new ArrayList<>();
    public static List<KidHomeAppInfo> selectedApps = new ArrayList<>();
    public static boolean isPaused;
    public static boolean isLocked;
    public static boolean isHidden;
    public static boolean isInitialized;
    public static boolean isLoggedIn;

    private List<Activity> activities;

    private HomeApplication(){
        activities = new LinkedList<>();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static HomeApplication getInstance(){
        if(instance == null){
            instance = new HomeApplication();
        }
        return instance;
    }

    public void addActivity(Activity act) {
        activities.add(act);
    }

    /**
     * Finishes every registered activity in the order it was added, then empties the list so that
     * a later exit() does not finish them again.
     */
    public void exit(){
        for(int i = 0, size = activities.size(); i < size; i++){
            activities.get(i).finish();
        }
        activities.clear();
    }

    private static int mainThreadId = -1;
    private static Thread mainThread;
    private static Handler mainThreadHandler;
    private static Looper mainLooper;

    @Override
    public void onCreate() {
        // onCreate runs on the main thread, so the thread id, the Thread and the Handler (bound to
        // this thread's Looper) all refer to the main thread.
        mainThreadId = android.os.Process.myTid();
        mainThread = Thread.currentThread();
        mainThreadHandler = new Handler();
        mainLooper = getMainLooper();
        super.onCreate();
    }

    public static int getMainThreadId() {
        return mainThreadId;
    }

    public static Thread getMainThread() {
        return mainThread;
    }

    public static Handler getMainHandler() {
        return mainThreadHandler;
    }
}
