/*
 * A per-product field with no stored value. getValue always returns null and setValue does
 * nothing, so getValueString formats null with the field's type.
 */
package com.cybetec.field.type;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldName;

public class FieldProduct extends FieldTyped {

    public FieldProduct(FieldName name)
    {
        super(name);
    }

    @Override
    public String getValueString(ProductDataItem item) {
        return getString(getValue(item));
    }

    public Object getValue(ProductDataItem item)
    {
        return null;
    }

    @Override
    public void setValue(Object value, ProductDataItem item) {

    }
}
