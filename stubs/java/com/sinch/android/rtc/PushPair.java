/* Stand-in for Sinch's PushPair (com.sinch.android.rtc). */
package com.sinch.android.rtc;

/**
 * A push payload and the registration it goes to, for reaching a callee by push.
 */
public interface PushPair {
}
