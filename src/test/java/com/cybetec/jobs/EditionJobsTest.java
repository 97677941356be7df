/*
 * Tests purchases and editions through AccountSite's site folder and server. It covers buying a
 * protected story, refresh commands, reloading after the app returns from the background,
 * downloading, opening and deleting editions, and template links. republish rewrites control.xml
 * so the server serves new data while the template stays. field reads private fields by
 * reflection, so a test can wait on NewManager's refresh flag and run its release timer's task at
 * once.
 */
package com.cybetec.jobs;

import android.content.Intent;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.NewManager;
import com.cybetec.billing.Billing;
import com.cybetec.billing.utils.IabHelper;
import com.cybetec.billing.utils.Purchase;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Purchases and editions through the template. */
public class EditionJobsTest extends AccountSite {
	@Test
	public void buyStaysUnpaidWithoutTheStoreAndUnlocksTheStoryOnceOwned() throws Exception {
		File site = mFolder.newFolder("site");
		// Lists product p1 with the store id Test.Item in the premium collection.
		Files.write(new File(site, "products.txt").toPath(), "p1 Test.Item 3 Collection=premium\n".getBytes(StandardCharsets.UTF_8));
		// The Security attribute protects premium content; the story carries SKU p1 and collection
		// premium, so its text stays hidden until it is owned.
		ActivityController<MagazineActivity> app = AccountSite.start(mServer, site, "Security=\"premium/2\"",
				AccountSite.page(1, 0, "<A ID=\"book\" DT=\"3\" OS=\"1\"/><A ID=\"book\" DT=\"2\" OS=\"1\"/>"
						+ "<A ID=\"book\" DA=\"2\" DC=\"30\" DS=\"Buy\" OS=\"1\" TR=\"0\" LH=\"40\"/>"),
				"<_5 _A=\"book\" _3=\"Premium story\" _2=\"Secret text\" _18=\"p1\" _C=\"premium\"/>");
		AccountSite.shows(app.get(), "Premium story|Buy");
		// this build has no store key: the tap buys nothing
		AccountSite.tap(app.get(), "Buy");
		AccountSite.shows(app.get(), "Premium story|Buy");

		// a build with a store key; the store holds the item as bought
		IabHelper.setOwned(new Purchase("inapp", "{\"productId\":\"test.item\"}", "sig"));
		Billing.getInstance().init(app.get(), "key");
		AccountSite.tap(app.get(), "Buy");
		AccountSite.shows(app.get(), "Premium story|Secret text|Buy");
	}

	@Test
	public void refreshShowsTheRepublishedData() throws Exception {
		File site = mFolder.newFolder("site");
		ActivityController<MagazineActivity> app = AccountSite.start(mServer, site, AccountSite.page(1, 0,
				"<A ID=\"news\" DT=\"3\" OS=\"1\"/>" + AccountSite.button(19, -1, "Refresh") + AccountSite.button(123, -1, "Quick")),
				"<_1 _A=\"news\" _3=\"Old news\"/>");
		AccountSite.shows(app.get(), "Old news|Refresh|Quick");
		// Only control.xml changes, so only a reload from the server can show the new text; both
		// Refresh and Quick are checked this way.
		republish(site, "New news");
		AccountSite.tap(app.get(), "Refresh");
		AccountSite.shows(app.get(), "New news|Refresh|Quick");
		republish(site, "Newer news");
		AccountSite.tap(app.get(), "Quick");
		AccountSite.shows(app.get(), "Newer news|Refresh|Quick");
	}

	/**
	 * S16: once the template's refresh period has passed, coming back from the home screen reloads
	 * the template and shows the republished data; a template released in the background (its 5
	 * minutes are let pass by running the release timer's task now) is reloaded on any return.
	 */
	@Test
	public void returnAfterTheRefreshPeriodOrAReleaseReloadsTheTemplate() throws Exception {
		File site = mFolder.newFolder("site");
		// BackgroundRefreshTime 1 lets the refresh period pass while the activity is stopped.
		ActivityController<MagazineActivity> app = AccountSite.start(mServer, site, "BackgroundRefreshTime=\"1\"",
				AccountSite.page(1, 0, "<A ID=\"news\" DT=\"3\" OS=\"1\"/>"), "<_1 _A=\"news\" _3=\"Old news\"/>");
		AccountSite.shows(app.get(), "Old news");
		app.pause().stop();
		republish(site, "New news");
		// Waits until NewManager sets mRefreshOnResume; resuming earlier would still show the old
		// news.
		AppRun.run(() -> (Boolean) field(NewManager.getInstance(), NewManager.class, "mRefreshOnResume"));
		// A new MAIN intent followed by restart through resume imitates a return from the home
		// screen.
		app.newIntent(new Intent(Intent.ACTION_MAIN)).restart().start().resume();
		AccountSite.shows(app.get(), "New news");

		app.pause().stop();
		republish(site, "Newer news");
		// Takes the earliest scheduled task from java.util.Timer's private queue through getMin
		// and runs it at once, in place of the five-minute wait. This relies on the JDK's Timer
		// field and method names.
		Timer release = (Timer) field(NewManager.getInstance(), NewManager.class, "mReleaseTimer");
		Object queue = field(release, Timer.class, "queue");
		Method next = queue.getClass().getDeclaredMethod("getMin");
		next.setAccessible(true);
		((TimerTask) next.invoke(queue)).run();
		// The release clears the shown page before the app returns.
		AppRun.run(() -> !AppRun.screen(app.get()).contains("New news"));
		app.restart().start().resume();
		AccountSite.shows(app.get(), "Newer news");
	}

