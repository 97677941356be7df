/*
 * Reloads the parental lock icon image after any answer in the lock dialog, whatever pAnswerResult
 * holds.
 */
package com.dorlebex.sdk.api;

import com.dorlebex.sdk.api.dialogs.ParentalLockDialog;

class LockDialogResultListener implements ParentalLockDialog.ParentalLockResultCallback {
    final LockDialogAnimationListener parent;

    LockDialogResultListener(LockDialogAnimationListener parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(boolean pAnswerResult) {
        parent.parent.panel.loadParentalLockImage();
    }
}
