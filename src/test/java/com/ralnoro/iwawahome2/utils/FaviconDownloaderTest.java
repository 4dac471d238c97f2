/*
 * The parent's internet screen fetches each site's favicon from the site itself: here a site
 * served on the loopback address (on a port of its own), as the screen is opened for one kid.
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Intent;
import android.graphics.Bitmap;

import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.Favorite;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.enums.PasswordType;
import com.ralnoro.iwawahome2.ui.ParentInternetActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertTrue;

public class FaviconDownloaderTest extends AppTestCase {

    @Test
    public void theInternetScreenFetchesASitesFaviconFromTheSite() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 16x16 PNG, so the bytes served decode as an image.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] icon = png.toByteArray();
        // Port 0 makes the system pick a free port, which is read back below; backlog 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /favicon.ico has a handler, so the saved file can come only from the site's root
        // icon path, not from the /zoo/ page.
        server.createContext("/favicon.ico", exchange -> {
            // The length is the exact byte count, so the client reads a fixed-length body.
            exchange.sendResponseHeaders(200, icon.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(icon);
            }
        });
        server.start();
        try {
            Kid kid = new Kid();
            kid.setName("Ann");
            kid.setParentId(db().getParentId());
            kid.setPasswordType(PasswordType.NONE.toString());
            kid.setId(db().insertKid(kid));
            Favorite site = new Favorite();
            site.setName("Zoo");
            // The site URL carries the port the server actually got.
            site.setUrl(UrlFixer.fixUrlSchema("127.0.0.1:" + server.getAddress().getPort() + "/zoo/"));
            site.addOrAlterAuthStatus(kid.getId(), AccessStatus.ENABLE.toString());
            db().insertWebsite(site);

            Intent intent = ActivityRouter.getIntent(app(), "parent_internet").putExtra("kid", kid);
            Robolectric.buildActivity(ParentInternetActivity.class, intent).setup();
            // The expected file, derived from the same URL the screen works from.
            File saved = new File(FaviconUtils.getFaviconPath(app(), site.getUrl()));
            // Polls up to 250 times at 20 ms, about 5 seconds. It idles the main looper on each
            // round so that work posted to the main thread runs.
            for (int i = 0; i < 250 && !saved.exists(); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(saved.exists());
        } finally {
            // Stopped in finally so the port is released even when the assertion fails.
            server.stop(0);
        }
    }
}
