/* Stand-in for Pushwoosh's PushwooshNotificationFactory (com.pushwoosh.notification). */
package com.pushwoosh.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Builds the notification for a push. The stand-in has no push service that would create a
 * factory or hand it a context, so the defaults build no notification and have no context.
 */
public class PushwooshNotificationFactory {
    /** Returns the notification to post for the message, or null to post none. */
    public Notification onGenerateNotification(PushMessage message) {
        return null;
    }

    protected Bitmap getLargeIcon(PushMessage message) {
        return null;
    }

    public Context getApplicationContext() {
        return null;
    }
}
