/*
 * Builds a test site from template XML and data XML, serves it from a ServicesServer and launches
 * MagazineActivity against it. template places the caller's pages after the three message-box
 * pages, and control places the caller's items after the message texts. start writes both, then
 * waits until the app's status POST has been answered with 200. tap, shows and settle poll the
 * screen by alternating main-looper time with short real sleeps through step, each giving up after
 * 10 s. After every test, stopServer stops the server and endProcess clears the Portal and Billing
 * singletons.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.billing.Billing;
import com.cybetec.services.portal.Portal;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubserver.PortalActions;
import stubserver.ServicesServer;

/**
 * The site the edition, portal, favourite, search, reader and Facebook jobs run on: the test's pages
 * after the message boxes (OK page 90, OK/Cancel page 91, flash page 92 showing tag 12 of the
 * message data), and the test's data items after the message texts. Their test classes extend it
 * for the site's folder, the server and the end of the app's process after each test.
 */
@RunWith(RobolectricTestRunner.class)
abstract class AccountSite {
	/** The message texts the jobs' boxes show, by message id. */
	private static final String[][] MESSAGES = {
		{"!M1024", "Wrong user name or password"}, {"!M1058", "User exists"}, {"!M1020", "Passwords differ"},
		{"!M1036", "Log out?"}, {"!M1034", "Added to favorites"}, {"!M1035", "Removed from favorites"},
		{"!M1064", "Remove favorite?"}, {"!M1012", "Nothing found"}, {"!M1014", "Sent"}, {"!M1062", "Old password wrong"},
		{"!M1033", "Purchase failed"}};

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public TestRule mReport = AppRun.report();
	/**
	 * A one-element array, so the static start methods can hand the started server back through a
	 * parameter and stopServer can find it; it stays null when no server was started.
	 */
	final ServicesServer[] mServer = new ServicesServer[1];

	@After
	public void stopServer() throws Exception {
		// When a test fails before starting a server, stopping is skipped but the process state is
		// still cleared.
		if (mServer[0] != null) {
			mServer[0].stop();
		}
		endProcess();
	}

