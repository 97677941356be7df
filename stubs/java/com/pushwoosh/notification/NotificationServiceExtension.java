/* Stand-in for Pushwoosh's NotificationServiceExtension (com.pushwoosh.notification). */
package com.pushwoosh.notification;

/**
 * Hooks for received and opened pushes. The stand-in receives no pushes, so the defaults here
 * handle nothing and open nothing.
 */
public class NotificationServiceExtension {
    /** Returns true when the message was handled here and needs no notification. */
    protected boolean onMessageReceived(PushMessage message) {
        return false;
    }

    protected void onMessageOpened(PushMessage message) {
    }

    /**
     * This does nothing here, whereas the SDK's default starts the app's launch activity for the
     * opened push.
     */
    protected void startActivityForPushMessage(PushMessage message) {
    }
}
