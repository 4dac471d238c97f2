/*
 * Normalizes URLs typed by a user or stored with a website.
 */
package com.ralnoro.iwawahome2.utils;

public class UrlFixer {

    /**
     * url trimmed, with "http://" put in front when it has no scheme, so "example.com" gives
     * "http://example.com"; URLs with a scheme ("https://...", "file://...", "about:blank") are
     * kept.
     */
    public static String fixUrlSchema(String url) {
        String fixed = url.trim();
        if (!fixed.contains("://") && !fixed.startsWith("about:")) {
            fixed = "http://" + fixed;
        }
        return fixed;
    }
}
