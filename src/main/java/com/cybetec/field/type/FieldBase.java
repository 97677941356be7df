/*
 * The root of the field types. It holds a lowercase key and a display name, and it matches
 * FieldName keys without regard to case. Each subclass decides how to format its value for a
 * product item.
 */
package com.cybetec.field.type;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldName;

public abstract class FieldBase {

    public String name;
    public String displayName;

    public FieldBase(String name)
    {
        this.name = name.toLowerCase();
        // The display name drops the first and last characters of the raw name. For example,
        // "$Item2$" is shown as "Item2", while the stored name stays "$item2$".
        displayName = name.substring(1,name.length()-1);
    }

    public FieldBase(FieldName field)
    {
        name = field.key.toLowerCase();
        displayName = field.name;
    }

    public boolean is(FieldName field)
    {
        return name.equalsIgnoreCase(field.key);
    }

    public void clear()
    {
    }

    public String getServerString()
    {
        return "";   
    }

    public abstract String getValueString(ProductDataItem item);
}
