/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.PolicyTouchListener, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on the policy page go on to the web view.
 */
class PolicyTouchListener implements View.OnTouchListener {

    final DorlebexBottomBar bar;

    PolicyTouchListener(DorlebexBottomBar bar) {
        this.bar = bar;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }
}
