/*
 * Checks the boot and shutdown broadcasts end to end. After a first kid is created, BOOT_COMPLETED
 * must start HomePageActivity and leave the home area at LOGINHOME. After the kid plays through
 * two minute ticks, ACTION_SHUTDOWN must stop the time-limit and app-filter services and keep the
 * two minutes played. The main looper is idled after each broadcast so that the receivers have run
 * before the asserts.
 */
package com.ralnoro.iwawahome2.services;

import android.content.Intent;

import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.ui.HomePageActivity;
import com.ralnoro.iwawahome2.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BootReceiverTest extends AppTestCase {

    @Test
    public void bootOpensTheHomeAndShutdownStopsTheKidsSession() {
        String kidId = KidSession.createFirstKid("Ann");
        // Drops the activities the welcome flow started, so the next started activity read below
        // is the one the boot broadcast caused.
        shadowOf(app()).clearNextStartedActivities();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(HomePageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(HomeArea.LOGINHOME, PrefsUtils.loadHomeArea(app()));

        KidSession.playOnKidHome();
        KidSession.tick();
        KidSession.tick();
        app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        Set<String> stopped = new HashSet<String>();
        Intent service;
        // Drains every stopped service into a set, so the checks do not depend on the order the
        // services were stopped in.
        while ((service = shadowOf(app()).getNextStoppedService()) != null) {
            stopped.add(service.getComponent().getClassName());
        }
        assertTrue(stopped.contains(TimeLimitService.class.getName()));
        assertTrue(stopped.contains(MyAppFilterService.class.getName()));
        assertFalse(TimeLimitService.isServiceStarted());
        // Two ticks of one minute each must be stored as a session length of 2.
        assertEquals(2, db().getKidSessionLength(kidId));
        assertEquals(HomeArea.LOGINHOME, PrefsUtils.loadHomeArea(app()));
    }
}
