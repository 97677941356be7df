/*
 * Disables the previous button during its press animation. PreviousPageAnimationListener then
 * re-enables it and moves the pager back.
 */
package com.dorlebex.sdk.api;

import android.view.View;

import com.dorlebex.sdk.api.general.animations.AnimationUtils2;

class PreviousClickListener implements View.OnClickListener {
    final FamilyFeedDialog panel;

    PreviousClickListener(FamilyFeedDialog panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View view) {
        panel.previousButton.setClickable(false);
        AnimationUtils2.animatePress(panel.previousButton, new PreviousPageAnimationListener(this));
    }
}
