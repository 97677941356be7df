package com.cybetec.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.cybetec.module.application.GaiaApp;
import com.cybetec.util.LogSystem;
import com.cybetec.util.image.BitmapLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Raw image data is loaded to the memory. Into image storage raw data gets decoded.
 * Later you can get access to decoded bitmaps from it. To free space please remember to call removeImage().
 */
public class ImageStorage {
    /**
     * One entry per key; amount counts the loadImage() calls still awaiting a matching
     * removeImage().
     */
    private static class Item {
        BitmapDrawable drawable;
        int amount;
    }

    private final Map<String, Item> mImages = new HashMap<String, Item>();
    private final Object mSyncObject = new Object();
    private int count = 0;

    /**
     * Load image from the specified image loading service. Also you can set maximum size to scale bitmap.
     */
    public synchronized void loadImage(String hash, BitmapLoader image, int width, int height, int scaleType, int roundCorners) {
        // The entry is reserved under the lock before decoding, so concurrent loads of the same
        // key only add a use and never decode twice. While decoding, getImage() returns null for
        // that key.
        synchronized (this.mSyncObject) {
            Item item = this.mImages.get(hash);
            if (item != null) { // Image is already loaded, increase using amount
                item.amount++;
                return;
            }

            item = new Item(); // Create new item
            item.amount++;
            this.mImages.put(hash, item);
        }

        // This method is slow and should be run without synchronization
        Bitmap bitmap = image.getBitmap(width, height, scaleType, roundCorners);
        if(bitmap != null) {
            LogSystem.d(LogSystem.Tag.IMAGE_LOADING, "Load " + hash + ", " + bitmap.getWidth() + "x" + bitmap.getHeight());
            this.setCount(this.count + 1);
        }

        // If the entry was removed while decoding ran, nobody holds it any more, so the fresh
        // bitmap is recycled at once instead of stored.
        synchronized (this.mSyncObject) {
            if (bitmap != null) {
                Item item = this.mImages.get(hash);
                if (item != null) {
                    item.drawable = new BitmapDrawable(GaiaApp.module().getContext().getResources(), bitmap);
                    LogSystem.d(LogSystem.Tag.IMAGE_LOADING,
                            "Load " + hash + " drawable, " + item.drawable.getIntrinsicWidth());
                } else {
                    LogSystem.d(LogSystem.Tag.IMAGE_LOADING, "Unload1 " + hash);
                    this.setCount(this.count - 1);
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Gets loaded BitmapDrawable by the hash
     */
    public BitmapDrawable getImage(String hash) {
        synchronized (this.mSyncObject) {
            Item item = this.mImages.get(hash);
            // A recycled bitmap counts as absent so callers never draw freed pixels.
            if(item != null && item.drawable != null && !item.drawable.getBitmap().isRecycled()) {
                return item.drawable;
            }
            return null;
        }
    }

    /**
     * Remove image from tha storage. If it is used by some other views it is not deleted.
     */
    public void removeImage(String hash) {
        synchronized (this.mSyncObject) {
            Item item = this.mImages.get(hash);
            if (item != null) {
                // Only the last user recycles the bitmap; earlier removals just decrement the
                // count.
                if (item.amount > 1) { // Calculate pointers to the image
                    item.amount--;
                } else { // Last user, delete image
                    if (item.drawable != null &&
                            !item.drawable.getBitmap().isRecycled()) {
                        LogSystem.d(LogSystem.Tag.IMAGE_LOADING, "Unload " + hash);
                        this.setCount(this.count - 1);

                        item.drawable.getBitmap().recycle();
                    }
                    this.mImages.remove(hash);
                }
            }
        }
    }

    /**
     * The counter only feeds the log line and has no effect on loading or removal.
     */
    private void setCount(int count) {
        this.count = count;
        LogSystem.d(LogSystem.Tag.IMAGE_LOADING, count + " images are in the memory");
    }
}
