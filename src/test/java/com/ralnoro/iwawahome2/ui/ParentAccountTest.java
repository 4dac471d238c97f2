/*
 * Accounts, opened from the dashboard's tile: the parent password set, changed and deleted, kids
 * added (up to four, seen on the kid login page), edited and deleted with their files.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.MediaFiles;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.utils.StorageEnvironment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ParentAccountTest extends ParentTestSupport {

    /**
     * Rows of the account list, in the order entries() returns them. The tests use row 1 for the
     * parent password, row 2 for adding a kid, and rows from 3 on for the kids in the order they
     * were added.
     */
    private static List<View> rows(ParentAccountActivity account) {
        return entries((RecyclerView) account.findViewById(R.id.recycler_view));
    }

    /**
     * The cast requires the id to name a TextView or a subclass such as a Button in that row.
     * get(row) throws if the list has fewer rows.
     */
    private static TextView button(ParentAccountActivity account, int row, int id) {
        return (TextView) rows(account).get(row).findViewById(id);
    }

    /** Presses OK on the alert dialog fragment shown under tag. */
    private static void confirm(ParentAccountActivity account, String tag) {
        // findFragmentByTag gives null when no dialog is shown under tag, so the caller must first
        // click the button that shows it and idle. idle(0) afterwards runs the work that OK
        // posted.
        DialogFragment dialog = (DialogFragment) account.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Enters the passwords in turn in the password dialog; returns the dialog's title. */
    private static TextView enterPassword(ParentAccountActivity account, String... passwords) {
        // Each entry is typed, confirmed with OK and given 300 ms of idle time on the same dialog
        // view, so a two-entry call covers entering a password and then confirming it.
        View dialog = ((DialogFragment) account.getFragmentManager()
                .findFragmentByTag("custom-pwd-dialog")).getView();
        for (String password : passwords) {
            type(dialog, password);
            dialog.findViewById(R.id.mbtn_ok).performClick();
            idle(300);
        }
        return (TextView) dialog.findViewById(R.id.title);
    }

    @Test
    public void parentPasswordIsSetChangedAndDeleted() {
        // A stored "0" counts as no password: the row offers create and its second button is
        // disabled, and deleting the password later restores "0".
        seedParent("0");
        addKid("Ann", "NONE", null);
        ParentAccountActivity account = openFromDashboard("Accounts", ParentAccountActivity.class);
        assertEquals(app().getString(R.string.create),
                button(account, 1, R.id.btn_action1).getText().toString());
        assertFalse(button(account, 1, R.id.btn_action2).isEnabled());

        button(account, 1, R.id.btn_action1).performClick();
        idle(0);
        enterPassword(account, "5678", "5678");
        assertEquals("5678", db().getParentLoginPassword());
        assertEquals(app().getString(R.string.change),
                button(account, 1, R.id.btn_action1).getText().toString());
        assertTrue(button(account, 1, R.id.btn_action2).isEnabled());

        button(account, 1, R.id.btn_action1).performClick();
        idle(0);
        // 1111 followed by a mismatching 2222 keeps the old password and switches the title to the
        // second confirm_pwd text. A single further 1111 then completes the confirmation against
        // the first entry.
        TextView title = enterPassword(account, "1111", "2222");
        assertEquals(app().getResources().getStringArray(R.array.confirm_pwd)[1],
                title.getText().toString());
        assertEquals("5678", db().getParentLoginPassword());
        enterPassword(account, "1111");
        assertEquals("1111", db().getParentLoginPassword());

        button(account, 1, R.id.btn_action2).performClick();
        idle(0);
        // The delete only takes effect after OK in its confirm dialog. The password then goes back
        // to "0" and the row offers create again.
        confirm(account, "delete-custom-password");
        assertEquals("0", db().getParentLoginPassword());
        assertEquals(app().getString(R.string.create),
                button(account, 1, R.id.btn_action1).getText().toString());
    }

    /** The names the kid login page shows. */
    private List<String> loginNames() {
        // Each call opens a fresh login page and finishes it afterwards, so the list reflects the
        // kids stored at that moment. Only visible children that have a name view are counted,
        // which leaves out hidden slots.
        KidLoginPageActivity login = open(KidLoginPageActivity.class, "kid_login_page");
        ViewGroup grid = login.findViewById(R.id.llt_kidsheadarea_vertical);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.tv_kid_name);
            if (name != null && grid.getChildAt(i).getVisibility() == View.VISIBLE) {
                names.add(name.getText().toString());
            }
        }
        login.finish();
        return names;
    }

    @Test
    public void kidsAreAddedUpToFourAndEdited() {
        seedParent("1234");
        MediaFiles.install();
        addKid("Ann", "NONE", null);
        ParentHomepageActivity dashboard = open(ParentHomepageActivity.class, "parent_homepage");
        tiles(dashboard).get("Accounts").performClick();
        ActivityController<ParentAccountActivity> controller =
                startNext(dashboard, ParentAccountActivity.class);
        ParentAccountActivity account = controller.get();

        // Row 2's action starts the kid editor. The title bar's first child acts as its save,
        // which finishes the editor.
        button(account, 2, R.id.btn_action).performClick();
        KidAccountEditActivity editor = openNext(account, KidAccountEditActivity.class);
        ((EditText) editor.findViewById(R.id.et_name)).setText("Bob");
        ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.title_bar)).getChildAt(0)).performClick();
        assertTrue(editor.isFinishing());
        // The restart cycle makes the account screen rebuild its rows. The new kid then appears at
        // row 4, after the first kid at row 3.
        controller.pause().stop().restart().start().resume();
        idle(0);
        assertEquals("Bob", ((TextView) rows(account).get(4).findViewById(R.id.txt_name))
                .getText().toString());
        assertEquals(java.util.Arrays.asList("Ann", "Bob"), loginNames());
        assertTrue(button(account, 2, R.id.btn_action).isEnabled());

        // Kids added straight to the database only show after the next restart of the screen. With
        // four kids stored, the add button is disabled.
        addKid("Cid", "NONE", null);
        addKid("Dan", "NONE", null);
        controller.pause().stop().restart().start().resume();
        idle(0);
        assertFalse("no fifth kid", button(account, 2, R.id.btn_action).isEnabled());

        // The edit button of row 4 starts the editor with that row's kid in the "kid" parcelable
        // extra.
        button(account, 4, R.id.btn_edit).performClick();
        Intent edit = shadowOf(account).getNextStartedActivity();
        assertEquals(KidAccountEditActivity.class.getName(), className(edit));
        assertEquals("Bob", ((Kid) edit.getParcelableExtra("kid")).getName());
    }

    @Test
    public void aDeletedKidGoesWithItsFiles() {
        seedParent("1234");
        MediaFiles.install();
        addKid("Ann", "NONE", null);
        addKid("Bob", "NONE", null);
        // The kid's storage folder is created first so the test can see the files dialog remove
        // it.
        StorageEnvironment.createKidEnvironment(StorageEnvironment.getDefaultStorage(), "Bob");
        File bobFiles = StorageEnvironment.getKidRoot(StorageEnvironment.getDefaultStorage(), "Bob");
        assertTrue(bobFiles.isDirectory());
        ParentAccountActivity account = openFromDashboard("Accounts", ParentAccountActivity.class);

        button(account, 4, R.id.btn_delete).performClick();
        idle(0);
        // The two confirmations come in order: the kid dialog removes the database row, and the
        // files dialog then removes the folder. Between them, the remaining kid's delete button is
        // disabled because one kid must stay.
        confirm(account, "delete-kid-dialog");
        assertEquals(1, db().loadKids().size());
        assertEquals("Ann", db().loadKids().get(0).getName());
        assertFalse("the last kid stays", button(account, 3, R.id.btn_delete).isEnabled());

        confirm(account, "delete-files-dialog");
        assertFalse(bobFiles.exists());
    }

    @Test
    public void aDeletedKidWhoseNameMakesNoFolderLeavesTheOtherKidsFiles() {
        seedParent("1234");
        MediaFiles.install();
        addKid("Ann", "NONE", null);
        // A second kid named "??" is deleted with both confirmations, and the first kid's folder
        // must still exist afterwards.
        addKid("??", "NONE", null);
        StorageEnvironment.createKidEnvironment(StorageEnvironment.getDefaultStorage(), "Ann");
        ParentAccountActivity account = openFromDashboard("Accounts", ParentAccountActivity.class);

        button(account, 4, R.id.btn_delete).performClick();
        idle(0);
        confirm(account, "delete-kid-dialog");
        confirm(account, "delete-files-dialog");
        assertTrue(StorageEnvironment.getKidRoot(StorageEnvironment.getDefaultStorage(), "Ann")
                .isDirectory());
    }
}
