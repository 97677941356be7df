/*
 * Parses one purchase from the store's JSON receipt. The raw JSON and the signature are kept
 * exactly as received so they can be passed on unchanged, alongside the fields read from the JSON.
 * Every field is final and set once in the constructor.
 */
package com.cybetec.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the store's JSON receipt and its signature, which are sent
 * on for checking, and the fields read from that JSON (SKU, order id, token, state, time).
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mOrderId;
    private final String mToken;
    private final int mPurchaseState;
    private final long mPurchaseTime;

    /**
     * itemType is "inapp" or "subs"; json holds productId, orderId, purchaseToken, purchaseState
     * (0 purchased) and purchaseTime (milliseconds).
     */
    public Purchase(String itemType, String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        mItemType = itemType;
        mOriginalJson = json;
        mSignature = signature;
        // productId is required: getString throws JSONException when it is missing, so no Purchase
        // exists without a SKU. The other keys are optional and fall back to "" for strings and 0
        // for numbers, so a missing purchaseState reads as 0, the purchased state.
        mSku = o.getString("productId");
        mOrderId = o.optString("orderId");
        mToken = o.optString("purchaseToken");
        mPurchaseState = o.optInt("purchaseState");
        mPurchaseTime = o.optLong("purchaseTime");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + "): " + mOriginalJson;
    }
}
