/*
 * Wraps three day checkboxes (today, tomorrow and the day after), each fetched when the filter is
 * built; the filter is enabled when any of them is checked, and reset unchecks all three.
 */
package com.cybetec.services.data.airdr.filter;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.services.data.airdr.AirDrConstants;

public class DayFilter extends BaseFilter {
    private final FieldCheckBox today = (FieldCheckBox) FieldManager.getInstance().getField(AirDrConstants.CHECKBOX_TODAY);
    private final FieldCheckBox tomorrow = (FieldCheckBox) FieldManager.getInstance().getField(AirDrConstants.CHECKBOX_TOMORROW);
    private final FieldCheckBox afterTomorrow = (FieldCheckBox) FieldManager.getInstance().getField(AirDrConstants.CHECKBOX_AFTER_TOMORROW);


    @Override
    public boolean isEnabled() {
        // Several days may be checked at once, and each getter reads its checkbox's current state
        // rather than a stored value.
        return isToday() || isTomorrow() || isAfterTomorrow();
    }

    @Override
    public void reset() {
        today.setChecked(false);
        tomorrow.setChecked(false);
        afterTomorrow.setChecked(false);
    }

    public boolean isToday() {
        return today.isChecked();
    }

    public boolean isTomorrow() {
        return tomorrow.isChecked();
    }

    public boolean isAfterTomorrow() {
        return afterTomorrow.isChecked();
    }

    @Override
    public int getTitleIndex() {
        // Returns -1, unlike the filters that give a non-negative title index.
        return -1;
    }
}
