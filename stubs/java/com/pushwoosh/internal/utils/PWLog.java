/* Stand-in for Pushwoosh's internal logger (com.pushwoosh.internal.utils.PWLog). */
package com.pushwoosh.internal.utils;

import android.util.Log;

/**
 * Writes the push library's debug lines to the Android log.
 */
public class PWLog {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
