/* Stand-in for Pushwoosh's internal RequestManager (com.pushwoosh.internal.network). */
package com.pushwoosh.internal.network;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

/**
 * Sends push requests. There is no push server here, so every request fails as unsent (b).
 */
public class RequestManager {
    public void sendRequest(a_2 request, Callback<Void, Exception> callback) {
        callback.process(new Result<Void, Exception>(null, new b("no push server")));
    }
}
