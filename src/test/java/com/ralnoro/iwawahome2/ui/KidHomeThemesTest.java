package com.ralnoro.iwawahome2.ui;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.utils.HomeApplication;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import us.feras.ecogallery.EcoGallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wheel and card homes: the first-run kid with one app of its own beside its folders. */
public class KidHomeThemesTest extends AppTestCase {

    private static final String LEARN = "com.example.learn";

    /** Logs the first-run kid in on the theme of this number and returns its home. */
    private <T extends HomeBaseActivity> T home(int theme) throws Exception {
        KidFlow.device();
        Intent login = KidFlow.firstRun("Ann");
        KidFlow.installForKid(db(), LEARN, "Learn");
        Kid kid = db().loadActiveKid();
        kid.setThemeSelect(theme);
        db().updateKid(kid);
        KidLoginPageActivity page = KidFlow.open(login);
        KidFlow.tap(page.findViewById(R.id.llt_loginhead));
        return KidFlow.next(page);
    }

    @Test
    public void wheelHomeZoomsIntoAGondolaAndLaunchesItsApp() throws Exception {
        KidHomePageWheelActivity wheel = home(1);
        // Five folders, then the app: the sixth gondola.
        assertEquals(6, HomeApplication.installedApps.size());
        assertEquals(LEARN, HomeApplication.installedApps.get(5).getAppPackageName());
        // An item without a drawable whose wheel icon is missing is drawn with an empty one.
        assertNotNull(wheel.getImageFromAssetsFile(wheel, "wheel_no_such_icon.png"));

        // The kid turns the wheel until the sixth gondola is just short of the bottom (the wheel
        // starts with the twelfth there), then ticks the box that zooms into that gondola.
        View spin = wheel.findViewById(R.id.kidhome_rsv);
        float cx = spin.getWidth() / 2f;
        float cy = spin.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Five steps of the turn, then the finger rests before it lifts, so the wheel does not
        // fling on.
        for (int step = 0; step <= 20; step++) {
            double angle = Math.toRadians(Math.min(step, 5) * 133 / 5.0);
            int action = step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            spin.dispatchTouchEvent(MotionEvent.obtain(time, time, action,
                    (float) (cx + 100 * Math.cos(angle)), (float) (cy + 100 * Math.sin(angle)), 0));
        }
        spin.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP,
                (float) (cx + 100 * Math.cos(Math.toRadians(133))),
                (float) (cy + 100 * Math.sin(Math.toRadians(133))), 0));
        wheel.findViewById(R.id.kidhome_check_gondolas).performClick();
        KidFlow.frames(wheel, 2000);
        assertTrue(wheel.findViewById(R.id.ecogallery_layout).isShown());
        EcoGallery gondolas = (EcoGallery) wheel.findViewById(R.id.kidhome_gallery_gondolas);
        assertEquals(5, gondolas.getSelectedItemPosition() % 12);
        KidFlow.assertShownWhole("the selected gondola", gondolas.getSelectedView()
                .findViewById(R.id.gallery_wheel_item_gondolas));
        Thread.sleep(400);
        ShadowLooper.idleMainLooper();

        KidFlow.tap(gondolas.getSelectedView().findViewById(R.id.gallery_wheel_item_gondolas));
        Intent launched = shadowOf(wheel).getNextStartedActivity();
        assertEquals(LEARN, launched.getComponent().getPackageName());
        assertEquals(LEARN + ".Main", launched.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-mdpi")
    public void onAScreen720PixelsHighTheWheelKeepsItsOwnSmallerOrbit() throws Exception {
        KidHomePageWheelActivity wheel = home(1);
        View spin = wheel.findViewById(R.id.kidhome_rsv);
        // The bottom gondola circles 150 pixels below the centre there (180 on other screens); a
        // tap 40 pixels above it picks it.
        float x = spin.getWidth() / 2f;
        float y = spin.getHeight() / 2f + 110;
        long time = SystemClock.uptimeMillis();
        spin.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        spin.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(((CheckBox) wheel.findViewById(R.id.kidhome_check_gondolas)).isChecked());
    }

    @Test
    public void cardHomeShowsACardPerItemAndLaunchesTheChosenApp() throws Exception {
        KidHomePageCardActivity card = home(2);
        EcoGallery cards = (EcoGallery) card.findViewById(R.id.kidhome_gallery);
        assertEquals(HomeApplication.installedApps.size(), cards.getCount());
        assertEquals(6, cards.getCount());

        // The kid slides to the sixth card and taps it.
        cards.setSelection(5);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        KidFlow.pauseBeforeTap();
        View chosen = cards.getSelectedView();
        int[] at = new int[2];
        chosen.getLocationInWindow(at);
        int[] galleryAt = new int[2];
        cards.getLocationInWindow(galleryAt);
        float x = at[0] - galleryAt[0] + chosen.getWidth() / 2f;
        float y = at[1] - galleryAt[1] + chosen.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        cards.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent launched = shadowOf(card).getNextStartedActivity();
        assertEquals(LEARN, launched.getComponent().getPackageName());
    }
}
