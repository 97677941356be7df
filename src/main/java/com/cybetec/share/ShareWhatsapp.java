/*
 * Shares HTML text, reduced to plain text, and screenshots with the app whose package starts with
 * the PKG entry. Each share resolves a targeted intent through findApplication and sends it with
 * sendShareIntent.
 */
package com.cybetec.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.cybetec.model.AppMessage;

/**
 * Send an intent to share through the whatsapp application.
 */
class ShareWhatsapp extends ShareTask {

    /**
     * Used as a package-name prefix by findApplication.
     */
    private static final String[] PKG = {"com.whatsapp"};

    ShareWhatsapp(Context context) {
        super(context);
    }

    @Override
    public boolean checkApplication() {
        return findApplication(PKG) != null;
    }

    @Override
    public AppMessage getAppMessage() {
        return AppMessage.SOCIAL_WHATSAPP;
    }

    /**
     * Send some text to Whatsapp using EXTRA_TEXT.
     */
    @Override
    public boolean shareMessage(String messageText, String subject, String dest) {
        // Any non-null text is sent, even an empty one; subject and dest are ignored.
        if (messageText != null) {
            Intent target = findApplication(PKG, "text/plain");
            if (target != null) {
                // Html.fromHtml(...).toString() drops the markup and keeps only the text.
                target.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(messageText).toString());
                sendShareIntent(target);
                return true;
            }
        }
        return false;
    }

    /**
     * Send a screenshot to whatsapp using EXTRA_STREAM.
     */
    @Override
    public boolean shareScreenshot(Bitmap screenshot, String messageText) {
        // The app is found before the file is saved, so nothing is written when it is missing.
        Intent target = findApplication(PKG, "image/*");
        if (target != null) {
            Uri uri = saveScreenshotToFile(screenshot);
            if (uri != null) {
                // Caption text is added only when it is non-empty.
                if (!TextUtils.isEmpty(messageText)) {
                    target.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(messageText).toString());
                }
                target.putExtra(Intent.EXTRA_STREAM, uri);
                sendShareIntent(target);
                return true;
            }
        }
        return false;
    }
}
