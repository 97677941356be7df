/*
 * Loads one ScreenPicture through an ImageLoader and keeps a copy resized to the picture's width
 * and height for use as a map pin. The constructor starts loading at once, and the callback is
 * told on updates so markers can re-read getBitmap. getBitmap returns null until a resized bitmap
 * exists and again after destroy.
 */
package com.cybetec.ui.container.view.map;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.cybetec.model.ScreenPicture;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.ImageLoader;
import com.cybetec.util.image.BitmapUtils;
import com.cybetec.util.thread.BackgroundThread;

class PinLoader {
    private ImageLoader loader;
    private Bitmap pin;

    PinLoader(CreationMonitor monitor, BackgroundThread bThread, final ScreenPicture pic, final PinCallback callback){
        loader = new ImageLoader(pic, 0, 0);
        loader.setListener(new ImageLoader.OnDrawableUpdated() {
            @Override
            public void onUpdate(BitmapDrawable bitmapDrawable) {
                final Bitmap bitmap = loader.getBitmapSafely();
                if(bitmap != null) {
                    pin = BitmapUtils.resizeBitmap(bitmap, pic.width, pic.height, 0, 0);
                    if (pin != null) {
                        callback.onPinUpdate();
                    }
                }
                // The callback also runs when no bitmap was produced, so it fires on every update.
                callback.onPinUpdate();
            }
        });
        loader.setMonitor(monitor, bThread);
        loader.run();
    }

    void destroy(){
        if(loader != null) {
            loader.destroy();
            loader = null;
        }
        // The pin is recycled here, so callers must not keep a Bitmap from getBitmap past destroy.
        if(pin != null){
            if(!pin.isRecycled())
                pin.recycle();
            pin = null;
        }
    }

    Bitmap getBitmap(){
        return pin;
    }
}
