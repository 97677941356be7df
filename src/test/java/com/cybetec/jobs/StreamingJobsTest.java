package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.media.PlaylistVideoActivity;
import com.cybetec.plugin.GMPlugInCharltonLink;
import com.cybetec.ui.container.view.ViewWeb;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * The sports streaming plugins (GMPlugInCharlton*) through the app: channels and packages, FAQ,
 * forgotten password, live and on-demand video, pay-per-view schedule and web links, against the
 * replacement video portal, video library and schedule.
 */
public class StreamingJobsTest extends PluginJobs {
	/** The library's videos: one with renditions only, one with an HLS stream, one with an FLV file. */
	private static final String VIDEOS = "{\"vid1\":{\"renditions\":[{\"encodingRate\":0,\"url\":\"https://media.example/vid1-0.mp4\"},"
			+ "{\"encodingRate\":900000,\"url\":\"https://media.example/vid1-900.mp4\"},{\"encodingRate\":450000,\"url\":\"https://media.example/vid1-450.mp4\"}]},"
			+ "\"vid2\":{\"HLSURL\":\"https://media.example/vid2/master.m3u8\",\"FLVURL\":\"https://media.example/vid2.flv\"},"
			+ "\"vid3\":{\"FLVURL\":\"https://media.example/vid3.flv\"}}";
	/**
	 * A "?token=" query made of a 0 followed by 20 lower-case hex digits; a stream URL without it,
	 * or with another shape, fails the matches calls below.
	 */
	private static final String TOKEN = "\\?token=0[0-9a-f]{20}";

