/*
 * A saved integer field for a radio group. The value is the chosen option, and each select call
 * notifies the FieldManager.
 */
package com.cybetec.field.type;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;

public class FieldRadioButton extends FieldCommon {

    public FieldRadioButton(FieldName name)
    {
        super(name);
    }

    public void select(int value)
    {
        setValue(value);
        FieldManager.getInstance().onFieldChanged();
    }

    public boolean isSelected(int value)
    {
        return (Integer)getValue()==value;
    }

    public boolean isSelected()
    {
        // Any non-zero value counts as selected, so 0 stands for no choice and option values must
        // differ from it.
        return (Integer)getValue()!=0;
    }

    public int getSelectedValue()
    {
        return (Integer)getValue();
    }
}
