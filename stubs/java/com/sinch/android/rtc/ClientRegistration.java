/* Stand-in for Sinch's ClientRegistration (com.sinch.android.rtc). */
package com.sinch.android.rtc;

/**
 * Takes the credentials the client asks for when it registers.
 */
public interface ClientRegistration {
}
