/* Stand-in for Sinch's SinchError (com.sinch.android.rtc). */
package com.sinch.android.rtc;

/**
 * Why the client failed.
 */
public interface SinchError {
}
