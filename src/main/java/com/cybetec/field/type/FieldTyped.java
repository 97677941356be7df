/*
 * Adds a data type, an edit flag and an Android input type to a field. Value text is formatted
 * through FieldUtils using the data type, and subclasses decide how a value is set for a product
 * item.
 */
package com.cybetec.field.type;

import android.text.InputType;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldDataType;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldUtils;

public abstract class FieldTyped extends FieldBase {

    public FieldDataType type;
    public boolean edit;
    public final int inputType;

    public FieldTyped(String name, boolean edit, FieldDataType dataType)
    {
        super(name);
        type = dataType;
        this.edit = edit;
        // Fields built from a plain name always get plain-text input. Only fields built from a
        // FieldName take their input type from that definition.
        inputType = InputType.TYPE_CLASS_TEXT;
    }

    public FieldTyped(FieldName field)
    {
        super(field);
        type = field.dataType;
        edit = field.edit;
        inputType = field.inputType;
    }

    protected String getString(Object value)
    {
        return FieldUtils.formatValue(value,type);
    }

    public abstract void setValue(Object value, ProductDataItem item);
}
