/*
 * Stand-in for com.dorlebex.sdk.api.DelayedShowTask, part of the ad SDK that the tree lacks and no
 * registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api;

import android.view.View;

/**
 * Shows the family feed's pager again after FamilyFeedDialog.delayedShow hid it.
 */
class DelayedShowTask implements Runnable {

    final FamilyFeedDialog dialog;

    DelayedShowTask(FamilyFeedDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.pager.setVisibility(View.VISIBLE);
    }
}
