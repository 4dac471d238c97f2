/*
 * Builds and manages per-user media folders laid out as root/iWawa/Users/name, each holding DCIM,
 * Movies, Pictures and Music; the shared area is the user named Public. Methods without a path
 * argument use the primary external storage, which is read once when the class loads. The
 * overloads that take a path apply the same layout to another volume. User names pass through
 * fileNameFilter before they become folder names, and a null or empty name is ignored or gives
 * null.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.ralnoro.utils.FileUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageEnvironment {

    private static final String defaultStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String appRoot = defaultStorage + File.separator + "iWawa";
    private static final String usersRoot = appRoot + File.separator + "Users";
    private static final String publicRoot = usersRoot + File.separator + "Public";
    public static final String dirDcim = Environment.DIRECTORY_DCIM;
    public static final String dirMovies = Environment.DIRECTORY_MOVIES;
    public static final String dirPictures = Environment.DIRECTORY_PICTURES;
    public static final String dirMusic = Environment.DIRECTORY_MUSIC;

    public static String fileNameFilter(String str) {
        // Strips / : * ? < > | and the double quote. The backslash only escapes the colon in the
        // regex, so a backslash itself is kept. "Ann/B?" becomes "AnnB", so names that differ only
        // in these characters share one folder.
        String regEx = "[/\\:*?<>|\"]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }

    public static void createPublicEnvironment() {
        createKidDirectories(defaultStorage, "Public");
    }

    /**
     * On another volume the four media folders go directly under path, not under iWawa. mkdir does
     * not create parents, so path must already exist. On the default storage nothing is done.
     */
    public static void createPublicEnvironment(String path) {
        if (!isDefaultStorage(path)) {
            String dcim = path + File.separator + dirDcim;
            String movies = path + File.separator + dirMovies;
            String pictures = path + File.separator + dirPictures;
            String music = path + File.separator + dirMusic;

            new File(dcim).mkdir();
            new File(movies).mkdir();
            new File(pictures).mkdir();
            new File(music).mkdir();
        }
    }

    public static void createKidEnvironment(String kidName) {
        createKidDirectories(defaultStorage, kidName);
    }

    public static void createKidEnvironment(String path, String kidName) {
        createKidDirectories(path, kidName);
    }

    public static void renameKidEnvironment(String newName, String oldName) {
        String src = usersRoot + File.separator + fileNameFilter(oldName);
        String dst = usersRoot + File.separator + fileNameFilter(newName);
        File file = new File(src);
        // The result of renameTo is not checked, so if the folder is not moved the old one stays
        // and the caller gets no signal.
        file.renameTo(new File(dst));
    }

    public static void renameKidEnvironment(String path, String newName, String oldName) {
        String src = path + File.separator + "iWawa" + File.separator + "Users" + File.separator + fileNameFilter(oldName);
        String dst = path + File.separator + "iWawa" + File.separator + "Users" + File.separator + fileNameFilter(newName);
        File file = new File(src);
        file.renameTo(new File(dst));
    }

    public static File getPublicRoot() {
        return new File(publicRoot);
    }

    public static File getUserRoot() {
        return new File(usersRoot);
    }

    public static File getUserRoot(String path) {
        return new File(path + File.separator + "iWawa" + File.separator + "Users");
    }

    public static String getDefaultStorage() {
        return defaultStorage;
    }

    public static boolean isDefaultStorage(String path) {
        return defaultStorage.equals(path);
    }

    /**
     * Asks StorageManager.getVolumeState by reflection and uses a non-empty answer as it is:
     * mounted gives true and any other state gives false. An empty state or a failed call falls
     * through to checking that path is an existing, writable directory.
     */
    public static boolean isStorageExist(Context context, String path) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> c = sm.getClass();
            Method m = c.getMethod("getVolumeState", String.class);
            String state = (String) m.invoke(sm, new String(path));
            if (!TextUtils.isEmpty(state)) {
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        File file = new File(path);
        if (file.exists() && file.isDirectory() && file.canWrite())
            return true;
        else
            return false;
    }

    public static File getPublicDirectory(String type) {
        return Environment.getExternalStoragePublicDirectory(type);
    }

    /**
     * Unlike the one-argument form, this joins type to path directly, which matches the layout
     * that createPublicEnvironment(String) builds.
     */
    public static File getPublicDirectory(String path, String type) {
        return new File(path + File.separator + type);
    }

    public static File getKidRoot(String kidName) {
        return getKidRoot(defaultStorage, kidName);
    }

    public static File getKidRoot(String path, String kidName) {
        File retFile;
        // A null or empty name gives null rather than the Users folder itself, so callers must
        // check the result.
        if (TextUtils.isEmpty(kidName)) {
            retFile = null;
        } else {
            String dirName = path + File.separator + "iWawa" + File.separator + "Users" + File.separator + fileNameFilter(kidName);
            retFile = new File(dirName);
        }
        return retFile;
    }

    public static File getKidDirectory(String kidName, String type) {
        return getKidDirectory(defaultStorage, kidName, type);
    }

    public static File getKidDirectory(String path, String kidName, String type) {
        File retFile;
        if (TextUtils.isEmpty(kidName)) {
            retFile = null;
        } else {
            String userRoot = path + File.separator + "iWawa" + File.separator + "Users" + File.separator + fileNameFilter(kidName);
            // type is appended as given, without fileNameFilter.
            retFile = new File(userRoot + File.separator + type);
        }
        return retFile;
    }

    private static void createKidDirectories(String path, String kidName) {
        if (!TextUtils.isEmpty(kidName)) {
            String dirName = path + File.separator + "iWawa" + File.separator + "Users" + File.separator + fileNameFilter(kidName);
            File file = new File(dirName);
            // mkdirs builds the whole iWawa/Users/name chain on first use. The media folders use
            // mkdir because their parent now exists, and folders already present are left as they
            // are.
            if (!file.exists()) {
                file.mkdirs();
            }
            new File(file, dirDcim).mkdir();
            new File(file, dirMovies).mkdir();
            new File(file, dirPictures).mkdir();
            new File(file, dirMusic).mkdir();
        }
    }

    public static void deleteUserEnvironment(String userName) {
        deleteUserEnvironment(defaultStorage, userName);
    }

    public static void deleteUserEnvironment(String path, String userName) {
        // Without this check, an empty name, or one the filter strips to nothing, would point at
        // the Users folder itself, which every user's folder sits under.
        String folderName = TextUtils.isEmpty(userName) ? null : fileNameFilter(userName);
        if (!TextUtils.isEmpty(folderName)) {
            FileUtils.deleteFolder(path + File.separator + "iWawa" + File.separator + "Users" + File.separator + folderName);
        }
    }
}
