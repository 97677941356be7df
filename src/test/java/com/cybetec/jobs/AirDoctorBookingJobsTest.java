/*
 * Shares a booking-wizard page set and a helper that brings the app up to the wizard; the
 * card-payment test uses both as well. The insured-patient test logs the test user (subscriber
 * 501, whose only policy runs from 2000 to 2099) in and walks doc1's clinic booking into the
 * wizard. It sends notes and checks both the request the test server keeps and the list of
 * requests. It then reopens the request through Change and sends new notes. Finally it waits for
 * the manager's copy and the list page to show them, since both are read back from the server.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** A3: the booking wizard, paid by the patient's insurance: a request is made, then changed, on the server. */
public class AirDoctorBookingJobsTest extends AirDoctorJobs {
	/** The wizard's settings: page 5, its steps panel 50, the payment panel 52 and its kinds panel 51. */
	static final String SETTINGS = settings("PAGE_WIZARD", "5", "PANEL_WIZARD", "50", "PANEL_PAYMENT_TYPES", "51", "PANEL_PAYMENT", "52",
			"PANEL_SAVED_CARD", "53");

	/**
	 * Dr Levi's page (the clinic tab, a time of the clinic, book), the wizard (steps: urgent, details,
	 * payment, whose kinds are card or at the clinic; notes and send under them), the page of a request made and the list of
	 * requests.
	 */
	static String pages() {
		// Page 1's doctor button carries the article id doc1 and opens page 3 with it; pages built
		// by articlePage take that article, so page 3's tabs and hours belong to doc1. Page 6's
		// Change button opens wizard page 5 again for the chosen request.
		return page(1, button("Dr Levi", "ID=\"doc1\" DC=\"68\" DN=\"GMPlugInAirDoctorDoctors\" DM=\"5\" DL=\"3\"") + "<A DD=\"1\" DN=\"GMPlugInAirDoctorAppointmentsList\"/><A DD=\"1\" DN=\"GMPlugInAirDoctorLanguages\"/>")
				+ articlePage(3, button("Clinic", "DC=\"68\" DN=\"GMPlugInAirDoctorBookAppointment\" DM=\"8\"")
						+ button("Home visit", "DC=\"68\" DN=\"GMPlugInAirDoctorBookAppointment\" DM=\"9\"")
						+ "<P TG=\"1\"><A DD=\"3\">" + button("Tomorrow morning", "DC=\"68\" DN=\"GMPlugInAirDoctorBookHours\" DM=\"2\"") + "</A></P>"
						+ button("Book", "DC=\"68\" DN=\"GMPlugInAirDoctorBookAppointment\" DM=\"1\""))
				+ articlePage(5, "<P ID=\"50\" TS=\"1\" TP=\"1\" LH=\"130\" TR=\"0\"><P LA=\"4\"><A DS=\"Urgent\" OS=\"1\"/></P>"
						+ "<P LA=\"4\"><A DS=\"Details\" OS=\"1\"/>" + button("Next", "DC=\"68\" DN=\"GMPlugInAirDoctorAppointmentAction\" DM=\"15\"") + "</P>"
						+ "<P LA=\"4\"><P ID=\"52\" TR=\"1\">" + button("By card", "DC=\"17\" DL=\"51\" DP=\"1\"") + "<P ID=\"51\" TS=\"1\" TP=\"1\" LH=\"80\" TR=\"0\">"
						+ "<P LA=\"4\"><A DS=\"$CardNumber$\" OS=\"1\" TR=\"0\" LH=\"40\"/><A DS=\"$Card:Expiration$\" OS=\"1\" TR=\"0\" LH=\"40\">"
						+ "<A DS=\"Expiry\" OS=\"1\" LM=\"200;0;0;0\"/></A></P><P LA=\"4\"><A DS=\"At the clinic\" OS=\"1\"/></P></P></P></P></P>"
						+ "<A DS=\"$Memo3$\" OS=\"1\" TR=\"0\" LH=\"40\"/>" + button("Send", "DC=\"68\" DN=\"GMPlugInAirDoctorBookAppointment\" DM=\"4\""))
				+ articlePage(10022, "<A DS=\"Requested\" OS=\"1\"/><A DT=\"3\" OS=\"1\"/>" + button("Requests", "DC=\"9\" DL=\"6\""))
				+ articlePage(10047, "<A DS=\"Requested\" OS=\"1\"/><A DT=\"3\" OS=\"1\"/>" + button("Requests", "DC=\"9\" DL=\"6\""))
				+ page(6, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInAirDoctorAppointmentsList\" DM=\"0\"><A DT=\"10\" OS=\"1\"/><A DT=\"12\" OS=\"1\"/>"
						+ button("Change", "DC=\"68\" DN=\"GMPlugInAirDoctorBookAppointment\" DM=\"2\" DL=\"5\"") + "</A></P>");
	}

