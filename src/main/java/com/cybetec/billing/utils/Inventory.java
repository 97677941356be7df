/*
 * Collects what a billing query returns in two maps keyed by SKU: owned purchases and product
 * listings. Each map holds at most one entry per SKU, so a purchase added for a SKU already
 * present replaces the old one. The list getters return new lists in the maps' unordered iteration
 * order, so changing such a list leaves the inventory untouched.
 */
package com.cybetec.billing.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store says the user owns (purchases) and the listings of queried products (details),
 * both keyed by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    /**
     * After a purchase is consumed the store no longer reports it as owned.
     */
    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    public void addPurchase(Purchase purchase) {
        // The key is the SKU the purchase read from its productId.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    /**
     * Entries of the other inventory replace those with the same SKU here.
     */
    public void addAll(Inventory other) {
        mSkuMap.putAll(other.mSkuMap);
        mPurchaseMap.putAll(other.mPurchaseMap);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    public List<SkuDetails> getAllDetails() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }
}
