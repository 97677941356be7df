/*
 * Formats and converts monetary amounts for one currency. Its title, code, sign, positive and
 * negative number patterns and exchange rate are read from tags of a Data record.
 */
package com.cybetec.model.data;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Currency
{
    private String sign;
    private final NumberFormat positiveFormat;
    private final NumberFormat negativeFormat;
    private final float rate;
    public final String title;
    public final String code;

    /**
     * sign must be set before parseFormat runs, because both patterns embed it.
     */
    Currency(Data data)
    {
        title = data.getTagValue(3);
        code = data.getTagValue(33);
        sign = data.getTagValue(4);
        if ("&pound;".equalsIgnoreCase(sign))
        {
            sign = "\u00A3";
        }
        positiveFormat = parseFormat(data.getTagValue(8));
        negativeFormat = parseFormat(data.getTagValue(16));
        rate = data.getTagFloatValue(20);
    }

        /**
         * Negative values are made positive and formatted with the negative pattern, so that
         * pattern must show the sign itself: -12.5 is formatted as 12.5 through negativeFormat.
         */
        String format(float value)
        {
            NumberFormat numberFormat;
            if (value >= 0.0f)
            {
                numberFormat = positiveFormat;
            }
            else
            {
                numberFormat = negativeFormat;
                value = -value;
            }

            return numberFormat.format(value);
        }

    private NumberFormat parseFormat(String format)
    {
        if (format == null)
        {
            return new DecimalFormat();
        }
        try
        {
            // The currency placeholder ¤ is replaced by the sign, escaped with a backslash so that
            // a sign such as $ is not read as a group reference by replaceAll. If the pattern is
            // rejected, it is rebuilt without the sign.
            return new DecimalFormat(format.replaceAll("\u00A4", sign == null ? "" : "\\" + sign));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new DecimalFormat(format.replaceAll("\u00A4", ""));
        }
    }

    /**
     * Divides by this rate, then multiplies by the target's rate: 10 at rate 2 converted to a
     * currency of rate 3 gives 15. A missing rate reads as 0, which gives Infinity or NaN rather
     * than an exception.
     */
    public float convertValueTo(float value, Currency c)
    {
        return value / rate * c.rate;
    }

    public float convertValue(float value)
    {
        return value / rate;
    }
}
