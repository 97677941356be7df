/*
 * Reports, clears and toggles the home-visit choice, value 2, on the same visit-place radio field
 * that ClinicFilter uses.
 */
package com.cybetec.services.data.airdr.filter;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.services.data.airdr.AirDrConstants;

public class HomeVisitFilter extends BaseFilter {
    private final FieldRadioButton radio = (FieldRadioButton) FieldManager.getInstance().getField(AirDrConstants.RADIO_VISIT_PLACE);

    @Override
    public boolean isEnabled() {
        // 2 = home visit selected
        return radio.getSelectedValue() == 2;
    }

    @Override
    public void reset() {
        radio.select(0);
    }

    public void toggle() {
        // Flips between 2 and 0; if clinic (1) was selected, isEnabled is false, so the toggle
        // selects 2 and drops the clinic choice.
        radio.select(isEnabled() ? 0 : 2);
    }

    @Override
    public int getTitleIndex() {
        return 6;
    }
}
