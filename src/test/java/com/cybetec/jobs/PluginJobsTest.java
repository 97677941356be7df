package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubserver.ServicesServer;

/** Plugin jobs a template offers, run through the app against the replacement services host. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Template ID=\"demo\" DisablePaging=\"3\" SmallPictureSize=\"0\">"
			+ "<Styles><Style StyleID=\"1\" Size=\"16\" Color=\"000000\"/></Styles><Pages>";
	private static final String USERS = "[{\"username\":\"ann\",\"password\":\"pw\",\"subscriberId\":\"501\"}]";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private ServicesServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	/** Starts the app on a template of the given pages, with control data and services/ files (name, JSON pairs). */
	private ActivityController<MagazineActivity> start(String pages, String control, String... services) throws Exception {
		File site = AppRun.site(mFolder.newFolder("site"), HEAD + pages + "</Pages></Template>",
				"<?xml version=\"1.0\" encoding=\"utf-8\"?><Data>" + control + "</Data>");
		new File(site, "services").mkdirs();
		for (int i = 0; i < services.length; i += 2) {
			Files.write(new File(site, "services/" + services[i] + ".json").toPath(), services[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		mServer = AppRun.startServer(site);
		return AppRun.start(new Intent(Intent.ACTION_MAIN));
	}

	private static String page(int id, String content) {
		return "<Page ID=\"" + id + "\" Type=\"0\"" + (id == 1 ? " PageNumber=\"1\"" : "") + " Background=\"FFFFFF\"><P LI=\"8;8;8;8\">" + content + "</P></Page>";
	}

	private static String button(String text, String attributes) {
		return "<A DA=\"2\" DS=\"" + text + "\" OS=\"1\" TR=\"0\" LH=\"40\" TA=\"4\" " + attributes + "/>";
	}

	private static List<String> texts(ActivityController<MagazineActivity> app) {
		return AppRun.texts(app.get().getWindow().getDecorView());
	}

	/** Delivers a command URL to the running app as its links do, and runs until {@code done}. */
	private static void command(ActivityController<MagazineActivity> app, String url, BooleanSupplier done) {
		app.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(MagazineActivity.EXTRA_COMMAND, url));
		AppRun.run(done);
	}

	/** True once the portal has answered a login made after the insurance check. */
	private boolean loggedIn() {
		synchronized (mServer.requests) {
			int insurances = mServer.requests.indexOf("POST /airdoctor/insurances 200");
			return insurances >= 0 && mServer.requests.subList(insurances, mServer.requests.size()).contains("POST /gaia-portal/endpoint/status.php 200");
		}
	}

	private int count(String request) {
		synchronized (mServer.requests) {
			return (int) mServer.requests.stream().filter(request::equals).count();
		}
	}

	@Test
	public void liveTimeMeetingsOfTheLoggedUserAndConfirm() throws Exception {
		long start = System.currentTimeMillis() - 3600000;
		ActivityController<MagazineActivity> app = start(page(1, button("Refresh", "DC=\"68\" DN=\"GMPlugInLiveTimeRecognise\"")
				+ "<A DD=\"1\" DN=\"GMPlugInLiveTimeRecognise\"><A DT=\"10\" OS=\"1\"/><A DT=\"8\" OS=\"1\"/>"
				+ button("Confirm", "DC=\"68\" DN=\"GMPlugInLiveTimeConfirm\"") + "</A>"), "",
				"users", USERS, "livetime", "{\"groups\":[{\"groupId\":7,\"members\":[\"501\"],\"subscribers\":[{\"firstName\":\"Bo\",\"lastName\":\"Li\"}],"
						+ "\"potentialMeetings\":[{\"startTimestamp\":" + start + ",\"distance\":12,\"pending\":1}]}]}");
		assertEquals("[Refresh]", texts(app).toString());
		command(app, "cmd://GMPlugInAirDoctorLogin/ann:pw", () -> loggedIn());
		AppRun.tap(app.get(), "Refresh");
		AppRun.run(() -> texts(app).contains("Bo Li"));
		// the meeting goes on: the server ends it at the asked time, an hour after its start
		assertEquals("[Refresh, Bo Li, 1h 0m, Confirm]", texts(app).toString());
		AppRun.tap(app.get(), "Confirm");
		AppRun.run(() -> !mServer.services.meetings.isEmpty());
		assertEquals("{7_" + start + "=1}", mServer.services.meetings.toString());
		// a stored answer is not sent again
		AppRun.tap(app.get(), "Confirm");
		assertEquals(1, count("GET /livetime/createmeeting 200"));
	}

	@Test
	public void airDoctorLoginListsAppointmentsAndPatientCancels() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, button("My appointments", "DC=\"9\" DL=\"2\""))
				+ page(2, "<A DD=\"1\" DN=\"GMPlugInAirDoctorAppointmentsList\" DM=\"0\"><A DT=\"10\" OS=\"1\"/><A DT=\"26\" OS=\"1\"/>"
						+ button("Cancel", "DC=\"68\" DN=\"GMPlugInAirDoctorAppointmentAction\" DM=\"1\"") + "</A>"),
				"<_D1 _A=\"doc1\" _3=\"Dr Cohen\"/><_C1 _A=\"clinic1\" _3=\"Main clinic\"/>",
				"users", USERS, "airdoctor", "{\"subscribers\":{\"501\":{\"userType\":0},\"601\":{\"userType\":1,\"doctorIds\":[\"doc1\"]}},"
						+ "\"appointments\":[{\"appointmentId\":1,\"patientSubscriberId\":501,\"doctorArticleId\":\"doc1\",\"clinicArticleId\":\"clinic1\","
						+ "\"status\":1,\"ranges\":\"100000000000\"},{\"appointmentId\":2,\"patientSubscriberId\":502,\"doctorArticleId\":\"doc1\",\"status\":1}]}");
		command(app, "cmd://GMPlugInAirDoctorLogin/ann:pw", () -> count("GET /airdoctor/appointments 200") > 0);
		AppRun.tap(app.get(), "My appointments");
		// only the user's own appointment, with its doctor from the template data
		assertEquals("[Dr Cohen, 1, Cancel]", texts(app).toString());
		AppRun.tap(app.get(), "Cancel");
		// a patient's cancel of a request moves it to 4; the list is reloaded from the server
		assertEquals("[Dr Cohen, 4, Cancel]", texts(app).toString());
		assertTrue(mServer.requests.contains("POST /airdoctor/appointment/status 200"));
	}

	@Test
	public void kidsTvOffersFromTheServer() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<A DD=\"1\" DN=\"GMPlugInKidsTV\"><A DT=\"3\" OS=\"1\"/><A DT=\"12\" OS=\"1\"/></A>"), "",
				"kidstv", "{\"offers\":[{\"sku\":\"month\",\"title\":\"Monthly\",\"description\":\"All cartoons\"}]}");
		AppRun.run(() -> texts(app).contains("Monthly"));
		assertEquals("[Monthly, All cartoons]", texts(app).toString());
	}
}
