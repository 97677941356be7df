/*
 * Lists the kinds of UI control a FieldName can be built as.
 */
package com.cybetec.field;

/** Fields type
 *
 */
public enum FieldType
{
    COMMON, COMBO, PICKER, CHECKBOX, RADIO, ARTICLE, TAG, PRODUCT;
}
