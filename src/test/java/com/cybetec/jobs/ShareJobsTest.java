/*
 * Checks the share commands. Each test builds a template whose root attributes hold the messages,
 * taps a button, and inspects the intent the app started. shared requires exactly one chooser
 * intent and returns the share intent wrapped inside it. install registers a fake activity under a
 * package, so commands aimed at a given app can resolve. The messages for a missing app or a
 * confirmation come from control items with !M ids and are read through shown(). start, started
 * and shown come from OutsideAppsBase.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing (SHR-*): the share commands start the share sheet or the target app with the template's texts. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest extends OutsideAppsBase {
	/**
	 * The shared article: its title fills $Title$, and its _15 value is the URL the tests expect
	 * appended to most messages.
	 */
	private static final String STORY = "<_s1 _A=\"story\" _3=\"Harbour news\" _15=\"https://example.org/harbour\"/>";

	/** Installs an app whose activity takes {@code action} for the MIME types (or, for SENDTO, the mailto scheme). */
	private static void install(String pkg, String action, String... types) throws Exception {
		// The activity is the package name plus ".Share". addActivityIfNotPresent leaves an
		// existing activity in place, so a second install adds only a filter.
		ComponentName activity = new ComponentName(pkg, pkg + ".Share");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(action);
		// Implicit intents resolve only to filters with the DEFAULT category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String type : types) {
			filter.addDataType(type);
		}
		// With no MIME types the filter matches mailto data instead, which is what a SENDTO mail
		// intent carries.
		if (types.length == 0) {
			filter.addDataScheme("mailto");
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	/** The one intent the tap started: the share sheet's target. */
	private Intent shared(MagazineActivity app, String button) {
		// Called first with its result dropped, so the list taken after the tap holds only this
		// tap's intents.
		started();
		AppRun.tap(app, button);
		List<Intent> intents = started();
		assertEquals(1, intents.size());
		assertEquals(Intent.ACTION_CHOOSER, intents.get(0).getAction());
		// Returns the intent wrapped inside the chooser, not the chooser itself.
		return intents.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** SHR-1: share-google shares the template's ShareMsg (fields filled) and the article's URL. */
	@Test
	public void shareArticleThroughTheShareSheet() throws Exception {
		MagazineActivity app = start("ShareMsg=\"Read $Title$\"", "", page(1, button("Share", "DC=\"63\" ID=\"story\"")), STORY);
		Intent send = shared(app, "Share");
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// $Title$ is filled from the story, followed by a space and the story's URL.
		assertEquals("Read Harbour news https://example.org/harbour", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** SHR-2: share-app-universally shares ShareMsgApp and the publisher's URL. */
	@Test
	public void shareTheApp() throws Exception {
		MagazineActivity app = start("ShareMsgApp=\"Try this app\" PublisherURL=\"https://example.org/app\"", "",
				page(1, button("Share app", "DC=\"112\"")), "");
		// Here the message and the publisher's URL are joined by a newline, not a space.
		assertEquals("Try this app\nhttps://example.org/app", shared(app, "Share app").getStringExtra(Intent.EXTRA_TEXT));
	}

	/** SHR-3: share-screen-universally shares a PNG of panel DL with the DM caption. */
	@Test
	public void shareAScreenshotOfAPanel() throws Exception {
		MagazineActivity app = start("", "", page(1, "<P ID=\"5\" TR=\"0\" LH=\"100\"><A DS=\"Chart\" OS=\"1\"/></P>"
				+ button("Share screen", "DC=\"113\" DL=\"5\" DM=\"My chart\"")), "");
		Intent send = shared(app, "Share screen");
		assertEquals("image/png", send.getType());
		assertEquals("My chart", send.getStringExtra(Intent.EXTRA_TEXT));
		File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The PNG must be non-empty and must sit in a folder named .temp.
		assertTrue(png.getPath(), png.length() > 0 && png.getParentFile().getName().equals(".temp"));
	}

	/** SHR-4: without a mail app the e-mail commands tell so; with one, share-support writes to SupportEmail. */
	@Test
	public void supportEmailGoesToTheMailApp() throws Exception {
		MagazineActivity app = start("SupportEmail=\"help@example.org\" SupportSubject=\"Help\" SupportMessage=\"Hello\"", "",
				page(1, button("Support", "DC=\"37\"")), "<_m4 _A=\"!M1004\" _12=\"No mail app\"/>");
		// Before install no activity takes SENDTO, so the tap shows the control item's message; OK
		// closes it.
		AppRun.tap(app, "Support");
		assertTrue(shown().toString(), shown().contains("No mail app"));
		AppRun.tap(app, "OK");
		install("com.example.mail", Intent.ACTION_SENDTO);
		Intent mail = shared(app, "Support");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:help@example.org", mail.getDataString());
		assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// trim drops any whitespace the app puts around the body.
		assertEquals("Hello", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
	}

	/** SHR-5: share-facebook goes to the Facebook app (FacebookMsg then the URL); without it a message says so. */
	@Test
	public void shareToFacebook() throws Exception {
		MagazineActivity app = start("FacebookMsg=\"Look: \"", "", page(1, button("Facebook", "DC=\"36\" ID=\"story\"")),
				STORY + "<_m6 _A=\"!M1006\" _12=\"No Facebook\"/>");
		// Without the target package installed, the tap gives the message instead of an intent.
		AppRun.tap(app, "Facebook");
		assertTrue(shown().toString(), shown().contains("No Facebook"));
		AppRun.tap(app, "OK");
		install("com.facebook.katana", Intent.ACTION_SEND, "text/plain");
		Intent send = shared(app, "Facebook");
		// The intent names the package, so only that app can take it.
		assertEquals("com.facebook.katana", send.getPackage());
		assertEquals("Look: https://example.org/harbour", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** SHR-6: share-twitter goes to a Twitter client: TwitterMsg, then the URL. */
	@Test
	public void shareToTwitter() throws Exception {
		MagazineActivity app = start("TwitterMsg=\"New: $Title$\"", "", page(1, button("Tweet", "DC=\"27\" ID=\"story\"")), STORY);
		install("com.twitter.android", Intent.ACTION_SEND, "text/plain");
		Intent send = shared(app, "Tweet");
		assertEquals("com.twitter.android", send.getPackage());
		assertEquals("New: Harbour news https://example.org/harbour", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** SHR-6: without a TwitterMsg the tweet carries the URL alone. */
	@Test
	public void shareToTwitterWithoutAMessageSendsTheUrl() throws Exception {
		MagazineActivity app = start("", "", page(1, button("Tweet", "DC=\"27\" ID=\"story\"")), STORY);
		install("com.twitter.android", Intent.ACTION_SEND, "text/plain");
		// With no message the text is just the URL, with no leading space.
		assertEquals("https://example.org/harbour", shared(app, "Tweet").getStringExtra(Intent.EXTRA_TEXT));
	}

	/** SHR-7: share-whatsapp sends WhatsAppMsg alone to WhatsApp. */
	@Test
	public void shareToWhatsApp() throws Exception {
		MagazineActivity app = start("WhatsAppMsg=\"See $Title$\"", "", page(1, button("WhatsApp", "DC=\"65\" ID=\"story\"")), STORY);
		install("com.whatsapp", Intent.ACTION_SEND, "text/plain");
		Intent send = shared(app, "WhatsApp");
		assertEquals("com.whatsapp", send.getPackage());
		// The message is sent alone, with no URL appended, unlike the other text shares.
		assertEquals("See Harbour news", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** SHR-8: share-screen-instagram sends the panel's PNG to Instagram. */
	@Test
	public void shareAScreenshotToInstagram() throws Exception {
		MagazineActivity app = start("", "", page(1, "<P ID=\"5\" TR=\"0\" LH=\"100\"><A DS=\"Chart\" OS=\"1\"/></P>"
				+ button("Instagram", "DC=\"108\" DL=\"5\"")), "");
		install("com.instagram.android", Intent.ACTION_SEND, "image/*");
		Intent send = shared(app, "Instagram");
		assertEquals("com.instagram.android", send.getPackage());
		// Only the stream's file is checked: it must exist with some bytes.
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	/** SHR-9: share-screen-photos asks first, then saves the panel to the gallery and says so. */
	@Test
	public void saveAScreenshotToPhotos() throws Exception {
		MagazineActivity app = start("", "", page(1, "<P ID=\"5\" TR=\"0\" LH=\"100\"><A DS=\"Chart\" OS=\"1\"/></P>"
				+ button("Save", "DC=\"109\" DL=\"5\"")), "<_m1 _A=\"!M1053\" _12=\"Save the screen?\"/><_m2 _A=\"!M1054\" _12=\"Saved\"/>");
		AppRun.tap(app, "Save");
		// The confirmation comes first; the gallery write happens only after Yes.
		assertTrue(shown().toString(), shown().contains("Save the screen?"));
		AppRun.tap(app, "Yes");
		assertTrue(shown().toString(), shown().contains("Saved"));
	}

	/** SHR-10: share-last-url shares the address of the page's web view. */
	@Test
	public void shareTheWebAddress() throws Exception {
		// Control data declares tag 11 as Html, so the web article's _11 value is the address its
		// view loads, and that address becomes the shared text.
		MagazineActivity app = start("", "<Tag TagID=\"11\" Name=\"Html\" Type=\"4\"/>", page(1, button("Share link", "DC=\"118\"")
				+ "<A ID=\"web\" DT=\"11\" TR=\"0\" LH=\"200\"/>"), "<_w1 _A=\"web\" _11=\"https://example.org/page\"/>");
		assertEquals("https://example.org/page", shared(app, "Share link").getStringExtra(Intent.EXTRA_TEXT));
	}
}
