/* Stand-in for Sinch's SinchClientListener (com.sinch.android.rtc). */
package com.sinch.android.rtc;

/**
 * Told how the client's connection goes.
 */
public interface SinchClientListener {
    void onClientStarted(SinchClient client);

    void onClientStopped(SinchClient client);

    void onClientFailed(SinchClient client, SinchError error);

    void onRegistrationCredentialsRequired(SinchClient client, ClientRegistration registration);

    void onLogMessage(int level, String area, String message);
}
