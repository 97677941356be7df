/*
 * Converts between a month and year and a count of months since the start of 2000. For example, 13
 * gives year 2001, month 2. getValue prints month then two-digit year offset, giving 0201.
 */
package com.cybetec.model;

public class Expiration {

    public final int year;
    public final int month;

    public Expiration(int months) {
        year = 2000 + months / 12;
        month = 1 + months % 12;
    }

    public Expiration(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public int toMonths() {
        return (year - 2000) * 12 + month - 1;
    }

    public String toString() {
        return String.format("%d / %d", month, year);
    }

    public String getValue() {
        return String.format("%d%d%d%d", month / 10, month % 10, (year - 2000) / 10, (year - 2000) % 10);
    }
}
