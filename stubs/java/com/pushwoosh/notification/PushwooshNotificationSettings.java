/* Stand-in for Pushwoosh's PushwooshNotificationSettings (com.pushwoosh.notification). */
package com.pushwoosh.notification;

/**
 * Notification display settings. The stand-in shows no push notifications, so they change
 * nothing.
 */
public class PushwooshNotificationSettings {
    /**
     * This is ignored here, whereas in the SDK it turns the showing of push notifications on or
     * off.
     */
    public static void enableNotifications(boolean enable) {
    }

    public static void setMultiNotificationMode(boolean multiple) {
    }

    public static void setNotificationIconBackgroundColor(int color) {
    }
}
