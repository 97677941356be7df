/*
 * Reloads the parental lock icon image when the lock dialog is dismissed, reaching the panel
 * through the listener chain.
 */
package com.dorlebex.sdk.api;

import android.content.DialogInterface;

class LockDialogDismissListener implements DialogInterface.OnDismissListener {
    final LockDialogAnimationListener parent;

    LockDialogDismissListener(LockDialogAnimationListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        parent.parent.panel.loadParentalLockImage();
    }

}
