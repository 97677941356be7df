/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.SlideAnimationListener, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import com.dorlebex.sdk.api.general.animations.AnimationUtils2;

/**
 * Listener of the policy panel's slide; the bar needs nothing done at its start or end.
 */
class SlideAnimationListener implements AnimationUtils2.AnimationListener2 {

    final DorlebexBottomBar bar;

    SlideAnimationListener(DorlebexBottomBar bar) {
        this.bar = bar;
    }

    @Override
    public void onAnimationStart() {
    }

    @Override
    public void onAnimationEnd() {
    }
}
