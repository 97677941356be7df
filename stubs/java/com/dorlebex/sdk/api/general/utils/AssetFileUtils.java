/*
 * Stand-in for com.dorlebex.sdk.api.general.utils.AssetFileUtils, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.general.utils;

import android.content.Context;

import java.io.File;

/**
 * Local cache of the assets (pictures) that the feed config names. Nothing is downloaded here:
 * caching or fetching an asset succeeds only when its file is already in the cache.
 */
public class AssetFileUtils {

    /**
     * The cache file for an asset name (usually its address); the file need not exist.
     */
    public static File getAssetFile(Context context, String assetName) {
        return new File(new File(context.getCacheDir(), "sdk_assets"), Integer.toHexString(String.valueOf(assetName).hashCode()));
    }

    public static boolean cacheAsset(Context context, String assetName) {
        return getAssetFile(context, assetName).exists();
    }

    public static boolean fetchAsset(Context context, String assetName) {
        return getAssetFile(context, assetName).exists();
    }

    public static void deleteAsset(Context context, String assetName) {
        getAssetFile(context, assetName).delete();
    }
}
