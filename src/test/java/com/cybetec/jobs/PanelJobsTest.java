package com.cybetec.jobs;

import static com.cybetec.jobs.NavigationJobsTest.button;
import static com.cybetec.jobs.NavigationJobsTest.onScreen;
import static com.cybetec.jobs.NavigationJobsTest.swipe;
import static com.cybetec.jobs.NavigationJobsTest.page;
import static com.cybetec.jobs.NavigationJobsTest.pass;
import static com.cybetec.jobs.NavigationJobsTest.screen;
import static com.cybetec.jobs.NavigationJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.annotation.GraphicsMode;
import stubserver.ServicesServer;

/** Panel jobs (template-jobs.md 2.2) as a user triggers them. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public TestRule mReport = AppRun.report();
	private ServicesServer mServer;
	private static final String NEWS = "508c75c8507a2ae5223dfd2faeb98122";

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	private ActivityController<MagazineActivity> start(String pages, String data) throws Exception {
		ServicesServer[] server = new ServicesServer[1];
		try {
			return NavigationJobsTest.start(mFolder, server, "DisablePaging=\"3\"", pages, data, null);
		} finally {
			mServer = server[0];
		}
	}

	/** A listed html text whose bullet items wrap: each wrapped line starts a word, indented under its item. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void wrappedListItemsBreakBetweenWords() throws Exception {
		String items = "&lt;ul&gt;&lt;li&gt;one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen"
				+ " sixteen seventeen eighteen nineteen twenty&lt;/li&gt;&lt;li&gt;alpha bravo charlie delta echo foxtrot golf hotel india"
				+ " juliet kilo lima mike november oscar papa quebec romeo&lt;/li&gt;&lt;/ul&gt;";
		mServer = AppRun.startServer(AppRun.site(mFolder.newFolder(), NavigationJobsTest.template("DisablePaging=\"3\"",
				page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", "<P><A DD=\"4\" DN=\"notes\" DT=\"20\" OS=\"1\"/></P>"))
				.replace("</Tags>", "<Tag TagID=\"20\" Name=\"Html\" Type=\"5\"/></Tags>"),
				"<Data><_i _A=\"i\" _C=\"notes~1\" _20=\"" + items + "\"/></Data>"));
		String text = screen(AppRun.start(new android.content.Intent(android.content.Intent.ACTION_MAIN)));
		assertTrue(text, text.substring(text.indexOf("alpha")).contains("\n\t\t"));
		assertFalse(text, java.util.regex.Pattern.compile("\\S\n\t\t").matcher(text).find());
	}

	@Test
	public void buttonsShowHideAndToggleAPanel() throws Exception {
		ActivityController<MagazineActivity> app = start(page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Home")
				+ button("DC=\"13\" DL=\"5\"", "Show") + button("DC=\"14\" DL=\"5\"", "Hide") + button("DC=\"15\" DL=\"5\"", "Switch")
				+ button("DC=\"16\" DL=\"5\"", "Flash")
				+ "<P ID=\"5\" LV=\"0\">" + text("Extra") + "</P>"), "");
		assertEquals("Home|Show|Hide|Switch|Flash", screen(app));
		AppRun.tap(app.get(), "Show");
		assertEquals("Home|Show|Hide|Switch|Flash|Extra", screen(app));
		AppRun.tap(app.get(), "Hide");
		assertEquals("Home|Show|Hide|Switch|Flash", screen(app));
		AppRun.tap(app.get(), "Switch");
		assertEquals("Home|Show|Hide|Switch|Flash|Extra", screen(app));
		AppRun.tap(app.get(), "Switch");
		assertEquals("Home|Show|Hide|Switch|Flash", screen(app));
		AppRun.tap(app.get(), "Flash");
		assertEquals("Home|Show|Hide|Switch|Flash|Extra", screen(app));
		AppRun.run(() -> !screen(app).contains("Extra"));
		assertEquals("Home|Show|Hide|Switch|Flash", screen(app));
	}

	/** A page holding buttons above a horizontal page-container panel 7 of three panel pages. */
	private ActivityController<MagazineActivity> flipper(String buttons) throws Exception {
		return flipper(buttons, "");
	}

	private ActivityController<MagazineActivity> flipper(String buttons, String attributes) throws Exception {
		return start(page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", buttons + "<P ID=\"7\" TS=\"1\" TP=\"1\" LH=\"200\" TR=\"0\"" + attributes + ">"
				+ "<P LA=\"4\">" + text("One") + "</P><P LA=\"4\">" + text("Two") + "</P><P LA=\"4\">" + text("Three") + "</P></P>"), "");
	}

	@Test
	public void toPageButtonJumpsThePanel() throws Exception {
		ActivityController<MagazineActivity> app = flipper(button("DC=\"17\" DL=\"7\" DP=\"3\"", "Last"));
		assertEquals("Last|One", screen(app));
		AppRun.tap(app.get(), "Last");
		AppRun.run(() -> !screen(app).contains("One"));
		assertEquals("Last|Three", screen(app));
	}

	@Test
	public void stepButtonsAndSwipeTurnThePanel() throws Exception {
		ActivityController<MagazineActivity> app = flipper(button("DC=\"2\" DL=\"7\"", "Next") + button("DC=\"1\" DL=\"7\"", "Back"));
		AppRun.tap(app.get(), "Next");
		AppRun.run(() -> !screen(app).contains("One"));
		assertEquals("Next|Back|Two", screen(app));
		AppRun.tap(app.get(), "Back");
		AppRun.run(() -> !screen(app).contains("Two"));
		assertEquals("Next|Back|One", screen(app));
		android.view.View one = NavigationJobsTest.find(app.get().getWindow().getDecorView(), "One");
		int[] at = new int[2];
		one.getLocationInWindow(at);
		NavigationJobsTest.swipe(app.get().getWindow().getDecorView(), at[0] + 300, at[1] + 5, at[0] + 20, at[1] + 5);
		AppRun.run(() -> !screen(app).contains("One"));
		assertEquals("Next|Back|Two", screen(app));
	}

	@Test
	public void playTimeAdvancesThePanelAndWrapsAround() throws Exception {
		ActivityController<MagazineActivity> app = flipper(text("Show"), " TY=\"5\"");
		assertEquals("Show|One", screen(app));
		AppRun.run(() -> screen(app).equals("Show|Two"));
		assertEquals("Show|Two", screen(app));
		AppRun.run(() -> screen(app).equals("Show|Three"));
		AppRun.run(() -> screen(app).equals("Show|One"));
		assertEquals("Show|One", screen(app));
	}

	@Test
	public void replaceButtonsSwapThePanelArticle() throws Exception {
		ActivityController<MagazineActivity> app = start(page("ID=\"1\" Type=\"0\" PageNumber=\"1\"",
				button("ID=\"s1\" DC=\"76\" DK=\"1\" DL=\"8\"", "First") + button("ID=\"s2\" DC=\"76\" DK=\"1\" DL=\"8\"", "Second")
				+ "<A ID=\"s1\"><P ID=\"8\"><A DT=\"3\" OS=\"1\"/></P></A>"),
				"<_1 _A=\"s1\" _3=\"Story one\"/><_2 _A=\"s2\" _3=\"Story two\"/>");
		assertEquals("First|Second|Story one", screen(app));
		AppRun.tap(app.get(), "Second");
		assertEquals("First|Second|Story two", screen(app));
		AppRun.tap(app.get(), "First");
		assertEquals("First|Second|Story one", screen(app));
	}

	/** A vertical panel 9, 100 high, listing six texts: taller than itself, so it scrolls. */
	private static String list() {
		StringBuilder items = new StringBuilder();
		for (int i = 1; i <= 6; i++) {
			items.append(text("Item " + i));
		}
		return "<P ID=\"9\" TP=\"2\" LH=\"100\" TR=\"0\">" + items + "</P>";
	}

	/** Drags a finger over the middle of the shown text view {@code text} by {@code dy}. */
	private static void drag(ActivityController<MagazineActivity> app, String text, int dy) {
		android.view.View screen = app.get().getWindow().getDecorView();
		android.view.View view = NavigationJobsTest.find(screen, text);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		swipe(screen, at[0] + 20, at[1] + 10, at[0] + 20, at[1] + 10 + dy);
	}

	@Test
	public void listScrollsUnderTheFinger() throws Exception {
		ActivityController<MagazineActivity> app = start(page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Home") + list()), "");
		assertEquals("Home|Item 1|Item 2|Item 3", onScreen(app));
		drag(app, "Item 3", -150);
		AppRun.run(() -> onScreen(app).contains("Item 6"));
		assertEquals("Home|Item 4|Item 5|Item 6", onScreen(app));
	}

	@Test
	public void pullingTheRefreshPanelReloadsTheTemplate() throws Exception {
		ActivityController<MagazineActivity> app = start(page("ID=\"1\" Type=\"0\" PageNumber=\"1\" RefreshPanel=\"9\"", text("Home") + list()), "");
		long before = mServer.requests.stream().filter(r -> r.contains("template")).count();
		drag(app, "Item 1", 200);
		AppRun.run(() -> mServer.requests.stream().filter(r -> r.contains("template")).count() > before);
		assertEquals(before + 1, mServer.requests.stream().filter(r -> r.contains("template")).count());
	}

	@Test
	public void pullingTheClosePanelLeavesThePage() throws Exception {
		ActivityController<MagazineActivity> app = start(page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Home") + button("DC=\"9\" DL=\"2\"", "More"))
				+ page("ID=\"2\" Type=\"0\" ClosePanel=\"9\"", list()), "");
		AppRun.tap(app.get(), "More");
		drag(app, "Item 3", -150);
		pass(500);
		drag(app, "Item 6", -250);
		AppRun.run(() -> screen(app).equals("Home|More"));
		assertEquals("Home|More", screen(app));
	}

	@Test
	public void listEndLoadsTheNextCollectionPart() throws Exception {
		// the collection "news" (md5 of its name) served in two parts of three articles
		java.io.File site = mFolder.newFolder();
		java.io.File parts = new java.io.File(site, "collections");
		parts.mkdirs();
		for (int part = 0; part < 2; part++) {
			StringBuilder items = new StringBuilder();
			for (int i = part * 3 + 1; i <= part * 3 + 3; i++) {
				items.append("<_n" + i + " _A=\"n" + i + "\" _C=\"news~" + i + "\" _3=\"News " + i + "\"/>");
			}
			java.nio.file.Files.write(new java.io.File(parts, "collection-" + NEWS + "-" + part + ".xml").toPath(),
					("<Data Count=\"2\" Articles=\"6\">" + items + "</Data>").getBytes("UTF-8"));
		}
		mServer = AppRun.startServer(AppRun.site(site, NavigationJobsTest.template("DisablePaging=\"3\"", page("ID=\"1\" Type=\"0\" PageNumber=\"1\"",
				text("Home") + "<P ID=\"9\" TP=\"2\" LH=\"100\" TR=\"0\" TG=\"3\"><A DD=\"4\" DN=\"news\" DT=\"3\" OS=\"1\"/></P>")),
				"<Data><_p _A=\"p\"/><_c _A=\"c\" _P=\"p\" _C=\"news\"/></Data>"));
		ActivityController<MagazineActivity> app = AppRun.start(new android.content.Intent(android.content.Intent.ACTION_MAIN));
		AppRun.run(() -> screen(app).contains("News 3"));
		drag(app, "News 3", -150);
		AppRun.run(() -> screen(app).contains("News 6"));
		assertEquals("Home|News 1|News 2|News 3|News 4|News 5|News 6", screen(app));
		assertEquals(true, mServer.requests.stream().anyMatch(r -> r.endsWith("/collection-" + NEWS + "-1.zip 200")));
	}

	@Test
	public void zoomedPanelPansUnderTheFinger() throws Exception {
		// a zoom panel pages its last item over data (paging style 3): the zoomed content goes before it
		ActivityController<MagazineActivity> app = start(page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Home")
				+ "<P ID=\"6\" TS=\"9\" TW=\"200\" TZ=\"200\" LH=\"100\" TR=\"0\"><P LH=\"100\" TR=\"0\">" + text("Zoomed") + "</P><A/></P>"), "");
		android.view.View view = NavigationJobsTest.find(app.get().getWindow().getDecorView(), "Zoomed");
		assertEquals(2 * NavigationJobsTest.find(app.get().getWindow().getDecorView(), "Home").getWidth(), view.getWidth());
		int[] at = new int[2];
		view.getLocationInWindow(at);
		int x = at[0];
		int y = at[1];
		swipe(app.get().getWindow().getDecorView(), 100, 60, 160, 60);
		pass(500);
		view.getLocationInWindow(at);
		assertEquals(x + 60, at[0]);
		assertEquals(y, at[1]);
	}

	/**
	 * A carousel of each type (panel scroll types 4, 5 cyclic, 6 disco, 11 centre focus) under an indicator of its item:
	 * each opens on its first item; a short drag to the left turns each to its second item; the cyclic one, dragged to
	 * the right, turns to its last. Back from a page opened over them, each shows the item it was turned to.
	 */
	@Test
	public void carouselsTurnUnderTheFinger() throws Exception {
		String[] types = {"4", "5", "6", "11"};
		StringBuilder carousels = new StringBuilder();
		for (int c = 0; c < types.length; c++) {
			carousels.append("<A DA=\"3\" TI=\"3\" TN=\"1\" DL=\"" + (c + 10) + "\" OS=\"1\" TR=\"0\" LH=\"30\"/><P ID=\"" + (c + 10)
					+ "\" TP=\"1\" TS=\"" + types[c] + "\" LH=\"60\" TR=\"0\">");
			for (int i = 1; i <= 3; i++) {
				carousels.append("<P LA=\"2\" LW=\"150\">" + text(types[c] + "-" + i) + "</P>");
			}
			carousels.append("</P>");
		}
		ActivityController<MagazineActivity> app = start(page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", carousels + button("DC=\"9\" DL=\"2\"", "Open"))
				+ page("ID=\"2\" Type=\"1\"", text("Other")), "");
		android.view.View screen = app.get().getWindow().getDecorView();
		assertEquals("1 / 3|4-1|4-2|4-3|1 / 3|5-1|5-2|5-3|1 / 3|6-1|6-2|6-3|1 / 3|11-1|11-2|11-3|Open", screen(app));
		for (String type : types) {
			turn(screen, type, type.equals("5") ? 60 : -60);
		}
		String turned = "2 / 3|4-1|4-2|4-3|3 / 3|5-1|5-2|5-3|2 / 3|6-1|6-2|6-3|2 / 3|11-1|11-2|11-3|Open";
		assertEquals(turned, screen(app));
		AppRun.tap(app.get(), "Open");
		AppRun.run(() -> screen(app).equals("Other"));
		app.get().onBackPressed();
		AppRun.run(() -> screen(app).contains("Open"));
		assertEquals(turned, screen(app));
		// the first carousel shows its second item: one more turn reaches its last
		turn(screen, "4", -60);
		assertEquals("3 / 3|4-1", screen(app).substring(0, 9));
	}

	/** PNL-7: a carousel repeating an empty collection has no items; the rest of the page still shows. */
	@Test
	public void carouselOfAnEmptyCollectionLeavesThePageShown() throws Exception {
		ActivityController<MagazineActivity> app = start(page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Home")
				+ "<P ID=\"10\" TP=\"1\" TS=\"4\" TG=\"3\" LH=\"60\" TR=\"0\"><A DD=\"4\" DN=\"news\" DT=\"3\" OS=\"1\"/></P>"
				+ text("More")), "<_p _A=\"p\"/>");
		assertEquals("Home|More", screen(app));
	}

	/** A short drag across the carousel {@code type} from its middle. */
	private static void turn(android.view.View screen, String type, int dx) {
		android.view.View item = NavigationJobsTest.find(screen, type + "-1");
		int[] at = new int[2];
		item.getLocationInWindow(at);
		int x = at[0] + item.getWidth() / 2;
		swipe(screen, x, at[1] + 5, x + dx, at[1] + 5);
		NavigationJobsTest.frames(screen, 500);
	}

	@Test
	public void stickyHeaderStaysAtTheTopOfTheList() throws Exception {
		StringBuilder items = new StringBuilder(text("Item 1") + "<P TT=\"1\">" + text("Header") + "</P>");
		for (int i = 2; i <= 8; i++) {
			items.append(text("Item " + i));
		}
		ActivityController<MagazineActivity> app = start(page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Home")
				+ "<P ID=\"9\" TP=\"2\" LH=\"100\" TR=\"0\">" + items + "</P>"), "");
		android.view.View screen = app.get().getWindow().getDecorView();
		int[] top = new int[2];
		NavigationJobsTest.find(screen, "Item 1").getLocationInWindow(top);
		drag(app, "Item 1", -150);
		AppRun.run(() -> onScreen(app).contains("Item 6"));
		assertEquals("Home|Item 3|Item 4|Item 5|Item 6|Header", onScreen(app));
		int[] at = new int[2];
		NavigationJobsTest.find(screen, "Header").getLocationInWindow(at);
		assertEquals(top[1], at[1]);
	}

	@Test
	public void autoHideBarHidesOnScrollAndComesBack() throws Exception {
		StringBuilder items = new StringBuilder("<P LT=\"2\" LA=\"0\" LH=\"30\" TR=\"0\">" + text("Bar") + "</P>");
		for (int i = 1; i <= 8; i++) {
			items.append(text("Item " + i));
		}
		ActivityController<MagazineActivity> app = start(page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Home")
				+ "<P ID=\"9\" TP=\"2\" LH=\"150\" TR=\"0\">" + items + "</P>"), "");
		android.view.View screen = app.get().getWindow().getDecorView();
		assertEquals("Home|Item 1|Item 2|Item 3|Item 4|Item 5|Bar", onScreen(app));
		drag(app, "Item 2", -100);
		NavigationJobsTest.frames(screen, 500);
		assertEquals("Home|Item 4|Item 5|Item 6|Item 7|Item 8", onScreen(app));
		drag(app, "Item 5", 50);
		NavigationJobsTest.frames(screen, 500);
		assertEquals("Home|Item 3|Item 4|Item 5|Item 6|Item 7|Bar", onScreen(app));
	}

	@Test
	public void tickerMovesItsText() throws Exception {
		ActivityController<MagazineActivity> app = start(page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Home")
				+ "<P TP=\"1\" DY=\"1;100;1\" LH=\"40\" TR=\"0\"><A LA=\"2\" LW=\"500\" DS=\"Breaking news\" OS=\"1\"/></P>"), "");
		android.view.View news = NavigationJobsTest.find(app.get().getWindow().getDecorView(), "Breaking news");
		int[] at = new int[2];
		news.getLocationInWindow(at);
		int x = at[0];
		assertEquals(true, AppRun.run(() -> {
			news.getLocationInWindow(at);
			return at[0] < x - 100;
		}));
	}
}
