/*
 * Base class and factory for the share targets. create maps an int code to a subclass.
 * findApplication resolves ACTION_SEND handlers and picks the first whose package matches a
 * prefix, returning an intent bound to that package. saveScreenshotToFile writes a PNG to external
 * storage and returns a file Uri for EXTRA_STREAM. The two sendShareIntent overloads open a
 * chooser on a single intent or on a list.
 */
package com.cybetec.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.cybetec.R;
import com.cybetec.model.AppMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Send a share intent to a specific application. Forces the use of some application if that application is installed.
 */
public abstract class ShareTask {

    /**
     * Codes accepted by create; any other value makes create return null.
     */
    public static final int EMAIL = 0;
    public static final int FACEBOOK = 1;
    public static final int TWITTER = 2;
    public static final int WHATSAPP = 3;
    public static final int COMMON = 4;
    public static final int INSTAGRAM = 5;
    public static final int GALLERY = 6;

    /**
     * Second resolution: two saves within the same second produce the same name.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

    protected Context mContext;

    public static ShareTask create(Context context, int type) {
        switch (type) {
            case EMAIL:
                return new ShareEmail(context);
            case FACEBOOK:
                return new ShareFacebook(context);
            case TWITTER:
                return new ShareTwitter(context);
            case WHATSAPP:
                return new ShareWhatsapp(context);
            case COMMON:
                return new ShareCommon(context);
            case INSTAGRAM:
                return new ShareInstagram(context);
            case GALLERY:
                return new ShareGallery(context);
        }
        return null;
    }

    ShareTask(Context context) {
        mContext = context;
    }

    /**
     * By default the target counts as available; subclasses tied to specific apps override this.
     */
    public boolean checkApplication() {
        return true;
    }

    protected void sendShareIntent(Intent target) {
        try {
            // If no activity can handle the chooser, the exception is swallowed and nothing is
            // shown.
            mContext.startActivity(Intent.createChooser(target, "Share using"));
        } catch (ActivityNotFoundException e) {
            // Application not found
        }
    }

    protected void sendShareIntent(List<Intent> targets) {
        // An empty list opens nothing.
        if (!targets.isEmpty()) {
            try {
                // Removes the last intent from the caller's list, which is changed in place. That
                // intent becomes the chooser's main target and the rest go in
                // EXTRA_INITIAL_INTENTS; e.g. three targets give one main plus two extra.
                Intent lastIntent = targets.remove(targets.size() - 1);
                Intent chooser = Intent.createChooser(lastIntent, "Share using");
                Intent[] initialIntents = new Intent[targets.size()];
                initialIntents = targets.toArray(initialIntents);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
                mContext.startActivity(chooser);
            } catch (ActivityNotFoundException e) {
                // Application not found
            }
        }
    }

    protected Intent findApplication(String[] pkg) {
        return findApplication(pkg, "*/*");
    }

    protected Intent findApplication(String[] pkg, String type) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType(type);
        PackageManager manager = mContext.getPackageManager();
        List<ResolveInfo> resolveInfos = manager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Looping over pkg on the outside makes prefix order the priority, whatever order
        // PackageManager returns.
        for (int i=0; i<pkg.length; i++) {
            for (ResolveInfo resolveInfo : resolveInfos) {
                String packageName = resolveInfo.activityInfo.packageName;
                // A prefix match, so any package starting with the entry is accepted.
                if (packageName != null && packageName.startsWith(pkg[i])) {
                    // The query intent itself is returned with its type and package set, ready for
                    // the caller's extras.
                    shareIntent.setPackage(packageName);
                    return shareIntent;
                }
            }
        }
        return null;
    }

    public AppMessage getAppMessage() {
        return null;
    }

    public abstract boolean shareMessage(String messageText, String subject, String dest);

    public abstract boolean shareScreenshot(Bitmap screenshot, String messageText);

    protected Uri saveScreenshotToFile(Bitmap screenshot) {
        try {
            // The folder sits at the root of external storage and is created on first use.
            String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/";
            File folder = new File(filename);
            if (!folder.exists()) {
                folder.mkdir();
            }
            File file = new File(folder, generateScreenshotName() + ".png");
            // A file with the same name, written within the same second, is replaced.
            if (file.exists()) file.delete();
            file.createNewFile();
            OutputStream fout = null;
            fout = new BufferedOutputStream(new FileOutputStream(file));
            // PNG is lossless, so quality 0 does not reduce the image.
            screenshot.compress(Bitmap.CompressFormat.PNG, 0, fout);
            fout.close();
            return Uri.fromFile(file);
        }
        catch (Exception e) {
            // Any failure is printed and leads to a null return, which the callers treat as a
            // failed share.
            e.printStackTrace();
        }
        return null;
    }

    protected String generateScreenshotName() {
        // App name followed directly by the timestamp; saveScreenshotToFile adds .png.
        return mContext.getString(R.string.app_name) + TIMESTAMP_FORMAT.format(new Date());
    }
}
