/*
 * The birthday date picker of the kid account editor, as a dialog fragment: it opens on the given
 * year, month (0-based) and day with the given title and reports the chosen date to the listener.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;

public class BirthdayPickerDialog extends BaseDialogFragment {

    private DatePickerDialog.OnDateSetListener listener;

    /**
     * Used when the system rebuilds the picker: title and date come from the arguments, and the
     * chosen date goes to the activity, the editor that opened it.
     */
    public BirthdayPickerDialog() {
    }

    public BirthdayPickerDialog(int titleId, int year, int month, int day,
                                DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
        Bundle args = new Bundle();
        args.putIntArray("date", new int[]{titleId, year, month, day});
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Title, year, month and day, in that order.
        int[] date = getArguments().getIntArray("date");
        if (listener == null) {
            listener = (DatePickerDialog.OnDateSetListener) getActivity();
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, date[1], date[2], date[3]);
        dialog.setTitle(date[0]);
        // Not focusable until shown, so the immersive bars stay hidden (see BaseDialogFragment).
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return dialog;
    }
}
