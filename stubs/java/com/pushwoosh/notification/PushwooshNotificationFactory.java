/* Stand-in for Pushwoosh's PushwooshNotificationFactory (com.pushwoosh.notification). */
package com.pushwoosh.notification;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Builds the notification for a push. No push service delivers pushes in this build; a push handed
 * to a factory as the service would hand it gets a plain notification with the push's text
 * ("title" of its payload), on the application's context.
 */
public class PushwooshNotificationFactory {
    /** Returns the notification to post for the message, or null to post none. */
    public Notification onGenerateNotification(PushMessage message) {
        Context context = getApplicationContext();
        if (context == null) {
            return null;
        }
        return new Notification.Builder(context).setSmallIcon(context.getApplicationInfo().icon)
                .setContentText(message.toBundle().getString("title")).build();
    }

    protected Bitmap getLargeIcon(PushMessage message) {
        return null;
    }

    /** The application the factory runs in, as the push service gives it; null outside an app. */
    public Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
