/*
 * Builds the list of mounted, usable storage roots and a display label for each.
 * determineStorageOptions must run first. It caches the StorageManager and two methods found by
 * reflection, gathers candidate paths, filters them into storagePaths and then labels them.
 * addStorage and removeStorage later edit that list and relabel it. Volume paths come from the
 * reflected getVolumePaths, or from /system/etc/vold.fstab when that yields null, and any path
 * containing "usb" is left out.
 */
package com.ralnoro.iwawahome2.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.ralnoro.iwawa.iwawahome_lite.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

@SuppressLint("NewApi")
public class StorageUtils {
    public static List<String> storagePaths;
    public static HashMap<String, String> storageLabels = new HashMap<String, String>();
    private static StorageManager storageManager;
    private static Context context;
    private static Method volumePathsMethod = null;
    private static Method volumeStateMethod = null;

    private static ArrayList<String> candidatePaths = new ArrayList<String>();

    public static void determineStorageOptions(Context context) {
        // The application context is kept instead of the caller's, so that the static field does
        // not pin the caller; it is used later to read the label strings.
        StorageUtils.context = context.getApplicationContext();
        if (storageManager == null) {
            storageManager = (StorageManager) StorageUtils.context.getSystemService(Context.STORAGE_SERVICE);

            try {
                // If either lookup fails, its Method stays null. Invoking it then throws
                // NullPointerException, which the invoke helpers catch and turn into null, so the
                // fstab fallback and the File checks take over.
                volumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
                volumeStateMethod = storageManager.getClass().getMethod("getVolumeState", String.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        collectStoragePaths();
        refreshStoragePaths();
        updateStorageLabels();
    }

    public synchronized static void addStorage(String path){
        // storagePaths is null until determineStorageOptions has run, so these methods must not be
        // called before it.
        if(!storagePaths.contains(path)){
            storagePaths.add(path);
            updateStorageLabels();
        }
    }

    public synchronized static void removeStorage(String path){
        if(storagePaths.contains(path)){
            storagePaths.remove(path);
            updateStorageLabels();
        }
    }

    private static void collectStoragePaths() {
        // add internal card
        candidatePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());

        // add external card
        String[] paths = invokeVolumePaths();
        if (paths != null) {
            for (String pathSrc : paths) {
                if (pathSrc.contains("usb")) continue;
                if (!candidatePaths.contains(pathSrc)) {
                    candidatePaths.add(pathSrc);
                }
            }
        } else {
            try {
                Scanner scanner = new Scanner(new File("/system/etc/vold.fstab"));
                String s;
                while (scanner.hasNext()) {
                    s = scanner.nextLine();
                    if (s.startsWith("dev_mount")) {
                        // Splits on spaces first and retries on tabs when that gives fewer than
                        // three tokens. The third token is the mount point, with any ":" suffix
                        // cut off, so "/mnt/sdcard:auto" becomes "/mnt/sdcard".
                        String[] tokens = s.split(" ");
                        if (tokens.length < 3)
                            tokens = s.split("\t");
                        if (tokens.length >= 3) {
                            String path = tokens[2];
                            if (path.contains(":"))
                                path = path.substring(0, path.indexOf(":"));
                            if (path.contains("usb"))
                                continue;
                            if (!candidatePaths.contains(path)) {
                                candidatePaths.add(path);
                            }
                        }
                    }
                }
                scanner.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static String[] invokeVolumePaths() {
        String[] result = null;
        try {
            result = (String[]) volumePathsMethod.invoke(storageManager);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String getVolumeState(String path) {
        String ret = null;
        try {
            ret = (String) volumeStateMethod.invoke(storageManager, new String(path));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static void refreshStoragePaths() {
        for (int i = 0; i < candidatePaths.size(); ++i) {
            String path = candidatePaths.get(i);
            String state = getVolumeState(path);
            // When a volume state is known, anything other than MEDIA_MOUNTED drops the path.
            // Without a state, the path must exist, be a directory and be writable.
            if (state != null) {
                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    candidatePaths.remove(i);
                    // Stepping back after a removal keeps the next entry from being skipped. With
                    // [A, B, C] and B dropped at i = 1, i goes to 0, the loop raises it to 1, and
                    // C is checked.
                    i--;
                }
            } else {
                File dir = new File(path);
                if (!dir.exists() || !dir.isDirectory() || !dir.canWrite()) {
                    candidatePaths.remove(i);
                    i--;
                }
            }
        }

        storagePaths = new ArrayList<String>(candidatePaths);
        // Copying and then clearing leaves candidatePaths empty, so the next
        // determineStorageOptions call starts a fresh list instead of adding to old entries.
        candidatePaths.clear();
    }

    private static void updateStorageLabels() {
        storageLabels.clear();
        if (storagePaths.size() > 0) {
            storageLabels.put(storagePaths.get(0), context.getString(R.string.internal_storage));
            if (storagePaths.size() > 1) {
                // With exactly two paths, the second gets the plain sd_card label. With more, each
                // extra path gets that label plus its index, so four paths give sd_card + " 1", "
                // 2" and " 3".
                if (storagePaths.size() == 2) {
                    storageLabels.put(storagePaths.get(1), context.getString(R.string.sd_card));
                } else {
                    for (int i = 1; i < storagePaths.size(); ++i) {
                        storageLabels.put(storagePaths.get(i), context.getString(R.string.sd_card) + " " + i);
                    }
                }
            }
        }
    }
}
