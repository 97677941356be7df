/* Stand-in for Pushwoosh's PushMessage (com.pushwoosh.notification). */
package com.pushwoosh.notification;

import android.os.Bundle;

/**
 * A received push. No push service delivers any in this build, so the stand-in never creates one.
 */
public interface PushMessage {
    /** The custom data the push was sent with, or null. */
    String getCustomData();

    /** The push payload; changes to the returned bundle change the message. */
    Bundle toBundle();
}
