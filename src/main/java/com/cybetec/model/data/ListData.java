package com.cybetec.model.data;

import com.cybetec.field.type.combo.FieldComboItem;
import com.cybetec.field.type.combo.ICombo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds combo options in insertion order without duplicates, plus an optional hint and a selected
 * value; its title is null.
 */
public class ListData implements ICombo
{
    private FieldComboItem mValue;
    private Set<FieldComboItem> mValuesSet = new LinkedHashSet<>();
    private String mHint;
    @Override
    public String getTitle()
    {
        return null;
    }

    @Override
    public FieldComboItem getValue()
    {
        // A single option is reported as the value regardless of what setValue stored. With zero
        // or several options the stored value is returned, which may be null.
        if (mValuesSet.size() == 1)
        {
            return (FieldComboItem) (mValuesSet.toArray())[0];
        }
        else
        {
            return mValue;
        }
    }

    @Override
    public void setValue(FieldComboItem value)
    {
        mValue = value;
    }

    public void addValue(FieldComboItem value)
    {
        mValuesSet.add(value);
    }

    @Override
    public Set<FieldComboItem> getValuesSet()
    {
        return mValuesSet;
    }

    public void setHint(String hint)
    {
        mHint = hint;
    }

    @Override
    public String getHint()
    {
        return  mHint;
    }
}
