package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubserver.ServicesServer;

/** Page navigation jobs (template-jobs.md 2.1) as a user triggers them. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private ServicesServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	/** A template button: article type 2 with the given attributes. */
	static String button(String attributes, String text) {
		return "<A DA=\"2\" " + attributes + " DS=\"" + text + "\" OS=\"1\" TR=\"0\" LH=\"40\" TA=\"4\" BC=\"DDDDDD\" BA=\"255\"/>";
	}

	/** A page whose root panel holds the given articles. */
	static String page(String attributes, String articles) {
		return "<Page " + attributes + " Background=\"FFFFFF\"><P LI=\"8;8;8;8\">" + articles + "</P></Page>";
	}

	static String text(String text) {
		return "<A DS=\"" + text + "\" OS=\"1\"/>";
	}

	/** Serves a template with the given root attributes, pages and control items, and starts the app on it. */
	static ActivityController<MagazineActivity> start(TemporaryFolder folder, ServicesServer[] server, String attributes,
			String pages, String data, Intent intent) throws Exception {
		String template = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Template ID=\"demo\" Name=\"Demo\" SmallPictureSize=\"0\" "
				+ attributes + "><Styles><Style StyleID=\"1\" Name=\"Body\" Size=\"16\" Color=\"000000\"/></Styles>"
				+ "<Tags><Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/><Tag TagID=\"12\" Name=\"Message\" Type=\"0\"/></Tags><Pages>"
				+ pages + "</Pages></Template>";
		server[0] = AppRun.startServer(AppRun.site(folder.newFolder(), template, "<Data>" + data + "</Data>"));
		return AppRun.start(intent != null ? intent : new Intent(Intent.ACTION_MAIN));
	}

	private ActivityController<MagazineActivity> start(String attributes, String pages, String data) throws Exception {
		ServicesServer[] server = new ServicesServer[1];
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
		assertEquals("Home|Ask|A dialog|Close", screen(app));
		AppRun.tap(app.get(), "Close");
		assertEquals("Home|Ask", screen(app));
	}

	@Test
	public void deviceBackOnTheFirstPageAsksBeforeLeaving() throws Exception {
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
		assertFalse(app.get().isFinishing());
		app.get().onBackPressed();
		AppRun.run(() -> screen(app).contains("OK"));
		AppRun.tap(app.get(), "OK");
		assertTrue(app.get().isFinishing());
	}

	@Test
	public void groupButtonsSwitchTheLayoutGroup() throws Exception {
		ActivityController<MagazineActivity> app = start("DisablePaging=\"3\"",
				page("ID=\"1\" Type=\"0\" PageNumber=\"1\"", text("Day") + button("DC=\"25\" DP=\"1\"", "Night"))
				+ page("ID=\"1\" Type=\"0\" PageNumber=\"1\" Group=\"1\"", text("Dark") + button("DC=\"42\"", "Toggle")), "");
		AppRun.tap(app.get(), "Night");
		assertEquals("Dark|Toggle", screen(app));
		AppRun.tap(app.get(), "Toggle");
		assertEquals("Day|Night", screen(app));
	}

	@Test
	public void screenEdgeTapTogglesTheEdgeMenu() throws Exception {
		ActivityController<MagazineActivity> app = start("DisablePaging=\"3\"",
				page("ID=\"1\" Type=\"0\" PageNumber=\"1\" PopPages=\"3\"", text("Home"))
				+ page("ID=\"3\" Type=\"5\" PopMethod=\"1\" Width=\"150\"", text("Side menu")), "");
		android.view.View screen = app.get().getWindow().getDecorView();
		tapAt(screen, 5, screen.getHeight() / 2);
		AppRun.run(() -> screen(app).contains("Side menu"));
		assertEquals("Home|Side menu", screen(app));
		tapAt(screen, 5, screen.getHeight() / 2);
		AppRun.run(() -> !screen(app).contains("Side menu"));
		assertEquals("Home", screen(app));
	}

	/** A finger tap at a point of the screen. */
	static void tapAt(android.view.View screen, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		pass(50);
		screen.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}
}
