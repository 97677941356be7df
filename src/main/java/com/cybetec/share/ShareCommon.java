package com.cybetec.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

/**
 * Send a share intent to any application the user picks (article, app, screenshot or last URL).
 */
class ShareCommon extends ShareTask {

    ShareCommon(Context context) {
        super(context);
    }

    /**
     * Send some text using EXTRA_TEXT; the subject (e.g. the publisher URL) goes on a new line
     * after the message, as many targets drop a separate subject. dest is ignored.
     */
    @Override
    public boolean shareMessage(String messageText, String subject, String dest) {
        String text = TextUtils.isEmpty(messageText) ? "" : Html.fromHtml(messageText).toString();
        if (!TextUtils.isEmpty(subject)) {
            text = text.isEmpty() ? subject : text + "\n" + subject;
        }
        // Nothing to share without a message or a subject.
        if (text.isEmpty()) {
            return false;
        }
        Intent target = new Intent(Intent.ACTION_SEND);
        target.setType("text/plain");
        target.putExtra(Intent.EXTRA_TEXT, text);
        sendShareIntent(target);
        return true;
    }

    /**
     * Send a screenshot using EXTRA_STREAM, with the message as an optional caption.
     */
    @Override
    public boolean shareScreenshot(Bitmap screenshot, String messageText) {
        Uri uri = saveScreenshotToFile(screenshot);
        if (uri != null) {
            Intent target = new Intent(Intent.ACTION_SEND);
            target.setType("image/png");
            if (!TextUtils.isEmpty(messageText)) {
                target.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(messageText).toString());
            }
            target.putExtra(Intent.EXTRA_STREAM, uri);
            sendShareIntent(target);
            return true;
        }
        return false;
    }
}
