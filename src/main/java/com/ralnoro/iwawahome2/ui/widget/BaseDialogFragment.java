/*
 * Base of the app's dialog fragments. The subclasses flag their dialog windows as not focusable
 * when they build them, so that showing a dialog does not make the system bars of an immersive
 * activity appear. Once the dialog is shown, the activity's system UI flags are copied onto the
 * dialog window and the not-focusable flag is cleared again, so the dialog still takes touches and
 * keyboard input. A retained dialog keeps its fragment across configuration changes; its dismiss
 * message is dropped when the view goes, so the old dialog does not dismiss the new fragment.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.view.Window;
import android.view.WindowManager;

public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Activity activity = getActivity();
        if (dialog != null && activity != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.getDecorView().setSystemUiVisibility(
                        activity.getWindow().getDecorView().getSystemUiVisibility());
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
