/*
 * Shows a picker field's value as read-only text and takes part in the same IFieldView hooks as
 * the edit text. onUpdate formats a DATE picker's date with DeviceUtils.sDateFormat; any other
 * picker type shows the expiration's toString. passField checks the displayed text, and the clear
 * hooks reset the field and redisplay it.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatTextView;

import com.cybetec.calc.node.ui.UINodePicker;
import com.cybetec.field.FieldPickerType;
import com.cybetec.field.type.FieldBase;
import com.cybetec.model.Expiration;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.text.TextViewUtils;

import java.util.Date;

public class ViewFieldPicker extends AppCompatTextView implements IFieldView {
    UINodePicker nodePicker;

    public ViewFieldPicker(Context context, UINodePicker node) {
        super(context);
        this.nodePicker = node;
        TextViewUtils.setTextStyle(this, nodePicker);
        if (nodePicker.hint != null) {
            setHint(nodePicker.hint);
        }
        setBackgroundColor(Color.TRANSPARENT);
        // TYPE_NULL means no keyboard input type is set for this view.
        setInputType(InputType.TYPE_NULL);
        setPadding(0, 0, 0, 0);
        onUpdate();
    }

    @Override
    public void onUpdate() {
        String text = null;
        // Every picker type other than DATE is read as an expiration.
        if (nodePicker.field.pickerType == FieldPickerType.DATE) {
            Date value = nodePicker.field.getDate();
            if (value != null) {
                text = DeviceUtils.sDateFormat.format(value);
            }
        } else {
            Expiration value = nodePicker.field.getExpiration();
            if (value != null) {
                text = value.toString();
            }
        }
        // text stays null when the field holds no date or expiration.
        TextViewUtils.setAlignedText(this, nodePicker, text, true);
        invalidate();
    }

    @Override
    public boolean hasKey(String key) {
        return nodePicker.field.name.equalsIgnoreCase(key);
    }

    @Override
    public void clearFieldOnUpload() {
        if (nodePicker.clearOnUpload) {
            clear();
        }
    }

    @Override
    public void clearFieldOnPageOpen() {
        if (nodePicker.clearOnPageOpen) {
            clear();
        }
    }

    /**
     * Validation reads the displayed, formatted text rather than the field value, so a date is
     * checked against validMask in sDateFormat form. Returns null on success, otherwise the hint
     * or display name.
     */
    @Override
    public String passField(boolean checkValidation) {
        String value = "";
        if (getText() != null) {
            value = getText().toString();
        }
        if (checkValidation) {
            if (StringUtils.checkValidToMask(value, nodePicker.validMask)) {
                return null;
            } else {
                return nodePicker.hint != null ? nodePicker.hint : nodePicker.field.displayName;
            }
        } else {
            if (!TextUtils.isEmpty(value)) {
                return null;
            } else {
                return nodePicker.hint != null ? nodePicker.hint : nodePicker.field.displayName;
            }
        }
    }

    @Override
    public FieldBase getFieldToUpload() {
        return nodePicker.field;
    }

    /**
     * Resets the field, then redisplays it, which may leave the text empty.
     */
    private void clear() {
        nodePicker.field.clear();
        onUpdate();
    }
}
