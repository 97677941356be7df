/*
 * Stand-in for com.dorlebex.sdk.api.MainUiHandler, part of the ad SDK that the tree lacks and no
 * registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api;

import android.os.Looper;

import com.dorlebex.sdk.api.general.utils.ViewUtils;

/**
 * UI-thread handler of a FamilyFeedDialog.
 */
class MainUiHandler extends ViewUtils.UiHandler {

    final FamilyFeedDialog dialog;

    MainUiHandler(FamilyFeedDialog dialog, Looper looper) {
        super(looper);
        this.dialog = dialog;
    }
}
