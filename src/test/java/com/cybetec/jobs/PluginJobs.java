/*
 * Base for the plugin job tests. It builds a template and control data from XML fragments and
 * writes them into a temporary site folder, together with an account file and services JSON files.
 * It then starts the replacement services server on that folder and launches the activity under
 * Robolectric. Tests compose pages with page and button, drive the app with type, command and
 * AppRun taps, and read the visible texts with texts. count and loggedIn read the server's request
 * log. start can run only once per test, because newFolder("site") fails when that folder already
 * exists, and mServer holds only the last server started.
 */
package com.cybetec.jobs;

import android.content.Intent;
import android.widget.EditText;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.services.portal.Portal;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.robolectric.android.controller.ActivityController;
import stubserver.ServicesServer;

/**
 * Plugin jobs a template offers, run through the app against the replacement services host. Each
 * job has its own test class (a JVM each): the app keeps its managers in static singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginJobs {
	/**
	 * Holds the root element and one style; start appends the pages and closes Pages and Template,
	 * so an override of head() must end inside an open Pages element.
	 */
	protected static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Template ID=\"demo\" DisablePaging=\"3\" SmallPictureSize=\"0\">"
			+ "<Styles><Style StyleID=\"1\" Size=\"16\" Color=\"000000\"/></Styles><Pages>";
	protected static final String USERS = "[{\"username\":\"ann\",\"password\":\"pw\",\"subscriberId\":\"501\"}]";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public TestRule mReport = AppRun.report();
	protected ServicesServer mServer;

	@After
	public void stopServer() {
		// mServer is still null when a test fails before start reaches the server.
		if (mServer != null) {
			mServer.stop();
		}
	}

	/** Starts the app on a template of the given pages, with control data, the portal account ann (subscriber 501) and services/ files (name, JSON pairs). */
	protected ActivityController<MagazineActivity> start(String pages, String control, String... services) throws Exception {
		File site = AppRun.site(mFolder.newFolder("site"), head() + pages + "</Pages></Template>",
				"<?xml version=\"1.0\" encoding=\"utf-8\"?><Data>" + control + "</Data>");
		Files.write(new File(site, "accounts.txt").toPath(), "ann pw SubscriberID=501\n".getBytes(StandardCharsets.UTF_8));
		new File(site, "services").mkdirs();
		// services are name/content pairs, so the array needs an even length; an odd one throws on
		// the last name. For example, ("channels", "[...]") writes services/channels.json.
		for (int i = 0; i < services.length; i += 2) {
			Files.write(new File(site, "services/" + services[i] + ".json").toPath(), services[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		mServer = AppRun.startServer(site);
		return AppRun.start(new Intent(Intent.ACTION_MAIN));
	}

	/** The template's start, up to its pages. */
	protected String head() {
		return HEAD;
	}

	protected static String page(int id, String content) {
		// Only page 1 gets a PageNumber attribute, and every page wraps its content in a single P
		// element.
		return "<Page ID=\"" + id + "\" Type=\"0\"" + (id == 1 ? " PageNumber=\"1\"" : "") + " Background=\"FFFFFF\"><P LI=\"8;8;8;8\">" + content + "</P></Page>";
	}

	protected static String button(String text, String attributes) {
		// The text goes unescaped into DS, so it must not contain a double quote; the caller's
		// attributes follow the fixed ones.
		return "<A DA=\"2\" DS=\"" + text + "\" OS=\"1\" TR=\"0\" LH=\"40\" TA=\"4\" " + attributes + "/>";
	}

	protected static List<String> texts(ActivityController<MagazineActivity> app) {
		return AppRun.texts(app.get().getWindow().getDecorView());
	}

	/** Delivers a command URL to the running app as its links do, and runs until {@code done}. */
	protected static void command(ActivityController<MagazineActivity> app, String url, BooleanSupplier done) {
		// The URL travels as the EXTRA_COMMAND extra of a new intent delivered to the running
		// activity.
		app.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(MagazineActivity.EXTRA_COMMAND, url));
		AppRun.run(done);
	}

	/** True once the portal has answered a login made after the insurance check, and the app holds the subscriber. */
	protected boolean loggedIn() {
		// Scans under the list's monitor, the same lock that count takes.
		synchronized (mServer.requests) {
			int insurances = mServer.requests.indexOf("POST /airdoctor/insurances 200");
			// Only a status answer logged at or after the first insurance POST counts. For
			// example, [status, insurances] gives false and [insurances, status] gives true.
			if (insurances < 0 || !mServer.requests.subList(insurances, mServer.requests.size()).contains("POST /gaia-portal/endpoint/status.php 200")) {
				return false;
			}
		}
		// Both the server side and the app side must agree: the portal singleton must now hold
		// subscriber 501.
		return "501".equals(Portal.getInstance().getSubscriberId());
	}

	/**
	 * Counts exact matches of a logged line such as "POST /gaia-portal/endpoint/status.php 200";
	 * the same request with another status code is a different string and is not counted.
	 */
	protected int count(String request) {
		synchronized (mServer.requests) {
			return (int) mServer.requests.stream().filter(request::equals).count();
		}
	}

	/** Types into the index-th shown editable field as a user does: focus, text, then focus leaves it. */
	protected static void type(ActivityController<MagazineActivity> app, int index, String text) {
		// FormJobsTest.views collects EditTexts in view-tree order, so index 0 is the first field
		// found; an index past the last field throws.
		EditText e = FormJobsTest.views(app.get().getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(index);
		e.requestFocus();
		e.setText(text);
		// Focus leaving after setText completes the user's sequence, so anything bound to focus
		// loss also runs.
		e.clearFocus();
		// The condition holds at once, so AppRun.run returns after its first check.
		AppRun.run(() -> true);
	}
}
