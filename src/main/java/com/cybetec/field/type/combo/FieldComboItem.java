/*
 * Pairs a display name with the code reported to the server; the one-argument constructor uses the
 * value as both.
 */
package com.cybetec.field.type.combo;

public class FieldComboItem {
    public String name;
    public String code;

    public FieldComboItem(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public FieldComboItem(String val) {
        this.name = val;
        this.code = val;
    }
}
