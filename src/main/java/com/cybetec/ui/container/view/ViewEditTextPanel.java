/*
 * Lays out a field's edit text with an optional clear button to its right. The constructor decides
 * whether the field counts as a search field and builds the ViewFieldEditText. Only when the
 * cart's input type is not a null keyboard does it also add the clear button, track focus and take
 * up the one-shot keyboard requests stored statically on UIContainerView. The clear button's
 * visibility comes from updateXButton, which combines inFocus (set by the focus listener) with
 * whether the text is empty; the edit text also calls it after each edit. For null-keyboard fields
 * xButton stays null and updateXButton does nothing.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cybetec.BuildFlavor;
import com.cybetec.R;
import com.cybetec.calc.node.ui.UINodeCartFieldEdited;
import com.cybetec.field.FieldName;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.Utils;
import com.cybetec.util.device.KeyboardUtils;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.text.TextViewUtils;

public class ViewEditTextPanel extends LinearLayout implements ILifeCycle {
    ViewFieldEditText editText;
    FrameLayout xButton;
    /**
     * Mirrors the edit text's focus as last reported by the focus listener; only read when xButton
     * exists.
     */
    boolean inFocus;

    public ViewEditTextPanel(Context context, UIContainerView container, UINodeCartFieldEdited nodeCart) {
        super(context);
        this.setOrientation(LinearLayout.HORIZONTAL);
        // Horizontal paddings from the cart go on the panel, while vertical ones go on the edit
        // text and on the clear icon's margins, so the icon lines up with the text.
        if(nodeCart.paddings != null){
            this.setPadding(nodeCart.paddings.left, 0, nodeCart.paddings.right, 0);
        } else {
            this.setPadding(0,0,0,0);
        }
        boolean isSearch = nodeCart.field.is(FieldName.SEARCH);
        // Under the AIR_DOCTOR flavor a second field name also makes the field a search field.
        if (BuildFlavor.AIR_DOCTOR.isCurrent() && nodeCart.field.is(AirDrConstants.FIELD_SEARCH)) {
            isSearch = true;
        }
        editText = new ViewFieldEditText(context, container, this, nodeCart, isSearch);
        if(nodeCart.paddings != null){
            editText.setPadding(0, nodeCart.paddings.top, 0, nodeCart.paddings.bottom);
        }
        // Zero width with weight 1 gives the edit text all the width left after the clear button's
        // wrap-content width.
        LayoutParams editTxtParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        editTxtParams.weight = 1;
        editTxtParams.gravity = Gravity.TOP;
        addView(editText, editTxtParams);
        // ViewFieldEditText makes null-keyboard fields non-focusable, so they get no clear button,
        // focus listener or keyboard request.
        if (!TextViewUtils.isNullKeyboard(nodeCart.inputType)) {
            xButton = new FrameLayout(context);
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.search_cancel);
            // The icon is 16 units scaled by Utils.sDimensionScale, with a left margin of 7 units;
            // a scale of 2 gives a 32 pixel square with a 14 pixel margin.
            final int reqSize = (int) (Utils.sDimensionScale * 16);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(reqSize, reqSize);
            // inputType is read after ViewFieldEditText was built, and that constructor may
            // already have rewritten it on the cart. Multi-line inputs pin the icon to the top
            // beside the first line.
            if ((nodeCart.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) > 0) {
                params.gravity = Gravity.TOP;
            } else {
                params.gravity = Gravity.CENTER_VERTICAL;
            }
            params.leftMargin = (int) (Utils.sDimensionScale * 7);
            if(nodeCart.paddings != null){
                params.topMargin = nodeCart.paddings.top;
                params.bottomMargin = nodeCart.paddings.bottom;
            }
            xButton.addView(imageView, params);
            addView(xButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

            xButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A search field is only cleared when it has text, and the keyboard is left as
                    // it is. Any other field is always cleared, then the keyboard is shown for it.
                    if (editText.isSearch) {
                        Editable value = editText.getText();
                        if (value != null && value.length() > 0) {
                            editText.setText(null);
                        }
                    } else {
                        editText.setText(null);
                        KeyboardUtils.showKeyboard(getContext(), editText);
                    }
                }
            });
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus also makes the edit text report its field to the page container
                    // through onFocusLose.
                    inFocus = hasFocus;
                    updateXButton();
                    if (!inFocus) {
                        editText.onFocusLose();
                    }
                }
            });
            // The listener only fires on later changes, so the initial state is synced here.
            inFocus = editText.isFocused();
            updateXButton();
            // The request is reset to null before the keyboard is shown, so only the first panel
            // built for the matching field consumes it.
            if (UIContainerView.sShowKeyboardForField != null && editText.nodeCart.field.is(UIContainerView.sShowKeyboardForField)) {
                UIContainerView.sShowKeyboardForField = null;
                KeyboardUtils.showKeyboard(getContext(), editText);
            }
            // ViewFieldEditText sets this flag when search text is emptied or triggers a search;
            // the next search panel built reopens the keyboard and resets the flag.
            if (editText.isSearch && UIContainerView.sShowKeyboardForSearchField) {
                UIContainerView.sShowKeyboardForSearchField = false;
                KeyboardUtils.showKeyboard(getContext(), editText);
            }
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDelete() {
        // On deletion the keyboard is closed only for a focused non-search field.
        if(editText.isFocused() && !editText.isSearch){
            KeyboardUtils.closeKeyboard(getContext());
        }
    }

    public ViewFieldEditText getEditText() {
        return editText;
    }

    /**
     * GONE rather than INVISIBLE drops the button's width, so the weighted edit text takes the
     * space back.
     */
    void updateXButton() {
        if (xButton != null) {
            xButton.setVisibility(inFocus && StringUtils.isNotEmpty(editText.getText()) ? View.VISIBLE : View.GONE);
        }
    }
}
