/*
 * Dialog with month, day and year number pickers for a birth date, reported to the listener on OK
 * as year, zero-based month and day. The constructor seeds the pickers from the given date or
 * today. Any month or year change recomputes the day range through getDayInMonth, so the day never
 * exceeds the month's length.
 */
package com.cybetec.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.cybetec.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BirthdayPickerDialog extends AlertDialog implements DialogInterface.OnClickListener, NumberPicker.OnValueChangeListener {
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private NumberPicker yearPicker;
    private OnDateSetListener listener;

    public interface OnDateSetListener {
        void onDateSet(int year, int month, int day);
    }

    /**
     * Abbreviated month names in the default locale, used as the month picker's labels.
     */
    private static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("MMM");

    public BirthdayPickerDialog(Context context, OnDateSetListener listener, Date date) {
        super(context);
        this.listener = listener;

        View parentView = LayoutInflater.from(context).inflate(R.layout.datepicker_dialog, null);

        Calendar calendarYearOnly = Calendar.getInstance();
        // Read before setTime, so this is the current year even when a date is given; the year
        // range is the hundred years up to it.
        int maxYear = calendarYearOnly.get(Calendar.YEAR);

        // Same Calendar object as calendarYearOnly, reused for the initial values and then for
        // formatting month names.
        Calendar calendar = calendarYearOnly;
        if(date != null)
            calendar.setTime(date);

        int minYear = calendar.get(Calendar.YEAR);
        int minMonth = calendar.get(Calendar.MONTH);
        int minDay = calendar.get(Calendar.DAY_OF_MONTH);

        monthPicker = (NumberPicker) parentView.findViewById(R.id.picker_month);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        // Months are zero-based as in Calendar, so January is 0 and the listener also receives 0
        // to 11.
        monthPicker.setValue(minMonth);

        String[] months = new String[12];
        // first day keeps short months from rolling over into the next one
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        for(int i = 0; i < 12; i++) {
            calendar.set(Calendar.MONTH, i);
            months[i] = MONTH_FORMAT.format(calendar.getTime());
        }
        monthPicker.setDisplayedValues(months);
        monthPicker.setOnValueChangedListener(this);

        yearPicker = (NumberPicker) parentView.findViewById(R.id.picker_year);
        yearPicker.setMinValue(maxYear-100);
        yearPicker.setMaxValue(maxYear);
        yearPicker.setValue(minYear);
        yearPicker.setOnValueChangedListener(this);

        dayPicker = (NumberPicker) parentView.findViewById(R.id.picker_day);
        dayPicker.setMinValue(1);
        // The day range uses the year and month already set, e.g. February 2024 allows 1 to 29.
        dayPicker.setMaxValue(getDayInMonth());
        dayPicker.setValue(minDay);

        setView(parentView);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE && listener != null)
            listener.onDateSet(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // When the month gets shorter the day is lowered first, e.g. 31 with April chosen becomes
        // 30, then the maximum is reduced.
        int maxDay = getDayInMonth();
        if(dayPicker.getValue() > maxDay)
            dayPicker.setValue(maxDay);
        dayPicker.setMaxValue(maxDay);
        dayPicker.invalidate();
    }

    private int getDayInMonth(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, yearPicker.getValue());
        calendar.set(Calendar.MONTH, monthPicker.getValue());
        // getActualMaximum reads the chosen month's length, e.g. year 2023 with month 1 gives 28.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
