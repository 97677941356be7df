/*
 * Disables the parental lock icon and plays a 150 ms click animation. LockDialogAnimationListener
 * re-enables the icon and opens the lock dialog.
 */
package com.dorlebex.sdk.api;

import android.view.View;

import com.dorlebex.sdk.api.general.animations.AnimationUtils2;

class ParentalLockClickListener implements View.OnClickListener {

    final FamilyFeedDialog panel;

    ParentalLockClickListener(FamilyFeedDialog panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View view) {
        panel.parentalLockIcon.setClickable(false);
        AnimationUtils2.animateClick(panel.parentalLockIcon, 150, new LockDialogAnimationListener(this));
    }
}
