/*
 * Reports and clears the clinic-visit choice, value 1 on the visit-place radio field, which
 * HomeVisitFilter also reads, so at most one of the two is enabled at a time.
 */
package com.cybetec.services.data.airdr.filter;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.services.data.airdr.AirDrConstants;

public class ClinicFilter extends BaseFilter {
    private final FieldRadioButton radio = (FieldRadioButton) FieldManager.getInstance().getField(AirDrConstants.RADIO_VISIT_PLACE);

    @Override
    public boolean isEnabled() {
        // 1 = clinic visit selected
        return radio.getSelectedValue() == 1;
    }

    @Override
    public void reset() {
        radio.select(0);
    }

    @Override
    public int getTitleIndex() {
        return 7;
    }
}
