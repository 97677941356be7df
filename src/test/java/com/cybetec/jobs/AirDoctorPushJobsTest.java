/*
 * Drives the push path for a doctor's appointment. A push message built in the test goes to the
 * app's notification factory, which posts its own notification with two action buttons. The test
 * sends the notification's content intent and each action intent, and hands any activity they
 * start to the running activity as a new intent. It checks the page each one opens and the status
 * the decline sets on the server. The login must come first, since the buttons act on appointment
 * 1 from the manager's loaded list.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDoctorNotificationFactory;
import com.cybetec.services.data.airdr.Appointment;
import com.pushwoosh.notification.PushMessage;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** A6: a push on an appointment: its notification with buttons, the buttons, and its link to the appointment. */
public class AirDoctorPushJobsTest extends AirDoctorJobs {

	/** Hands the started activity intent to the running app, as the system does for its single-top activity. */
	private static void deliver(ActivityController<MagazineActivity> app) {
		// Takes the next activity intent the app recorded as started and passes it to the existing
		// activity's onNewIntent, since Robolectric does not launch it.
		app.newIntent(shadowOf(app.get().getApplication()).getNextStartedActivity());
	}

	@Test
	public void pushNotificationButtonsAndLinkReachTheAppointment() throws Exception {
		// The settings point at page 6 for appointments and page 7 for accepting, the pages the
		// notification's intents are expected to reach.
		ActivityController<MagazineActivity> app = start(page(1, "<A DD=\"1\" DN=\"GMPlugInAirDoctorAppointmentsList\"/><A DS=\"Home\" OS=\"1\"/>")
				+ page(6, "<A DS=\"Requests\" OS=\"1\"/><P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInAirDoctorAppointmentsList\" DM=\"0\"><A DT=\"1\" OS=\"1\"/><A DT=\"26\" OS=\"1\"/></A></P>"
						+ button("Home", "DC=\"9\" DL=\"1\""))
				+ articlePage(7, "<A DS=\"Accept the request of\" OS=\"1\"/><A DT=\"1\" OS=\"1\"/>" + button("Home", "DC=\"9\" DL=\"1\"")),
				DOCTORS + settings("PAGE_APPOINTMENTS", "6", "PAGE_ACCEPT", "7"), "users", USERS,
				"airdoctor", "{\"subscribers\":{\"501\":{\"userType\":1,\"doctorIds\":[\"doc1\"]}},\"appointments\":[{\"appointmentId\":1,\"patientSubscriberId\":502,"
						+ "\"patientFirstName\":\"Ben\",\"patientLastName\":\"Roth\",\"doctorArticleId\":\"doc1\",\"clinicArticleId\":\"clinic1\",\"status\":1}]}");
		AirDoctorManager manager = ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
		command(app, "cmd://GMPlugInAirDoctorLogin/ann:pw", () -> manager.getFirstAppointment() != null);
		// the push service hands a push with the appointment's custom data to the app's factory
		Bundle payload = new Bundle();
		payload.putString("title", "A new request");
		// Only the custom data and the bundle are overridden: the data gives the appointment id
		// and the two button labels, the bundle gives the title.
		PushMessage push = new PushMessage() {
			@Override
			public String getCustomData() {
				return "{\"id\":1,\"ok\":\"Accept\",\"cancel\":\"Decline\"}";
			}

			@Override
			public Bundle toBundle() {
				return payload;
			}
		};
		// A null from the factory leaves nothing for the push library to post.
		assertNull("the factory posts its own notification", new AirDoctorNotificationFactory().onGenerateNotification(push));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE));
		// Looks the notification up by the id under which the factory posts it.
		Notification notification = notifications.getNotification(2003);
		// Worked: the text comes from the bundle's title, and the two actions from the custom
		// data's ok and cancel labels, in that order.
		assertEquals("A new request: Accept, Decline", shadowOf(notification).getContentText() + ": " + notification.actions[0].title + ", " + notification.actions[1].title);

		// the notification opens the list of appointments
		notification.contentIntent.send();
		deliver(app);
		AppRun.run(() -> texts(app).contains("Requests"));
		// Page 6 lists the patient's full name and status 1 as loaded at login.
		assertEquals("[Requests, Ben Roth, 1, Home]", texts(app).toString());
		AppRun.tap(app.get(), "Home");
		// its positive button opens the request to accept
		notification.actions[0].actionIntent.send();
		// The action's activity start is recorded only after the app has handled the intent, so
		// the test waits until one is queued before delivering it.
		AppRun.run(() -> shadowOf(app.get().getApplication()).peekNextStartedActivity() != null);
		deliver(app);
		AppRun.run(() -> texts(app).contains("Ben Roth"));
		assertEquals("[Accept the request of, Ben Roth, Home]", texts(app).toString());
		// its negative button declines the request on the server
		notification.actions[1].actionIntent.send();
		// Polls the manager's copy of appointment 1 until the decline has set its status to 2;
		// Appointment.getArticleId turns the numeric id into the key the manager uses.
		AppRun.run(() -> manager.getAppointment(Appointment.getArticleId(1)).status == 2);
		assertEquals(2, manager.getAppointment(Appointment.getArticleId(1)).status);
		// The decline also removes the posted notification.
		assertNull("the notification is gone", notifications.getNotification(2003));
	}
}
