package com.ralnoro.iwawahome2.ui;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Folders of the kid home: open one, take an app out, make, name and delete a folder, put an app in. */
public class KidAllAppsActivityTest extends AppTestCase {

    private static final String CALCULATOR_ENTRY = KidFlow.CALCULATOR + "/" + KidFlow.CALCULATOR_MAIN;

    /** The kid's saved home layout item of this shown name, or null. */
    private KidHomeAppInfo saved(String name) {
        for (KidHomeAppInfo item : db().getKidApps(db().getActiveKidId())) {
            if (name.equals(item.getAppName())) {
                return item;
            }
        }
        return null;
    }

    private static View icon(View grid, String name) {
        View cell = KidFlow.cell(grid, R.id.tv_app_name, name);
        return cell == null ? null : cell.findViewById(R.id.ibtn_app_press) != null
                ? cell.findViewById(R.id.ibtn_app_press) : cell.findViewById(R.id.ibtn_app);
    }

    /** Taps the editor's row of this name. */
    private static void choose(View editor, String row) throws InterruptedException {
        KidFlow.idle();
        KidFlow.tap(KidFlow.cell(editor.findViewById(R.id.rv_folder_list), R.id.tv_app_name, row));
    }

    /** Types a name in the folder name dialog and presses OK; returns the dialog's prompt. */
    private static String name(Dialog dialog, String name) throws InterruptedException {
        ((EditText) dialog.findViewById(R.id.et_folder_names)).setText(name);
        KidFlow.tap(dialog.findViewById(R.id.btn_folder_oks));
        return ((TextView) dialog.findViewById(R.id.tv_folder_prompts)).getText().toString();
    }

    @Test
    public void foldersOpenTakeAppsOutAndInAreNamedAndDeleted() throws Exception {
        KidFlow.device();
        KidLoginPageActivity login = KidFlow.open(KidFlow.firstRun("Ann"));
        KidFlow.tap(login.findViewById(R.id.llt_loginhead));
        KidHomePageActivity home = KidFlow.next(login);
        View pager = home.findViewById(R.id.vp_kid_apps);

        // Open the "Others" folder and take the calculator out onto the home.
        KidFlow.tap(icon(pager, "Others"));
        final KidAllAppsActivity others = KidFlow.next(home);
        final View folderGrid = others.findViewById(R.id.gv_kid_apps);
        icon(folderGrid, "Calculator").performLongClick();
        View editor = others.findViewById(R.id.appfoldername_layout);
        choose(editor, home.getString(R.string.foldername_desktop));
        KidFlow.waitFor("the app leaves the folder", () -> icon(folderGrid, "Calculator") == null);
        assertEquals(CALCULATOR_ENTRY, saved("Calculator").getmEntry());
        assertTrue(!saved("cfg_folder_other").getFolderEntry().getmEntry().contains(CALCULATOR_ENTRY));

        others.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home = KidFlow.next(others);
        final View homePager = home.findViewById(R.id.vp_kid_apps);
        assertNotNull("the app is on the home", icon(homePager, "Calculator"));

        // Make a new folder of it: an empty name and a folder's name are refused.
        icon(homePager, "Calculator").performLongClick();
        choose(home.findViewById(R.id.appfoldername_layout), "New folder");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New folder1",
                ((EditText) dialog.findViewById(R.id.et_folder_names)).getText().toString());
        assertEquals(home.getString(R.string.folder_name_null), name(dialog, " "));
        assertEquals(home.getString(R.string.folder_name_repeat), name(dialog, "Games"));
        name(dialog, "Maths");
        KidFlow.waitFor("the folder is made", () -> icon(homePager, "Maths") != null);
        assertNull(icon(homePager, "Calculator"));
        assertEquals(CALCULATOR_ENTRY, saved("Maths").getFolderEntry().getmEntry().get(0));

        // Delete it: its app returns to the home.
        icon(homePager, "Maths").performLongClick();
        View homeEditor = home.findViewById(R.id.appfoldername_layout);
        choose(homeEditor, "Delete folder");
        KidFlow.tap(homeEditor.findViewById(R.id.btn_folder_delete_ok));
        KidFlow.waitFor("the folder is deleted", () -> icon(homePager, "Maths") == null);
        assertNull(saved("Maths"));
        assertNotNull(icon(homePager, "Calculator"));

        // Put the app into the games folder.
        icon(homePager, "Calculator").performLongClick();
        choose(homeEditor, "Move to folder");
        choose(homeEditor, "Games");
        KidFlow.waitFor("the app goes into the folder", () -> icon(homePager, "Calculator") == null);
        List<String> games = saved("cfg_folder_game").getFolderEntry().getmEntry();
        assertTrue(games.contains(CALCULATOR_ENTRY));
    }
}
