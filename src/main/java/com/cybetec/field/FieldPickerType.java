package com.cybetec.field;

/** Picker fields type
 *
 */
public enum FieldPickerType
{
    /**
     * Selects the kind of picker used by PICKER fields.
     */
    DATE, TIME, EXPIRATION;
}
