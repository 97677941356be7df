/*
 * Names the runtime permissions the app requests and checks them through ContextCompat, which also
 * answers on platform versions that grant permissions at install time.
 */
package com.cybetec.util.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * The runtime permissions the app asks for, and whether they are granted.
 */
public class PermissionsChecker {

    /**
     * Each constant holds the platform permission string, ready to pass to isGranted or to a
     * permission request.
     */
    public static final String CALL = Manifest.permission.CALL_PHONE;
    public static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    public static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;
    public static final String MODIFY_AUDIO_SETTINGS = Manifest.permission.MODIFY_AUDIO_SETTINGS;

    /**
     * True when every one of the permissions is granted.
     */
    public static boolean isGranted(Context context, String... permissions) {
        // The loop stops at the first permission not granted; with no permissions passed, the
        // result is true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
