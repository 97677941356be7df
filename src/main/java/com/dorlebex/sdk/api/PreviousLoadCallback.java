/*
 * Opens the family feed dialog once the previous button asset has loaded.
 */
package com.dorlebex.sdk.api;

import com.dorlebex.sdk.api.ui_views.parental_lock.AssetView;

class PreviousLoadCallback implements AssetView.LoadCallback {
    final FamilyFeedDialog panel;

    PreviousLoadCallback(FamilyFeedDialog panel) {
        this.panel = panel;
    }

    @Override
    public void onLoadComplete() {
        panel.openDialog();
    }
}
