/*
 * Checks the two lists that depend on a location. The first test enables LocationService and hands
 * the emulated location manager a fix. It then grants the location permissions and pauses and
 * resumes the activity so that the app starts the service, and runs that service by hand; the page
 * then lists the places within 5000 m, nearest first. The second test measures how far the shown
 * coordinates lie from the stored place, and checks that leaving the page and coming back keeps
 * the same value.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import com.cybetec.AppRun;
import com.cybetec.services.location.LocationService;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Lists that rest on a location: closest articles (D13) from the device's fix, random location (D14). */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest extends OutsideAppsBase {

	/** D13: once location is allowed, the service takes the device's fix and the page lists the places within D metres, nearest first. */
	@Test
	public void closestArticlesFromTheDeviceFix() throws Exception {
		start("LocationService=\"1\"", "", page(1, "<A DS=\"Near you\" OS=\"1\"/><P TG=\"1\"><A ID=\"x\" DD=\"1\" DN=\"GMClosestArticles\""
				+ " DM='{\"C\":\"Places\",\"D\":5000}'><A DT=\"3\" OS=\"1\"/></A></P>"),
				"<_p1 _A=\"p1\" _C=\"Places\" _3=\"Mid\" _30=\"32.09,34.79\"/><_p2 _A=\"p2\" _C=\"Places\" _3=\"Far\" _30=\"32.5,34.9\"/>"
						+ "<_p3 _A=\"p3\" _C=\"Places\" _3=\"Near\" _30=\"32.081,34.781\"/>");
		assertEquals("[Near you]", shown().toString());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(32.08);
		fix.setLongitude(34.78);
		fix.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
		// the user allows location in the system's dialog and comes back to the app
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		mApp.pause().resume();
		Intent service = AppRun.startedService(LocationService.class);
		assertNotNull(service);
		// Robolectric records a started service without running it, so the test builds the service
		// from the recorded intent and delivers one start command.
		Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
		AppRun.run(() -> shown().size() > 1);
		// From the fix at 32.08,34.78, Near lies about 150 m away and Mid about 1.5 km, so both
		// pass the 5000 m limit in that order; Far, about 48 km away, is dropped.
		assertEquals("[Near you, Near, Mid]", shown().toString());
	}

	/** D14: the random-location list shows its article with the place moved at random within 500 m, kept when the page is built again. */
	@Test
	public void randomLocationListBlursThePlace() throws Exception {
		start("", "", page(1, button("Other", "DC=\"9\" DL=\"2\"") + "<P TG=\"1\"><A ID=\"d1\" DD=\"1\" DN=\"GMPlugInRandomLocation\">"
				+ "<A DT=\"3\" OS=\"1\"/><A DT=\"30\" OS=\"1\"/></A></P>") + page(2, button("Back", "DC=\"12\"")),
				"<_d1 _A=\"d1\" _3=\"Clinic\" _30=\"32.08,34.78\"/>");
		AppRun.run(() -> shown().size() == 3);
		// The third shown text is the moved place, written as latitude,longitude and split on the
		// comma.
		String[] place = shown().get(2).split(",");
		float[] metres = new float[1];
		Location.distanceBetween(32.08, 34.78, Double.parseDouble(place[0]), Double.parseDouble(place[1]), metres);
		assertEquals("Clinic", shown().get(1));
		assertTrue(shown().toString(), metres[0] > 0 && metres[0] <= 500);
		List<String> before = shown();
		AppRun.tap(mApp.get(), "Other");
		AppRun.tap(mApp.get(), "Back");
		assertEquals(before, shown());
	}
}
