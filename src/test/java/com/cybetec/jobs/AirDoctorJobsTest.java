/*
 * Checks the appointments list from a patient's side without the shared clinic-booking base, so no
 * message pages or DOCTORS data are added. The server data holds two requests for doc1, one from
 * subscriber 501 and one from 502. The test logs in, opens the list and expects only the logged-in
 * patient's request. Cancelling through the list's action posts a status change, and the list,
 * reloaded from the server, shows the new status.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class AirDoctorJobsTest extends PluginJobs {

	@Test
	public void airDoctorLoginListsAppointmentsAndPatientCancels() throws Exception {
		// Page 2's list shows two fields per appointment, seen below as the doctor's name and the
		// status; the name comes from the template record whose _A is doc1.
		ActivityController<MagazineActivity> app = start(page(1, button("My appointments", "DC=\"9\" DL=\"2\""))
				+ page(2, "<A DD=\"1\" DN=\"GMPlugInAirDoctorAppointmentsList\" DM=\"0\"><A DT=\"10\" OS=\"1\"/><A DT=\"26\" OS=\"1\"/>"
						+ button("Cancel", "DC=\"68\" DN=\"GMPlugInAirDoctorAppointmentAction\" DM=\"1\"") + "</A>"),
				"<_D1 _A=\"doc1\" _3=\"Dr Cohen\"/><_C1 _A=\"clinic1\" _3=\"Main clinic\"/>",
				"users", USERS, "airdoctor", "{\"subscribers\":{\"501\":{\"userType\":0},\"601\":{\"userType\":1,\"doctorIds\":[\"doc1\"]}},"
						+ "\"appointments\":[{\"appointmentId\":1,\"patientSubscriberId\":501,\"doctorArticleId\":\"doc1\",\"clinicArticleId\":\"clinic1\","
						+ "\"status\":1,\"ranges\":\"100000000000\"},{\"appointmentId\":2,\"patientSubscriberId\":502,\"doctorArticleId\":\"doc1\",\"status\":1}]}");
		// the app holds the user's appointments once the login has ended
		command(app, "cmd://GMPlugInAirDoctorLogin/ann:pw", () -> ExternalManagers.<AirDoctorManager>get(ExternalManagers.AIR_DOCTOR).getFirstAppointment() != null);
		AppRun.tap(app.get(), "My appointments");
		AppRun.run(() -> texts(app).contains("Cancel"));
		// only the user's own appointment, with its doctor from the template data
		assertEquals("[Dr Cohen, 1, Cancel]", texts(app).toString());
		AppRun.tap(app.get(), "Cancel");
		// Waits for the status text 4; until the reload lands, the list still shows 1.
		AppRun.run(() -> texts(app).contains("4"));
		// a patient's cancel of a request moves it to 4; the list is reloaded from the server
		assertEquals("[Dr Cohen, 4, Cancel]", texts(app).toString());
		// The test server's request log records the status call together with its response code.
		assertTrue(mServer.requests.contains("POST /airdoctor/appointment/status 200"));
	}
}
