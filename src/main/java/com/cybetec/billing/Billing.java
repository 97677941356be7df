/*
 * Wraps a single shared IabHelper for in-app billing and caches what it learns in one Inventory.
 * init starts setup asynchronously, and once setup succeeds it replays any SKU list that
 * refreshInventory queued earlier. Query results are merged into mInventory, which is then updated
 * by successful purchases and consumes. purchaseProduct answers from that cache when the SKU is
 * already owned. The Activity must forward onActivityResult to handleActivityResult so a started
 * purchase flow can finish, and after destroy every helper-using call returns early or returns
 * false.
 */
package com.cybetec.billing;

import android.app.Activity;
import android.content.Intent;

import com.cybetec.billing.utils.IabException;
import com.cybetec.billing.utils.IabHelper;
import com.cybetec.billing.utils.IabResult;
import com.cybetec.billing.utils.Inventory;
import com.cybetec.billing.utils.Purchase;
import com.cybetec.billing.utils.SkuDetails;
import com.cybetec.util.LogSystem;

import java.util.ArrayList;
import java.util.List;

public class Billing
{
    /**
     * Null before init and after destroy; each method that talks to the helper checks this first.
     */
    private IabHelper mHelper;
    /**
     * Null until the first inventory result arrives; later results are merged into it rather than
     * replacing it.
     */
    private Inventory mInventory;
    private Activity mContext;
    /**
     * Passed to launchPurchaseFlow as the request code; the matching activity result has to reach
     * handleActivityResult.
     */
    private static final int RC_REQUEST = 10001; // arbitrary code.
    private static Billing sInstance;

    /**
     * Set only when setup succeeds and never cleared, not even by destroy.
     */
    private boolean mIsSetup;
    /**
     * SKU list from the latest refreshInventory call made while not ready; a later call overwrites
     * an earlier one.
     */
    private List<String> mSavingSkus;
    /**
     * Set before an inventory query and cleared when it completes, so overlapping refreshInventory
     * calls are deferred instead of run.
     */
    private boolean mIsInventoryRequesting;

    /**
     * Lazily creates the one shared instance on the first call.
     */
    public static Billing getInstance()
    {
        if (sInstance == null) {
            sInstance = new Billing();
        }
        return sInstance;
    }

