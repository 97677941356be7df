/*
 * Stand-in for com.dorlebex.sdk.api.FeedDialogKeyListener, part of the ad SDK that the tree lacks
 * and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Back closes the feed dialog (on key up); other keys are left alone.
 */
class FeedDialogKeyListener implements DialogInterface.OnKeyListener {

    final FeedDialog dialog;

    FeedDialogKeyListener(FeedDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            dialog.closeDialog();
        }
        return true;
    }
}
