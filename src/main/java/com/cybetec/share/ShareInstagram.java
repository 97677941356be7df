/*
 * Sends screenshots to the app whose package starts with the single PKG entry, and reports whether
 * that app is installed. Text sharing is not supported and always returns false.
 */
package com.cybetec.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cybetec.model.AppMessage;

/**
 * Send an intent to share through the instagram application.
 */
class ShareInstagram extends ShareTask {

    /**
     * Used as a package-name prefix by findApplication.
     */
    private static final String[] PKG = {"com.instagram.android"};

    ShareInstagram(Context context) {
        super(context);
    }

    @Override
    public boolean checkApplication() {
        return findApplication(PKG) != null;
    }

    @Override
    public AppMessage getAppMessage() {
        return AppMessage.SOCIAL_INSTAGRAM;
    }

    /**
     * Send a screenshot to Instagram using EXTRA_STREAM.
     */
    @Override
    public boolean shareScreenshot(Bitmap screenshot, String messageText) {
        // The app is found before the file is saved; messageText is not attached.
        Intent target = findApplication(PKG, "image/*");
        if (target != null) {
            Uri uri = saveScreenshotToFile(screenshot);
            if (uri != null) {
                target.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                sendShareIntent(target);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean shareMessage(String messageText, String subject, String dest) {
        // Text alone cannot be shared through this target.
        return false;
    }
}
