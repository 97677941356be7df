/* Stand-in for a Pushwoosh internal type (com.pushwoosh.internal.network), named as the app's NetworkReceiver names it. */
package com.pushwoosh.internal.network;

import java.util.ArrayList;
import java.util.List;

/**
 * The store of push requests waiting for a network. The stand-in sends no push requests, so it
 * stays empty.
 */
public class h {
    private final List<a_2> mRequests = new ArrayList<>();

    /** Returns a copy of the stored requests, so they can be removed while it is walked. */
    public synchronized List<a_2> a() {
        return new ArrayList<>(mRequests);
    }

    /** Removes the request stored under the key. */
    public synchronized void a(long key) {
        for (int i = mRequests.size() - 1; i >= 0; i--) {
            if (mRequests.get(i).a() == key) {
                mRequests.remove(i);
            }
        }
    }
}
