/*
 * End-to-end checks of the start against the stub server. Each test sets up the server (or leaves
 * it out), starts MagazineActivity through AppRun, and compares the shown texts, joined by "|" in
 * view-tree order. Some tests also check the server's request log for the expected status codes.
 * The report rule adds the screen and the requests to any failure, and stopServer shuts the server
 * down after each test.
 */
package com.cybetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.android.controller.ActivityController;
import stubserver.ServicesServer;

/** The start: MagazineActivity with the real GaiaApp against the replacement services server. */
@RunWith(RobolectricTestRunner.class)
// the app's process starts when the activity is built, after the server is up, as on a device
@LazyApplication(LazyLoad.ON)
public class StartTest {
	/**
	 * Log entries have the form "GET <PUBLISHED>/template.zip 200".
	 */
	private static final String PUBLISHED = ServicesServer.PUBLISHED;

	/**
	 * A fresh folder for each test, removed afterwards.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public TestRule mReport = AppRun.report();
	private ServicesServer mServer;

	@After
	public void stopServer() {
		// Null in tests that never start the server.
		if (mServer != null) {
			mServer.stop();
		}
	}

	/**
	 * Reads the published site's files so that tests can write changed copies of them.
	 */
	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(AppRun.SITE, name).toPath()), StandardCharsets.UTF_8);
	}

	private static String screenTexts(ActivityController<MagazineActivity> app) {
		return String.join("|", AppRun.texts(app.get().getWindow().getDecorView()));
	}

	@Test
	public void firstPageComesFromTheServer() throws Exception {
		mServer = AppRun.startServer(AppRun.SITE);
		ActivityController<MagazineActivity> app = AppRun.start(new Intent(Intent.ACTION_MAIN));
		assertEquals("Hello from the local server|Open page 2", screenTexts(app));
		// containsAll ignores order and other requests; the full log is the failure message.
		assertTrue(mServer.requests.toString(), mServer.requests.containsAll(Arrays.asList(
				"GET " + PUBLISHED + "/template.zip 200", "GET " + PUBLISHED + "/control.zip 200")));
	}

	@Test
	public void buttonOpensPageTwoAndBackReturns() throws Exception {
		mServer = AppRun.startServer(AppRun.SITE);
		ActivityController<MagazineActivity> app = AppRun.start(new Intent(Intent.ACTION_MAIN));
		// tap waits until the shown texts change, so the assertion sees the new page.
		AppRun.tap(app.get(), "Open page 2");
		assertEquals("This is page 2|Back", screenTexts(app));
		AppRun.tap(app.get(), "Back");
		assertEquals("Hello from the local server|Open page 2", screenTexts(app));
	}

	@Test
	public void errorTemplateWithoutServer() {
		// With no server started, the download fails and the app shows its no-connection page.
		ActivityController<MagazineActivity> app = AppRun.start(new Intent(Intent.ACTION_MAIN));
		assertEquals("No connection. Please check your network and try again.|Retry", screenTexts(app));
	}

	@Test
	public void stopVersionPageWhenTheTemplateNeedsANewerApp() throws Exception {
		// Adds the attribute by rewriting the start of the Template element, so template.xml must
		// start exactly with that text; otherwise replace changes nothing and the normal page
		// appears.
		String template = read("template.xml").replace("<Template ID=\"demo\"", "<Template StopVersionAndroid=\"5.10\" ID=\"demo\"");
		// site copies control.xml and the picture next to the changed template in the temporary
		// folder.
		mServer = AppRun.startServer(AppRun.site(mFolder.newFolder("site"), template, read("control.xml")));
		ActivityController<MagazineActivity> app = AppRun.start(new Intent(Intent.ACTION_MAIN));
		assertEquals("This version is no longer supported. Please update the app.", screenTexts(app));
	}

	@Test
	public void secondStartOpensTheCachedTemplateAfter304() throws Exception {
		mServer = AppRun.startServer(AppRun.SITE);
		// The first start runs through destroy, so the second start finds what the first one
		// downloaded.
		AppRun.start(new Intent(Intent.ACTION_MAIN)).pause().stop().destroy();
		// Cleared so that only the second start's requests are checked; 304 is the server's
		// not-modified answer.
		mServer.requests.clear();
		ActivityController<MagazineActivity> app = AppRun.start(new Intent(Intent.ACTION_MAIN));
		assertEquals("Hello from the local server|Open page 2", screenTexts(app));
		assertTrue(mServer.requests.toString(), mServer.requests.containsAll(Arrays.asList(
				"GET " + PUBLISHED + "/template.zip 304", "GET " + PUBLISHED + "/control.zip 304")));
	}
}
