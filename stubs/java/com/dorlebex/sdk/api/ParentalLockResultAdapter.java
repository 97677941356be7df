/*
 * Stand-in for com.dorlebex.sdk.api.ParentalLockResultAdapter, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api;

import com.dorlebex.sdk.api.dialogs.ParentalLockDialog;

/**
 * Hands the parental lock dialog's answer to the held-back click action.
 */
class ParentalLockResultAdapter implements ParentalLockDialog.ParentalLockResultCallback {

    final AdEventTracker.ParentalLockCallback callback;

    ParentalLockResultAdapter(AdEventTracker.ParentalLockCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(boolean isUnlocked) {
        callback.onLockResult(isUnlocked);
    }
}
