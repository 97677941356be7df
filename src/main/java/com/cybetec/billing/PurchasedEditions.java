/*
 * Tracks the user's entitlements and persists them through Preferences: a set of one-time product
 * IDs and a map of subscriptions keyed by SKU. The constructor loads both from stored strings, and
 * each change made by activateCoupon or onNewPurchase rewrites the affected string at once.
 * Products are stored joined by "%", and subscriptions as "sku~start~expiry~valid" records joined
 * by "%". isPurchased accepts a product ID that is in the one-time set, or a date that falls
 * inside any valid subscription window.
 */
package com.cybetec.billing;

import com.cybetec.billing.utils.Purchase;
import com.cybetec.module.application.Preferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PurchasedEditions
{
    /**
     * Holds bought one-time SKUs and coupon-activated IDs alike.
     */
    private Set<String> mOneTimeProducts = new HashSet<String>();
    private final Map<String, Subscription> mSubscriptions = new HashMap<String, Subscription>();

    public PurchasedEditions()
    {
        restoreProducts();
        restoreSubscriptions();
    }

    /**
     * The date must be "yyyy-MM-dd" and is parsed to midnight in the default time zone; the bounds
     * are strict, so a date equal to a start or expiry time does not count. Any subscription
     * matches regardless of its SKU, and an unparseable date yields false unless productId is in
     * the one-time set.
     */
    public boolean isPurchased(String productId, String date)
    {
        if (mOneTimeProducts.contains(productId)) {
            return true;
        }
        long dateToCheck = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date csDate = sdf.parse(date);
            dateToCheck = csDate.getTime();
            for (Subscription subscription : mSubscriptions.values()) {
                if (subscription.isValid
                    && dateToCheck > subscription.startTime && dateToCheck < subscription.expiryTime) {
                    return true;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean hasSubscription(String sku)
    {
        // Only checks that a record exists, not whether it is valid.
        return mSubscriptions.containsKey(sku);
    }

    public boolean activateCoupon(String productId)
    {
        // A repeated ID returns false and skips the save.
        if (!mOneTimeProducts.contains(productId)) {
            mOneTimeProducts.add(productId);
            saveProducts();
            return true;
        }
        return false;
    }

    /**
     * Returns true only when stored state changed: a subscription is replaced when any field
     * differs, and a one-time SKU is added when purchased or removed when not.
     */
    public boolean onNewPurchase(Purchase purchase)
    {
        String sku = purchase.getSku();
        // purchase state 0 means purchased
        boolean isPurchased = purchase.getPurchaseState() == 0;

        if (purchase.getItemType() == "subs") {
            Subscription subscription = new Subscription();
            subscription.isValid = isPurchased;
            subscription.startTime = 0;
            subscription.expiryTime = purchase.getPurchaseTime();

            Subscription oldSubscription = mSubscriptions.get(sku);

            // An identical record triggers no save and the method returns false.
            if (oldSubscription == null || !subscription.equals(oldSubscription)) {
                mSubscriptions.put(sku, subscription);
                saveSubscriptions();
                return true;
            }
        } else {
            boolean oldIsValid = mOneTimeProducts.contains(sku);
            if (isPurchased && !oldIsValid) {
                mOneTimeProducts.add(sku);
                saveProducts();
                return true;
            } else if (!isPurchased && oldIsValid) {
                mOneTimeProducts.remove(sku);
                saveProducts();
                return true;
            }
        }
        return false;
    }

    private void saveProducts()
    {
        // For {a, b} this writes "a%b" (order follows HashSet iteration) with no trailing
        // separator; IDs containing "%" would be split apart on restore.
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = mOneTimeProducts.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append("%");
            }
        }
        Preferences.getInstance().setBillingProducts(sb.toString());
    }

    private void restoreProducts()
    {
        final String products = Preferences.getInstance().getBillingProducts();
        if (products != null) {
            for (String specificationId : products.split("%")) {
                mOneTimeProducts.add(specificationId);
            }
        }
    }

    private void saveSubscriptions()
    {
        // Each entry becomes key~start~expiry~valid, for example "x~0~1500~true".
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, Subscription>> it = mSubscriptions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Subscription> e = it.next();
            sb.append(e.getKey());
            sb.append("~");
            sb.append(e.getValue().startTime);
            sb.append("~");
            sb.append(e.getValue().expiryTime);
            sb.append("~");
            sb.append(e.getValue().isValid);
            if (it.hasNext()) {
                sb.append("%");
            }
        }
        Preferences.getInstance().setBillingSubs(sb.toString());
    }

    private void restoreSubscriptions()
    {
        final String subscriptions = Preferences.getInstance().getBillingSubs();
        if (subscriptions != null) {
            for (String subscriptionStr : subscriptions.split("%")) {
                // Each record needs four "~" fields; a short or non-numeric record throws out of
                // the constructor.
                String[] chunks = subscriptionStr.split("~");
                Subscription subscription = new Subscription();
                subscription.startTime = Long.valueOf(chunks[1]);
                subscription.expiryTime = Long.valueOf(chunks[2]);
                subscription.isValid = Boolean.valueOf(chunks[3]);
                mSubscriptions.put(chunks[0], subscription);
            }
        }
    }

    /**
     * Compared field by field in onNewPurchase to decide whether anything changed.
     */
    private static class Subscription
    {
        boolean isValid;
        /**
         * Milliseconds, compared against the parsed date in isPurchased.
         */
        long startTime;
        long expiryTime;

        @Override
        public boolean equals(Object o)
        {
            if (o instanceof Subscription) {
                Subscription s = (Subscription) o;
                return (s.isValid == isValid
                    && s.expiryTime == expiryTime && s.startTime == startTime);
            }
            return false;
        }
    }
}
