package com.cybetec.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.cybetec.model.AppMessage;

/**
 * Send an intent to share through the Twitter application.
 */
class ShareTwitter extends ShareTask {

    /**
     * Clients are tried in this order and matched by prefix.
     */
    private static final String[] PKG = {"com.twitter.android", "com.twidroid", "com.handmark.tweetcaster", "com.thedeck.android"};

    ShareTwitter(Context context) {
        super(context);
    }

    @Override
    public boolean checkApplication() {
        return findApplication(PKG) != null;
    }

    @Override
    public AppMessage getAppMessage() {
        return AppMessage.SOCIAL_TWEET;
    }

    /**
     * Send some text to Twitter using EXTRA_TEXT.
     */
    @Override
    public boolean shareMessage(String message, String subject, String dest) {
        // A null message with a subject shares the subject alone. A null message with no subject
        // is shared as empty text.
        if (subject != null) {
            message = message == null ? subject : message + "\n" + subject;
        }
        if (message == null) {
            message = "";
        }
        Intent target = findApplication(PKG, "text/plain");
        if (target != null) {
            // HTML is flattened to plain text, because tweets carry no markup.
            target.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message).toString());
            sendShareIntent(target);
            return true;
        }
        return false;
    }

    /**
     * Send a screenshot to Twitter using EXTRA_STREAM.
     */
    @Override
    public boolean shareScreenshot(Bitmap screenshot, String message) {
        // The lookup happens before writing the file, so a missing client leaves no temp file
        // behind.
        Intent target = findApplication(PKG, "image/*");
        if (target != null) {
            Uri uri = saveScreenshotToFile(screenshot);
            if (uri != null) {
                // The caption is optional and sent as plain text next to the image.
                if (!TextUtils.isEmpty(message)) {
                    target.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(message).toString());
                }
                target.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                sendShareIntent(target);
                return true;
            }
        }
        return false;
    }

}
