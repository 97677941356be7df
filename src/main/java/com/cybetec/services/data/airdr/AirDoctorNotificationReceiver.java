/*
 * Handles the action buttons of appointment notifications. The positive button opens the app for
 * the appointment; any other action first fetches the appointment, and only the negative button
 * then sets its status to 2. Notification 2003 is cancelled for every non-null intent.
 */
package com.cybetec.services.data.airdr;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.util.Utils;

public class AirDoctorNotificationReceiver extends BroadcastReceiver {

    public static final String EXTRA_ACTION = "airdr_action";
    public static final String EXTRA_APPOINTMENT = "airdr_appointment";
    public static final int ACTION_POSITIVE = 1;
    public static final int ACTION_NEGATIVE = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // Missing extras default to 0; an action of 0 takes the lookup branch, but doAction then
        // does nothing.
        int appointmentId = intent.getIntExtra(EXTRA_APPOINTMENT, 0);
        final int action = intent.getIntExtra(EXTRA_ACTION, 0);

        if (action == ACTION_POSITIVE) {
            String url = AirDrUtils.createPushCommandUrl(1, appointmentId);
            context.startActivity(Utils.createPushLauncherIntent(context, url));
        } else {
            AirDoctorManager manager = (AirDoctorManager) ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
            manager.retrieveAppointment(appointmentId, new AppointmentCallback() {
                @Override
                public void onFinished(Appointment appointment) {
                    // A failed lookup yields null, and no status change follows.
                    if (appointment != null) {
                        doAction(action, appointment);
                    }
                }
            });
        }
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelled immediately, before the asynchronous appointment lookup finishes.
        notificationManager.cancel(2003);
    }

    private void doAction(int action, Appointment appointment) {
        if (action == ACTION_NEGATIVE) { // cancel
            AirDoctorManager manager = (AirDoctorManager) ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
            manager.setAppointmentStatus(appointment, 2, null);
        }
    }
}
