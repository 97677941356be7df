/*
 * Stand-in for com.dorlebex.sdk.api.GooglePlayAppAction, part of the ad SDK that the tree lacks
 * and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api;

import android.content.Context;

import com.dorlebex.sdk.api.structure.AdItem;

/**
 * Click action held back by the parental lock; it runs AdEventTracker.openGooglePlay once allowed.
 */
class GooglePlayAppAction implements AdEventTracker.ParentalLockCallback {

    private final Runnable action;

    GooglePlayAppAction(final Context context, final AdItem item, final String widgetName, final String styleId,
            final int itemPosition, final boolean isFeature) {
        action = () -> AdEventTracker.openGooglePlay(context, item, widgetName, styleId, itemPosition, isFeature);
    }

    @Override
    public void onLockResult(boolean isUnlocked) {
        if (isUnlocked) {
            onProceed();
        }
    }

    @Override
    public void onProceed() {
        action.run();
    }
}
