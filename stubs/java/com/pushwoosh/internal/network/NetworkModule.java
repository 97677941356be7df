/* Stand-in for Pushwoosh's internal NetworkModule (com.pushwoosh.internal.network). */
package com.pushwoosh.internal.network;

/**
 * Gives the push library's request manager.
 */
public class NetworkModule {
    private static final RequestManager sRequestManager = new RequestManager();

    public static RequestManager getRequestManager() {
        return sRequestManager;
    }
}
