/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.BottomBarClickListener, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import android.view.View;

/**
 * The bottom bar's toggle button opens or closes the policy panel.
 */
class BottomBarClickListener implements View.OnClickListener {

    final DorlebexBottomBar bar;

    BottomBarClickListener(DorlebexBottomBar bar) {
        this.bar = bar;
    }

    @Override
    public void onClick(View view) {
        bar.slideToggle();
    }
}