	private static void republish(File site, String news) throws Exception {
		Files.write(new File(site, "control.xml").toPath(), AccountSite.control("<_1 _A=\"news\" _3=\"" + news + "\"/>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A reflection failure becomes an AssertionError that carries the cause, so a renamed field
	 * fails the test clearly.
	 */
	private static Object field(Object owner, Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void downloadOffersOpenAndDeleteThenDeleteOffersDownloadAgain() throws Exception {
		// Filled in with a command number and a label for each edition button.
		String edition = "<A ID=\"ed2\" DA=\"2\" DC=\"%d\" DS=\"%s\" OS=\"1\" TR=\"0\" LH=\"40\"/>";
		ActivityController<MagazineActivity> app = AccountSite.start(mServer, mFolder.newFolder("site"), AccountSite.page(1, 0,
				"<A ID=\"ed2\" DT=\"3\" OS=\"1\"/>" + String.format(edition, 18, "Download") + String.format(edition, 51, "Open")
				+ String.format(edition, 31, "Delete")),
				"<_1 _A=\"ed2\" _3=\"Edition 2\" _11=\"https://services.example/devices/hidabrut/hid/ed2/2/published/template.zip\"/>");
		AccountSite.shows(app.get(), "Edition 2|Download");
		AccountSite.tap(app.get(), "Download");
		AccountSite.shows(app.get(), "Edition 2|Open|Delete");
		AccountSite.tap(app.get(), "Delete");
		AccountSite.shows(app.get(), "Edition 2|Download");
	}

	@Test
	public void openSwitchesTheAppToTheDownloadedEdition() throws Exception {
		File site = mFolder.newFolder("site");
		String edition = "<A ID=\"ed2\" DA=\"2\" DC=\"%d\" DS=\"%s\" OS=\"1\" TR=\"0\" LH=\"40\"/>";
		ActivityController<MagazineActivity> app = AccountSite.start(mServer, site, AccountSite.page(1, 0,
				"<A ID=\"ed2\" DT=\"3\" OS=\"1\"/>" + String.format(edition, 18, "Download") + String.format(edition, 51, "Open")),
				"<_1 _A=\"ed2\" _3=\"Edition 2\" _11=\"https://services.example/devices/hidabrut/hid/ed2/2/published/template.zip\"/>");
		// the server publishes edition 2 by now
		AppRun.site(site, AccountSite.template("", AccountSite.page(1, 0, "<A ID=\"cover\" DT=\"3\" OS=\"1\"/>")),
				AccountSite.control("<_1 _A=\"cover\" _3=\"Edition 2 cover\"/>"));
		AccountSite.tap(app.get(), "Download");
		AccountSite.shows(app.get(), "Edition 2|Open");
		// the app opens what it downloaded, not what the server publishes now
		Files.write(new File(site, "control.xml").toPath(), AccountSite.control("<_1 _A=\"cover\" _3=\"Republished\"/>").getBytes(StandardCharsets.UTF_8));
		AccountSite.tap(app.get(), "Open");
		AccountSite.shows(app.get(), "Edition 2 cover");
	}

	@Test
	public void templateLinkOpensThatTemplateFromTheServer() throws Exception {
		File site = mFolder.newFolder("site");
		String link = "cybetec://services.example/devices/hidabrut/hid/ed3/3/published/template.zip";
		ActivityController<MagazineActivity> app = AccountSite.start(mServer, site, AccountSite.page(1, 0, "<A DS=\"Home\" OS=\"1\"/>"
				+ "<A DA=\"2\" DC=\"52\" DS=\"" + link + "\" OS=\"1\" TR=\"0\" LH=\"40\"/>"), "");
		// The linked template is published before the tap, so opening it has something to fetch.
		AppRun.site(site, AccountSite.template("", AccountSite.page(1, 0, "<A ID=\"cover\" DT=\"3\" OS=\"1\"/>")),
				AccountSite.control("<_1 _A=\"cover\" _3=\"Edition 3 cover\"/>"));
		// the link lies under "Home"
		android.view.View screen = app.get().getWindow().getDecorView();
		int[] at = new int[2];
		NavigationJobsTest.find(screen, "Home").getLocationInWindow(at);
		AppRun.run(AppRun::settled);
		// Tapping 50 pixels below Home's top lands on the link article, which lies under it.
		NavigationJobsTest.tapAt(screen, at[0] + 20, at[1] + 50);
		AccountSite.shows(app.get(), "Edition 3 cover");
		// The server's log shows a GET of the linked template's path, so the template was fetched
		// from the server.
		org.junit.Assert.assertTrue(mServer[0].requests.contains("GET /devices/hidabrut/hid/ed3/3/published/template.zip 200"));
	}
}
