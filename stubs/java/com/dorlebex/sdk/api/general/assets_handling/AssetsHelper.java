/*
 * Stand-in for com.dorlebex.sdk.api.general.assets_handling.AssetsHelper, part of the ad SDK that
 * the tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.general.assets_handling;

import android.content.Context;

import com.dorlebex.sdk.api.general.utils.AssetFileUtils;

import java.io.File;

/**
 * Files of the SDK's fixed assets, such as the panel button icons.
 */
public class AssetsHelper {

    /**
     * The cached file of the asset; it exists only once the asset has been cached.
     */
    public static File getAssetFile(Context context, AssetKey key) {
        return AssetFileUtils.getAssetFile(context, key.name());
    }

    public enum AssetKey {
        PANEL_BUTTON_EXIT, PANEL_BUTTON_ABOUT_DORLEBEX, PANEL_BUTTON_PARENTAL_LOCK, PANEL_BUTTON_HANDLE
    }
}
