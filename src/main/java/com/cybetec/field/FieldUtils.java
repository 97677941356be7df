/*
 * Converts field values between in-memory objects, SharedPreferences entries and text, choosing
 * the form by FieldDataType: INTEGER maps to Integer, MONEY to Float and any other type to String.
 * saveValueToPrefs and getValueFromPrefs form a matching pair. parseValue and setValue turn text
 * into typed values, while getValueString and formatValue turn typed values back into text.
 */
package com.cybetec.field;

import android.content.SharedPreferences;

import com.cybetec.NewManager;

/** Helper methods for field
 *
 */
public class FieldUtils
{
    // --------------- Save Value To Prefs ------------------
    public static void saveValueToPrefs(SharedPreferences prefs, String FIELD,
                                        Object value, FieldDataType dataType)
    {
        SharedPreferences.Editor edit = prefs.edit();
        if (value != null)
        {
            // The value's runtime class must match dataType, since each branch casts it, e.g. an
            // Integer for INTEGER or a Float for MONEY.
            if (dataType == FieldDataType.INTEGER)
            {
                edit.putInt(FIELD, (Integer) value);
            }
            else if (dataType == FieldDataType.MONEY)
            {
                edit.putFloat(FIELD, (Float) value);
            }
            else
            {
                edit.putString(FIELD, (String) value);
            }
        }
        else
        {
            // A null value deletes the entry, so getValueFromPrefs later returns null for it.
            edit.remove(FIELD);
        }
        // commit writes the change synchronously before returning.
        edit.commit();
    }

    // expect string value by default
    public static Object getValueFromPrefs(SharedPreferences prefs, String FIELD, FieldDataType dataType)
    {
        // Checking contains first makes a missing key return null instead of the defaults 0 or 0f.
        if (prefs.contains(FIELD))
        {
            if (dataType == FieldDataType.INTEGER)
            {
                return prefs.getInt(FIELD, 0);
            }
            else if (dataType == FieldDataType.MONEY)
            {
                return prefs.getFloat(FIELD, 0f);
            }
            else
            {
                return prefs.getString(FIELD, null);
            }
        }
        return null;
    }

    // ---------------- Value to String ----------------
    public static String getValueString(Object value, FieldDataType dataType)
    {
        if (value != null)
        {
            if (dataType == FieldDataType.INTEGER)
            {
                return String.valueOf(value);
            }
            else if (dataType == FieldDataType.MONEY)
            {
                return String.valueOf(value);
            }
            else
            {
                return (String) value;
            }
        }
        // null becomes an empty string here, while formatValue returns null for it.
        return "";
    }

    /** Return formatted value if available
     */
    public static String formatValue(Object value, FieldDataType dataType)
    {
        if (value != null)
        {
            if (dataType == FieldDataType.INTEGER)
            {
                return String.valueOf(value);
            }
            else if (dataType == FieldDataType.MONEY)
            {
                // Money goes through the template model's formatMoney, so the value must be a
                // Float.
                return NewManager.getInstance().getTemplateModel().formatMoney( (Float) value);
            }
            else
            {
                return (String) value;
            }
        }
        else
        {
            return null;
        }
    }

    // ------------- Parse Methods -----------------
    public static Object parseValue(String valueStr, FieldDataType dataType)
    {
        // Types other than INTEGER and MONEY fall through the switch and keep the string
        // unchanged.
        Object value = valueStr;
        switch (dataType)
        {
            case INTEGER:
                // Unparsable text yields null, e.g. "12a" gives null while "12" gives Integer 12.
                value = null;
                try
                {
                    value = Integer.valueOf(valueStr);
                }
                catch (NumberFormatException e)
                {}
                break;
            case MONEY:
                value = null;
                try
                {
                    value = Float.valueOf(valueStr);
                }
                catch (NumberFormatException e)
                {}
                break;
        }
        return value;
    }

    // use it to normalize editable value
    public static Object setValue(Object value, FieldDataType dataType)
    {
        // Unlike parseValue, bad text here becomes 0 rather than null, e.g. "abc" gives 0;
        // non-string values pass through unchanged.
        if (dataType == FieldDataType.INTEGER && value != null && value instanceof String)
        {
            try
            {
                value = Integer.valueOf( (String) value);
            }
            catch (Exception e)
            {
                value = 0;
            }
        }
        return value;
    }

    // use field to initialize editable value for UI
    public static Object getValue(Object value, FieldDataType dataType)
    {
        // A missing integer starts as 0, so the edit control is given a number.
        if (dataType == FieldDataType.INTEGER && value == null)
        {
            return 0;
        }
        else
        {
            return value;
        }
    }
}
