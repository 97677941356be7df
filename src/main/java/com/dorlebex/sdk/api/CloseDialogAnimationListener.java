/*
 * Runs when the X button's click animation ends. It re-enables the button that XClickListener
 * disabled, then closes the family feed dialog.
 */
package com.dorlebex.sdk.api;

import com.dorlebex.sdk.api.general.animations.AnimationUtils2;

class CloseDialogAnimationListener implements AnimationUtils2.AnimationListener2 {

    final XClickListener parent;

    CloseDialogAnimationListener(XClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationEnd() {
        parent.panel.xButton.setClickable(true);
        parent.panel.closeDialog();
    }

    @Override
    public void onAnimationStart() {
    }
}