	/**
	 * Starts the app on a template of the given root attributes, tags (besides 3 Title and 12 Text),
	 * pages and an OK message page 90, with control data and site files (path, content pairs).
	 */
	private ActivityController<MagazineActivity> startSite(String attrs, String tags, String pages, String control, String... files) throws Exception {
		// MessageOKPage points at page 90, which shows tag 12's text and an OK button; this is why
		// message checks below end with the text followed by OK.
		File site = AppRun.site(mFolder.newFolder("site"), "<?xml version=\"1.0\" encoding=\"utf-8\"?><Template ID=\"demo\" DisablePaging=\"3\""
				+ " SmallPictureSize=\"0\" MessageOKPage=\"90\" " + attrs + "><Styles><Style StyleID=\"1\" Size=\"16\" Color=\"000000\"/></Styles>"
				+ "<Tags><Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/><Tag TagID=\"12\" Name=\"Text\" Type=\"0\"/>" + tags + "</Tags><Pages>" + pages
				+ "<Page ID=\"90\" Type=\"2\" Width=\"240\" Height=\"200\" Background=\"FFFFFF\"><P><A DT=\"12\" OS=\"1\"/>" + button("OK", "DC=\"10\"")
				+ "</P></Page></Pages></Template>", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Data>" + control + "</Data>");
		new File(site, "services").mkdirs();
		// files are path/content pairs relative to the site root, and an odd count fails at the
		// last path. Only services/ is created beforehand, so other paths need an existing folder.
		for (int i = 0; i < files.length; i += 2) {
			Files.write(new File(site, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		mServer = AppRun.startServer(site);
		return AppRun.start(new Intent(Intent.ACTION_MAIN));
	}

	/** Drops the portal and the store, as the end of the app's process does: each test's app asks the portal afresh. */
	@After
	public void endProcess() throws Exception {
		AccountSite.endProcess();
	}

	/** A list filled by the plugin, each item showing its title and {@code item}. */
	private static String list(String attrs, String item) {
		// Every entry shows its tag-3 title followed by item's elements; an empty item gives a
		// title-only list.
		return "<P TG=\"1\"><A DD=\"1\" " + attrs + "><A DT=\"3\" OS=\"1\"/>" + item + "</A></P>";
	}

	/** B1: the channels, newest first and only the available ones; a channel for sale brings the packages. */
	@Test
	public void channelsAndThePackagesForSale() throws Exception {
		ActivityController<MagazineActivity> app = startSite("", "", page(1, list("DN=\"GMPlugInCharltonChannels\"", "")
				+ list("DN=\"GMPlugInCharltonPurchase\"", "<A DT=\"12\" OS=\"1\"/>")), "",
				"services/channels.json", "[{\"Name\":\"News\",\"IsForSale\":false},{\"Name\":\"Old\",\"Availability\":1},{\"Name\":\"Sport\",\"IsForSale\":true}]",
				"services/packages.json", "[{\"ID\":7,\"Name\":\"Season\",\"Description\":\"All games\"},{\"ID\":8,\"Name\":\"Weekend\",\"Description\":\"Two days\"}]");
		AppRun.run(() -> texts(app).contains("Season"));
		// Old, which has an Availability value, is dropped, and the other channels come in reverse
		// order. Sport is for sale, so the packages list too, also reversed, with each name
		// followed by its description.
		assertEquals("[Sport, News, Weekend, Two days, Season, All games]", texts(app).toString());
	}

	/** B1: the FAQ's questions; a question opens a page listing its answers. */
	@Test
	public void faqQuestionOpensItsAnswers() throws Exception {
		// Each FAQ question is a button to page 2; replace switches page 2's Type attribute to 1.
		ActivityController<MagazineActivity> app = startSite("", "", page(1, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInCharltonFAQ\">" + button("", "DT=\"3\" DC=\"9\" DL=\"2\"") + "</A></P>")
				+ page(2, "<A DT=\"3\" OS=\"1\"/>" + list("DN=\"GMPlugInCharltonFAQ\"", "<A DT=\"12\" OS=\"1\"/>")).replace("Type=\"0\"", "Type=\"1\""), "",
				"services/faq.json", "[{\"name\":\"Billing\",\"children\":[{\"name\":\"Refunds?\",\"description\":\"Within 14 days\"}]},"
				+ "{\"name\":\"Streaming\",\"children\":[{\"name\":\"Devices?\",\"description\":\"Phones & tablets\"}]}]");
		AppRun.run(() -> texts(app).contains("Streaming"));
		assertEquals("[Billing, Streaming]", texts(app).toString());
		AppRun.tap(app.get(), "Streaming");
		AppRun.run(() -> texts(app).contains("Devices?"));
		// Page 2 shows the tapped question's name, then its children, each as name and
		// description.
		assertEquals("[Streaming, Devices?, Phones & tablets]", texts(app).toString());
	}

	/** B1: a new password is sent to a viewer's address; another address is told it is unknown. */
	@Test
	public void forgottenPasswordForAKnownAndAnUnknownAddress() throws Exception {
		ActivityController<MagazineActivity> app = startSite("", "", page(1, "<A DS=\"$Email$\" OS=\"1\" TR=\"0\" LH=\"40\"/>"
				+ button("Send", "DC=\"68\" DN=\"GMPlugInCharltonPassword\"")),
				"<_m1 _A=\"!M1038\" _12=\"New password sent\"/><_m2 _A=\"!M1039\" _12=\"Unknown address\"/>", "services/viewers.json", "[\"ann@example.org\"]");
		// $Email$ renders the only editable field, so index 0 reaches it. The address listed in
		// viewers.json gets M1038's text.
		type(app, 0, "ann@example.org");
		AccountSite.tap(app.get(), "Send");
		AccountSite.shows(app.get(), "ann@example.org|Send|New password sent|OK");
		AccountSite.tap(app.get(), "OK");
		// An address missing from viewers.json gets M1039's text instead.
		type(app, 0, "bob@example.org");
		AccountSite.tap(app.get(), "Send");
		AccountSite.shows(app.get(), "bob@example.org|Send|Unknown address|OK");
	}

	/** B2: a live item's stream is the library's lowest non-zero rendition (no HLS, no FLV), signed with a token. */
	@Test
	public void liveListsTheStreamOfTheLowestRendition() throws Exception {
		ActivityController<MagazineActivity> app = startSite("", "", page(1, "<A DS=\"Live\" OS=\"1\"/><P TG=\"1\"><A ID=\"ch\" DD=\"1\" DN=\"GMPlugInCharltonLive\">"
				+ "<A DT=\"1000\" OS=\"1\"/></A></P>"), "<_c _A=\"ch\" _19=\"vid1\"/>", "services/videos.json", VIDEOS);
		AppRun.run(() -> texts(app).size() > 1);
		assertEquals(2, texts(app).size());
		// vid1's renditions run at 0, 900000 and 450000. The zero one is skipped, so 450000 is the
		// lowest, and its URL is listed with the token.
		assertTrue(texts(app).get(1), texts(app).get(1).matches("https://media\\.example/vid1-450\\.mp4" + TOKEN));
	}

	/** B2: a video id button opens the live page (10007) on that video, whose stream is its HLS one. */
	@Test
	public void videoIdOpensItsLivePage() throws Exception {
		// The button's DM is the video id. vid2 has both HLS and FLV, and the HLS URL is the one
		// shown on page 10007.
		ActivityController<MagazineActivity> app = startSite("", "", page(1, button("Watch live", "DC=\"68\" DN=\"GMPlugInCharltonVideoID\" DM=\"vid2\""))
				+ "<Page ID=\"10007\" Type=\"0\" Background=\"FFFFFF\"><P LI=\"8;8;8;8\"><A DS=\"On air\" OS=\"1\"/><P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInCharltonLive\">"
				+ "<A DT=\"1000\" OS=\"1\"/></A></P></P></Page>", "", "services/videos.json", VIDEOS);
		AppRun.tap(app.get(), "Watch live");
		AppRun.run(() -> texts(app).size() > 1);
		assertEquals("On air", texts(app).get(0));
		assertTrue(texts(app).toString(), texts(app).get(1).matches("https://media\\.example/vid2/master\\.m3u8" + TOKEN));
	}

	/** B2: a video item without a file plays the library's video named by its tag 18 (the FLV file here). */
	@Test
	public void videoPlaysFromTheLibrary() throws Exception {
		// The item has no file of its own; its _18 names vid3, which has only an FLV file.
		ActivityController<MagazineActivity> app = startSite("", "<Tag TagID=\"6\" Name=\"Video\" Type=\"2\"/>", page(1, "<A ID=\"g\" DT=\"6\" DH=\"0\" TR=\"0\" LH=\"100\">"
				+ "<A DA=\"2\" DC=\"80\" FR=\"68\" DN=\"GMPlugInCharltonVideo\" TR=\"0\" LH=\"40\"><A DS=\"Watch\" OS=\"1\"/></A></A>"),
				"<_g _A=\"g\" _18=\"vid3\"/>", "services/videos.json", VIDEOS);
		AppRun.tap(app.get(), "Watch");
		Intent[] started = new Intent[1];
		// run's result is asserted, so a timeout before any activity starts fails here; the
		// one-slot array lets the lambda hand out the intent it found.
		assertTrue(AppRun.run(() -> (started[0] = shadowOf(app.get()).getNextStartedActivity()) != null));
		assertEquals(PlaylistVideoActivity.class.getName(), started[0].getComponent().getClassName());
		assertTrue(started[0].getStringExtra("video_uri"), started[0].getStringExtra("video_uri").matches("https://media\\.example/vid3\\.flv" + TOKEN));
	}

	/**
	 * B3: the schedule's games with the portal's product ids (tag 18) and status (tag 26): 1 for one
	 * more than five minutes away, 3 (locked) for one about to start, also after a tap on Buy (the
	 * store answers unpaid), 2 for the free AP001 one.
	 */
	@Test
	public void payPerViewStatusesStayLockedUnpaid() throws Exception {
		// Epoch seconds, the same unit as the schedule's time field: Final is 120 s ahead, Derby
		// 7200 s and Friendly 60 s.
		long now = System.currentTimeMillis() / 1000;
		String game = "{\"productIdGoogle\":\"%s\",\"title\":\"%s\",\"time\":%d,\"broadcastChannel\":{\"name\":\"Brightcove\",\"brightcoveItem\":\"vid1\"},"
				+ "\"image\":{\"url\":\"pic/pic1.png\"}}";
		// products.txt ties each productIdGoogle to the portal product shown in tag 18: game.final
		// to p1, game.derby to p2 and AP001 to p3. DM holds the schedule address and the picture
		// address pattern, separated by ";".
		ActivityController<MagazineActivity> app = startSite("Security=\"/1000\"", "<Tag TagID=\"1000\" Name=\"Stream\" Type=\"0\"/><Tag TagID=\"5\" Name=\"Picture\" Type=\"1\"/>",
				page(1, button("Games", "DC=\"9\" DL=\"2\"")) + page(2, list("DN=\"GMPlugInCharltonPPV\" DM=\"https://services.example/ppv/schedule;"
				+ "https://services.example/ppv/picture?url=%s\"", "<A DT=\"18\" OS=\"1\"/><A DT=\"26\" OS=\"1\"/><A DT=\"5\" TR=\"0\" LH=\"60\"/>" + button("Buy", "DC=\"30\""))), "",
				"products.txt", "p1 game.final 1 Collection=ppvp1\np2 game.derby 1 Collection=ppvp2\np3 AP001 1 Collection=ppvp3\n",
				"services/ppv.json", "[" + String.format(game, "game.final", "Final", now + 120) + "," + String.format(game, "game.derby", "Derby", now + 7200)
				+ "," + String.format(game, "AP001", "Friendly", now + 60) + "]", "services/videos.json", VIDEOS);
		// the list is asked for once the portal has named the products
		AppRun.run(() -> count("POST /gaia-portal/endpoint/status.php 200") > 0);
		AppRun.tap(app.get(), "Games");
		// Waits for the last row and for at least one picture fetch, so the list is complete
		// before the compare.
		AppRun.run(() -> texts(app).contains("p3") && count("GET /ppv/picture 200") > 0);
		// Final, 2 minutes away, is 3; Derby, 2 hours away, is 1; Friendly, the AP001 product, is
		// 2 even though it starts in a minute.
		assertEquals("[Final, p1, 3, Buy, Derby, p2, 1, Buy, Friendly, p3, 2, Buy]", texts(app).toString());
		// Takes the count of portal status calls before the tap, so the check after it proves that
		// Buy caused no new status request.
		int portal = count("POST /gaia-portal/endpoint/status.php 200");
		AppRun.tap(app.get(), "Buy");
		assertEquals("[Final, p1, 3, Buy, Derby, p2, 1, Buy, Friendly, p3, 2, Buy]", texts(app).toString());
		assertEquals(portal, count("POST /gaia-portal/endpoint/status.php 200"));
	}

	/** The web view shown on the screen. */
	private static WebView web(ActivityController<MagazineActivity> app) {
		// Searches from the decor view, so dialogs in other windows are not seen.
		return find(app.get().getWindow().getDecorView());
	}

	private static WebView find(View view) {
		// Only a ViewWeb that is visible on screen counts, so a web view on a page behind is
		// passed over. The search is depth-first in child order and returns the first match, or
		// null when none is visible.
		if (view instanceof ViewWeb && view.getGlobalVisibleRect(new Rect())) {
			return ((ViewWeb) view).getWeb();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * B4: a link command of the link plugin opens the web page (10001) on its URL, and an http push
	 * link naming the plugin loads its URL there; each remembers the article id of its URL.
	 */
	@Test
	public void linksOpenTheWebPageAndRememberTheArticle() throws Exception {
		// The web article starts on about:blank, so any other loaded URL came from a link.
		ActivityController<MagazineActivity> app = startSite("", "<Tag TagID=\"11\" Name=\"Html\" Type=\"4\"/>",
				page(1, button("Sport", "DC=\"68\" DN=\"GMPlugInCharltonLink\" DM=\"http://app.portal-one.example/home\""))
				+ "<Page ID=\"10001\" Type=\"0\" Background=\"FFFFFF\"><P><A DS=\"Sport site\" OS=\"1\"/><A ID=\"web\" DT=\"11\" TR=\"0\" LH=\"200\"/></P></Page>",
				"<_w _A=\"web\" _11=\"about:blank\"/>");
		// The command carries the target URL after the plugin's name; the wait ends once page
		// 10001's label appears.
		command(app, "cmd://gmplugincharltonlink/http://app.portal-one.example/news/article-77?from=app", () -> texts(app).contains("Sport site"));
		assertEquals("http://app.portal-one.example/news/article-77?from=app", shadowOf(web(app)).getLastLoadedUrl());
		// lastArticleId is 77 from "article-77?from=app" here, and 123 from "123#comments" below.
		assertEquals("77", GMPlugInCharltonLink.lastArticleId);
		// The push payload's ll link names the plugin as its host and reaches the running activity
		// through newIntent.
		app.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("PUSH_RECEIVE_EVENT", "{\"ll\":\"http://gmplugincharltonlink/http://app.portal-one.example/news/123#comments\"}"));
		AppRun.run(() -> "123".equals(GMPlugInCharltonLink.lastArticleId));
		// The screen stays on the same web page, and the push URL is loaded in the same web view,
		// fragment included.
		assertEquals("[Sport site]", texts(app).toString());
		assertEquals("http://app.portal-one.example/news/123#comments", shadowOf(web(app)).getLastLoadedUrl());
	}
}
