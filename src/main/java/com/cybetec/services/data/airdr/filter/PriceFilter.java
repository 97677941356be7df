/*
 * Reads the price field and parses it into an int once, when the filter is built, passing 0 as the
 * default.
 */
package com.cybetec.services.data.airdr.filter;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.util.parser.ParseUtils;

public class PriceFilter extends BaseFilter {
    private final FieldCommon fieldPrice = FieldManager.getInstance().getCommonField(AirDrConstants.FIELD_PRICE);
    /**
     * Kept as a snapshot, so isEnabled and getValue go on reporting it after reset sets the field
     * to null; for example, a field holding "150" gives 150 and enabled for this instance.
     */
    private final int price = ParseUtils.parseInteger(fieldPrice.getString(), 0);

    @Override
    public boolean isEnabled() {
        return price > 0;
    }

    @Override
    public void reset() {
        fieldPrice.setValue(null);
    }

    public int getValue() {
        return price;
    }

    @Override
    public int getTitleIndex() {
        return 4;
    }
}
