/*
 * Disables the X button and plays a 150 ms click animation. CloseDialogAnimationListener then
 * re-enables the button and closes the dialog.
 */
package com.dorlebex.sdk.api;

import android.view.View;

import com.dorlebex.sdk.api.general.animations.AnimationUtils2;

class XClickListener implements View.OnClickListener {

    final FamilyFeedDialog panel;

    XClickListener(FamilyFeedDialog panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View view) {
        panel.xButton.setClickable(false);
        AnimationUtils2.animateClick(panel.xButton, 150, new CloseDialogAnimationListener(this));
    }
}
