/*
 * Finishes a previous button press. When the animation ends, it re-enables the button and moves
 * the pager one page back, for example from page 2 to page 1.
 */
package com.dorlebex.sdk.api;

import android.animation.Animator;

class PreviousPageAnimationListener implements Animator.AnimatorListener {
    final PreviousClickListener parent;

    PreviousPageAnimationListener(PreviousClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        parent.panel.previousButton.setClickable(true);
        parent.panel.pager.setCurrentItem(parent.panel.pager.getCurrentItem() - 1);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
}
