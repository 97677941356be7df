/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.PolicyLongClickListener, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import android.view.View;

/**
 * Swallows long clicks on the policy page, so no text selection starts.
 */
class PolicyLongClickListener implements View.OnLongClickListener {

    final DorlebexBottomBar bar;

    PolicyLongClickListener(DorlebexBottomBar bar) {
        this.bar = bar;
    }

    @Override
    public boolean onLongClick(View view) {
        return true;
    }
}
