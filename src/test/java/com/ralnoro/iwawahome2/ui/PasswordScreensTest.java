/*
 * The password screens as the kid login page opens them through PasswordLauncher: the parent's
 * number screen (its "parents unlock" link), the sum challenge that stands in for the password
 * "0", "forgot password" through reset_password, and a kid's pattern.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.ui.widget.PatternPasswordView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test seeds its own parent password and kids, opens the password screen from the exact
 * intent the kid login page started, and judges acceptance by the screen finishing with RESULT_OK.
 */
public class PasswordScreensTest extends ParentTestSupport {

    /** The number screen that the kid login page's "parents unlock" link opens. */
    private ActivityController<NumberLoginPasswordActivity> parentPasswordScreen() {
        // addKid reads the parent id, so the caller must call seedParent first. The kid's password
        // type is NONE. The screen is built from the intent that the login page started for a
        // result, so all of its extras carry over, and idle(0) runs the work the screen posts
        // while it is set up.
        addKid("Ann", "NONE", null);
        KidLoginPageActivity login = open(KidLoginPageActivity.class, "kid_login_page");
        login.findViewById(R.id.txt_fastchannel).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(1003, started.requestCode);
        ActivityController<NumberLoginPasswordActivity> screen =
                Robolectric.buildActivity(NumberLoginPasswordActivity.class, started.intent).setup();
        idle(0);
        return screen;
    }

    /** The answer to the product question the number screen shows ("a x b = "). */
    private static String product(Activity screen) {
        // The question text is split on spaces, and parts 0 and 2 are taken as the two factors.
        // For example, "6 x 7 = " splits into "6", "x", "7" and "=", which gives "42".
        String[] parts = ((TextView) screen.findViewById(R.id.txt_equation)).getText().toString()
                .split(" ");
        return String.valueOf(Integer.parseInt(parts[0]) * Integer.parseInt(parts[2]));
    }

    /** Types digits on the screen's keyboard and waits for its check. */
    private static void enter(Activity screen, String digits) {
        // Typing goes through the decor view, so the keyboard's buttons are found wherever they
        // sit in the layout. The 300 ms idle lets a check that the screen delays after the last
        // digit run.
        type(screen.getWindow().getDecorView(), digits);
        idle(300);
    }

    private static void assertAccepted(Activity screen) {
        // Acceptance needs both results: the screen is finishing, and it has set RESULT_OK for the
        // login page.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void parentNumberScreenTakesTheRightPasswordAndRefusesAWrongOne() {
        seedParent("1234");
        NumberLoginPasswordActivity screen = parentPasswordScreen().get();
        // "1243" holds the right digits in the wrong order, so only a check of the whole sequence
        // refuses it.
        enter(screen, "1243");
        assertFalse(screen.isFinishing());
        assertFalse("the dots are cleared for a new try",
                ((android.view.ViewGroup) screen.findViewById(R.id.llyt_passwords)).getChildAt(0)
                        .isSelected());

        enter(screen, "1234");
        assertAccepted(screen);
    }

