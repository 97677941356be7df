/*
 * Drives a clinic's opening-times editor end to end in a simulated app. The test's page for
 * clinic1 holds a summary list and an editable list of day and time buttons. Each button reaches
 * the clinic-booking plug-in through its DN name and a DM mode. The test removes the published
 * range, adds a new one and saves it before any time is picked, which the app refuses. It then
 * picks hours through the pick helper and saves again, checks the string the test server keeps,
 * and reopens the clinic to see the summary rebuilt from that string.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A5: a doctor edits a clinic's opening times: a wrong time range is refused, a right one is saved on the server and shown again. */
public class AirDoctorAvailabilityJobsTest extends AirDoctorJobs {

	/** Picks a time in the time picker that the tapped button opens. */
	private static void pick(ActivityController<MagazineActivity> app, String button, int hours) {
		AppRun.tap(app.get(), button);
		// The cast assumes the tapped button opened a time picker as the newest dialog; any other
		// dialog ends in a ClassCastException.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Minutes are always set to 0, so a pick of 17 becomes 17:00, which is shown as 5:00 PM.
		picker.updateTime(hours, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the picker to close, so the next tap reaches the page and not the dialog.
		AppRun.run(() -> !picker.isShowing());
	}

	@Test
	public void openingTimesAreCheckedSavedAndShownAgain() throws Exception {
		// The one list name serves both the editable list of ranges and its Remove, Add and Save
		// buttons, which differ only by DM.
		String list = "GMPlugInAirDoctorAvailabilityList";
		ActivityController<MagazineActivity> app = start(page(1, button("Levi clinic", "ID=\"clinic1\" DC=\"9\" DL=\"3\""))
				+ articlePage(3, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInAirDoctorHours\"><A DT=\"3\" OS=\"1\"/><A DT=\"1\" OS=\"1\"/></A></P>"
						+ "<P TG=\"1\"><A DD=\"1\" DN=\"" + list + "\"><A DT=\"1\" OS=\"1\"/><A DT=\"13\" OS=\"1\"/>"
						+ button("Mon", "DC=\"68\" DN=\"GMPlugInAirDoctorAvailabilityDOW\" DM=\"1\"") + button("Tue", "DC=\"68\" DN=\"GMPlugInAirDoctorAvailabilityDOW\" DM=\"2\"")
						+ button("From", "DC=\"68\" DN=\"GMPlugInAirDoctorAvailabilityTime\" DM=\"1\"") + button("To", "DC=\"68\" DN=\"GMPlugInAirDoctorAvailabilityTime\" DM=\"0\"")
						+ button("Remove", "DC=\"68\" DN=\"" + list + "\" DM=\"0\"") + "</A></P>"
						+ button("Add", "DC=\"68\" DN=\"" + list + "\" DM=\"1\"") + button("Save", "DC=\"68\" DN=\"" + list + "\" DM=\"3\"")
						+ button("Home", "DC=\"9\" DL=\"1\"")),
				DOCTORS + settings("DAY_OF_WEEK_TITLES", "Mon;Tue;Wed;Thu;Fri;Sat;Sun") + "<_m1 _A=\"!AirDrMessages-1\" _12=\"Saved\"/>"
						+ "<_m2 _A=\"!AirDrMessages-2\" _12=\"Times overlap\"/>");
		AppRun.tap(app.get(), "Levi clinic");
		// the published opening times, as patients see them, and as the doctor edits them
		assertEquals("[Mon - Sun, 12:00 AM - 11:59 PM, 12:00 AM, 11:59 PM, Mon, Tue, From, To, Remove, Add, Save, Home]", texts(app).toString());
		// Removes the published all-week range first, so the range added next is the only one
		// saved.
		AppRun.tap(app.get(), "Remove");
		AppRun.tap(app.get(), "Add");
		AppRun.tap(app.get(), "Mon");
		AppRun.tap(app.get(), "Save");
		// a new range ends where it starts
		assertEquals("Times overlap", message(app));
		AppRun.tap(app.get(), "OK");
		pick(app, "From", 9);
		pick(app, "To", 17);
		AppRun.tap(app.get(), "Tue");
		AppRun.tap(app.get(), "Save");
		assertEquals("Saved", message(app));
		// Worked: Mon and Tue carry DM 1 and 2, and the picks are 9 and 17 with minute 0, which
		// gives the stored token 1,2=9:00-17:00.
		assertEquals("1,2=9:00-17:00", mServer.services.availability.get("clinic1"));
		AppRun.tap(app.get(), "OK");
		AppRun.tap(app.get(), "Home");
		AppRun.tap(app.get(), "Levi clinic");
		// Only the first four texts are checked: the chosen days come back as one text, Mon, Tue,
		// followed by the range and its two ends.
		assertEquals("[Mon, Tue, 9:00 AM - 5:00 PM, 9:00 AM, 5:00 PM]", texts(app).subList(0, 4).toString());
	}
}
