/*
 * Logs in twice through the clinic-booking login link. A wrong password must end on the insurance
 * message, and the right one must show subscriber 501's policy and the doctor linked to that
 * subscriber. The page holds an insurance list, a profile list and two fields bound to $Email$ and
 * $Phone$, and the final check reads them all in order.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.services.portal.Portal;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** A1: the insurance login, the user's insurance and the doctor's profile. */
public class AirDoctorProfileJobsTest extends AirDoctorJobs {

	@Test
	public void insuranceLoginShowsThePolicyAndTheDoctorsProfile() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<A DD=\"1\" DN=\"GMPlugInAirDoctorAppointmentsList\"/>"
				+ "<P TG=\"1\"><A DD=\"1\" DN=\"GMAirDoctorInsurance\"><A DT=\"3\" OS=\"1\"/><A DT=\"4\" OS=\"1\"/><A DT=\"8\" OS=\"1\"/><A DT=\"9\" OS=\"1\"/></A></P>"
				+ "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInAirDoctorProfile\"><A DT=\"3\" OS=\"1\"/></A></P>"
				+ "<A DS=\"$Email$\" OS=\"1\" TR=\"0\" LH=\"40\"/><A DS=\"$Phone$\" OS=\"1\" TR=\"0\" LH=\"40\"/>"),
				DOCTORS + settings("PICKER_TITLE_INSURANCE", "Your policy") + "<_m32 _A=\"!AirDrMessages-32\" _12=\"No insurance found\"/>",
				"users", USERS, "airdoctor", "{\"subscribers\":{\"501\":{\"userType\":1,\"doctorIds\":[\"doc1\"],\"insurances\":[{\"insuranceDetailsId\":7,"
						+ "\"policyNumber\":\"P-1\",\"firstName\":\"Ann\",\"lastName\":\"Cohen\",\"startDate\":\"2000/01/01\",\"endDate\":\"2099/12/31\"},"
						+ "{\"insuranceDetailsId\":8,\"policyNumber\":\"P-0\",\"firstName\":\"Ann\",\"lastName\":\"Old\",\"startDate\":\"2000/01/01\",\"endDate\":\"2001/12/31\"}]}}}");
		// Waits only until a message page with OK is up; message then reads the text above it.
		command(app, "cmd://GMPlugInAirDoctorLogin/ann:wrong", () -> texts(app).contains("OK"));
		// a wrong password: the portal refuses (401), told as the insurance login's own message
		assertEquals("No insurance found", message(app));
		AppRun.tap(app.get(), "OK");
		// Waits for both the portal's subscriber id and the doctor's name, since the profile is
		// filled after login ends. Of the two policies only id 7 is in force: its end date
		// 2099/12/31 shows as 12/31/99, and the first and last names come out as one text.
		command(app, "cmd://GMPlugInAirDoctorLogin/ann:pw", () -> "501".equals(Portal.getInstance().getSubscriberId()) && texts(app).contains("Dr Levi"));
		// the policy in force (not the expired one), the user's doctor, and the profile's contact fields filled from that doctor
		assertEquals("[Your policy, Ann Cohen, 12/31/99, P-1, Dr Levi, levi@clinic.example, 035550000]", texts(app).toString());
	}
}
