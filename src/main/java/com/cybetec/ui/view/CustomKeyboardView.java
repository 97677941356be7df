/*
 * Subclasses KeyboardView, offering only the attribute-set constructor used for layout inflation.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class CustomKeyboardView extends KeyboardView {

    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
