/*
 * A field holding one value. When saving is on, the value is loaded from preferences at
 * construction. Each write is normalized through FieldUtils.setValue and saved, and each read goes
 * through FieldUtils.getValue. clear writes null by the same path, so the cleared state is saved
 * as well.
 */
package com.cybetec.field.type;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldDataType;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldUtils;
import com.cybetec.util.text.StringUtils;

public class FieldCommon extends FieldCommonBase {

    private Object mValue;

    public FieldCommon(String name, boolean edit, FieldDataType dataType, boolean save)
    {
        super(name,edit,dataType,save);
        init();
    }

    public FieldCommon(FieldName name)
    {
        super(name);
        init();
    }

    private void init()
    {
        // Both constructors call this after the super constructor, so mSave and mPrefs are already
        // set.
        if(mSave)
            mValue = FieldUtils.getValueFromPrefs(mPrefs,getPrefsKey(),type);
    }

    public Object getValue()
    {
        return FieldUtils.getValue(mValue,type);
    }

    public void setValue(Object value)
    {
        // Keeps the form returned by FieldUtils.setValue, not the argument itself.
        mValue = FieldUtils.setValue(value, type);
        if(mSave)
            FieldUtils.saveValueToPrefs(mPrefs,getPrefsKey(),mValue,type);
    }

    @Override
    public String getServerString() {
        return FieldUtils.getValueString(getValue(),type);
    }

    public void clear()
    {
        setValue(null);
    }

    public String getString()
    {
        return getString(getValue());
    }

    public boolean isEmpty()
    {
        // Formats the raw stored value, not the value passed through FieldUtils.getValue that
        // getString uses.
        return StringUtils.isEmpty(getString(mValue));
    }

    @Override
    public String getValueString(ProductDataItem item) {
        // The product item is ignored, so every item sees the single shared value.
        return getString();
    }

    @Override
    public void setValue(Object value, ProductDataItem item) {
        setValue(value);
    }
}
