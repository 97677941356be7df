/*
 * Dialog for picking an expiration month and year, reusing the date picker layout with its day
 * picker hidden. Month runs from 1 to 12 and year from the current year to ten years ahead. Both
 * go to the listener only on OK.
 */
package com.cybetec.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.cybetec.R;
import com.cybetec.model.Expiration;

import java.util.Calendar;

public class ExpirationPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private NumberPicker monthPicker;
    private NumberPicker yearPicker;
    private OnDateSetListener listener;

    public interface OnDateSetListener {
        void onDateSet(int year, int month);
    }


    public ExpirationPickerDialog(Context context, Expiration initialDate, OnDateSetListener listener) {
        super(context);
        this.listener = listener;

        View parentView = LayoutInflater.from(context).inflate(R.layout.datepicker_dialog, null);

        Calendar calendarYearOnly = Calendar.getInstance();
        int minYear = calendarYearOnly.get(Calendar.YEAR);
        int minMonth = calendarYearOnly.get(Calendar.MONTH);

        // Only month and year are chosen, so the day picker in the shared layout is hidden.
        parentView.findViewById(R.id.picker_day).setVisibility(View.GONE);

        // Without an initial date the current month is shown, shifted from Calendar's zero-based
        // month, e.g. March, which is 2, shows as 3; a given month is used unchanged against the 1
        // to 12 range.
        int month = initialDate != null ? initialDate.month : minMonth+1;
        monthPicker = (NumberPicker) parentView.findViewById(R.id.picker_month);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(month);

        // An initial year before the current year is raised to the current year; one after current
        // year plus 10 falls outside the picker's range.
        int year = initialDate != null ? Math.max(initialDate.year, minYear) :  minYear;
        yearPicker = (NumberPicker) parentView.findViewById(R.id.picker_year);
        // The range starts at the current year, so a year already past cannot be chosen.
        yearPicker.setMinValue(minYear);
        yearPicker.setMaxValue(minYear+10);
        yearPicker.setValue(year);

        setView(parentView);

        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE && listener != null)
            listener.onDateSet(yearPicker.getValue(), monthPicker.getValue());
    }
}
