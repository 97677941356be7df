/* Stand-in for a Pushwoosh internal type (com.pushwoosh.a.y), named as the app's NetworkReceiver names it. */
package com.pushwoosh.a;

import com.pushwoosh.internal.network.h;

/**
 * Holds the push library's shared parts; d() gives the store of requests waiting for a network.
 */
public class y {
    private static final h sRequestStorage = new h();

    public static h d() {
        return sRequestStorage;
    }
}
