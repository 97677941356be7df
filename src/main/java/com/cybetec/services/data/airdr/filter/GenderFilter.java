/*
 * Wraps the gender radio field: any selected value other than 0 enables the filter, and reset sets
 * the value back to 0.
 */
package com.cybetec.services.data.airdr.filter;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.services.data.airdr.AirDrConstants;

public class GenderFilter extends BaseFilter {
    private final FieldRadioButton radio = (FieldRadioButton) FieldManager.getInstance().getField(AirDrConstants.RADIO_GENDER);

    @Override
    public boolean isEnabled() {
        return getValue() != 0;
    }

    @Override
    public void reset() {
        // Resets by setting the value rather than by calling select, as ClinicFilter and
        // SortFilter do.
        radio.setValue(Integer.valueOf(0));
    }

    public int getValue() {
        return radio.getSelectedValue();
    }

    @Override
    public int getTitleIndex() {
        return 2;
    }
}
