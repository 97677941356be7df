/* Stand-in for Sinch's SinchClient (com.sinch.android.rtc); no call service is reached. */
package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.CallClient;

/**
 * A VoIP client without a call service: starting it connects nothing, and its calls never
 * connect.
 */
public class SinchClient {
    private final CallClient mCallClient = new CallClient();

    public void setSupportCalling(boolean supportCalling) {
    }

    /** The client never starts or fails, so the listener is never called. */
    public void addSinchClientListener(SinchClientListener listener) {
    }

    public void start() {
    }

    public void stopListeningOnActiveConnection() {
    }

    public void terminate() {
    }

    public CallClient getCallClient() {
        return mCallClient;
    }
}
