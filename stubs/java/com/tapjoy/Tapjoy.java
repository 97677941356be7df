/* Stand-in for the Tapjoy SDK (com.tapjoy.Tapjoy); no offer service is reached. */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

/**
 * Offer-wall session calls. There is no offer service in this build, so they do nothing.
 */
public class Tapjoy {
    /**
     * sdkKey is ignored here, while Tapjoy connects its session with that key.
     */
    public static void connect(Context context, String sdkKey) {
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
