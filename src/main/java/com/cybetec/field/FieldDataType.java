/*
 * Lists the four data types a field value can take.
 */
package com.cybetec.field;

public enum FieldDataType {
    INTEGER, STRING, MONEY, STRING_INTEGER
}
