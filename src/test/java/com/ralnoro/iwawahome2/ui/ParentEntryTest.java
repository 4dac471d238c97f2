/*
 * Checks how a parent gets from the kid side into the parent home. The parent button opens a
 * number overlay that accepts the stored password, or, while the password is "0", the answer to
 * the sum it shows. The child-lock overlay's rows lead to switching users, the password overlay,
 * app management, a product check and the home chooser. Each test builds its screens through
 * KidFlow from a first-run kid, and a successful entry both stores PARENTHOME as the home area and
 * starts the parent home.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parent's way in from the kid side: the parent button and its password overlay. */
public class ParentEntryTest extends AppTestCase {

    /** The first-run kid's grid home, with the parent password set as the account page sets it. */
    private KidHomePageActivity kidHome(String parentPassword) throws Exception {
        // The password is written after the first run has made the kid and before any kid screen
        // is opened.
        KidFlow.device();
        Intent login = KidFlow.firstRun("Ann");
        db().saveParentLoginPassword(parentPassword);
        KidLoginPageActivity page = KidFlow.open(login);
        // Tapping the kid's head on the login page starts the grid home, which KidFlow.next builds
        // and returns.
        KidFlow.tap(page.findViewById(R.id.llt_loginhead));
        return KidFlow.next(page);
    }

    /** Types on the overlay's keyboard and presses its OK. */
    private static void enter(NumberLoginLayout overlay, String digits) throws InterruptedException {
        KidFlow.type(overlay, digits);
        KidFlow.tap(overlay.findViewById(R.id.mbtn_ok));
        // One second of main-looper time lets the overlay check the entry and start the next
        // screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void assertParentHomeOpened(Activity from) {
        // The home area is read back from preferences, and the started Intent must name the parent
        // home.
        assertEquals(HomeArea.PARENTHOME, PrefsUtils.loadHomeArea(from));
        assertEquals(ParentHomepageActivity.class.getName(),
                shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theParentButtonWithTheStoredPasswordOpensTheParentHome() throws Exception {
        KidHomePageActivity home = kidHome("1234");
        KidFlow.tap(home.findViewById(R.id.ibtn_parent));
        NumberLoginLayout overlay = (NumberLoginLayout) home.findViewById(R.id.numberlogin_layout);
        assertTrue(overlay.isShowing());

        enter(overlay, "1111");
        assertTrue("a wrong password is refused", overlay.isShowing());
        assertEquals(home.getString(R.string.pwd_wrong_password),
                ((TextView) overlay.findViewById(R.id.title)).getText().toString());
        // A wrong password leaves the overlay up with the wrong-password title and starts nothing.
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        enter(overlay, "1234");
        assertParentHomeOpened(home);
    }

    @Test
    public void whileThePasswordIsZeroASumStandsInForIt() throws Exception {
        KidHomePageActivity home = kidHome("0");
        KidFlow.tap(home.findViewById(R.id.ibtn_parent));
        NumberLoginLayout overlay = (NumberLoginLayout) home.findViewById(R.id.numberlogin_layout);
        // The sum text is parsed as "a + b =": removing "=" and splitting on "+" gives the two
        // addends, so "3 + 4 =" gives an answer of 7.
        String[] sum = ((TextView) overlay.findViewById(R.id.tv_addition)).getText().toString()
                .replace("=", "").split("\\+");
        int answer = Integer.parseInt(sum[0].trim()) + Integer.parseInt(sum[1].trim());

        // answer + 1 can never equal the sum, so the overlay must stay up with the wrong-result
        // title.
        enter(overlay, String.valueOf(answer + 1));
        assertTrue(overlay.isShowing());
        assertEquals(home.getString(R.string.pwd_wrong_result),
                ((TextView) overlay.findViewById(R.id.title)).getText().toString());

        enter(overlay, String.valueOf(answer));
        assertParentHomeOpened(home);
    }

    private static int product(Activity screen) {
        // The product is parsed the same way but split on the letter "x", so "6 x 7 =" gives 42.
        String[] factors = ((TextView) screen.findViewById(R.id.txt_equation)).getText()
                .toString().replace("=", "").split("x");
        return Integer.parseInt(factors[0].trim()) * Integer.parseInt(factors[1].trim());
    }

    @Test
    public void theChildLockOverlayRowsReachTheirActions() throws Exception {
        KidFlow.device();
        // With the launcher not set as default and the password "0", the login page opens with the
        // child-lock overlay showing.
        KidFlow.setLauncherDefault(false);
        Intent login = KidFlow.firstRun("Ann");
        db().saveParentLoginPassword("0");
        ActivityController<KidLoginPageActivity> controller =
                Robolectric.buildActivity(KidLoginPageActivity.class, login).setup();
        KidLoginPageActivity page = controller.get();
        ManagementLayout lock = (ManagementLayout) page.findViewById(R.id.management_layout);
        assertTrue(lock.isShowing() && lock.isShowingChildLock());

        KidFlow.tap(lock.findViewById(R.id.ll_switch_users));
        assertTrue(lock.findViewById(R.id.rl_switch_child_layout).isShown());

        KidFlow.tap(lock.findViewById(R.id.ll_parental_control));
        assertTrue(((NumberLoginLayout) page.findViewById(R.id.numberlogin_layout)).isShowing());

        // Each pause and resume brings the page back to the front before the next row is tapped.
        controller.pause().resume();
        KidFlow.tap(lock.findViewById(R.id.ll_management_application));
        // The app-management row starts a screen for a result under request code 1005.
        assertEquals(1005, shadowOf(page).getNextStartedActivityForResult().requestCode);

        controller.pause().resume();
        KidFlow.tap(lock.findViewById(R.id.ll_back_to_android));
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1004, asked.requestCode);
        // The parent password is "0": the password screen asks for a product instead.
        NumberLoginPasswordActivity product = KidFlow.open(asked.intent);
        int answer = product(product);
        // The answer sent is 98 when the product is 99 and 99 otherwise, so it never matches. The
        // refused screen then shows a new product, which is read again before the right answer is
        // typed.
        KidFlow.type(product.getWindow().getDecorView(), String.valueOf(answer == 99 ? 98 : 99));
        assertTrue("a wrong product is refused", !product.isFinishing());
        // and a new question is asked
        KidFlow.type(product.getWindow().getDecorView(), String.valueOf(product(product)));
        assertEquals(Activity.RESULT_OK, shadowOf(product).getResultCode());

        controller.pause().resume();
        // The activate button starts an Intent in the HOME category.
        KidFlow.tap(lock.findViewById(R.id.btn_activate));
        assertTrue(shadowOf(page).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
