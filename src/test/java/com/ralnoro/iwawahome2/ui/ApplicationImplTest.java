package com.ralnoro.iwawahome2.ui;

import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.utils.PrefsUtils;

import org.junit.Test;
import org.xutils.x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApplicationImplTest extends AppTestCase {

    private static final String BROWSER = "com.ralnoro.iwawa.iwawahome_lite/"
            + "com.ralnoro.iwawahome2.apps.browser.BrowserActivity";

    private int shortcutRequests() {
        int count = 0;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void startSetsUpTheLibrariesAndSeedsTheDefaultAccountOnceThePermissionsAreHeld() {
        // The first start of a fresh install: the libraries are set up, nothing is seeded yet.
        assertSame(app(), x.app());
        assertTrue(ImageLoader.getInstance().isInited());
        assertNull(db().getParentId());
        assertEquals(0, shortcutRequests());

        // A later start, the permissions granted on the welcome screen, left in the kid area.
        PrefsUtils.saveHomeArea(app(), HomeArea.KIDHOME.toString());
        grantStartPermissions();
        app().onCreate();
        assertEquals(HomeArea.LOGINHOME, PrefsUtils.loadHomeArea(app()));
        assertEquals("0", db().getParentLoginPassword());
        assertEquals("TRUE", db().getSettingValue("key_install_shortcut"));
        assertNotNull(db().loadApp(BROWSER));
        assertEquals(1, shortcutRequests());

        // The seeding and the shortcut are done once.
        app().onCreate();
        assertEquals(1, shortcutRequests());
    }
}
