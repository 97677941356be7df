/*
 * Runs when the parental lock icon's click animation ends. It re-enables the icon and, if
 * ParentalLockDialog allows it, opens the lock dialog at half the screen size.
 */
package com.dorlebex.sdk.api;

import com.dorlebex.sdk.api.dialogs.ParentalLockDialog;
import com.dorlebex.sdk.api.general.animations.AnimationUtils2;
import com.dorlebex.sdk.api.general.utils.ScreenUtils;

class LockDialogAnimationListener implements AnimationUtils2.AnimationListener2 {

    final ParentalLockClickListener parent;

    LockDialogAnimationListener(ParentalLockClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationEnd() {
        // The icon is re-enabled before the check, so it is tappable again even when no dialog is
        // shown.
        parent.panel.parentalLockIcon.setClickable(true);
        if (ParentalLockDialog.canShowDialog(parent.panel.getContext())) {
            int mParentalLockDialogSize[] = new int[]{(int) (ScreenUtils.getScreenSize(parent.panel.getContext(), true) * 0.5f),
                    (int) (ScreenUtils.getScreenSize(parent.panel.getContext(), false) * 0.5f)};
            final ParentalLockDialog mDorlebexParentalLockDialog = new ParentalLockDialog(parent.panel.getContext(), false, mParentalLockDialogSize);
            // Dismissing the dialog and answering it both reload the lock icon image, so the icon
            // is redrawn however the dialog ends.
            mDorlebexParentalLockDialog.setOnDismissListener(new LockDialogDismissListener(this));
            mDorlebexParentalLockDialog.setParentalLockCallback(new LockDialogResultListener(this));
            mDorlebexParentalLockDialog.show();
        }
    }

    @Override
    public void onAnimationStart() {
    }
}
