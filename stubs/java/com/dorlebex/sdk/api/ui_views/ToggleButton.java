/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.ToggleButton, part of the ad SDK that the tree lacks
 * and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import android.content.Context;
import android.widget.ImageView;

/**
 * The bottom bar's button that opens and closes the policy panel.
 */
class ToggleButton extends ImageView {

    ToggleButton(Context context) {
        super(context);
    }
}
