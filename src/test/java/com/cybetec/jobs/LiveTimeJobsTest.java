/*
 * Drives the live-time plugin page for a logged-in user. The test serves a page whose Refresh,
 * Confirm and Deny buttons send plugin commands, then logs in and taps Refresh until the proximity
 * list has been fetched twice. It then checks that Confirm stores status 1 for the group and start
 * time, that a repeated Confirm sends nothing, and that Deny overwrites the stored status with 2.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LiveTimeJobsTest extends PluginJobs {

	@Test
	public void liveTimeMeetingsOfTheLoggedUserConfirmThenDeny() throws Exception {
		// The meeting starts an hour back, so the row reads 1h 0m, and the server keys the stored
		// answer as the group id, an underscore and this value (7_ followed by start).
		long start = System.currentTimeMillis() - 3600000;
		ActivityController<MagazineActivity> app = start(page(1, button("Refresh", "DC=\"68\" DN=\"GMPlugInLiveTimeRecognise\"")
				+ "<A DD=\"1\" DN=\"GMPlugInLiveTimeRecognise\"><A DT=\"10\" OS=\"1\"/><A DT=\"8\" OS=\"1\"/>"
				+ button("Confirm", "DC=\"68\" DN=\"GMPlugInLiveTimeConfirm\"") + button("Deny", "DC=\"68\" DN=\"GMPlugInLiveTimeDeny\"") + "</A>"), "",
				"users", USERS, "livetime", "{\"groups\":[{\"groupId\":7,\"members\":[\"501\"],\"subscribers\":[{\"firstName\":\"Bo\",\"lastName\":\"Li\"}],"
						+ "\"potentialMeetings\":[{\"startTimestamp\":" + start + ",\"distance\":12,\"pending\":1}]}]}");
		assertEquals("[Refresh]", texts(app).toString());
		command(app, "cmd://GMPlugInAirDoctorLogin/ann:pw", () -> loggedIn());
		// a tap while the page is rebuilt after the login is lost: tap until the refresh is asked for
		for (int i = 0; i < 5 && count("GET /livetime/recognizeproximity 200") < 2; i++) {
			AppRun.tap(app.get(), "Refresh");
		}
		AppRun.run(() -> texts(app).contains("Bo Li"));
		// the meeting goes on: the server ends it at the asked time, an hour after its start
		assertEquals("[Refresh, Bo Li, 1h 0m, Confirm, Deny]", texts(app).toString());
		AppRun.tap(app.get(), "Confirm");
		AppRun.run(() -> !mServer.services.meetings.isEmpty());
		assertEquals("{7_" + start + "=1}", mServer.services.meetings.toString());
		// a stored answer is not sent again
		AppRun.tap(app.get(), "Confirm");
		assertEquals(1, count("GET /livetime/createmeeting 200"));
		// a changed answer is: the meeting is denied (status 2)
		AppRun.tap(app.get(), "Deny");
		AppRun.run(() -> count("GET /livetime/createmeeting 200") == 2);
		assertEquals("{7_" + start + "=2}", mServer.services.meetings.toString());
	}
}
