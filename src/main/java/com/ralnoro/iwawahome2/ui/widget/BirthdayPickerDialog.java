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

    private int titleId;
    private int year;
    private int month;
    private int day;
    private DatePickerDialog.OnDateSetListener listener;

    public BirthdayPickerDialog(int titleId, int year, int month, int day,
                                DatePickerDialog.OnDateSetListener listener) {
        this.titleId = titleId;
        this.year = year;
        this.month = month;
        this.day = day;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener, year, month, day);
        dialog.setTitle(titleId);
        // Not focusable until shown, so the immersive bars stay hidden (see BaseDialogFragment).
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return dialog;
    }
}
