/*
 * Treats the sort order as a filter that is active whenever the sort radio field holds anything
 * other than its default.
 */
package com.cybetec.services.data.airdr.filter;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.services.data.airdr.AirDrConstants;

public class SortFilter extends BaseFilter {
    private final FieldRadioButton radio = (FieldRadioButton) FieldManager.getInstance().getField(AirDrConstants.RADIO_SORT);

    @Override
    public boolean isEnabled() {
        // 2 is the default sort order
        return radio.getSelectedValue() != 2;
    }

    @Override
    public void reset() {
        // Selecting 2 makes isEnabled return false right after a reset.
        radio.select(2);
    }

    @Override
    public int getTitleIndex() {
        return -1;
    }
}
