/*
 * Sets a kid's password in the account editor and checks the length rules. A three-digit number is
 * refused: the drawer stays open and the number hint shows. Four digits close the drawer. A
 * pattern through three cells is likewise refused and one through four accepted. Going back then
 * saves the last accepted pattern as the kid's password.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.utils.ActivityRouter;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static com.ralnoro.iwawahome2.ui.KidScreens.start;
import static org.junit.Assert.assertEquals;

public class KidPasswordSettingTest extends AppTestCase {

    /**
     * Must be assigned in the test before view() or draw() is called, since both read it.
     */
    private KidAccountEditActivity editor;

    private View view(int id) {
        return editor.findViewById(id);
    }

    /** Draws a pattern through the cells (row, column) on the pattern view. */
    private void draw(int... cells) {
        // Idling lets layout run, so the grid's width is known before cells are sized from it.
        ShadowLooper.idleMainLooper();
        View grid = view(R.id.pattern_password_view);
        // The grid is taken as three cells wide. For a width of 300, cell (1, 2) is touched at x =
        // 250, y = 150. The column gives x and the row gives y.
        float cell = grid.getWidth() / 3f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            grid.onTouchEvent(MotionEvent.obtain(now, now, action, (cells[i + 1] + 0.5f) * cell,
                    (cells[i] + 0.5f) * cell, 0));
        }
        grid.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void aNumberNeedsFourDigitsAndAPatternFourCells() throws Exception {
        // Permissions are granted before the first kid is created and the editor started.
        grantStartPermissions();
        KidScreens.firstKid("Ann");
        // The editor receives the active kid as the "kid" extra.
        Intent edit = ActivityRouter.getIntent(app(), "kid_account_edit")
                .putExtra("kid", db().loadActiveKid());
        editor = (KidAccountEditActivity) start(edit);
        View panel = view(R.id.drawer_layout);
        View numberHint = view(R.id.number_password_setting_layout).findViewById(R.id.txt_hint);
        View patternHint = view(R.id.pattern_password_setting_layout).findViewById(R.id.txt_hint);

        view(R.id.et_password).performClick();
        view(R.id.rbtn_number_password).performClick();
        for (int key : new int[]{R.id.mbtn_num1, R.id.mbtn_num2, R.id.mbtn_num3}) {
            view(key).performClick();
        }
        // Touching outside tries to close the panel. Three digits are refused, so it stays visible
        // with its hint shown.
        KidAccountEditActivityTest.touchOutside(editor);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, numberHint.getVisibility());
        // After the refusal the next key starts the password over.
        for (int key : new int[]{R.id.mbtn_num5, R.id.mbtn_num6, R.id.mbtn_num7, R.id.mbtn_num8}) {
            view(key).performClick();
        }
        KidAccountEditActivityTest.touchOutside(editor);
        assertEquals(View.GONE, panel.getVisibility());

        view(R.id.et_password).performClick();
        view(R.id.rbtn_pattern_password).performClick();
        draw(0, 0, 0, 1, 0, 2);
        assertEquals(View.VISIBLE, patternHint.getVisibility());
        KidAccountEditActivityTest.touchOutside(editor);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Cells (0,0), (0,1), (0,2), (1,2) counted row by row from one are 1, 2, 3 and 6. That
        // matches the saved "1236".
        draw(0, 0, 0, 1, 0, 2, 1, 2);
        KidAccountEditActivityTest.touchOutside(editor);
        assertEquals(View.GONE, panel.getVisibility());
        // Going back saves the kid. The pattern is stored because it was the last password
        // accepted.
        editor.onBackClick();

        Kid kid = db().loadActiveKid();
        assertEquals("PATTERN", kid.getPasswordType());
        assertEquals("1236", kid.getPassword());
    }
}
