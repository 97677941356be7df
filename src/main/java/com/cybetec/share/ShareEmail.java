/*
 * Shares text or a screenshot through the installed email apps. checkApplication reports whether
 * any activity handles a mailto: SENDTO intent. shareMessage builds one such intent, adding a
 * subject and an HTML-derived body, and opens the chooser on it. shareScreenshot saves the bitmap
 * through the base class. It then builds an explicit ACTION_SEND for each mailto handler, carrying
 * the file, and shows them all in one chooser.
 */
package com.cybetec.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.cybetec.model.AppMessage;
import com.cybetec.util.parser.HtmlFixedParser;
import com.cybetec.util.parser.HtmlImageGetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Send an intent to share through the email application.
 */
class ShareEmail extends ShareTask {

    ShareEmail(Context context) {
        super(context);
    }

    @Override
    public boolean checkApplication() {
        // Check if there is any app that supports sending an email. If there is, return true
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        emailIntent.setData(Uri.parse("mailto:"));
        PackageManager pm = mContext.getPackageManager();
        // True when at least one default activity resolves the mailto: intent.
        return pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    @Override
    public AppMessage getAppMessage() {
        return AppMessage.SOCIAL_EMAIL;
    }

    @Override
    public boolean shareMessage(String message, String subject, String dest) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setType("message/rfc822");
        // A null dest gives a bare mailto:, so the user enters the address in the email app.
        emailIntent.setData(Uri.parse("mailto:" + (dest == null ? "" : dest)));
        if (subject != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        if (!TextUtils.isEmpty(message)) {
            HtmlImageGetter imageGetter = new HtmlImageGetter(mContext);
            // The HTML message goes through HtmlFixedParser with an image getter, and the result
            // is the body extra.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, HtmlFixedParser.fromHtml(message, imageGetter, false));
        }
        sendShareIntent(emailIntent);
        // Returns true even when no activity starts, because sendShareIntent swallows that error.
        return true;
    }

    /**
     * Send a screenshot to the email applications using EXTRA_STREAM.
     */
    @Override
    public boolean shareScreenshot(Bitmap screenshot, String messageText) {
        Uri uri = saveScreenshotToFile(screenshot);
        // If the file could not be written, no chooser is shown and false is returned.
        if (uri != null) {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
            emailIntent.setType("message/rfc822");
            emailIntent.setData(Uri.parse("mailto:"));

            PackageManager pm = mContext.getPackageManager();
            // SENDTO on mailto: is used only to find email apps; each target is rebuilt as an
            // explicit ACTION_SEND so that it can carry EXTRA_STREAM.
            List<ResolveInfo> activities = pm.queryIntentActivities(emailIntent, PackageManager.GET_SIGNATURES);
            List<Intent> targets = new ArrayList<>();
            for (ResolveInfo activity : activities) {
                String packageName = activity.activityInfo.packageName;
                Intent target = new Intent(Intent.ACTION_SEND);
                target.setType("message/rfc822");
                target.setPackage(packageName);
                target.setComponent(new ComponentName(packageName, activity.activityInfo.name));
                if (!TextUtils.isEmpty(messageText)) {
                    // Here the HTML is reduced to plain text, unlike the body built in
                    // shareMessage.
                    target.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(messageText).toString());
                }
                target.putExtra(Intent.EXTRA_STREAM, uri);
                // Wrapping each target in a LabeledIntent shows it in the chooser with its
                // handler's own label and icon.
                targets.add(new LabeledIntent(target, packageName, activity.loadLabel(pm), activity.icon));
            }
            // With no handlers, the list is empty and no chooser opens, yet true is still
            // returned.
            sendShareIntent(targets);
            return true;
        }
        return false;
    }

}
