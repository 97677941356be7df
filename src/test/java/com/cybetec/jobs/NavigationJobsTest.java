/*
 * Drives page navigation commands the way a user does, with taps, back presses, swipes and launch
 * intents, and checks which texts end up on screen. start() serves a template built by template()
 * and page() from a fresh stub server and launches the activity. The instance start() stores that
 * server in mServer so that stopServer() can close it. screen() reads every shown text, including
 * pages laid out beside the visible one; onScreen() keeps only texts whose visible rectangle meets
 * the window. pass() and frames() advance the main looper in fixed steps, and frames() also draws
 * the screen at each step. tapAt() and swipe() build raw touch events on top of them.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.NewManager;
import com.cybetec.ui.NormalPageContainer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubserver.ServicesServer;

/** Page navigation jobs (template-jobs.md 2.1) as a user triggers them. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public TestRule mReport = AppRun.report();
	private ServicesServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	/** A template button: article type 2 with the given attributes. */
	static String button(String attributes, String text) {
		// The label is the button's own DS text, so AppRun.tap and find() reach the button by that
		// text.
		return "<A DA=\"2\" " + attributes + " DS=\"" + text + "\" OS=\"1\" TR=\"0\" LH=\"40\" TA=\"4\" BC=\"DDDDDD\" BA=\"255\"/>";
	}

	/** A page whose root panel holds the given articles. */
	static String page(String attributes, String articles) {
		return "<Page " + attributes + " Background=\"FFFFFF\"><P LI=\"8;8;8;8\">" + articles + "</P></Page>";
	}

	static String text(String text) {
		return "<A DS=\"" + text + "\" OS=\"1\"/>";
	}

	/** A template with the given root attributes and pages, a text style and the tags 3 (title) and 12 (message). */
	static String template(String attributes, String pages) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Template ID=\"demo\" Name=\"Demo\" SmallPictureSize=\"0\" "
				+ attributes + "><Styles><Style StyleID=\"1\" Name=\"Body\" Size=\"16\" Color=\"000000\"/></Styles>"
				+ "<Tags><Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/><Tag TagID=\"12\" Name=\"Message\" Type=\"0\"/></Tags><Pages>"
				+ pages + "</Pages></Template>";
	}

	/** Serves a template with the given root attributes, pages and control items, and starts the app on it. */
	static ActivityController<MagazineActivity> start(TemporaryFolder folder, ServicesServer[] server, String attributes,
			String pages, String data, Intent intent) throws Exception {
		// The server is put into server[0] before the launch, so the caller holds it for shutdown
		// even when AppRun.start throws.
		server[0] = AppRun.startServer(AppRun.site(folder.newFolder(), template(attributes, pages), "<Data>" + data + "</Data>"));
		return AppRun.start(intent != null ? intent : new Intent(Intent.ACTION_MAIN));
	}

	private ActivityController<MagazineActivity> start(String attributes, String pages, String data) throws Exception {
		ServicesServer[] server = new ServicesServer[1];
		// The finally block copies whatever server was started, even after a failed launch, so
		// that stopServer() still stops it.
		try {
			return start(mFolder, server, attributes, pages, data, null);
		} finally {
			mServer = server[0];
		}
	}

	static String screen(ActivityController<MagazineActivity> app) {
		return String.join("|", AppRun.texts(app.get().getWindow().getDecorView()));
	}

	/** Lets {@code millis} of time pass on the main looper while background threads run in real time. */
	static void pass(long millis) {
		// Each 100 ms step idles the main looper and then sleeps 10 ms of real time for background
		// threads. pass(500) is five steps and about 50 ms of wall time, and any value under 100
		// still runs one full step. An interrupt ends the wait early.
		for (long t = 0; t < millis; t += 100) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Test
	public void closeButtonClosesTheDialog() throws Exception {
		ActivityController<MagazineActivity> app = start("DisablePaging=\"3\"",
				page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Home") + button("DC=\"9\" DL=\"2\"", "Ask"))
				+ page("ID=\"2\" Type=\"2\" Width=\"240\" Height=\"200\"", text("A dialog") + button("DC=\"10\"", "Close")), "");
		AppRun.tap(app.get(), "Ask");
		// The dialog page (Type 2) opens over Home, so the texts of both pages are read.
		assertEquals("Home|Ask|A dialog|Close", screen(app));
		AppRun.tap(app.get(), "Close");
		assertEquals("Home|Ask", screen(app));
	}

	@Test
	public void deviceBackOnTheFirstPageAsksBeforeLeaving() throws Exception {
		// MessageOKCancelPage names page 9 as the confirmation dialog; its question comes from
		// control item !M1055 through tag 12.
		ActivityController<MagazineActivity> app = start("DisablePaging=\"3\" MessageOKCancelPage=\"9\"",
				page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Home"))
				+ page("ID=\"9\" Type=\"2\" Width=\"240\" Height=\"200\"", "<A DT=\"12\" OS=\"1\"/>"
						+ button("DC=\"10\"", "Cancel") + button("DC=\"66\"", "OK")),
				"<_m _A=\"!M1055\" _12=\"Leave the app?\"/>");
		app.get().onBackPressed();
		AppRun.run(() -> screen(app).contains("OK"));
		assertEquals("Home|Leave the app?|Cancel|OK", screen(app));
		AppRun.tap(app.get(), "Cancel");
		assertEquals("Home", screen(app));
		// Cancel closes the dialog, and the activity keeps running.
		assertFalse(app.get().isFinishing());
		app.get().onBackPressed();
		AppRun.run(() -> screen(app).contains("OK"));
		AppRun.tap(app.get(), "OK");
		assertTrue(app.get().isFinishing());
	}

	@Test
	public void groupButtonsSwitchTheLayoutGroup() throws Exception {
		// Both pages share ID 1 and number 1; the copy with Group 1 is the layout that Night
		// switches to.
		ActivityController<MagazineActivity> app = start("DisablePaging=\"3\"",
				page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Day") + button("DC=\"25\" DP=\"1\"", "Night"))
				+ page("ID=\"1\" Type=\"0\" PageNumber=\"1\" Group=\"1\"", text("Dark") + button("DC=\"42\"", "Toggle")), "");
		AppRun.tap(app.get(), "Night");
		assertEquals("Dark|Toggle", screen(app));
		// Toggle returns to the default group.
		AppRun.tap(app.get(), "Toggle");
		assertEquals("Day|Night", screen(app));
	}

	@Test
	public void screenEdgeTapTogglesTheEdgeMenu() throws Exception {
		ActivityController<MagazineActivity> app = start("DisablePaging=\"3\"",
				page("ID=\"1\" Type=\"0\" PageNumber=\"1\" PopPages=\"3\"", text("Home"))
				+ page("ID=\"3\" Type=\"5\" PopMethod=\"1\" Width=\"150\"", text("Side menu")), "");
		android.view.View screen = app.get().getWindow().getDecorView();
		// 5 px from the left edge at half the height; a tap on the edge opens the pop page listed
		// in PopPages, and a second tap there closes it.
		tapAt(screen, 5, screen.getHeight() / 2);
		AppRun.run(() -> screen(app).contains("Side menu"));
		assertEquals("Home|Side menu", screen(app));
		tapAt(screen, 5, screen.getHeight() / 2);
		AppRun.run(() -> !screen(app).contains("Side menu"));
		assertEquals("Home", screen(app));
	}

	@Test
	public void switchButtonTogglesAPage() throws Exception {
		ActivityController<MagazineActivity> app = start("DisablePaging=\"3\"",
				page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Home") + button("DC=\"11\" DL=\"3\"", "Menu"))
				+ page("ID=\"3\" Type=\"4\" Height=\"150\"", text("Bottom menu")), "");
		AppRun.tap(app.get(), "Menu");
		assertEquals("Home|Menu|Bottom menu", screen(app));
		AppRun.tap(app.get(), "Menu");
		assertEquals("Home|Menu", screen(app));
	}

	@Test
	public void commandLinksOpenPagesAtStartAndOnARunningApp() throws Exception {
		// a new process: no manager left over (with its page container) from an earlier test's app
		java.lang.reflect.Field manager = com.cybetec.NewManager.class.getDeclaredField("sInstance");
		manager.setAccessible(true);
		manager.set(null, null);
		ServicesServer[] server = new ServicesServer[1];
		ActivityController<MagazineActivity> app;
		try {
			app = start(mFolder, server, "DisablePaging=\"3\"", page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Home"))
					+ page("ID=\"2\" Type=\"0\" DuplicateOnScroll=\"1\"", "<A DT=\"3\" OS=\"1\"/>") + page("ID=\"3\" Type=\"0\"", text("Third")),
					"<_1 _A=\"a2\" _3=\"Story two\"/>",
					new Intent(Intent.ACTION_MAIN).putExtra(MagazineActivity.EXTRA_COMMAND, "cmd://page-open:2/a2"));
		} finally {
			mServer = server[0];
		}
		AppRun.run(() -> screen(app).contains("Story two"));
		assertEquals("Story two", screen(app));
		// newIntent passes a command to the running activity, which then opens page 3.
		app.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(MagazineActivity.EXTRA_COMMAND, "cmd://page-open:3"));
		AppRun.run(() -> screen(app).contains("Third"));
		assertEquals("Third", screen(app));
	}

	@Test
	public void articleAndCollectionButtonsStepThroughSiblings() throws Exception {
		// The collection positions news~1, news~3, news~2 differ from the document order a1, a2,
		// a3. Next and Prev follow the siblings under p, while the in-list buttons follow
		// collection positions, so Next in list from One lands on Three.
		ActivityController<MagazineActivity> app = start("DisablePaging=\"3\"",
				page("ID=\"1\" Type=\"0\" PageNumber=\"1\" DuplicateOnScroll=\"1\" DefaultCollection=\"news\" DefArticleID=\"a1\"",
						"<A DT=\"3\" OS=\"1\"/>" + button("DC=\"21\"", "Next") + button("DC=\"22\"", "Prev")
						+ button("DC=\"23\"", "Next in list") + button("DC=\"24\"", "Prev in list")),
				"<_p _A=\"top\"/><_1 _A=\"a1\" _P=\"p\" _C=\"news~1\" _3=\"One\"/><_2 _A=\"a2\" _P=\"p\" _C=\"news~3\" _3=\"Two\"/>"
				+ "<_3 _A=\"a3\" _P=\"p\" _C=\"news~2\" _3=\"Three\"/>");
		// onScreen is used here because the pages kept beside the visible one also hold texts.
		assertEquals("One", onScreen(app).split("\\|")[0]);
		AppRun.tap(app.get(), "Next");
		AppRun.run(() -> onScreen(app).startsWith("Two"));
		assertEquals("Two", onScreen(app).split("\\|")[0]);
		AppRun.tap(app.get(), "Prev");
		AppRun.run(() -> onScreen(app).startsWith("One"));
		assertEquals("One", onScreen(app).split("\\|")[0]);
		AppRun.tap(app.get(), "Next in list");
		AppRun.run(() -> onScreen(app).startsWith("Three"));
		assertEquals("Three", onScreen(app).split("\\|")[0]);
		AppRun.tap(app.get(), "Prev in list");
		AppRun.run(() -> onScreen(app).startsWith("One"));
		assertEquals("One|Next|Prev|Next in list|Prev in list", onScreen(app));
	}

	@Test
	public void sidePageButtonsAndSwipesTurnThePage() throws Exception {
		ActivityController<MagazineActivity> app = start("",
				page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Page one") + button("DC=\"5\"", "Forward"))
				+ page("ID=\"2\" Type=\"0\" PageNumber=\"2\"", text("Page two") + button("DC=\"6\"", "Backward")), "");
		assertEquals("Page one|Forward", onScreen(app));
		AppRun.tap(app.get(), "Forward");
		AppRun.run(() -> onScreen(app).equals("Page two|Backward"));
		assertEquals("Page two|Backward", onScreen(app));
		AppRun.tap(app.get(), "Backward");
		AppRun.run(() -> onScreen(app).equals("Page one|Forward"));
		assertEquals("Page one|Forward", onScreen(app));
		android.view.View screen = app.get().getWindow().getDecorView();
		frames(screen, 1000);
		// A right-to-left drag from 90% to 10% of the width at half the height turns to the next
		// page, as Forward does; this template sets no DisablePaging.
		swipe(screen, screen.getWidth() * 0.9f, screen.getHeight() / 2, screen.getWidth() * 0.1f, screen.getHeight() / 2);
		frames(screen, 1500);
		AppRun.run(() -> onScreen(app).equals("Page two|Backward"));
		assertEquals("Page two|Backward", onScreen(app));
	}

	@Test
	public void fontButtonsResizeThePageText() throws Exception {
		ActivityController<MagazineActivity> app = start("DisablePaging=\"3\"", page("ID=\"1\" Type=\"0\" PageNumber=\"1\"",
				"<A DS=\"Body\" OS=\"1\" LE=\"1\"/>" + button("DC=\"34\"", "Bigger") + button("DC=\"33\"", "Smaller")), "");
		android.view.View screen = app.get().getWindow().getDecorView();
		// Both sizes are read before any tap; the button's size is kept to check that buttons do
		// not scale with the page text.
		float size = ((android.widget.TextView) find(screen, "Body")).getTextSize();
		float buttonSize = ((android.widget.TextView) find(screen, "Bigger")).getTextSize();
		tapOn(screen, "Bigger");
		AppRun.run(() -> ((android.widget.TextView) find(screen, "Body")).getTextSize() != size);
		// One Bigger step multiplies the body text size by 1.25, for example 32 px to 40 px,
		// within 0.5 px.
		assertEquals(size * 1.25f, ((android.widget.TextView) find(screen, "Body")).getTextSize(), 0.5f);
		// The button's text size stays exactly as it was.
		assertEquals(buttonSize, ((android.widget.TextView) find(screen, "Bigger")).getTextSize(), 0f);
		tapOn(screen, "Smaller");
		pass(500);
		tapOn(screen, "Smaller");
		AppRun.run(() -> ((android.widget.TextView) find(screen, "Body")).getTextSize() < size);
		// Two Smaller steps take the size from 1.25 to 0.75 of the start, through 1.0, so each
		// step moves by a quarter of the original size.
		assertEquals(size * 0.75f, ((android.widget.TextView) find(screen, "Body")).getTextSize(), 0.5f);
	}

	@Test
	public void dontShowAgainStopsTheInterstitialPage() throws Exception {
		// An Interstitials block is spliced in before Pages, making page 5 an interstitial with a
		// Clicks=1 timing.
		String template = template("DisablePaging=\"3\"",
				page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Home") + button("DC=\"9\" DL=\"2\"", "Go"))
				+ page("ID=\"2\" Type=\"0\"", text("Second") + button("DC=\"9\" DL=\"1\"", "Back home"))
				+ page("ID=\"5\" Type=\"2\" Width=\"240\" Height=\"200\"", text("Offer") + button("DC=\"32\"", "Never again")))
				.replace("<Pages>", "<Interstitials><Interstitial PageID=\"5\"><Timing Clicks=\"1\"/></Interstitial></Interstitials><Pages>");
		mServer = AppRun.startServer(AppRun.site(mFolder.newFolder(), template, "<Data/>"));
		ActivityController<MagazineActivity> app = AppRun.start(new Intent(Intent.ACTION_MAIN));
		AppRun.tap(app.get(), "Go");
		// The interstitial shows as a dialog, so its texts are read from the dialog's window
		// rather than the activity's.
		AppRun.run(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
				&& AppRun.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Never again"));
		android.app.Dialog offer = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("Offer|Never again", String.join("|", AppRun.texts(offer.getWindow().getDecorView())));
		tapOn(offer.getWindow().getDecorView(), "Never again");
		AppRun.run(() -> !offer.isShowing());
		assertFalse(offer.isShowing());
		AppRun.tap(app.get(), "Back home");
		// Going back home is another click, and a second of looper time gives the interstitial a
		// chance to reappear.
		pass(1000);
		assertEquals("Home|Go", screen(app));
		// Apart from WaitingDialog, exactly one dialog was ever shown, so the offer did not return
		// after Never again.
		assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
				.filter(d -> !(d instanceof com.cybetec.ui.dialog.WaitingDialog)).count());
	}

	/** A finger tap at a point of the screen. */
	static void tapAt(android.view.View screen, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		// The down and up events carry event times 50 ms apart, and the looper advances one full
		// pass() step between them.
		pass(50);
		screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the middle of the shown text view with {@code text}, without waiting for the screen to change. */
	static void tapOn(android.view.View screen, String text) {
		// find returns null when no shown view carries the text, and the location lookup then
		// throws.
		android.view.View view = find(screen, text);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		tapAt(screen, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	/** The shown texts that lie on the screen, in view order (precreated pages and panel pages beside it are left out). */
	static String onScreen(ActivityController<MagazineActivity> app) {
		android.view.View screen = app.get().getWindow().getDecorView();
		java.util.List<String> texts = new java.util.ArrayList<String>();
		collectOnScreen(screen, new android.graphics.Rect(0, 0, screen.getWidth(), screen.getHeight()), texts);
		return String.join("|", texts);
	}

	/**
	 * Views that are not shown are skipped along with their subtrees. A TextView adds its text
	 * only when it is not empty and its visible rectangle meets the window bounds. Texts are
	 * collected depth-first, a parent ahead of its children.
	 */
	private static void collectOnScreen(android.view.View view, android.graphics.Rect bounds, java.util.List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		android.graphics.Rect at = new android.graphics.Rect();
		if (view instanceof android.widget.TextView && ((android.widget.TextView) view).length() > 0
				&& view.getGlobalVisibleRect(at) && android.graphics.Rect.intersects(at, bounds)) {
			texts.add(((android.widget.TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collectOnScreen(((android.view.ViewGroup) view).getChildAt(i), bounds, texts);
			}
		}
	}

	/** A finger drag from one point of the screen to another in ten moves. */
	static void swipe(android.view.View screen, float x1, float y1, float x2, float y2) {
		long now = android.os.SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Ten ACTION_MOVE events are sent 20 ms apart, each one a tenth of the way along. From 90%
		// to 10% of a 1000 px wide screen, x steps from 820 down to 100, and the up event follows
		// at 220 ms.
		for (int i = 1; i <= 10; i++) {
			pass(20);
			screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20 * i, android.view.MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
		}
		screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 220, android.view.MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** The shown text view with {@code text}. */
	static android.view.View find(android.view.View view, String text) {
		// The search is depth-first, and the first shown match in view order is returned.
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString()) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Lets time pass while drawing the screen each frame, as the display does (scroller animations advance on draw). */
	static void frames(android.view.View screen, long millis) {
		// The bitmap has the screen's size. Each 16 ms step, about one frame at 60 Hz, idles the
		// looper and draws the whole view tree; frames(screen, 1000) is 63 draws.
		android.graphics.Canvas canvas = new android.graphics.Canvas(
				android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
		for (long t = 0; t < millis; t += 16) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			screen.draw(canvas);
		}
	}

	/** NAV-13: the animation button (114) chooses the animation of the next page opening: a fade instead of the template's scroll. */
	@Test
	public void animationButtonChoosesTheNextOpening() throws Exception {
		ActivityController<MagazineActivity> app = start("DisablePaging=\"3\" PagingAnimation=\"12\"",
				page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", button("DC=\"114\" NA=\"Fade\"", "Fade") + button("DC=\"9\" DL=\"2\"", "Next"))
				+ page("ID=\"2\" Type=\"0\"", text("Second") + button("DC=\"12\"", "Back")), "");
		// the animation each page opening has started on the page it added
		List<String> openings = new ArrayList<String>();
		// Each NormalPageContainer added to the template container reports the animation of its
		// page view. The read is posted, so it runs after the view has been added on the main
		// thread.
		NewManager.getInstance().getTemplateUIContainer().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (child instanceof NormalPageContainer) {
					child.post(() -> openings.add(String.valueOf(((NormalPageContainer) child).getPageView().getAnimation())));
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		AppRun.tap(app.get(), "Next");
		AppRun.tap(app.get(), "Back");
		AppRun.tap(app.get(), "Fade");
		AppRun.tap(app.get(), "Next");
		assertEquals("Second|Back", screen(app));
		// The first opening uses the template's PagingAnimation 12, which is a TranslateAnimation;
		// the last one, after Fade, is an AlphaAnimation. The Back opening in between is not
		// checked.
		assertTrue(openings.toString(), openings.get(0).startsWith(TranslateAnimation.class.getName())
				&& openings.get(openings.size() - 1).startsWith(AlphaAnimation.class.getName()));
	}
}
