/*
 * Tests the kid login page with several kids saved in the database. With five kids, four heads are
 * shown in insertion order and D-pad keys wrap round them. Tapping a head without a password
 * starts the home and makes that kid active. A NUMBER or PATTERN password instead starts a
 * password activity for a result; that activity stays open on wrong input and finishes with
 * RESULT_OK on the right one. addKid and setPassword write kids straight to db() before the page
 * is opened.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.AccessStatus;
import com.ralnoro.iwawahome2.utils.IdentificationGenerator;
import com.ralnoro.iwawahome2.utils.KidHomeUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KidLoginPageActivityTest extends AppTestCase {

    /** A further kid, saved as the parent's account page saves a new one. */
    private String addKid(String name) {
        // Every field is set before the insert, so the new kid looks like one saved through the
        // parent's page.
        Kid kid = new Kid();
        kid.setName(name);
        kid.setParentId(db().getParentId());
        kid.setPasswordType("NONE");
        kid.setAvatar("0");
        kid.setGender("BOY");
        kid.setBirthday("2018-05-01");
        kid.setTimeLimitMode("WEEKLY");
        kid.setWebAccessMode("LIMIT");
        kid.setBackground("bg/skin_default");
        kid.setDesktopTheme("frame/skin_default");
        // The login theme is the count of kids already saved, so Bob, added after Ann, gets "1".
        kid.setLoginTheme("" + db().loadKids().size());
        kid.setIdentification(IdentificationGenerator.generateIdentification());
        // Default data and the whitelist need the id that insertKid returns, so they come after
        // it.
        String id = db().insertKid(kid);
        KidHomeUtils.addKidDefaultData(app(), db(), R.xml.configuration, id, name);
        KidHomeUtils.createDefaultWhitelist(app(), db(), R.xml.configuration, id,
                AccessStatus.ENABLE.toString());
        return id;
    }

    /** The kid's password, changed as the kid's account page changes it. */
    private void setPassword(String kidId, String type, String password) {
        Kid kid = db().loadKid(kidId);
        kid.setPasswordType(type);
        kid.setPassword(password);
        db().updateKid(kid);
    }

    /**
     * Finds a head in the vertical head area by the name shown in its tv_kid_name.
     */
    private static View head(Activity login, String name) {
        return KidFlow.cell(login.findViewById(R.id.llt_kidsheadarea_vertical), R.id.tv_kid_name,
                name);
    }

    @Test
    public void fourOfFiveKidsShowHeadsAndAKidWithoutPasswordOpensItsHome() throws Exception {
        KidFlow.device();
        Intent login = KidFlow.firstRun("Ann");
        String bob = addKid("Bob");
        addKid("Cid");
        addKid("Dan");
        addKid("Eve");
        KidLoginPageActivity page = KidFlow.open(login);

        ViewGroup heads = (ViewGroup) page.findViewById(R.id.llt_kidsheadarea_vertical);
        // Five kids are saved but only four heads are shown. Eve, the last added, has none.
        assertEquals(4, heads.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals("Ann Bob Cid Dan".split(" ")[i],
                    ((TextView) heads.getChildAt(i).findViewById(R.id.tv_kid_name)).getText());
        }
        // Keys step round the four heads, and a touch passes over the kid without one.
        for (int i = 0; i < 5; i++) {
            // Five presses over four heads wrap round, so the first head ends up pressed.
            page.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertTrue(heads.getChildAt(0).isPressed());
        // A lone ACTION_DOWN starts nothing. The first intent popped after the full tap below is
        // still the home's.
        head(page, "Bob").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        KidFlow.tap(head(page, "Bob"));
        assertEquals(KidHomePageActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The tap also switches the active kid in the database to Bob.
        assertEquals(bob, db().getActiveKidId());
    }

    @Test
    public void numberAndPatternPasswordsOpenTheHomeAndWrongOnesAreRefused() throws Exception {
        KidFlow.device();
        Intent login = KidFlow.firstRun("Ann");
        // Ann gets a four-digit number password and Bob a pattern.
        setPassword(db().getActiveKidId(), "NUMBER", "1234");
        setPassword(addKid("Bob"), "PATTERN", "1478");
        KidLoginPageActivity page = KidFlow.open(login);

        KidFlow.tap(head(page, "Ann"));
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1002, asked.requestCode);
        NumberLoginPasswordActivity number = KidFlow.open(asked.intent);
        KidFlow.type(number.getWindow().getDecorView(), "1111");
        assertFalse("a wrong number is refused", number.isFinishing());
        // After a wrong entry the first digit slot is no longer selected, so the typed digits were
        // cleared.
        assertFalse("and cleared", ((ViewGroup) number.findViewById(R.id.llyt_passwords))
                .getChildAt(0).isSelected());
        KidFlow.type(number.getWindow().getDecorView(), "1234");
        assertTrue(number.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(number).getResultCode());
        // The result is handed back to the login page by hand. The page then starts the home for
        // the verified kid.
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(KidHomePageActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        KidFlow.tap(head(page, "Bob"));
        asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PatternLoginPasswordActivity.class.getName(),
                asked.intent.getComponent().getClassName());
        PatternLoginPasswordActivity pattern = KidFlow.open(asked.intent);
        View grid = pattern.findViewById(R.id.pattern_password_login_view);
        // Drawing "123" does not match Bob's stored "1478".
        KidFlow.draw(grid, "123");
        assertFalse("a wrong pattern is refused", pattern.isFinishing());
        // The grid switches to the Wrong display mode instead of finishing.
        assertEquals(com.ralnoro.iwawahome2.ui.widget.PatternPasswordView.DisplayMode.Wrong,
                ((com.ralnoro.iwawahome2.ui.widget.PatternPasswordView) grid).getDisplayMode());
        KidFlow.draw(grid, "1478");
        assertTrue(pattern.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pattern).getResultCode());
    }
}
