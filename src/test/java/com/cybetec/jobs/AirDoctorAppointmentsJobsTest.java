/*
 * Sets up page 1 with an appointments list and two panels for the AirDoctor plugins, the next
 * action with its buttons and the messages, plus rating page 7. The server knows patient ann
 * (501), doctor dan (601) for doc1 and three appointments dated relative to today. The test logs
 * in as the doctor and checks the messages given for a day other than the requested one and for
 * the requested day. It then logs in as the patient to confirm appointment 3, rate appointment 2
 * and check its review. Each step waits on the AirDoctorManager's appointment status or the shown
 * texts.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.services.data.airdr.utils.Time;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A4: the next action on each side: the doctor accepts a request, the patient confirms a time, rates a visit and reads the doctor's message. */
public class AirDoctorAppointmentsJobsTest extends AirDoctorJobs {

	/**
	 * Formats today plus offset days in the manager's own date format, so the dates sent and the
	 * dates asserted match whatever day the test runs; day(-1) is yesterday.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return AirDrConstants.DATE_FORMAT.format(c.getTime());
	}

	@Test
	public void doctorAcceptsPatientConfirmsRatesAndReads() throws Exception {
		// The fragment starts and ends with a comma, so it fits between each appointmentId and its
		// status.
		String appointment = ",\"patientSubscriberId\":501,\"patientFirstName\":\"Ann\",\"patientLastName\":\"Cohen\",\"doctorArticleId\":\"doc1\",\"clinicArticleId\":\"clinic1\",";
		ActivityController<MagazineActivity> app = start(page(1, "<A DD=\"1\" DN=\"GMPlugInAirDoctorAppointmentsList\"/>"
				+ "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInAirDoctorNextAction\"><A DT=\"1\" OS=\"1\"/><A DT=\"26\" OS=\"1\"/><A DT=\"18\" OS=\"1\"/>"
				+ button("Day", "DC=\"68\" DN=\"GMPlugInAirDoctorAppointmentAction\" DM=\"4\"") + button("Time", "DC=\"68\" DN=\"GMPlugInAirDoctorAppointmentAction\" DM=\"5\"")
				+ button("Accept", "DC=\"68\" DN=\"GMPlugInAirDoctorAppointmentAction\" DM=\"3\"") + button("Confirm", "DC=\"68\" DN=\"GMPlugInAirDoctorAppointmentAction\" DM=\"6\"")
				+ button("Rate", "DC=\"68\" DN=\"GMPlugInAirDoctorAppointmentAction\" DM=\"8\" DL=\"7\"") + "</A></P>"
				+ "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInAirDoctorMessages\"><A DT=\"10\" OS=\"1\"/><A DT=\"19\" OS=\"1\"/></A></P>")
				+ articlePage(7, button("1 star", "DC=\"68\" DN=\"GMPlugInAirDoctorRatingStars\" DM=\"1\"") + button("4 stars", "DC=\"68\" DN=\"GMPlugInAirDoctorRatingStars\" DM=\"4\"")
						+ "<A DS=\"$Memo2$\" OS=\"1\" TR=\"0\" LH=\"40\"/>" + button("Send", "DC=\"68\" DN=\"GMPlugInAirDoctorAppointmentAction\" DM=\"7\"")),
				DOCTORS + settings("DAY_TITLES", "Today;Tomorrow;Day after") + "<_m8 _A=\"!AirDrMessages-8\" _12=\"Not the asked time\"/>"
						+ "<_m9 _A=\"!AirDrMessages-9\" _12=\"The asked time\"/>",
				"users", "[{\"username\":\"ann\",\"password\":\"pw\",\"subscriberId\":\"501\"},{\"username\":\"dan\",\"password\":\"pw\",\"subscriberId\":\"601\"}]",
				"airdoctor", "{\"subscribers\":{\"501\":{\"userType\":0},\"601\":{\"userType\":1,\"doctorIds\":[\"doc1\"]}},\"appointments\":["
						+ "{\"appointmentId\":1" + appointment + "\"status\":1,\"date\":\"" + day(-1) + "\",\"ranges\":\"001001001001\"},"
						+ "{\"appointmentId\":2" + appointment + "\"status\":13,\"date\":\"" + day(0) + "\",\"time\":\"00:00\"},"
						+ "{\"appointmentId\":3" + appointment + "\"status\":5,\"date\":\"" + day(1) + "\",\"time\":\"10:00\"}]}");
		account("dan pw SubscriberID=601");
		AirDoctorManager manager = ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
		// The command counts as done only once the manager reports a doctor and the Accept button
		// is shown.
		command(app, "cmd://GMPlugInAirDoctorLogin/dan:pw", () -> manager.isDoctor() && texts(app).contains("Accept"));
		// the doctor's next action: yesterday's request for any time the day after it (tomorrow), shown at its first time
		assertEquals("[Ann Cohen, 1, 7:00 AM]", texts(app).subList(0, 3).toString());
		AppRun.tap(app.get(), "Time");
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Sets 12:30 and confirms with the positive button; this is the time asserted on
		// appointment 1 later.
		time.updateTime(12, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.tap(app.get(), "Day");
		// The day list offers the DAY_TITLES names from the site settings.
		choose("Day after");
		AppRun.tap(app.get(), "Accept");
		// The day after tomorrow is not the asked day, so the text for !AirDrMessages-8 shows;
		// Cancel leaves the request unanswered.
		assertEquals("Not the asked time", message(app));
		AppRun.tap(app.get(), "Cancel");
		AppRun.tap(app.get(), "Day");
		choose("Tomorrow");
		AppRun.tap(app.get(), "Accept");
		// tomorrow is the day asked for, though the request was made yesterday
		assertEquals("The asked time", message(app));
		AppRun.tap(app.get(), "OK");
		// Waits for appointment 1 to reach status 9, then checks that it holds tomorrow's date
		// with the 12:30 picked above.
		AppRun.run(() -> manager.getAppointment(Appointment.getArticleId(1)).status == 9);
		assertEquals(day(1) + " " + new Time(12, 30), AirDrConstants.DATE_FORMAT.format(manager.getAppointment(Appointment.getArticleId(1)).date) + " "
				+ manager.getAppointment(Appointment.getArticleId(1)).time);

		command(app, "cmd://GMPlugInAirDoctorLogin/ann:pw", () -> texts(app).contains("5") && texts(app).contains("Dr Levi"));
		// the patient's next action: the time a doctor proposed; and, from the server, the message of the request the doctor accepted
		assertEquals("[Ann Cohen, 5, Day, Time, Accept, Confirm, Rate, Dr Levi, 9]", texts(app).toString());
		AppRun.tap(app.get(), "Confirm");
		// Confirming appointment 3, which had status 5, brings it to status 9; the next action
		// then turns to appointment 2, whose status is 13.
		AppRun.run(() -> manager.getAppointment(Appointment.getArticleId(3)).status == 9 && texts(app).contains("13"));
		// then rating the visit made today
		assertEquals("[Ann Cohen, 13]", texts(app).subList(0, 2).toString());
		// Rate opens page 7 through DL 7; the 4 stars choice and the text typed into the first
		// field are sent with Send.
		AppRun.tap(app.get(), "Rate");
		AppRun.tap(app.get(), "4 stars");
		type(app, 0, "Gentle");
		AppRun.tap(app.get(), "Send");
		// The review is read only after the rating has reached 4, which shows the send has been
		// applied.
		AppRun.run(() -> manager.getAppointment(Appointment.getArticleId(2)).rating == 4);
		assertEquals("Gentle", manager.getAppointment(Appointment.getArticleId(2)).review);
	}
}
