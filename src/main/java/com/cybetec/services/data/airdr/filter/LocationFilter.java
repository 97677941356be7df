/*
 * Wraps the location radio field, where 0 means off and any other value enables the filter.
 */
package com.cybetec.services.data.airdr.filter;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.services.data.airdr.AirDrConstants;

public class LocationFilter extends BaseFilter {
    private final FieldRadioButton radio = (FieldRadioButton) FieldManager.getInstance().getField(AirDrConstants.RADIO_LOCATION);

    @Override
    public boolean isEnabled() {
        return getValue() != 0;
    }

    @Override
    public void reset() {
        radio.setValue(Integer.valueOf(0));
    }

    public int getValue() {
        return radio.getSelectedValue();
    }

    /**
     * Writes 1, the only non-zero value this class sets; reset writes 0 back, which disables the
     * filter again.
     */
    public void select() {
        radio.setValue(Integer.valueOf(1));
    }

    @Override
    public int getTitleIndex() {
        return -1;
    }
}
