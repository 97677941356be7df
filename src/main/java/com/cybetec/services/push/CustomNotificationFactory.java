/*
 * Customizes Pushwoosh notifications so every notification's large icon is the app's
 * R.drawable.icon resource, decoded afresh on each call.
 */
package com.cybetec.services.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cybetec.R;
import com.pushwoosh.notification.PushMessage;
import com.pushwoosh.notification.PushwooshNotificationFactory;

public class CustomNotificationFactory extends PushwooshNotificationFactory {
    @Override
    protected Bitmap getLargeIcon(PushMessage message) {
        return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon);
    }
}
