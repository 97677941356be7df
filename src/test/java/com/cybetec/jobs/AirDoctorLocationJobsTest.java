/*
 * Checks the point the doctors search measures distances from. A Robolectric shadow stands in for
 * the platform geocoder, so the device's location resolves to whatever address the test puts in
 * its static list. If the page-1 option is left alone, the location item shows that device
 * address. After the option is chosen, the item stays empty until the place picker returns a
 * place. The doctors list for a specialty is then ordered and cut by distance from that place.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.services.location.LocationService;
import com.cybetec.ui.view.ProgressView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A2: the search's location item: the device's address, or with the location filter on, the place the user picks, which the doctors' distances are measured from. */
@Config(shadows = AirDoctorLocationJobsTest.DeviceGeocoder.class)
public class AirDoctorLocationJobsTest extends AirDoctorJobs {
	/** The device's geocoder, which knows the address of every place the test gives it. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static, so the test can set it before the location service asks; it starts empty and
		 * keeps the last list set for any later test in the same run.
		 */
		static List<Address> sAddresses = Collections.emptyList();

		@Implementation
		protected static boolean isPresent() {
			// Makes Geocoder.isPresent() true under the test.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Ignores the coordinates and the result limit: every lookup gets the same list.
			return sAddresses;
		}
	}

	@Test
	public void locationItemShowsTheDeviceAddressOrThePickedPlaceThatDoctorsAreMeasuredFrom() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<A DS=\"$Radio3$\" DP=\"1\" TR=\"0\" LH=\"40\"><A DS=\"Near an address\" OS=\"1\"/></A>"
				+ button("Next", "DC=\"9\" DL=\"2\"")) + page(2, "<A DS=\"Filter $Radio3$\" OS=\"1\"/><P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInAirDoctorLocation\">"
				+ "<A DT=\"3\" OS=\"1\"/>" + button("Address:", "DC=\"68\" DN=\"GMPlugInAirDoctorLocation\"") + "</A></P>"
				+ "<P TG=\"1\"><A ID=\"!Specialties\" DD=\"3\">" + button("", "DT=\"3\" DC=\"9\" DL=\"3\"") + "</A></P>")
				+ articlePage(3, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInAirDoctorDoctors\"><A DT=\"3\" OS=\"1\"/></A></P>"
						+ "<A DA=\"9\" OT=\"5\" DN=\"GMPlugInAirDoctorDistanceSlider\" TR=\"0\" LH=\"40\"/><A DD=\"1\" DN=\"GMPlugInAirDoctorCalcData\"/><A DD=\"1\" DN=\"GMPlugInAirDoctorLanguages\"/><A DD=\"1\" DN=\"GMPlugInRandomLocation\"/>"),
				DOCTORS);
		Address device = new Address(Locale.US);
		device.setAddressLine(0, "1 Rothschild Blvd, Tel Aviv");
		// Set before locate, since the service may look the address up as soon as it has a fix.
		DeviceGeocoder.sAddresses = Collections.singletonList(device);
		locate(app);
		// The address arrives after the location, so this waits for it as well before the page
		// that shows it is opened.
		AppRun.run(() -> LocationService.getCurrentLocationAddress() != null);
		AppRun.tap(app.get(), "Next");
		// the filter is off: the device's address
		assertEquals("[Filter 0, 1 Rothschild Blvd, Tel Aviv, Address:]", texts(app).subList(0, 3).toString());
		// Back returns to page 1 so that the radio choice can be changed; page 2 reads $Radio3$
		// again when it reopens.
		app.get().onBackPressed();
		AppRun.tap(app.get(), "Near an address");
		AppRun.tap(app.get(), "Next");
		// the filter is on and nothing is picked yet
		assertEquals("[Filter 1, Address:]", texts(app).subList(0, 2).toString());
		AppRun.tap(app.get(), "Address:");
		// The address button starts a place-picker activity for a result and shows nothing itself;
		// the shadow keeps that intent so the test can answer it.
		Intent picker = shadowOf(app.get()).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", picker.getAction());
		// the user picks a place 2.2 km north of the device, next to Dr Katz's home visits
		shadowOf(app.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("address", "5 Port Rd, Tel Aviv")
				.putExtra("latitude", 32.1).putExtra("longitude", 34.78));
		// The result carries the place as extras, a text address plus latitude and longitude; the
		// point equals home2's coordinates, so doc2 is at 0 km and clinic1 about 2.2 km away.
		AppRun.run(() -> texts(app).contains("5 Port Rd, Tel Aviv"));
		assertEquals("[Filter 1, 5 Port Rd, Tel Aviv, Address:]", texts(app).subList(0, 3).toString());
		AppRun.tap(app.get(), "Child tooth care");
		AppRun.run(() -> texts(app).contains("Dr Katz"));
		// nearest to the picked place first
		assertEquals("[Dr Katz, Dr Levi]", texts(app).toString());
		// Slides the first ProgressView in the window, the distance slider, to 0.125 of its range.
		FormJobsTest.slide(app.get().getWindow().getDecorView(), FormJobsTest.views(app.get().getWindow().getDecorView(), ProgressView.class, new ArrayList<ProgressView>()).get(0), 0.125f);
		AppRun.run(() -> !texts(app).contains("Dr Levi"));
		// within 2 km of the picked place: Dr Katz stays, Dr Levi's clinic by the device drops out
		assertEquals("[Dr Katz]", texts(app).toString());
	}
}
