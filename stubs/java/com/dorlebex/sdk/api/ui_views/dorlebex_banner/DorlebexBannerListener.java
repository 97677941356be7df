/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.dorlebex_banner.DorlebexBannerListener, part of the
 * ad SDK that the tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views.dorlebex_banner;

/**
 * Told when a banner is ready to show; subclasses override what they need.
 */
public class DorlebexBannerListener {

    public void onBannerReady() {
    }
}
