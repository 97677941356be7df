/*
 * Amount in a given currency, kept both as the raw string and as a parsed float that falls back to
 * 0. Rate conversion is delegated to its Currency, which must be non-null.
 */
package com.cybetec.model.data;

import com.cybetec.util.parser.ParseUtils;

public class Price
{
    public final String strValue;
    public final float value;
    public final Currency currency;

    public Price(Currency currency, String value)
    {
        this.currency = currency;
        strValue = value;
        this.value = ParseUtils.parseFloat(value, 0);
    }

    public float getRatedValue()
    {
        return currency.convertValue(value);
    }

    public float convertTo(Currency currency)
    {
        return this.currency.convertValueTo(value, currency);
    }
}
