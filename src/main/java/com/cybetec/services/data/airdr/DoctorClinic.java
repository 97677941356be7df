/*
 * Wraps one Data article as a doctor's place of service, reading its type flags, location,
 * currency and prices from tags once at construction. getPrice builds a Price lazily from the
 * preferred price string and caches it, and isValid uses that same string to decide whether the
 * article is usable.
 */
package com.cybetec.services.data.airdr;

import com.cybetec.model.data.Currency;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Price;
import com.cybetec.services.data.airdr.utils.AirDrUtils;

public class DoctorClinic {

    public final Data data;
    public final boolean urgent, isClinic, isHomeVisit;
    public final String location, currencyCode;
    public final String salePrice, retailPrice;

    public DoctorClinic(Data data) {
        this.data = data;

        urgent = AirDrUtils.isEmergency(data);
        isClinic = AirDrUtils.isClinic(data);
        isHomeVisit = AirDrUtils.isHomeVisit(data);

        location = data.getTagValue(30);

        currencyCode = data.getTagValue(33);

        // getPriceStr prefers the sale price and falls back to the retail price.
        salePrice = data.getTagValue(21);
        retailPrice = data.getTagValue(20);
    }

    public String getId() {
        return data.id;
    }

    /**
     * DoctorClinics keeps only valid entries, so getPrice on a kept entry never returns null.
     */
    public boolean isValid() {
        return getPriceStr() != null;
    }

    /**
     * Built on the first successful getPrice call and reused after that; the price tags are final,
     * so the cached value cannot go stale.
     */
    private Price price;

    public Price getPrice() {
        if (price == null) {
            String priceStr = getPriceStr();
            if (priceStr == null) return null;
            Currency currency = data.model.getCurrency(currencyCode);
            price = new Price(currency, priceStr);
        }
        return price;
    }

    public String getPriceStr() {
        return (salePrice != null) ? salePrice : retailPrice;
    }

    /**
     * With heat set, the retail price wins when present; otherwise, and when heat is false, the
     * result equals getPriceStr().
     */
    public String getPriceStr(boolean heat) {
        String strPrice;
        if (heat) {
            strPrice = retailPrice;
            if (strPrice != null) return strPrice;
        }
        strPrice = getPriceStr();
        return strPrice;
    }

    public float getDistance() {
        return AirDrUtils.getDistance(location);
    }

}
