/*
 * Callback for the background asset load that opens the family feed dialog when loading completes.
 */
package com.dorlebex.sdk.api;

import com.dorlebex.sdk.api.ui_views.parental_lock.AssetView;

class BackgroundLoadCallback implements AssetView.LoadCallback {
    final FamilyFeedDialog panel;

    BackgroundLoadCallback(FamilyFeedDialog panel) {
        this.panel = panel;
    }

    @Override
    public void onLoadComplete() {
        panel.openDialog();
    }
}
