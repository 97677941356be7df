/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.panel_view.AnimationEndListener, part of the ad SDK
 * that the tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views.panel_view;

import com.dorlebex.sdk.api.general.animations.AnimationUtils2;

/**
 * Listener of a panel button's click animation; the tap was already reported before it started,
 * so nothing is left to do.
 */
class AnimationEndListener implements AnimationUtils2.AnimationListener2 {

    final PanelClickListener parent;

    AnimationEndListener(PanelClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationStart() {
    }

    @Override
    public void onAnimationEnd() {
    }
}
