/*
 * Tests the kid account editor. It must refuse an empty name. It must save the edited name,
 * gender, birthday, avatar and number password, which the login page then shows. Its birthday
 * picker must survive the screen being recreated. It must crop a gallery or camera picture into a
 * stored avatar. Screens are started through KidScreens helpers. Dialogs are fragments found by
 * tag once the main looper has run. Sleeps of 650 ms let wall-clock time pass before the next tap:
 * the app drops taps within 600 ms of the last one (see KidFlow.pauseBeforeTap).
 */
package com.ralnoro.iwawahome2.ui;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.AppTestCase;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.utils.ActivityRouter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static com.ralnoro.iwawahome2.ui.KidScreens.cell;
import static com.ralnoro.iwawahome2.ui.KidScreens.next;
import static com.ralnoro.iwawahome2.ui.KidScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KidAccountEditActivityTest extends AppTestCase {

    /** The editor as the parent account page opens it for the kid made on the welcome form. */
    private KidAccountEditActivity editorOfFirstKid() throws Exception {
        grantStartPermissions();
        KidScreens.firstKid("Ann");
        // The editor gets the kid to edit from the "kid" extra, as the parent account page passes
        // it.
        Intent edit = ActivityRouter.getIntent(app(), "kid_account_edit")
                .putExtra("kid", db().loadActiveKid());
        return (KidAccountEditActivity) start(edit);
    }

    private static DialogFragment dialog(KidAccountEditActivity editor, String tag) {
        // Fragment transactions are committed on the main looper, so it is run first. The result
        // is null when no fragment has the tag.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) editor.getFragmentManager().findFragmentByTag(tag);
    }

    /** A press outside the password panel, which closes it when its password is valid. */
    static void touchOutside(KidAccountEditActivity editor) {
        // A single ACTION_DOWN at (1, 1), with its down time equal to its event time. The event is
        // recycled once it has been dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        editor.dispatchTouchEvent(down);
        down.recycle();
    }

    @Test
    public void theEditedKidIsSavedAndShownOnTheLoginPage() throws Exception {
        KidAccountEditActivity editor = editorOfFirstKid();
        EditText name = (EditText) editor.findViewById(R.id.et_name);
        KidFlow.assertShownWhole("the name field", name);
        // A whitespace-only name counts as empty: back is refused and the field shows the error.
        name.setText("  ");
        editor.onBackClick();
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.kid_name_cannot_be_empty), name.getError());

        name.setText("Bea");
        editor.findViewById(R.id.rbtn_girl).performClick();
        editor.findViewById(R.id.et_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog(editor, "birthday_dialog").getDialog();
        // DatePicker months start at zero, so (2017, 2, 9) is saved as "2017-03-09".
        picker.updateDate(2017, 2, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.civ_avatar).performClick();
        dialog(editor, "avatar-dialog").getView().findViewById(R.id.iv_character).performClick();
        GridView avatars = (GridView) dialog(editor, "character-dialog").getView();
        // Picking grid position 3 stores the avatar as "3".
        avatars.performItemClick(cell(avatars, 3), 3, 3);
        editor.findViewById(R.id.et_password).performClick();
        editor.findViewById(R.id.rbtn_number_password).performClick();
        // Keys 1, 9, 8 and 4 in this order make the saved password "1984".
        for (int key : new int[]{R.id.mbtn_num1, R.id.mbtn_num9, R.id.mbtn_num8, R.id.mbtn_num4}) {
            editor.findViewById(key).performClick();
        }
        touchOutside(editor);
        // Lets more than the 600 ms double-tap window pass, so the back press that follows is not
        // dropped.
        Thread.sleep(650);
        editor.onBackClick();

        assertTrue(editor.isFinishing());
        Kid kid = db().loadActiveKid();
        assertEquals("Bea", kid.getName());
        assertEquals("GIRL", kid.getGender());
        assertEquals("2017-03-09", kid.getBirthday());
        assertEquals("3", kid.getAvatar());
        assertEquals("NUMBER", kid.getPasswordType());
        assertEquals("1984", kid.getPassword());
        // A fresh login page is started to check that it reads the saved kid.
        KidLoginPageActivity login = (KidLoginPageActivity) start(
                ActivityRouter.getIntent(app(), "kid_login_page"));
        assertEquals("Bea", ((TextView) login.findViewById(R.id.tv_kid_name)).getText().toString());
        // With one kid, the head area must be laid out whole on the login page.
        KidFlow.assertShownWhole("the only kid's head", login.findViewById(R.id.llt_loginhead));
    }

    @Test
    public void theBirthdayPickerComesBackWithTheScreenAndStillSetsTheDate() throws Exception {
        grantStartPermissions();
        KidScreens.firstKid("Ann");
        ActivityController<KidAccountEditActivity> controller = Robolectric.buildActivity(
                KidAccountEditActivity.class, ActivityRouter.getIntent(app(), "kid_account_edit")
                        .putExtra("kid", db().loadActiveKid())).setup();
        controller.get().findViewById(R.id.et_birthday).performClick();
        // Commits the picker fragment, so recreate saves it with the screen state.
        ShadowLooper.idleMainLooper();
        // The system brings the screen back with the picker open.
        controller.recreate();
        // The picker is looked up in the recreated activity, not the first one.
        DatePickerDialog picker =
                (DatePickerDialog) dialog(controller.get(), "birthday_dialog").getDialog();
        // Month 0 is January, so the field must read "2016-01-05".
        picker.updateDate(2016, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK button posts before the field is read.
        ShadowLooper.idleMainLooper();
        assertEquals("2016-01-05", ((EditText) controller.get().findViewById(R.id.et_birthday))
                .getText().toString());
    }

    /**
     * Plays the system screen that got the intent: writes a picture where it asks (a FileProvider
     * Uri of the "external" root, the external storage), answers OK.
     */
    private static void answerWithPicture(Activity editor, Intent request, Intent data)
            throws Exception {
        // The EXTRA_OUTPUT path begins with "/external/", which is ten characters. The rest is a
        // path under the external storage directory, so "/external/Pictures/a.jpg" is written to
        // <external>/Pictures/a.jpg.
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("/external/", output.getPath().substring(0, 10));
        File file = new File(Environment.getExternalStorageDirectory(), output.getPath().substring(10));
        // A 300×200 bitmap is saved as a JPEG at quality 90, where the requester expects its
        // output.
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is sent to the editor as if the system screen had returned OK.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, data);
    }

    @Test
    public void aGalleryOrCameraPictureIsCroppedIntoTheAvatar() throws Exception {
        KidAccountEditActivity editor = editorOfFirstKid();
        // The gallery Uri must point at a file that exists, so an empty one is made first.
        File picked = new File(Environment.getExternalStorageDirectory(), "Pictures/picked.jpg");
        picked.getParentFile().mkdirs();
        picked.createNewFile();
        editor.findViewById(R.id.civ_avatar).performClick();
        dialog(editor, "avatar-dialog").getView().findViewById(R.id.iv_gallery).performClick();
        Intent gallery = next(editor);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        Intent crop = next(editor);
        // The gallery pick is followed by a crop request, whose input is a content Uri.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals("content", crop.getData().getScheme());
        answerWithPicture(editor, crop, new Intent());
        // The file the gallery crop left under files/avatar, kept to compare with the camera
        // result.
        File galleryAvatar = new File(editor.getFilesDir(), "avatar").listFiles()[0];

        // Granted so that the camera option starts a capture instead of asking for permission.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        editor.findViewById(R.id.civ_avatar).performClick();
        dialog(editor, "avatar-dialog").getView().findViewById(R.id.iv_camera).performClick();
        Intent capture = next(editor);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A capture answers with no data Intent, so the editor must use the output Uri it asked
        // for.
        answerWithPicture(editor, capture, null);
        crop = next(editor);
        // The crop reads the picture from the same Uri the capture wrote to.
        assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        Thread.sleep(5);
        answerWithPicture(editor, crop, new Intent());
        // Lets the double-tap window pass before back saves the kid.
        Thread.sleep(650);
        editor.onBackClick();

        String avatar = db().loadActiveKid().getAvatar();
        assertTrue(avatar.startsWith(new File(editor.getFilesDir(), "avatar").getPath()));
        // The saved avatar is the camera crop, not the earlier gallery one, and its file exists.
        assertFalse(avatar.equals(galleryAvatar.getPath()));
        assertTrue(new File(avatar).exists());
    }
}