	/** Logs ann in, opens Dr Levi's page from a doctors list, and books his clinic for tomorrow morning up to the wizard's details step. */
	static void toWizard(AirDoctorJobs test, ActivityController<MagazineActivity> app) {
		// Runs the login link and waits until the test's loggedIn check passes, so the doctor's
		// page is opened only after login.
		command(app, "cmd://GMPlugInAirDoctorLogin/ann:pw", test::loggedIn);
		// In DOCTORS, doc1's only offering is clinic1, of kind c, which is why the tab row has
		// Clinic and no Home visit.
		AppRun.tap(app.get(), "Dr Levi");
		// the doctor's tabs: a clinic, no home visits
		assertEquals("[Clinic, Tomorrow morning, Book]", texts(app).toString());
		AppRun.tap(app.get(), "Tomorrow morning");
		AppRun.tap(app.get(), "Book");
		// Waits for the wizard's Next button, which appears once page 5 has opened on its details
		// step.
		AppRun.run(() -> texts(app).contains("Next"));
	}

	@Test
	public void insuredPatientRequestsAndChangesAVisit() throws Exception {
		// The server data gives subscriber 501 one policy, id 7, valid to 2099, so the manager
		// finds active insurance. Message 33 is the text shown before a request to a dentist goes
		// out, and doc1 is in the dent collection.
		ActivityController<MagazineActivity> app = start(pages(), DOCTORS + SETTINGS + "<_m33 _A=\"!AirDrMessages-33\" _12=\"Insurance pays no dentist\"/>",
				"users", USERS, "airdoctor", "{\"subscribers\":{\"501\":{\"userType\":0,\"insurances\":[{\"insuranceDetailsId\":7,\"policyNumber\":\"P-1\","
						+ "\"firstName\":\"Ann\",\"lastName\":\"Cohen\",\"gender\":\"F\",\"startDate\":\"2000/01/01\",\"endDate\":\"2099/12/31\"}]}}}");
		toWizard(this, app);
		assertTrue(ExternalManagers.<AirDoctorManager>get(ExternalManagers.AIR_DOCTOR).hasActiveInsurance());
		// the wizard opens on its details step; insurance pays, so the payment panel is hidden
		assertEquals("[Details, Next, Send]", texts(app).toString());
		// Next moves the steps panel on; with payment hidden, only the Send button outside the
		// panel stays in view.
		AppRun.tap(app.get(), "Next");
		assertEquals("[Send]", texts(app).toString());
		// Field 0 takes the notes here; in the card-payment test the same index takes the card
		// number, which comes first once the payment panel is shown.
		type(app, 0, "Sore tooth");
		AppRun.tap(app.get(), "Send");
		// a dentist: the patient is told first what insurance does not pay
		assertEquals("Insurance pays no dentist", message(app));
		AppRun.tap(app.get(), "OK");
		// Two request-made pages, 10022 and 10047, have the same content, so this wait and the
		// check after it hold whichever one the app opens.
		AppRun.run(() -> texts(app).contains("Requested"));
		assertEquals("[Requested, Levi clinic, Requests]", texts(app).toString());
		// the server keeps the request, the app reads it back: the clinic, tomorrow morning, the policy, for the insured person
		Appointment request = ExternalManagers.<AirDoctorManager>get(ExternalManagers.AIR_DOCTOR).getFirstAppointment();
		// Joins four fields read back from the server: the clinic article, the ranges as a token,
		// the policy id 7 and the insured person's first name.
		assertEquals("clinic1 010000000000 7 Ann", request.clinicArticleId + " " + AirDrUtils.convertRangesToToken(request.ranges)
				+ " " + request.insuranceDetailsId + " " + request.patientFirstName);
		AppRun.tap(app.get(), "Requests");
		AppRun.run(() -> texts(app).contains("Change"));
		assertEquals("[Dr Levi, Sore tooth, Change]", texts(app).toString());
		AppRun.tap(app.get(), "Change");
		AppRun.run(() -> texts(app).contains("Send") && AppRun.settled());
		type(app, 0, "Sore tooth, fever");
		AppRun.tap(app.get(), "Send");
		// Dismisses the message shown on sending, as for the first request.
		AppRun.tap(app.get(), "OK");
		// the list is read again from the server once the change is taken
		AppRun.run(() -> "Sore tooth, fever".equals(ExternalManagers.<AirDoctorManager>get(ExternalManagers.AIR_DOCTOR).getFirstAppointment().notes));
		// Opens the list page again and waits until it shows the new notes; the notes come back as
		// one text, so the list has three entries.
		command(app, "cmd://6", () -> texts(app).toString().equals("[Dr Levi, Sore tooth, fever, Change]"));
		assertEquals("[Dr Levi, Sore tooth, fever, Change]", texts(app).toString());
	}
}
