/*
 * Stand-in for com.dorlebex.sdk.api.general.utils.Logger, part of the ad SDK that the tree lacks
 * and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.general.utils;

import android.util.Log;

/**
 * The SDK's log. Errors always go to the Android log; other prints only while enabled.
 */
public class Logger {

    public static boolean enabled = false;

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void print(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
