/*
 * Stand-in for the bridge to the store's in-app billing service, which no machine here has.
 * It answers unpaid: setup completes, nothing is owned and a purchase does not complete. Only a
 * test's own call to setOwned makes a purchase owned; consuming it makes it unowned again.
 * Listeners are answered at once, on the calling thread.
 */
package com.cybetec.billing.utils;

import android.app.Activity;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Billing bridge stand-in: no store, so nothing is bought here.
 */
public class IabHelper {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

    public IabHelper(Activity activity, String base64PublicKey) {
    }

    /**
     * For tests only: from now on the store reports this purchase as owned.
     */
    public static void setOwned(Purchase purchase) {
        sOwned.put(purchase.getSku(), purchase);
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Setup succeeds at once on the calling thread, without binding to any billing service.
        listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, so no activity result is ever handled as a purchase result.
        return false;
    }

    public void dispose() {
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // No purchase screen starts: the listener gets a billing-unavailable failure and a null
        // purchase at once.
        listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "No store: " + sku + " not purchased."), null);
    }

    /**
     * The owned purchases only: there is no store to give product details.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        for (Purchase purchase : sOwned.values()) {
            inventory.addPurchase(purchase);
        }
        return inventory;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        try {
            listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), queryInventory(querySkuDetails, moreSkus));
        } catch (IabException e) {
            listener.onQueryInventoryFinished(e.getResult(), null);
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // Only purchases given through setOwned can be consumed, and the static map outlives each
        // instance and each test.
        boolean owned = sOwned.remove(purchase.getSku()) != null;
        listener.onConsumeFinished(purchase, owned ? new IabResult(RESULT_OK, "Consumed " + purchase.getSku() + ".")
                : new IabResult(RESULT_ITEM_NOT_OWNED, "Not owned: " + purchase.getSku() + "."));
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
