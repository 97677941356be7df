/* Stand-in for AdWords conversion tracking's AdWordsAutomatedUsageReporter (com.google.ads.conversiontracking). */
package com.google.ads.conversiontracking;

import android.content.Context;

/**
 * Automated app usage reporting. Nothing is reported in this build.
 */
public class AdWordsAutomatedUsageReporter {
    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
    }
}
