/*
 * A numbered copy of a FieldName field that gets its own key and its own saved value. For example,
 * name "Item" with number 2 gives "$Item2$", which is stored as "$item2$" and displayed as
 * "Item2".
 */
package com.cybetec.field.type;

import com.cybetec.field.FieldName;

public class FieldCommonMulti extends FieldCommon {

    private int number;

    public FieldCommonMulti(FieldName field, int number)
    {
        super(formatFieldKey(field,number),field.edit,field.dataType,field.save);
        this.number = number;
    }

    public boolean is(FieldName field)
    {
        // Matches only the numbered key built from field.name, so the definition's own key no
        // longer matches this field.
        return name.equalsIgnoreCase(formatFieldKey(field,number));
    }

    public int getNumber()
    {
        return number;
    }

    public static String formatFieldKey(FieldName field,int number)
    {
        return ("$"+field.name+number+"$");
    }
}