    /**
     * If setup fails, mIsSetup stays false: refreshInventory keeps queuing, consume and server
     * refresh do nothing, while purchaseProduct still proceeds because it only checks mHelper.
     */
    public void init(Activity context, String base64EncodedPublicKey)
    {
        mContext = context;
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    mIsSetup = true;
                    // When nothing was queued this passes null, which queries the inventory
                    // without requesting extra SKU details; the field is cleared afterwards so the
                    // list is not replayed twice.
                    refreshInventory(mSavingSkus, true);
                    mSavingSkus = null;
                }
            }
        });
    }

    /**
     * Returns false when there is no helper or the helper did not take the result, leaving the
     * Activity to handle it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void destroy()
    {
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    /**
     * The callback fires only for an owned cached purchase or a successful flow; failed flows are
     * just logged.
     */
    public void purchaseProduct(final String sku, boolean subscribe, final PurchaseListener callback)
    {
        if (mHelper == null) return; // not initialized yet

        String type = subscribe ? "subs" : "inapp";

        if (mInventory != null) {
            if (mInventory.hasPurchase(sku)) {
                // User already bought that
                callback.onProductPurchased(mInventory.getPurchase(sku));
                return;
            } else if (mInventory.hasDetails(sku)) {
                // Cached details override the flag, e.g. subscribe=false for a SKU whose details
                // say "subs" still launches a subscription purchase.
                type = mInventory.getSkuDetails(sku).getType();
            }
        }

        // react to purchase is completely finished
        IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                LogSystem.d("Purchase finished: " + result + ", purchase: " + info);
                if (result.isSuccess()) {
                    if (mInventory != null) {
                        mInventory.addPurchase(info);
                    } else {
                        // Empty inventory. Lets init new one.
                        refreshInventory(null, true);
                    }
                    callback.onProductPurchased(info);
                }
            }
        };

        try {
            mHelper.launchPurchaseFlow(mContext, sku, type, RC_REQUEST, purchaseFinishedListener, "");
        } catch (IllegalStateException e) {
            // The exception is swallowed, so the callback is never invoked in this case.
            e.printStackTrace();
        }
    }

    /**
     * A successful consume removes the SKU from the cache, so a later purchaseProduct launches a
     * new flow instead of reporting the old purchase.
     */
    public void consumePurchase(Purchase purchase)
    {
        if (mHelper != null && mIsSetup) {
            IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
            {
                public void onConsumeFinished(Purchase purchase, IabResult result)
                {
                    if (result.isSuccess()) {
                        mInventory.erasePurchase(purchase.getSku());
                    }
                }
            };
            try {
                mHelper.consumeAsync(purchase, consumeFinishedListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns silently before setup; the query's listener leaves mInventory unchanged.
     */
    public void refreshFromServer()
    {
        if (mHelper == null || !mIsSetup) return; // not initialized yet

        IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
        {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory)
            {
            }
        };

        try {
            mHelper.queryInventoryAsync(gotInventoryListener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only SKUs without cached details are queried: for ["a","b"] with details for "a" cached, the
     * query asks for ["b"]. If everything is cached, it returns without querying.
     */
    public void refreshInventory(List<String> skus, boolean async)
    {
        if (mHelper == null || !mIsSetup || mIsInventoryRequesting) {
            // not initialized yet. Save request for later;
            mSavingSkus = skus;
            return;
        }

        final List<String> moreSkus;
        if (skus == null) {
            moreSkus = null;
        } else {
            moreSkus = new ArrayList<String>();
            for (String sku : skus) {
                if (mInventory == null || !mInventory.hasDetails(sku)) {
                    moreSkus.add(sku);
                }
            }
            // Returns before the flag is set, so no completion is waited for.
            if (moreSkus.size() == 0) {
                return;
            }
        }

        LogSystem.d("Billing: queryInventory for " + moreSkus);

        mIsInventoryRequesting = true;
        if (async) {
            mHelper.queryInventoryAsync(true, moreSkus, new IabHelper.QueryInventoryFinishedListener()
            {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                {
                    onInventoryReceived(inventory);
                    // The flag is cleared after the merge; a failed result is tolerated because
                    // onInventoryReceived ignores null.
                    mIsInventoryRequesting = false;
                }
            });
        } else {
            try {
                // Blocks the calling thread; if it throws, the exception is printed and the flag
                // is still cleared below.
                Inventory moreInventory = mHelper.queryInventory(true, moreSkus);
                onInventoryReceived(moreInventory);
            } catch (IabException e) {
                e.printStackTrace();
            }
            mIsInventoryRequesting = false;
        }
    }

    /**
     * The first result becomes the cache and later ones are merged into it via addAll.
     */
    private void onInventoryReceived(Inventory inventory)
    {
        if (inventory == null) {
            return;
        }
        LogSystem.d("Billing: purchases " + inventory.getAllPurchases());
        LogSystem.d("Billing: details " + inventory.getAllDetails());
        if (mInventory == null) {
            mInventory = inventory;
        } else {
            mInventory.addAll(inventory);
        }
    }

    public SkuDetails getSkuDetails(final String sku)
    {
        // Null while no inventory has been received.
        return mInventory != null ? mInventory.getSkuDetails(sku) : null;
    }

    public String getPrice(final String sku)
    {
        SkuDetails skuDetails = getSkuDetails(sku);
        // Null when the details are unavailable, so callers must handle a missing price.
        return skuDetails != null ? skuDetails.getPrice() : null;
    }

    /**
     * Receives either a purchase already in the cache or one from a successful purchase flow.
     */
    public interface PurchaseListener
    {
        public void onProductPurchased(Purchase purchase);
    }
}
