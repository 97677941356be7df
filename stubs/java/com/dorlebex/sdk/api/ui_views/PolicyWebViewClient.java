/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.PolicyWebViewClient, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import android.webkit.WebViewClient;

/**
 * Keeps the policy page's links inside the policy web view.
 */
class PolicyWebViewClient extends WebViewClient {

    final DorlebexBottomBar bar;

    PolicyWebViewClient(DorlebexBottomBar bar) {
        this.bar = bar;
    }
}
