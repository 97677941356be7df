/*
 * Shares text and screenshots with the first installed app whose package name starts with an entry
 * in PKG. The base class's findApplication supplies the targeted intent, and sendShareIntent opens
 * the chooser on it.
 */
package com.cybetec.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.cybetec.model.AppMessage;

/**
 * Send an intent to share through the facebook application.
 */
class ShareFacebook extends ShareTask {

    /**
     * Tried in this order as package-name prefixes; the first installed match wins.
     */
    private static final String[] PKG = {"com.facebook.android", "com.facebook.katana"};

    ShareFacebook(Context context) {
        super(context);
    }

    @Override
    public boolean checkApplication() {
        // Matches against any MIME type.
        return findApplication(PKG) != null;
    }

    @Override
    public AppMessage getAppMessage() {
        return AppMessage.SOCIAL_SHARE;
    }

    /**
     * Send some text to Facebook using EXTRA_TEXT.
     */
    @Override
    public boolean shareMessage(String messageText, String subject, String dest) {
        // Nothing is sent without a non-empty subject; the message text is optional.
        if (!TextUtils.isEmpty(subject)) {
            Intent target = findApplication(PKG, "text/plain");
            if (target != null) {
                // The two parts are joined with no separator, e.g. "Look: " and "Title" give
                // "Look: Title"; a null messageText sends the subject alone.
                target.putExtra(android.content.Intent.EXTRA_TEXT, messageText != null ? messageText + subject : subject);
                sendShareIntent(target);
                return true;
            }
        }
        return false;
    }

    /**
     * Send a screenshot to Facebook using EXTRA_STREAM.
     */
    @Override
    public boolean shareScreenshot(Bitmap screenshot, String messageText) {
        // The app is looked up before the screenshot is saved, so no file is written when it is
        // missing; messageText is not sent.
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



}
