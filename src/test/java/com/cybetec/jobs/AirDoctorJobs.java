/*
 * Base for the clinic-booking job tests. It supplies shared template data for two doctors and
 * their offerings, and adds a location service and message pages to every template a test starts.
 * Its helpers read the shown message, build settings records, append portal accounts, pick from a
 * dialog and give the device a location. Subclasses call start with their own pages and data.
 * message reads the pages that start appends, and locate must run after start because it works on
 * the running activity and the service that activity starts.
 */
package com.cybetec.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.services.location.LocationService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Clinic-booking jobs: the template's doctors and clinics, and the device's part in them. One job
 * family a class, as the clinic-booking managers are static singletons.
 */
public abstract class AirDoctorJobs extends PluginJobs {
	/**
	 * Dollars, specialties, languages, and two dentists (collection dent), open all week: Dr Levi (doc1,
	 * e-mail and phone) with a clinic, rated 5, and Dr Katz (doc2) with home visits 2.2 km away, rated 2.
	 */
	protected static final String DOCTORS = "<_cur _A=\"!Currencies\"/><_usd _A=\"usd\" _P=\"cur\" _3=\"Dollar\" _33=\"USD\" _4=\"$\" _8=\"\u00A40\" _20=\"1\"/><_s0 _A=\"!Specialties\"/><_s2 _A=\"!Specialties-2\" _P=\"s0\" _C=\"dent\" _3=\"Child tooth care\"/>"
			+ "<_s1 _A=\"!Specialties-1\" _P=\"s0\" _C=\"fam\" _3=\"Family doctor\"/><_s16 _A=\"!Specialties-16\" _P=\"s0\" _C=\"gen\" _3=\"General practice\"/>"
			+ "<_d1 _A=\"doc1\" _C=\"dent\" _3=\"Dr Levi\" _4=\"Tel Aviv\" _10=\"EN\" _8=\"levi@clinic.example\" _18=\"035550000\"/><_d2 _A=\"doc2\" _C=\"dent\" _3=\"Dr Katz\" _4=\"Haifa\" _10=\"HE\"/>"
			+ "<_c1 _A=\"clinic1\" _P=\"d1\" _C=\"c\" _3=\"Levi clinic\" _21=\"100\" _30=\"32.08,34.78\" _1=\"1-7=0:00-23:59\"/>"
			+ "<_h2 _A=\"home2\" _P=\"d2\" _C=\"h\" _3=\"Katz home visits\" _21=\"300\" _30=\"32.1,34.78\" _1=\"1-7=0:00-23:59\"/>"
			+ "<_r1 _A=\"review1\" _P=\"d1\" _C=\"r\" _8=\"5\"/><_r2 _A=\"review2\" _P=\"d2\" _C=\"r\" _8=\"2\"/>"
			+ "<_l0 _A=\"!Language\"/><_l1 _A=\"!Language-1\" _P=\"l0\" _3=\"English\" _18=\"EN\"/><_l2 _A=\"!Language-2\" _P=\"l0\" _3=\"Hebrew\" _18=\"HE\"/>";

	/** The template starts the location service and shows its messages on pages 8 (OK) and 9 (OK, Cancel); tag 12 (search hits, messages) is HTML. */
	@Override
	protected String head() {
		// Two plain string replacements on the shared HEAD: one adds the template attributes, the
		// other puts a tag list in front of the pages; each acts only where its marker text
		// occurs.
		return HEAD.replace("<Template ", "<Template LocationService=\"1\" MessageOKPage=\"8\" MessageOKCancelPage=\"9\" ").replace("<Pages>", "<Tags><Tag TagID=\"12\" Type=\"5\"/></Tags><Pages>");
	}

	/** Starts the app on the pages and the message pages. */
	@Override
	protected ActivityController<MagazineActivity> start(String pages, String control, String... services) throws Exception {
		// Pages 8 and 9 go after the test's pages: page 8 lays out the text and then OK, page 9
		// the text, Cancel and then OK, which is the order message relies on.
		return super.start(pages + AccountSite.page(8, 2, "<A DT=\"12\" OS=\"1\"/>" + button("OK", "DC=\"10\""))
				+ AccountSite.page(9, 2, "<A DT=\"12\" OS=\"1\"/>" + button("Cancel", "DC=\"10\"") + button("OK", "DC=\"66\"")), control, services);
	}

