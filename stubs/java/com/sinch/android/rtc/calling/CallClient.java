/* Stand-in for Sinch's CallClient (com.sinch.android.rtc.calling). */
package com.sinch.android.rtc.calling;

/**
 * Places calls. The calls it places never connect.
 */
public class CallClient {
    /**
     * phoneNumber is ignored here and the call is never dialled, while Sinch dials that number.
     */
    public Call callPhoneNumber(String phoneNumber) {
        return new Call();
    }
}
