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

    /**
     * Used when the system rebuilds the picker; the date comes from the arguments and the date is
     * reported to the activity, the editor that opened it.
     */
    public BirthdayPickerDialog() {
    }

    public BirthdayPickerDialog(int titleId, int year, int month, int day,
                                DatePickerDialog.OnDateSetListener listener) {
        this.titleId = titleId;
        this.year = year;
        this.month = month;
        this.day = day;
        this.listener = listener;
        Bundle args = new Bundle();
        args.putIntArray("date", new int[]{titleId, year, month, day});
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int[] date = getArguments().getIntArray("date");
        titleId = date[0];
        year = date[1];
        month = date[2];
        day = date[3];
        if (listener == null) {
            listener = (DatePickerDialog.OnDateSetListener) getActivity();
        }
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
