/*
 * Stand-in for com.dorlebex.sdk.api.general.utils.PrefsUtils, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.general.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings, kept in its own shared preferences file.
 */
public class PrefsUtils {

    private static final String PREFS_NAME = "sdk_prefs";

    /**
     * The stored value of the key, or null when the key is not stored.
     */
    public static Object getPreference(Context context, String key) {
        return prefs(context, Context.MODE_PRIVATE).getAll().get(key);
    }

    /**
     * Same as getPreference.
     */
    public static Object getStoredValue(Context context, String key) {
        return getPreference(context, key);
    }

    public static String getStringValue(Context context, String key, String defaultValue, int mode) {
        return prefs(context, mode).getString(key, defaultValue);
    }

    private static SharedPreferences prefs(Context context, int mode) {
        return context.getSharedPreferences(PREFS_NAME, mode);
    }
}
