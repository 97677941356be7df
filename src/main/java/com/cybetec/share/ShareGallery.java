package com.cybetec.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Store a screenshot to the images gallery.
 */
class ShareGallery extends ShareTask {

    ShareGallery(Context context) {
        super(context);
    }

    /**
     * Insert the screenshot into the media store images.
     */
    @Override
    public boolean shareScreenshot(Bitmap screenshot, String messageText) {
        // The store returns null when the insert fails, and that null is reported as false.
        // messageText is ignored.
        String name = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), screenshot, generateScreenshotName(), null);
        return name != null;
    }

    @Override
    public boolean shareMessage(String messageText, String subject, String dest) {
        // The gallery accepts only images, so a text share always fails.
        return false;
    }

}
