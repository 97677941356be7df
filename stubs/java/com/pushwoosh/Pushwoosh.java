/* Stand-in for the Pushwoosh push SDK entry point (com.pushwoosh.Pushwoosh); no push service is reached. */
package com.pushwoosh;

import com.pushwoosh.exception.RegisterForPushNotificationsException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;

/**
 * Push registration without a push service: every registration fails, so the app keeps the token
 * it stored before and records nothing remote.
 */
public class Pushwoosh {
    private static final Pushwoosh sInstance = new Pushwoosh();

    public static Pushwoosh getInstance() {
        return sInstance;
    }

    /**
     * Answers the callback at once with a failure, as there is no push service to register with.
     */
    public void registerForPushNotifications(Callback<String, RegisterForPushNotificationsException> callback) {
        // The callback runs on the caller's thread before this returns, whereas the SDK calls back
        // later, once its service answers.
        callback.process(new Result<String, RegisterForPushNotificationsException>(null,
                new RegisterForPushNotificationsException("no push service")));
    }
}
