/* Stand-in for the Sinch VoIP SDK entry point (com.sinch.android.rtc.Sinch); no call service is reached. */
package com.sinch.android.rtc;

/**
 * Makes Sinch clients.
 */
public class Sinch {
    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }
}