	/** The text of the shown message page (page 8 or 9): the text above its buttons. */
	protected static String message(ActivityController<MagazineActivity> app) {
		List<String> texts = texts(app);
		if (!texts.contains("OK")) {
			throw new AssertionError("no message on screen");
		}
		// Worked: on page 8 the texts end with the message and OK, so the message is one before
		// OK; on page 9 they end with the message, Cancel and OK, so it is two before. indexOf
		// takes the first OK on screen.
		return texts.get(texts.indexOf("OK") - (texts.contains("Cancel") ? 2 : 1));
	}

	/** A page that takes the article it is opened with (a type-0 page keeps its first one unless duplicated on scroll). */
	protected static String articlePage(int id, String content) {
		// Every type-0 marker in the built page gains DuplicateOnScroll; a page without one comes
		// back unchanged.
		return page(id, content).replace(" Type=\"0\"", " Type=\"0\" DuplicateOnScroll=\"1\"");
	}

	/** The clinic-booking settings (AirDoctorManager reads them from the children of !Strings-6), as name/value pairs. */
	protected static String settings(String... pairs) {
		// Builds a parent record !Strings-6, and each pair becomes a child of it, so the manager
		// finds each setting under that parent.
		StringBuilder xml = new StringBuilder("<_set _A=\"!Strings-6\"/>");
		// Steps by two, so the pairs must come in an even count; an odd count reads past the array
		// at pairs[i + 1]. Children are named by the pair's first index: settings("A", "1", "B",
		// "2") gives _set0 and _set2, both with parent set.
		for (int i = 0; i < pairs.length; i += 2) {
			xml.append("<_set").append(i).append(" _P=\"set\" _3=\"").append(pairs[i]).append("\" _1=\"").append(pairs[i + 1]).append("\"/>");
		}
		return xml.toString();
	}

	/** Adds an account to the portal's accounts (a line of accounts.txt). */
	protected void account(String line) throws Exception {
		// Only APPEND is given, so accounts.txt must already exist in the site folder; each call
		// adds one line ending in a newline.
		Files.write(new File(mFolder.getRoot(), "site/accounts.txt").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	/** Taps the item {@code text} of the shown list dialog (a picker of the app's own). */
	protected static void choose(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Clicks every text view in the dialog whose text equals the item, not only the first one.
		for (TextView view : FormJobsTest.views(dialog.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
			if (view.getText().toString().equals(text)) {
				view.performClick();
			}
		}
		// Returns only once the dialog has closed.
		AppRun.run(() -> !dialog.isShowing());
	}

	/**
	 * The device's part in the template's location service: the user grants the location
	 * permission the app asks for, the system starts the service the app then starts, and the
	 * network provider knows where the device is.
	 */
	protected static void locate(ActivityController<MagazineActivity> app) {
		Application application = app.get().getApplication();
		String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
		// The permission is granted on the shadow before the app hears of it, so any check the app
		// makes in the callback finds it granted.
		shadowOf(application).grantPermissions(permissions);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		// The fix is at clinic1's coordinates in DOCTORS, so that clinic is at the device. home2
		// is 0.02 degrees of latitude further north, about 2.2 km away (0.02 × about 111 km per
		// degree).
		location.setLatitude(32.08);
		location.setLongitude(34.78);
		location.setTime(System.currentTimeMillis());
		shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(location);
		// Replays the answer to the app's permission request; the app's handling of it starts the
		// location service whose intent is captured next.
		app.get().onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent start = AppRun.startedService(LocationService.class);
		// Robolectric only records started services, so the test builds the service from the
		// captured intent and runs its create and start command itself.
		Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
		// Waits until the service has published a location, so later pages find one.
		AppRun.run(() -> LocationService.getCurrentLocation() != null);
	}
}
