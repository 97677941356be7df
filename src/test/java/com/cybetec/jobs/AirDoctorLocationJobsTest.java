package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A2: the search's location item, with the location filter on, and its address picker. */
public class AirDoctorLocationJobsTest extends AirDoctorJobs {

	@Test
	public void locationFilterOnShowsItsAddressAndThePickerIsMissing() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<A DS=\"$Radio3$\" DP=\"1\" TR=\"0\" LH=\"40\"><A DS=\"Near an address\" OS=\"1\"/></A>"
				+ button("Next", "DC=\"9\" DL=\"2\"")) + page(2, "<A DS=\"Filter $Radio3$\" OS=\"1\"/><P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInAirDoctorLocation\">"
				+ "<A DT=\"3\" OS=\"1\"/>" + button("Address:", "DC=\"68\" DN=\"GMPlugInAirDoctorLocation\"") + "</A></P>"), "");
		AppRun.tap(app.get(), "Near an address");
		AppRun.tap(app.get(), "Next");
		// the filter is on; its address (Address1) is written only by the place picker, so it is empty
		assertEquals("[Filter 1, Address:]", texts(app).toString());
		shadowOf(app.get()).clearNextStartedActivities();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream was = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			AppRun.tap(app.get(), "Address:");
		} finally {
			System.setErr(was);
		}
		// the tap reaches the place picker, which this build lacks: the app starts nothing and keeps no waiting dialog
		assertTrue(err.toString(), err.toString().contains("no place picker in this build"));
		assertNull(shadowOf(app.get()).getNextStartedActivity());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		assertEquals("[Filter 1, Address:]", texts(app).toString());
	}
}
