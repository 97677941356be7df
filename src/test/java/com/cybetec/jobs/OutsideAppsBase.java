/*
 * Supplies the shared setup for the job tests that reach outside the app. `start` builds a
 * one-style template XML around the caller's pages and appends message pages 90 and 91. It writes
 * that template and the control data into a temporary site folder, points a replacement server at
 * it, and launches `MagazineActivity` on it. `mServer` and `mApp` hold the running pair so that
 * `shown`, `command` and the `@After` hook can use them. `started` drains the activities the app
 * asked to start, so each call sees only new intents.
 */
package com.cybetec.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubserver.ServicesServer;

/**
 * What the map, web, share, ads and push job tests share: a one-style template around the given
 * pages, the app started on it against the replacement server, and the intents it started.
 */
abstract class OutsideAppsBase {
	/**
	 * Holds the site folder that `start` creates; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public TestRule mReport = AppRun.report();
	/**
	 * Set by `start` and read by `stopServer`; it stays null in a test that never calls `start`.
	 */
	ServicesServer mServer;
	/**
	 * Set by `start`; `shown` and `command` dereference it, so they must only be called after
	 * `start`.
	 */
	ActivityController<MagazineActivity> mApp;

	@After
	public void stopServer() {
		// Guards tests that fail or finish before `start` assigned a server.
		if (mServer != null) {
			mServer.stop();
		}
	}

	/** Message boxes: page 90 for OK and flash messages, 91 for confirmations; the texts are control items {@code !M…} (tag 12). */
	private static final String MESSAGE_PAGES = "<Page ID=\"90\" Type=\"2\" Width=\"240\" Height=\"200\" Background=\"FFFFFF\"><P>"
			+ "<A DT=\"12\" OS=\"1\"/>" + button("OK", "DC=\"10\"") + "</P></Page><Page ID=\"91\" Type=\"2\" Width=\"240\" Height=\"200\""
			+ " Background=\"FFFFFF\"><P><A DT=\"12\" OS=\"1\"/>" + button("Yes", "DC=\"66\"") + button("No", "DC=\"10\"") + "</P></Page>";

	/** A page of Type 0 holding {@code body} in its root panel; page 1 is the start page. */
	static String page(int id, String body) {
		// Only page 1 carries `PageNumber="1"`, which marks it as the start page; `page(2, body)`
		// yields a page without it.
		return "<Page ID=\"" + id + "\" Type=\"0\"" + (id == 1 ? " PageNumber=\"1\"" : "")
				+ " Background=\"FFFFFF\"><P LI=\"8;8;8;8\">" + body + "</P></Page>";
	}

	/** A button showing {@code text}; {@code attrs} gives its command (DC), link (DL), article (ID)... */
	static String button(String text, String attrs) {
		// `text` and `attrs` are pasted in verbatim, so they must not hold quotes or markup
		// characters or the template stops being well-formed XML.
		return "<A DA=\"2\" DS=\"" + text + "\" OS=\"1\" TR=\"0\" LH=\"40\" TA=\"4\" BC=\"DDDDDD\" BA=\"255\" " + attrs + "/>";
	}

	/** Starts the app on a template with {@code attrs} on its root, extra {@code tags} and {@code pages}, and the control items {@code data}. */
	MagazineActivity start(String attrs, String tags, String pages, String data) throws Exception {
		return start(attrs, tags, "", pages, data);
	}

	/** As {@link #start(String, String, String, String)}, with {@code sections} (AdStyles, Interstitials) before the pages. */
	MagazineActivity start(String attrs, String tags, String sections, String pages, String data) throws Exception {
		// The caller's `attrs` follow the fixed root attributes, so they must not repeat any of
		// them, because XML rejects duplicate attributes. `MESSAGE_PAGES` comes after the caller's
		// pages, so callers must not use page IDs 90 or 91.
		String template = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Template ID=\"demo\" Name=\"Demo\" DisablePaging=\"3\""
				+ " SmallPictureSize=\"0\" MessageOKPage=\"90\" MessageOKCancelPage=\"91\" MessageFlashPage=\"90\" " + attrs + "><Styles><Style StyleID=\"1\" Name=\"Body\" Size=\"16\" Color=\"000000\"/>"
				+ "</Styles><Tags><Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/><Tag TagID=\"12\" Name=\"Message\" Type=\"0\"/>" + tags
				+ "</Tags>" + sections + "<Pages>" + pages + MESSAGE_PAGES + "</Pages></Template>";
		String control = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Data>" + data + "</Data>";
		// The server is stored before the app starts, so `@After` still stops it if `AppRun.start`
		// throws.
		mServer = AppRun.startServer(AppRun.site(mFolder.newFolder("site"), template, control));
		mApp = AppRun.start(new Intent(Intent.ACTION_MAIN));
		return mApp.get();
	}

	/** The texts on screen. */
	List<String> shown() {
		return AppRun.texts(mApp.get().getWindow().getDecorView());
	}

	/** Delivers a command URL to the running app as a push or a deep link does, and runs until the screen's texts change (at most 5 s). */
	void command(String url) {
		// The screen is snapshotted before the intent is sent; the wait below compares against
		// this snapshot.
		List<String> before = shown();
		// The deadline is wall-clock time, so the wait ends after 5 s even if the texts never
		// change; `command` itself then returns without failing.
		long end = System.currentTimeMillis() + 5000;
		mApp.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(MagazineActivity.EXTRA_COMMAND, url));
		AppRun.run(() -> !shown().equals(before) || System.currentTimeMillis() > end);
	}

	/** The intents the app started since the last call, oldest first. */
	static List<Intent> started() {
		List<Intent> intents = new ArrayList<Intent>();
		Intent intent;
		// Loops until the shadow hands out null, which empties its queue; the next call therefore
		// sees only later intents.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Inserting at index 0 reverses the order in which the shadow returns the intents.
			intents.add(0, intent);
		}
		return intents;
	}
}
