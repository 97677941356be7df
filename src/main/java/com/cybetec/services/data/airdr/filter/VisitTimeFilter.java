/*
 * Tracks the visit-time choice through the select-article field for the time range, treating it as
 * active whenever the field's string differs from the default value, with case ignored.
 */
package com.cybetec.services.data.airdr.filter;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldCommon;

public class VisitTimeFilter extends BaseFilter {
    public static final int INDEX_ANYTIME = 0;
    public static final int INDEX_URGENT = 13;
    private static final String VALUE_URGENT = "!TimeRange-1";
    private static final String VALUE_DEFAULT = "!TimeRange-14";

    private final FieldCommon field = FieldManager.getInstance().getSelectArticleField("!TimeRange");

    @Override
    public boolean isEnabled() {
        // A null string from the field also counts as enabled, because equalsIgnoreCase returns
        // false for null.
        return !VALUE_DEFAULT.equalsIgnoreCase(getValue());
    }

    @Override
    public void reset() {
        field.setValue(VALUE_DEFAULT);
    }

    public boolean isUrgent() {
        return VALUE_URGENT.equalsIgnoreCase(getValue());
    }

    public void setUrgent() {
        // After this, isUrgent returns true, and so does isEnabled, because the urgent value
        // differs from the default.
        field.setValue(VALUE_URGENT);
    }

    public String getValue() {
        return field.getString();
    }

    @Override
    public int getTitleIndex() {
        return 8;
    }
}
