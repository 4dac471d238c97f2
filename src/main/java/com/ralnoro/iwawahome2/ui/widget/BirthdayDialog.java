/*
 * Date picker for a kid's birthday: a DatePickerDialog that offers no date after today.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;

public class BirthdayDialog extends DatePickerDialog {

    public BirthdayDialog(Context context, OnDateSetListener listener, int year, int month,
                          int dayOfMonth) {
        super(context, listener, year, month, dayOfMonth);
        getDatePicker().setMaxDate(System.currentTimeMillis());
    }
}
