/* Stand-in for Sinch's client builder (com.sinch.android.rtc). */
package com.sinch.android.rtc;

import android.content.Context;

/**
 * Builds a client. The stand-in client connects nowhere, so it needs none of the values given.
 */
public class SinchClientBuilder {
    public SinchClientBuilder context(Context context) {
        return this;
    }

    public SinchClientBuilder applicationKey(String key) {
        return this;
    }

    public SinchClientBuilder applicationSecret(String secret) {
        return this;
    }

    public SinchClientBuilder environmentHost(String host) {
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        return this;
    }

    public SinchClient build() {
        return new SinchClient();
    }
}
