/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.parental_lock.AssetView, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views.parental_lock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Image view that shows a cached asset file.
 */
public class AssetView extends ImageView {

    private boolean assetLoaded;

    public AssetView(Context context) {
        super(context);
    }

    public boolean getIsAssetLoaded() {
        return assetLoaded;
    }

    /**
     * Decodes the file into the view and tells the callback whether that worked; onLoadComplete
     * follows either way.
     */
    public void loadAsset(File file, LoadCallback callback) {
        Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
        assetLoaded = bitmap != null;
        if (assetLoaded) {
            setImageBitmap(bitmap);
            callback.onLoadSuccess(this);
        } else {
            callback.onLoadError(this, new FileNotFoundException(String.valueOf(file)));
        }
        callback.onLoadComplete();
    }

    /**
     * Told how loading an asset went; implement the calls you need.
     */
    public interface LoadCallback {

        default void onLoadSuccess(AssetView view) {
        }

        default void onLoadError(AssetView view, Throwable error) {
        }

        default void onLoadComplete() {
        }
    }
}
