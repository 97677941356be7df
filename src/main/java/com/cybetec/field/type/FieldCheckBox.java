/*
 * A saved field that stores 1 when checked and 0 when not. Each change notifies the FieldManager.
 */
package com.cybetec.field.type;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;

public class FieldCheckBox extends FieldCommon {

    public FieldCheckBox(FieldName name)
    {
        super(name);
    }

    public void setChecked(boolean checked)
    {
        setValue(checked?1:0);
        FieldManager.getInstance().onFieldChanged();
    }

    public boolean isChecked()
    {
        // Casts the stored value to Integer, so the field's data type must make getValue return an
        // Integer.
        return (Integer)getValue()!=0;
    }

    public void toggle()
    {
        setChecked(!isChecked());
    }
}
