/*
 * Receives the new push token whenever the stored token changes.
 */
package com.cybetec.services.push;

public interface PushTokenListener {
    public void onPushTokenChanged(String token);
}
