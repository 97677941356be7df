package com.cybetec.jobs;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubserver.ServicesServer;

/** Favourites through the template: add, toggle and remove, and the favourites list page. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteJobsTest {
	private static final String ITEMS = "<_1 _A=\"s1\" _3=\"Story one\"/><_2 _A=\"s2\" _3=\"Story two\"/>";
	private static final String PAGES = AccountSite.page(1, 0,
			"<A ID=\"s1\" DT=\"3\" OS=\"1\"/><A ID=\"s1\" DA=\"2\" DC=\"56\" DS=\"Add\" OS=\"1\" TR=\"0\" LH=\"40\"/>"
			+ "<A ID=\"s2\" DA=\"2\" DC=\"60\" DS=\"Toggle\" OS=\"1\" TR=\"0\" LH=\"40\"/>" + AccountSite.button(9, 3, "Favorites"))
			+ AccountSite.page(3, 0, "<A DD=\"8\"><A DT=\"3\" OS=\"1\"/><A DA=\"2\" DC=\"57\" DS=\"Remove\" OS=\"1\" TR=\"0\" LH=\"40\"/></A>"
			+ AccountSite.button(12, -1, "Back"));

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public TestRule mReport = AppRun.report();
	private final ServicesServer[] mServer = new ServicesServer[1];

	@After
	public void stopServer() throws Exception {
		if (mServer[0] != null) {
			mServer[0].stop();
		}
		AccountSite.endProcess();
	}

	@Test
	public void addShowsTheItemOnTheFavoritesPage() throws Exception {
		ActivityController<MagazineActivity> app = AccountSite.start(mServer, mFolder.newFolder("site"), PAGES, ITEMS);
		AccountSite.tap(app.get(), "Add");
		AccountSite.shows(app.get(), "Story one|Add|Toggle|Favorites|Added to favorites|OK");
		AccountSite.tap(app.get(), "OK");
		AccountSite.tap(app.get(), "Favorites");
		AccountSite.shows(app.get(), "Story one|Remove|Back");
	}

	@Test
	public void removeFromTheListAsksFirst() throws Exception {
		ActivityController<MagazineActivity> app = AccountSite.start(mServer, mFolder.newFolder("site"), PAGES, ITEMS);
		AccountSite.tap(app.get(), "Add");
		AccountSite.tap(app.get(), "OK");
		AccountSite.tap(app.get(), "Favorites");
		AccountSite.tap(app.get(), "Remove");
		AccountSite.shows(app.get(), "Story one|Remove|Back|Remove favorite?|Yes|No");
		AccountSite.tap(app.get(), "No");
		AccountSite.shows(app.get(), "Story one|Remove|Back");
		AccountSite.tap(app.get(), "Remove");
		AccountSite.tap(app.get(), "Yes");
		AccountSite.shows(app.get(), "Back|Removed from favorites|OK");
	}

	@Test
	public void toggleAddsAtOnceAndRemovesAfterConfirm() throws Exception {
		ActivityController<MagazineActivity> app = AccountSite.start(mServer, mFolder.newFolder("site"), PAGES, ITEMS);
		AccountSite.tap(app.get(), "Toggle");
		AccountSite.shows(app.get(), "Story one|Add|Toggle|Favorites|Added to favorites|OK");
		AccountSite.tap(app.get(), "OK");
		AccountSite.tap(app.get(), "Toggle");
		AccountSite.shows(app.get(), "Story one|Add|Toggle|Favorites|Remove favorite?|Yes|No");
		AccountSite.tap(app.get(), "Yes");
		AccountSite.tap(app.get(), "OK");
		AccountSite.tap(app.get(), "Favorites");
		AccountSite.shows(app.get(), "Back");
	}
}
