/*
 * Alert dialog around a ColorPickerView with alpha and brightness controls disabled, starting at
 * the given color. The chosen color goes to the listener only when OK is pressed; Cancel just
 * closes it.
 */
package com.cybetec.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import top.defaults.colorpicker.ColorPickerView;

public class ColorPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private OnColorSetListener listener;
    private ColorPickerView colorView;

    public interface OnColorSetListener {
        void onColorSet(int color);
    }

    public ColorPickerDialog(Context context, int initialColor, OnColorSetListener listener) {
        super(context);
        this.listener = listener;


        colorView = new ColorPickerView(context);
        colorView.setEnabledAlpha(false);
        colorView.setEnabledBrightness(false);
        colorView.setInitialColor(initialColor);

        setView(colorView);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The color is read at click time, so only the final choice is reported; with a null
        // listener nothing is reported.
        if(which == DialogInterface.BUTTON_POSITIVE && listener != null)
            listener.onColorSet(colorView.getColor());
    }
}
