/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.LogoView, part of the ad SDK that the tree lacks and
 * no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import android.content.Context;
import android.widget.ImageView;

import com.dorlebex.sdk.api.ui_views.custom_drawables.DorlebexLogoDrawable;

import java.io.File;

/**
 * The SDK logo of the bottom bar, drawn by DorlebexLogoDrawable; the cache directory holds
 * nothing for it here.
 */
class LogoView extends ImageView {

    LogoView(Context context, File cacheDir) {
        super(context);
        setImageDrawable(new DorlebexLogoDrawable());
    }
}