	/**
	 * rootAttributes goes in the Template element ahead of ID, and pages 90, 91 and 92 are always
	 * there to match MessageOKPage, MessageOKCancelPage and MessageFlashPage. On page 91, Yes runs
	 * command 66 and No runs command 10; every button uses link -1.
	 */
	static String template(String rootAttributes, String pages) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<Template " + rootAttributes + " ID=\"demo\" Name=\"Demo\" DisablePaging=\"3\" SmallPictureSize=\"0\" MessageOKPage=\"90\" MessageOKCancelPage=\"91\" MessageFlashPage=\"92\">"
				+ "<Styles><Style StyleID=\"1\" Name=\"Body\" Size=\"16\" Color=\"000000\"/></Styles>"
				+ "<Tags><Tag TagID=\"2\" Name=\"Body\" Type=\"0\"/><Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/><Tag TagID=\"12\" Name=\"Message\" Type=\"0\"/></Tags><Pages>"
				+ page(90, 2, "<A DT=\"12\" OS=\"1\"/>" + button(10, -1, "OK"))
				+ page(91, 2, "<A DT=\"12\" OS=\"1\"/>" + button(66, -1, "Yes") + button(10, -1, "No"))
				+ page(92, 2, "<A DT=\"12\" OS=\"1\"/>" + button(10, -1, "OK"))
				+ pages + "</Pages></Template>";
	}

	/** A page holding {@code articles} in one panel; type 0 is a magazine page, 2 a dialog. */
	static String page(int id, int type, String articles) {
		// Only page 1 gets PageNumber="1", and only type 2 gets the sizing attributes. For
		// example, page(90, 2, a) gives <Page ID="90" Type="2" Width="80" WidthType="1"
		// Height="50" HeightType="1" Background="FFFFFF"><P LI="8;8;8;8">a</P></Page>.
		return "<Page ID=\"" + id + "\" Type=\"" + type + "\"" + (id == 1 ? " PageNumber=\"1\"" : "") + (type == 2 ? " Width=\"80\" WidthType=\"1\" Height=\"50\" HeightType=\"1\"" : "")
				+ " Background=\"FFFFFF\"><P LI=\"8;8;8;8\">" + articles + "</P></Page>";
	}

	/** A button running command {@code command} with link {@code link}. */
	static String button(int command, int link, String text) {
		// The text is placed in DS unescaped, so it must contain no double quote or other XML
		// special character if the template is to stay well formed.
		return "<A DA=\"2\" DC=\"" + command + "\" DL=\"" + link + "\" DS=\"" + text + "\" OS=\"1\" TR=\"0\" LH=\"40\" TA=\"4\" BC=\"DDDDDD\" BA=\"255\"/>";
	}

	/** An edit field for the user field {@code name}. */
	static String field(String name) {
		// For example, field("Email") gives DS="$Email$".
		return "<A DS=\"$" + name + "$\" OS=\"1\" TR=\"0\" LH=\"40\"/>";
	}

	static String control(String items) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Data>");
		for (int i = 0; i < MESSAGES.length; i++) {
			// Message i becomes element _m<i>, with its id in _A and its text in _12; for example,
			// the first is <_m0 _A="!M1024" _12="Wrong user name or password"/>.
			xml.append("<_m").append(i).append(" _A=\"").append(MESSAGES[i][0]).append("\" _12=\"").append(MESSAGES[i][1]).append("\"/>");
		}
		return xml.append(items).append("</Data>").toString();
	}

	/**
	 * Drops the portal's and the billing's state, as the end of the app's process does (the test JVM
	 * keeps static fields from test to test), so the next test's app starts logged out and unpaid.
	 */
	static void endProcess() throws Exception {
		for (Class<?> type : new Class<?>[] {Portal.class, Billing.class}) {
			// getDeclaredField throws NoSuchFieldException if either class lacks a field named
			// sInstance, which fails the teardown.
			Field instance = type.getDeclaredField("sInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** Writes the site, starts the server on it and the app against it. */
	static ActivityController<MagazineActivity> start(ServicesServer[] server, File dir, String pages, String items) throws Exception {
		return start(server, dir, "", pages, items);
	}

	/** Writes the site with extra template attributes, starts the server on it and the app against it. */
	static ActivityController<MagazineActivity> start(ServicesServer[] server, File dir, String rootAttributes, String pages, String items) throws Exception {
		// The server goes into server[0] before the app starts, because the wait below reads it
		// from there.
		server[0] = AppRun.startServer(AppRun.site(dir, template(rootAttributes, pages), control(items)));
		ActivityController<MagazineActivity> app = AppRun.start(new Intent(Intent.ACTION_MAIN));
		// Blocks until the server's request log holds the status POST with a 200 answer, so the
		// app has reached the portal before the test goes on.
		AppRun.run(() -> server[0].requests.contains("POST " + PortalActions.STATUS + " 200"));
		return app;
	}

	/**
	 * Taps the text as a finger does in the topmost window showing it (waiting up to 10 s for it to
	 * be shown), after letting the main looper run 2.5 s and the app's background tasks end, then
	 * lets 500 ms pass and the tasks that the tap started (a page build) end.
	 */
	static void tap(Activity activity, String text) {
		// The 10 s deadline starts before the warm-up, so the 25 steps (2.5 s of looper time and
		// at least 0.5 s of real time) and the settling count against it.
		long end = System.currentTimeMillis() + 10000;
		for (int i = 0; i < 25; i++) {
			step();
		}
		settle(end);
		do {
			List<View> windows = AppRun.windows(activity);
			// Windows are walked from last to first, so a dialog over the page wins when both show
			// the text.
			for (int w = windows.size() - 1; w >= 0; w--) {
				View window = windows.get(w);
				View target = AppRun.findText(window, text);
				if (target != null) {
					// The supplier lets press find the target again by its text.
					AppRun.press(window, target, () -> AppRun.findText(window, text));
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
					// Settling after the tap gets a fresh 10 s deadline of its own.
					settle(System.currentTimeMillis() + 10000);
					step();
					return;
				}
			}
		} while (step() && System.currentTimeMillis() < end);
		// Reached when step is interrupted or the deadline passes; the message lists the texts
		// shown at that moment.
		throw new AssertionError("no \"" + text + "\" on screen: " + AppRun.screen(activity));
	}

	/** Asserts the shown texts become {@code expected} within 10 s. */
	static void shows(Activity activity, String expected) {
		long end = System.currentTimeMillis() + 10000;
		// The loop ends on a match, an interrupted step or the deadline, and the assert then
		// reports the last screen in every case.
		while (!AppRun.screen(activity).equals(expected) && step() && System.currentTimeMillis() < end) {
		}
		assertEquals(expected, AppRun.screen(activity));
	}

	/** Lets the main looper and the app's threads run until its background tasks end, at most until {@code end}. */
	private static void settle(long end) {
		while (!AppRun.settled() && step() && System.currentTimeMillis() < end) {
		}
	}

	/** Lets 100 ms pass on the main looper and 20 ms of real time for the app's threads. */
	private static boolean step() {
		// idleFor advances Robolectric's main-looper clock; the real sleep gives the app's own
		// threads time to run. An interrupt returns false so callers stop polling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	/** Types the values into the shown edit fields, in their order on screen; returns the last field typed in. */
	static EditText enter(Activity activity, String... values) {
		List<EditText> fields = new ArrayList<EditText>();
		edits(activity.getWindow().getDecorView(), fields);
		for (int i = 0; i < values.length; i++) {
			// Values fill the fields in tree order; more values than shown fields throws
			// IndexOutOfBoundsException, and with no values the get(-1) below throws.
			fields.get(i).setText(values[i]);
		}
		return fields.get(values.length - 1);
	}

	private static void edits(View view, List<EditText> fields) {
		// Fields that are not shown are skipped, so hidden pages do not shift the order.
		if (view instanceof EditText && view.isShown()) {
			fields.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				edits(((ViewGroup) view).getChildAt(i), fields);
			}
		}
	}
}
