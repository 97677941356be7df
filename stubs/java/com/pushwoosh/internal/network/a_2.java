/* Stand-in for a Pushwoosh internal type (com.pushwoosh.internal.network), named as the app's NetworkReceiver names it. */
package com.pushwoosh.internal.network;

/**
 * A push request kept for sending once the network is back.
 */
public interface a_2 {
    /** The key under which the request is stored. */
    long a();
}
