/*
 * Maps page URLs to favicon locations and stores icons as PNG files in an app-private folder, one
 * per host. getFaviconUrl gives the icon address at the site root. downloadFavicon fetches that
 * address, decodes it and writes it to the path getFaviconPath derives from the same host.
 * getAllFaviconPath and getFavicon read the stored files back.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FaviconUtils {

    private static String getFaviconDir(Context context) {
        // The trailing slash lets callers append a file name directly.
        String dir = context.getFilesDir().toString() + "/image/favicon/";
        return dir;
    }

    public static List<String> getAllFaviconPath(Context context) {
        String dir = getFaviconDir(context);
        File file = new File(dir);
        // This is the one method here that creates the favicon folder, and downloadFavicon needs
        // that folder to exist before it can write.
        if (!file.exists()) {
            file.mkdirs();
        }
        String[] paths = file.list();
        List<String> favicons = new ArrayList<String>();
        for (int i = 0; i < paths.length; i++) {
            favicons.add(dir + paths[i]);
        }
        return favicons;
    }

    public static String getFaviconPath(Context context, String url) {
        String path = null;

        if (!TextUtils.isEmpty(url)) {
            try {
                URL u = new URL(url);
                String domain = u.getHost();
                if (domain.length() > 3) {
                    if (domain.substring(0, 4).equalsIgnoreCase("www.")) {
                        domain = domain.substring(4);
                    }
                }
                path = getFaviconDir(context) + domain + ".png";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    public static String getFaviconUrl(String url) {
        String faviconUrl = null;

        if (!TextUtils.isEmpty(url)) {
            try {
                URL u = new URL(url);
                String protocol = u.getProtocol();
                if (TextUtils.isEmpty(protocol)) {
                    protocol = "http";
                }
                // Keeps only the protocol, the host and its port and drops the path and query, so
                // any page on a site maps to one icon address at the root.
                faviconUrl = protocol + "://" + u.getHost() + (u.getPort() == -1 ? "" : ":" + u.getPort())
                        + "/favicon.ico";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return faviconUrl;
    }

    public static Bitmap getFavicon(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap;
    }

    public static String downloadFavicon(Context context, String urlString) {
        String path = null;

        if (urlString != null) {
            try {
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(3000);
                connection.setRequestMethod("GET");

                // The stream is opened before the status check, so an HTTP error status throws
                // here and ends in the catch, which returns null.
                InputStream is = connection.getInputStream();

                if (connection.getResponseCode() == 200) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    if (bitmap != null) {
                        path = getFaviconPath(context, urlString);
                        File favicon = new File(path);
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(favicon));
                        // The icon is re-encoded as PNG whatever its source format. PNG is
                        // lossless, so the quality value 80 is ignored. An existing file for the
                        // same host is overwritten.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
                        bos.flush();
                        bos.close();
                        return path;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            path = null;
        }
        return path;
    }
}
