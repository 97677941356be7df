/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.BottomBarHandler, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import android.os.Looper;

import com.dorlebex.sdk.api.general.utils.ViewUtils;

/**
 * UI-thread handler of a DorlebexBottomBar.
 */
class BottomBarHandler extends ViewUtils.UiHandler {

    final DorlebexBottomBar bar;

    BottomBarHandler(DorlebexBottomBar bar, Looper looper) {
        super(looper);
        this.bar = bar;
    }
}
