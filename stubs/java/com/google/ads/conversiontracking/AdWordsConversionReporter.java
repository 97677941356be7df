/* Stand-in for AdWords conversion tracking's AdWordsConversionReporter (com.google.ads.conversiontracking). */
package com.google.ads.conversiontracking;

import android.content.Context;

/**
 * Conversion reporting. Nothing is reported in this build.
 */
public class AdWordsConversionReporter {
    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
            boolean repeatable) {
    }
}
