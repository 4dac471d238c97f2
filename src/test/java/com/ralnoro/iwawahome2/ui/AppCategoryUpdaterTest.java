/*
 * The category update at kid login, against the category stand-in on the loopback address (the
 * setting "app_category_list_url" points the app at it).
 */
package com.ralnoro.iwawahome2.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.ralnoro.appupdater.UpdaterPrefs;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.server.AppCategoryServer;
import com.ralnoro.iwawahome2.services.KidSession;
import com.ralnoro.iwawahome2.utils.ActivityRouter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the category download against a local HTTP server that serves a text file, one app per line
 * as package, space, category.
 */
public class AppCategoryUpdaterTest extends AppTestCase {

    /** Opens the kid login page and waits for the category update it started, if any. */
    private void login() throws InterruptedException {
        Robolectric.buildActivity(KidLoginPageActivity.class,
                ActivityRouter.getIntent(app(), "kid_login_page")).setup();
        // The update runs on an AppCategoryUpdater thread. Each one found is joined for at most
        // ten seconds so that the categories are stored before the asserts. If none was started,
        // nothing is waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof AppCategoryUpdater) {
                thread.join(10000);
            }
        }
    }

    private String category(String packageName) {
        return db().loadDefaultAppCategory(packageName).getCategory();
    }

    @Test
    public void kidLoginStoresTheServedCategoriesAtMostOnceADay() throws Exception {
        File list = File.createTempFile("categories", ".txt");
        Files.write(list.toPath(), "com.example.paint EDUCATION\ncom.example.racer GAME\n"
                .getBytes(StandardCharsets.UTF_8));
        AppCategoryServer server = new AppCategoryServer(list);
        // Port 0 lets the system pick a free port, and start returns the URL to use.
        String url = server.start("127.0.0.1", 0);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("app_category_list_url", url)
                .putString("appupdater_update_url", url + "/none").commit();
        // A connected Wi-Fi network is set active, so the login sees a network.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        KidSession.createFirstKid("Ann");

        login();
        assertEquals("EDUCATION", category("com.example.paint"));
        assertEquals("GAME", category("com.example.racer"));

        // The served category changes to GAME, but a second login on the same day must keep
        // EDUCATION.
        Files.write(list.toPath(), "com.example.paint GAME\n".getBytes(StandardCharsets.UTF_8));
        login(); // later the same day
        assertEquals("EDUCATION", category("com.example.paint"));

        // Moves the last update time 25 hours back (90,000,000 ms), more than a day, so the next
        // login downloads again and paint becomes GAME.
        new UpdaterPrefs(app()).putLong("pref_last_update_time_key",
                System.currentTimeMillis() - 25 * 60 * 60 * 1000L, true);
        login(); // a day later
        assertEquals("GAME", category("com.example.paint"));
        server.stop();
    }
}
