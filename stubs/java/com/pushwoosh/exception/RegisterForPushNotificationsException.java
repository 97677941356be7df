/* Stand-in for Pushwoosh's RegisterForPushNotificationsException (com.pushwoosh.exception). */
package com.pushwoosh.exception;

/**
 * Tells why a push registration failed.
 */
public class RegisterForPushNotificationsException extends Exception {
    public RegisterForPushNotificationsException(String message) {
        super(message);
    }
}
