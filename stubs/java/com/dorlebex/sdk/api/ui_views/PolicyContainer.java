/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.PolicyContainer, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Holds the policy web view and its close chevron.
 */
class PolicyContainer extends RelativeLayout {

    PolicyContainer(Context context) {
        super(context);
    }
}
