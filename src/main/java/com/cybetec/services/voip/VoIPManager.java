/*
 * Places outgoing phone calls through a Sinch client and reports call changes to a single
 * listener. The constructor builds the client against the production host with calling enabled.
 * start then registers a listener whose callbacks are all empty and starts the client. callPhone
 * asks the activity for audio permissions and only then places the call. At most one call is
 * tracked in currentCall. The listener receives onCallChanged with the new call when it is placed
 * and with null when it ends or is hung up. stop terminates the client. The expected order is
 * construct, start, callPhone or hangUp, and finally stop.
 */
package com.cybetec.services.voip;

import android.content.Context;

import com.cybetec.MagazineActivity;
import com.cybetec.NewManager;
import com.cybetec.util.device.PermissionsChecker;
import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import java.util.List;

public class VoIPManager {

    private SinchClient sinchClient;

    /**
     * Non-null only while a call placed here has not ended or been hung up; inCall reads it, and
     * callPhoneAllowed places no second call while it is set.
     */
    private Call currentCall;

    /**
     * Replaced on every callPhone and never cleared, so events always go to the most recent
     * caller's listener.
     */
    private CallChangeListener listener;

    private static final String SANDBOX = "sandbox.sinch.com";

    private static final String PRODUCTION = "clientapi.sinch.com";

    public VoIPManager(Context context, String applicationKey, String applicationSecret, String userID) {
        // Create client
        sinchClient = Sinch.getSinchClientBuilder()
                .context(context)
                .applicationKey(applicationKey)
                .applicationSecret(applicationSecret)
                .environmentHost(PRODUCTION)
                .userId(userID)
                .build();
        // Calling support is switched on here, before start runs.
        sinchClient.setSupportCalling(true);
    }

    public void start() {
        // Every callback here is empty, so registration requests, failures and stop events are not
        // passed on.
        sinchClient.addSinchClientListener(new SinchClientListener() {

            @Override
            public void onRegistrationCredentialsRequired(SinchClient sinchClient, ClientRegistration registration) {
            }

            @Override
            public void onLogMessage(int i, String s, String s1) {
            }

            @Override
            public void onClientStopped(SinchClient sinchClient) {
            }

            @Override
            public void onClientStarted(SinchClient sinchClient) {
            }

            @Override
            public void onClientFailed(SinchClient sinchClient, SinchError sinchError) {
            }
        });
        sinchClient.start();
    }

    public void stop() {
        // stop does not rebuild the client, so this instance is finished after terminate.
        sinchClient.stopListeningOnActiveConnection();
        sinchClient.terminate();
    }

    public void callPhone(final String phoneNumber, final CallChangeListener callChangeListener) {
        // Stored before the permission check, so it replaces the earlier listener even when a call
        // is already running and no new call will be placed.
        listener = callChangeListener;
        NewManager.getInstance().getContext().checkPermission(new MagazineActivity.PermissionCallback() {
            @Override
            public void onFinished(boolean success) {
                // If either audio permission is refused, the request is dropped and the listener
                // gets no event.
                if (success) {
                    callPhoneAllowed(phoneNumber);
                }
            }
        }, PermissionsChecker.RECORD_AUDIO, PermissionsChecker.MODIFY_AUDIO_SETTINGS);
    }

    private void callPhoneAllowed(String phoneNumber) {
        // A running call takes precedence: the new number is ignored and the listener is not
        // notified.
        if (currentCall != null) {
            return;
        }
        currentCall = sinchClient.getCallClient().callPhoneNumber(phoneNumber);
        currentCall.addCallListener(new CallListener() {
            @Override
            public void onCallProgressing(Call call) {
            }

            @Override
            public void onCallEstablished(Call call) {
                if (listener != null) {
                    listener.onCallEstablished();
                }
            }

            @Override
            public void onCallEnded(Call call) {
                endCurrentCall();
            }

            @Override
            public void onShouldSendPushNotification(Call call, List<PushPair> list) {
            }
        });
        if (listener != null) {
            // Reported as soon as the call is placed, before onCallEstablished.
            listener.onCallChanged(currentCall);
        }
    }

    public void hangUp() {
        if (currentCall != null) {
            currentCall.hangup();
            // The call is cleared at once; when onCallEnded fires later, currentCall is already
            // null, so the listener hears onCallChanged(null) only once.
            endCurrentCall();
        }
    }

    private void endCurrentCall() {
        // The null check keeps a second end event from notifying the listener again.
        if (currentCall != null) {
            currentCall = null;
            if (listener != null) {
                listener.onCallChanged(null);
            }
        }
    }

    public boolean inCall() {
        return currentCall != null;
    }

    public interface CallChangeListener {
        void onCallChanged(Call newCall);
        void onCallEstablished();
    }
}
