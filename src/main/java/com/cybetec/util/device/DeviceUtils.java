/*
 * Gathers facts about the device and the installed app, plus a few actions on the device. The
 * static fields are shared state, filled in once and then read anywhere. Version names go through
 * appVersion2Int so they compare as plain ints. The window and contact helpers act at once on what
 * they are given, and setWindowStatusBar sets both the full-screen and translucent flags on every
 * call.
 */
package com.cybetec.util.device;

import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

/**
 * Facts about the device and the installed app (ids, version, screen, memory, language), filled
 * once by AppModule.initDeviceConstants, and helpers acting on the device (status bar, contacts).
 */
public class DeviceUtils {

    public static String sDeviceId;
    public static String sPackageName;
    public static String sAdvertiserId;
    public static boolean sIsTabletDevice;
    /** versionName of the installed app, e.g. "5.9.3". */
    public static String sVersion;
    public static int sVersionCode;
    /** sVersion as appVersion2Int gives it. */
    public static int sIntVersion;
    public static SimpleDateFormat sDateFormat;
    public static SimpleDateFormat sTimeFormat;
    public static SimpleDateFormat sDateTimeFormat;

    /**
     * A version name as one comparable number: up to three dot-separated parts, each 0-999, so
     * "5.9.3" gives 5009003 and orders below "5.10" (5010000). Digits after the first non-digit of
     * a part are ignored ("3-beta" counts as 3); null or empty gives 0.
     */
    public static int appVersion2Int(String version) {
        int result = 0;
        String[] parts = version != null ? version.trim().split("\\.") : new String[0];
        for (int i = 0; i < 3; i++) {
            int value = 0;
            if (i < parts.length) {
                String part = parts[i].trim();
                // The loop stops at the first non-digit, so a part with no leading digit, such as
                // "rc1", counts as 0.
                for (int j = 0; j < part.length() && Character.isDigit(part.charAt(j)); j++) {
                    // The clamp keeps each part inside its three-digit slot, so "5.1234" gives
                    // 5999000 instead of spilling into the major part.
                    value = Math.min(value * 10 + (part.charAt(j) - '0'), 999);
                }
            }
            // Each step shifts the earlier parts up three digits: "5.9.3" runs 5, then 5009, then
            // 5009003.
            result = result * 1000 + value;
        }
        return result;
    }

    /**
     * The manifest meta-data value of the application under this name, as a string; null when
     * absent.
     */
    public static String getMetadata(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            // metaData is null when the application declares no meta-data at all. toString covers
            // values stored as numbers or booleans.
            Object value = data != null ? data.get(name) : null;
            return value != null ? value.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The device's Android id; a new random id when the system gives none.
     */
    public static String obtainDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.length() == 0) {
            // The fallback is not stored here, so on such a device every call gives a different
            // id.
            id = UUID.randomUUID().toString().replace("-", "");
        }
        return id;
    }

    /**
     * The Base64 SHA-1 hashes of the app's signing certificates, as sign-in consoles ask for them.
     */
    public static String printHashKey(Context context) {
        StringBuilder sb = new StringBuilder("KeyHash:");
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    // "SHA" names SHA-1 in the standard Java providers. A new digest per signature
                    // keeps each hash separate.
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    sb.append(' ').append(Base64.encodeToString(md.digest(), Base64.NO_WRAP));
                }
            }
        } catch (Exception e) {
            // Failures are added to the text instead of thrown, so the result always starts with
            // "KeyHash:".
            sb.append(' ').append(e);
        }
        return sb.toString();
    }

    public static boolean isHebrewLang() {
        String language = Locale.getDefault().getLanguage();
        // Older Java versions report Hebrew as the legacy code "iw" and newer ones as "he", so
        // both are accepted.
        return "iw".equals(language) || "he".equals(language);
    }

    public static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not a television.
        return uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * The language code of the device's locale, e.g. "en".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Height divided by width: above 1 in portrait, below 1 in landscape.
     */
    public static float getScreenRatio(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Worked example: 1080 x 2340 pixels gives about 2.17. The cast keeps the division in
        // floating point, where integer division would give 2.
        return metrics.heightPixels / (float) metrics.widthPixels;
    }

    /**
     * Bytes the app's heap can still take.
     */
    public static float getAvailableMemory(Context context) {
        Runtime runtime = Runtime.getRuntime();
        // totalMemory minus freeMemory is the heap in use, and maxMemory is the ceiling it may
        // grow to. For example, a 256 MB maximum with 100 MB in use leaves 156 MB.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * Bytes the app's heap can still take, as text.
     */
    public static String getFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        return String.valueOf(runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()));
    }

    /**
     * Maker and model, e.g. "Samsung SM-G960F"; the model alone when it already names the maker.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        // Both sides are lowercased with Locale.US so the device locale cannot change the letters.
        // Maker "samsung" with model "SM-G960F" gives "Samsung SM-G960F", while maker "Google"
        // with model "google Pixel" gives the model alone.
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return model;
        }
        return manufacturer.length() > 0
                ? Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1) + " " + model
                : model;
    }

    /**
     * The Android release, e.g. "14".
     */
    public static String getDeviceOS() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Whether the window can show a translucent status bar over the content (API 19 on).
     */
    public static boolean supportOverlaySystemBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Applies a template StatusBar mode to a window: 0 hides the status bar (full screen), any
     * other value shows it, over the content where supported.
     */
    public static void setWindowStatusBar(Window window, int mode) {
        setWindowStatusBar(window, mode, true);
    }

    /**
     * As setWindowStatusBar(window, mode), but with overlay false the status bar is shown in
     * the plain way, above the content, whatever the mode (a window with a resizing keyboard
     * needs that).
     */
    public static void setWindowStatusBar(Window window, int mode, boolean overlay) {
        // Mode 0 with overlay sets only FULLSCREEN. Any other mode with overlay on API 19 or later
        // sets only TRANSLUCENT_STATUS. With overlay false, both flags are cleared.
        if (mode == 0 && overlay) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Flags stay on a window between calls, so the branch not taken clears its flag;
            // otherwise switching modes would leave the old state behind.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (mode != 0 && overlay && supportOverlaySystemBar()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Opens the contacts app on a new contact filled with the given values (null ones are left
     * empty).
     */
    public static void createContact(Context context, String firstName, String lastName, String company,
            String phone, String email, String notes) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // Trimming removes the joining space when one name part is missing, so a first name alone
        // has no trailing space.
        String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, notes);
        // NEW_TASK lets a non-activity context, such as the application context, start the
        // contacts screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
