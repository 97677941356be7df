/*
 * A saved picker field whose text is read either as a date or as a card expiration. Dates are
 * millisecond timestamps. Expirations are the month count given by Expiration.toMonths.
 */
package com.cybetec.field.type;

import android.text.TextUtils;

import com.cybetec.field.FieldName;
import com.cybetec.field.FieldPickerType;
import com.cybetec.model.Expiration;
import com.cybetec.util.parser.ParseUtils;

import java.util.Date;

public class FieldPicker extends FieldCommon {

    public final FieldPickerType pickerType;

    public FieldPicker(FieldName name)
    {
        super(name);
        pickerType = name.pickerType;
    }

    public Date getDate()
    {
        Date date = null;
        String time = getString();
        if(!TextUtils.isEmpty(time))
        {
            // Only empty text returns null. Text that cannot be parsed falls back to 0, which
            // gives the epoch date.
            long dateLong = ParseUtils.parseLong(time,0L);
            date = new Date(dateLong);
        }
        return date;
    }

    public void setExpiration(int year, int month)
    {
        Expiration expiration = new Expiration(year, month);
        // Stored as a decimal string of the total month count, which getExpiration parses back.
        setValue(String.valueOf(expiration.toMonths()));
    }

    public Expiration getExpiration()
    {
        String expirationStr = getString();
        int expirationValue = ParseUtils.parseInteger(expirationStr,-1);
        // Returns null for text that is not a number (parsed as -1) or for a stored 0.
        return expirationValue>0 ? new Expiration(expirationValue) : null;
    }
}
