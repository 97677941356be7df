/*
 * Checks that the parental gate's Go button opens page 2 only once the typed answer equals the
 * product of the two factors the gate shows.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ParentalGateJobsTest extends PluginJobs {

	@Test
	public void onlyTheRightProductOpensTheGate() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInParentalGate\"><A DT=\"3\" OS=\"1\"/></A></P>"
				+ "<A DS=\"$Number5$\" OS=\"1\" TR=\"0\" LH=\"40\"/>" + button("Go", "DC=\"68\" DN=\"GMPlugInParentalGate\" DM=\"cmd://page-open:2\""))
				+ page(2, "<A DS=\"Inside\" OS=\"1\"/>"), "");
		// Waits until the first shown text reads as "a * b"; until then, the split below would not
		// yield two factors.
		AppRun.run(() -> texts(app).get(0).contains(" * "));
		String[] factors = texts(app).get(0).split(" \\* ");
		int product = Integer.parseInt(factors[0]) * Integer.parseInt(factors[1]);
		// A wrong answer, one more than the product, must leave page 2's text absent.
		type(app, 0, String.valueOf(product + 1));
		AppRun.tap(app.get(), "Go");
		assertTrue(texts(app).toString(), !texts(app).contains("Inside"));
		type(app, 0, String.valueOf(product));
		AppRun.tap(app.get(), "Go");
		assertEquals("[Inside]", texts(app).toString());
	}
}
