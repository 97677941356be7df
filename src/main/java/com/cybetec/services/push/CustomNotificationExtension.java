/*
 * Hooks Pushwoosh's notification handling to move the value under key "l" in the message's bundle
 * to key "ll" before default processing; the open and start-activity hooks only delegate to the
 * library.
 */
package com.cybetec.services.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

public class CustomNotificationExtension extends NotificationServiceExtension {
    @Override
    protected boolean onMessageReceived(PushMessage pushMessage) {
        Bundle bundle = pushMessage.toBundle();
        String link = bundle.getString("l");
        bundle.remove("l");
        // An empty or missing value is dropped rather than re-added.
        if (!TextUtils.isEmpty(link))
            bundle.putString("ll", link);
        return super.onMessageReceived(pushMessage);
    }

    @Override
    protected void onMessageOpened(PushMessage pushMessage) {
        super.onMessageOpened(pushMessage);
    }

    @Override
    protected void startActivityForPushMessage(PushMessage message) {
        super.startActivityForPushMessage(message);
    }
}
