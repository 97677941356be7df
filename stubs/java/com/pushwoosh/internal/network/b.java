/* Stand-in for a Pushwoosh internal type (com.pushwoosh.internal.network), named as the app's NetworkReceiver names it. */
package com.pushwoosh.internal.network;

/**
 * The failure of a request that could not reach the push server; such a request stays stored.
 */
public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
