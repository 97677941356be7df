/*
 * Stand-in for com.dorlebex.sdk.api.DorlebexBanner, part of the ad SDK that the tree lacks and no
 * registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api;

import android.content.Context;
import android.widget.FrameLayout;

import com.dorlebex.sdk.api.ui_views.dorlebex_banner.DorlebexBannerListener;

/**
 * Banner view. No ad is ever served here, so the banner stays empty and its listener is never
 * told that a banner is ready.
 */
public class DorlebexBanner extends FrameLayout {

    public static final String TAG = DorlebexBanner.class.getSimpleName();

    private DorlebexBannerListener listener;

    public DorlebexBanner(Context context) {
        super(context);
    }

    public void setDorlebexBannerListener(DorlebexBannerListener listener) {
        this.listener = listener;
    }

    public void showBanner() {
        setVisibility(VISIBLE);
    }
}