    @Test
    public void passwordZeroAsksTheProductInstead() {
        // A stored password of "0" swaps the dots for the question and hides the forgot-password
        // link.
        seedParent("0");
        NumberLoginPasswordActivity screen = parentPasswordScreen().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llyt_equation).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llyt_passwords).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.txt_forgot_password).getVisibility());

        String answer = product(screen);
        // The wrong answer is 99, or 98 when the product itself is 99, so it always differs from
        // the right one.
        String wrong = String.valueOf(Integer.parseInt(answer) == 99 ? 98 : 99);
        enter(screen, wrong);
        assertFalse(screen.isFinishing());

        // The question is read again so that the answer fits whatever question is on screen after
        // the refusal.
        enter(screen, product(screen));
        assertAccepted(screen);
    }

    @Test
    public void forgotPasswordResetsToTheSumAndThenTheProduct() {
        seedParent("1234");
        ActivityController<NumberLoginPasswordActivity> controller = parentPasswordScreen();
        NumberLoginPasswordActivity screen = controller.get();
        screen.findViewById(R.id.txt_forgot_password).performClick();
        // "Forgot password" starts ResetPasswordActivity, whose number layout opens with the first
        // reset_pwd hint as its title.
        ResetPasswordActivity reset = openNext(screen, ResetPasswordActivity.class);
        View layout = reset.findViewById(R.id.numberlogin_layout);
        TextView title = (TextView) layout.findViewById(R.id.title);
        String[] resetHints = app().getResources().getStringArray(R.array.reset_pwd);
        assertEquals(resetHints[0], title.getText().toString());

        // After the first entry and OK, the title moves to the second hint and the stored password
        // is still "1234".
        type(layout, "111111");
        layout.findViewById(R.id.mbtn_ok).performClick();
        idle(300);
        assertEquals(resetHints[1], title.getText().toString());
        assertEquals("1234", db().getParentLoginPassword());

        type(layout, "257518");   // the first key clears the error
        layout.findViewById(R.id.mbtn_ok).performClick();
        idle(300);
        // The second entry stores "0" as the parent password and brings up a sum in tv_addition.
        // The sum is parsed like the product, from parts 0 and 2.
        assertEquals("0", db().getParentLoginPassword());
        String[] sum = ((TextView) layout.findViewById(R.id.tv_addition)).getText().toString()
                .split(" ");
        type(layout, String.valueOf(Integer.parseInt(sum[0]) + Integer.parseInt(sum[2])));
        layout.findViewById(R.id.mbtn_ok).performClick();
        idle(300);
        assertAccepted(reset);

        // back on the number screen, which now asks the product
        controller.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llyt_equation).getVisibility());
        enter(screen, product(screen));
        assertAccepted(screen);

        // A lock shown again for a used-up day watches the date once, not once per showing.
        NumberLoginLayout lock = (NumberLoginLayout) layout;
        lock.show("PARENT", "exceed_time", "NUMBER", false);
        lock.show("PARENT", "exceed_time", "NUMBER", false);
        // Every receiver registered on the application is counted, so a date-change receiver
        // registered anywhere else would also raise the count.
        int watches = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver
                : shadowOf(app()).getRegisteredReceivers()) {
            watches += receiver.intentFilter.hasAction(Intent.ACTION_DATE_CHANGED) ? 1 : 0;
        }
        assertEquals(1, watches);
    }

    /** Draws the cells ("1".."9", row by row) on the 3 x 3 pattern view. */
    private static void draw(PatternPasswordView view, String cells) {
        // Cell characters "1" to "9" become indexes 0 to 8. The column is index % 3 and the row is
        // index / 3, and each touch lands at the middle of its third of the padded area. For
        // example, "8" is index 7, which is column 1 and row 2, so x = left + 1.5 × width / 3 and
        // y = top + 2.5 × height / 3. Event times rise by 1 ms per cell, and the first cell gets
        // DOWN, the rest MOVE, and UP follows at the last cell.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            int cell = cells.charAt(i) - '1';
            float x = view.getPaddingLeft() + (cell % 3 + 0.5f)
                    * (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
            float y = view.getPaddingTop() + (cell / 3 + 0.5f)
                    * (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
            MotionEvent event = MotionEvent.obtain(t, t + i,
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0);
            view.dispatchTouchEvent(event);
            if (i == cells.length() - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP,
                        x, y, 0));
            }
        }
    }

    @Test
    public void kidPatternIsCheckedDrawnCellByCell() {
        seedParent("1234");
        // The kid's pattern is "14789", and tapping the login head starts the pattern screen for a
        // result.
        addKid("Bob", "PATTERN", "14789");
        KidLoginPageActivity login = open(KidLoginPageActivity.class, "kid_login_page");
        login.findViewById(R.id.llt_loginhead).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(1002, started.requestCode);
        PatternLoginPasswordActivity screen = open(PatternLoginPasswordActivity.class,
                started.intent);
        PatternPasswordView view = screen.findViewById(R.id.pattern_password_login_view);

        // "1478" is the stored pattern without its last cell. The view switches to the Wrong
        // display mode, and the screen stays open.
        draw(view, "1478");
        assertEquals(PatternPasswordView.DisplayMode.Wrong, view.getDisplayMode());
        assertFalse(screen.isFinishing());

        draw(view, "14789");
        assertAccepted(screen);
    }
}
