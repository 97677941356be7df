/*
 * Parses one product listing from the store's JSON, where only productId is required. The price is
 * kept both as the store's formatted text and as an amount in micros, which getPriceAmount
 * converts to currency units.
 */
package com.cybetec.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product's listing as the store gives it in JSON: type, title and price, both as the
 * formatted text and as an amount with its currency code.
 */
public class SkuDetails {
    private final String mType;
    private final String mSku;
    private final String mTitle;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mCurrency;

    /**
     * json holds productId, title, price (formatted), price_amount_micros and
     * price_currency_code.
     */
    public SkuDetails(String itemType, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mType = itemType;
        // getString throws JSONException when productId is missing. The optString and optLong
        // calls give "" or 0 for a missing key, so a listing without price_amount_micros has an
        // amount of 0.
        mSku = o.getString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mCurrency = o.optString("price_currency_code");
    }

    public String getType() {
        return mType;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    /**
     * The price in currency units, e.g. 1990000 micros give 1.99.
     */
    public double getPriceAmount() {
        // Dividing by a double keeps the fraction; integer division of 1990000 by 1000000 would
        // give 1.
        return mPriceAmountMicros / 1000000.0;
    }

    public String getCurrency() {
        return mCurrency;
    }

    @Override
    public String toString() {
        return "SkuDetails(" + mType + "): " + mSku + " " + mPrice;
    }
}
