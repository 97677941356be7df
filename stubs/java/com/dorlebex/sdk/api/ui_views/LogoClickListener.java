/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.LogoClickListener, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import android.view.View;

/**
 * The chevron in the policy panel closes the panel when it is open.
 */
class LogoClickListener implements View.OnClickListener {

    final DorlebexBottomBar bar;

    LogoClickListener(DorlebexBottomBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View view) {
        if (bar.isOpen()) {
            bar.slideToggle();
        }
    }
}
