/*
 * Builds push notifications for appointment messages. When the push custom data is JSON with a
 * positive id, it posts its own notification with optional ok and cancel buttons and a launch
 * intent, then passes the raw data to the air-doctor manager and returns null. Any other push
 * falls back to the parent factory's notification. The buttons broadcast to
 * AirDoctorNotificationReceiver, which cancels the same fixed notification id.
 */
package com.cybetec.services.data.airdr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.services.push.CustomNotificationFactory;
import com.cybetec.util.LogSystem;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;
import com.pushwoosh.notification.PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class AirDoctorNotificationFactory extends CustomNotificationFactory {

    @Override
    public Notification onGenerateNotification(@NonNull PushMessage pushMessage) {
        String data = pushMessage.getCustomData();
        if (data != null) {
            LogSystem.d("AirDoctor: createNotification " + data);
            try {
                JSONObject json = new JSONObject(data);
                // A missing or non-numeric id reads as 0 and so takes the default path.
                int appointmentId = json.optInt("id");
                String posText = ParseUtils.optString(json, "ok");
                String negText = ParseUtils.optString(json, "cancel");

                if (appointmentId > 0) {
                    createAirDoctorNotification(pushMessage, appointmentId, posText, negText);
                    AirDoctorManager manager = (AirDoctorManager) ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
                    manager.onNotificationReceived(appointmentId, data);
                    return null; // we have done the notification
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Reached for pushes without custom data, with a non-positive id, or with data that is not
        // valid JSON.
        return super.onGenerateNotification(pushMessage);
    }

    private void createAirDoctorNotification(PushMessage pushMessage, final int appointmentId, String posText, String negText) {
        // Starts from the parent's notification; if that is null nothing is shown, though the
        // manager is still told about the push.
        Notification notification = super.onGenerateNotification(pushMessage);
        if (notification != null) {
            // Buttons are added only when both labels are present.
            if (posText != null && negText != null) {
                notification.actions = new Notification.Action[]{
                        new Notification.Action(0, posText, createIntent(appointmentId, AirDoctorNotificationReceiver.ACTION_POSITIVE)),
                        new Notification.Action(0, negText, createIntent(appointmentId, AirDoctorNotificationReceiver.ACTION_NEGATIVE)),
                };
            }

            // Tapping the body opens the app with command mode 0 for this appointment, while the
            // positive button in the receiver uses mode 1.
            Intent launch = Utils.createPushLauncherIntent(getApplicationContext(), AirDrUtils.createPushCommandUrl(0, appointmentId));
            notification.contentIntent = Utils.createLauncherPendingIntent(getApplicationContext(), launch);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager notificationManager =
                    (NotificationManager) getApplicationContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
            // Fixed id 2003, so a newer appointment notification replaces the previous one and the
            // receiver can cancel it.
            notificationManager.notify(2003, notification);
        }
    }

    private PendingIntent createIntent(int id, int action) {
        Intent intent = new Intent(getApplicationContext(), AirDoctorNotificationReceiver.class);
        intent.putExtra(AirDoctorNotificationReceiver.EXTRA_ACTION, action);
        intent.putExtra(AirDoctorNotificationReceiver.EXTRA_APPOINTMENT, id);
        // The action value is the request code, so the two buttons get distinct PendingIntents;
        // FLAG_UPDATE_CURRENT rewrites their extras, so the latest appointment id applies to both.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), action, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

}
