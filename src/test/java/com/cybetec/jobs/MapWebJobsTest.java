/*
 * Exercises map, device-action and web jobs through the running app and checks what leaves it: the
 * intents read through started(), and the URLs or HTML that the emulated web views received.
 * link() lays out each link command as an undrawn, 40-high hit area under a visible label.
 * tapUnder() therefore finds that label and touches just below it, then waits until the page
 * changes or an activity is started. findAll() walks only shown views. web() also drops the web
 * views of pages kept off screen and returns the one inside the window.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.ContactsContract;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.ui.container.view.ViewWeb;
import com.cybetec.ui.container.view.map.MapContainerView;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Maps, navigation, device actions (MAP-*) and web views and links (WEB-*), through the app. */
@RunWith(RobolectricTestRunner.class)
public class MapWebJobsTest extends OutsideAppsBase {
	/**
	 * A data item keyed place whose tag 30 holds 32.08,34.78, the coordinates that the map test
	 * pins and that navigate turns into a geo: URI.
	 */
	private static final String PLACE = "<_p1 _A=\"place\" _3=\"Harbour\" _30=\"32.08,34.78\"/>";

	/** The shown views of {@code type} under {@code view}. */
	private static <T extends View> List<T> findAll(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (view.isShown() && type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view.isShown() && view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	/** A link command's text is its target and is not drawn: {@code label} is shown above it. */
	private static String link(String label, String attrs) {
		// Two articles: a text showing label, then a type-2 command carrying attrs, which is laid
		// out directly beneath the label.
		return "<A DS=\"" + label + "\" OS=\"1\"/><A DA=\"2\" TR=\"0\" LH=\"40\" " + attrs + "/>";
	}

	/** Taps just under the shown text {@code label}, where its link lies, and lets the app run. */
	private void tapUnder(String label) {
		View screen = mApp.get().getWindow().getDecorView();
		View text = null;
		// If several views carry the label, the last one found wins; if none does, text stays null
		// and the location lookup below throws.
		for (TextView view : findAll(screen, TextView.class)) {
			if (label.equals(view.getText().toString())) {
				text = view;
			}
		}
		int[] at = new int[2];
		text.getLocationInWindow(at);
		float x = at[0] + text.getWidth() / 2f;
		// 10 px under the label's bottom edge, which falls inside the 40-high link that follows
		// it.
		float y = at[1] + text.getHeight() + 10;
		long now = SystemClock.uptimeMillis();
		List<String> before = shown();
		// A five-second wall-clock cap, so that a tap that neither changes the page nor starts an
		// activity still returns.
		long end = System.currentTimeMillis() + 5000;
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event comes 50 ms after the down, at the same point, so together they form a
		// single tap.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// until the page changes or an outside app is started
		AppRun.run(() -> !shown().equals(before) || System.currentTimeMillis() > end
				|| shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
	}

	/** The web view of the page on screen (pages kept for paging hold theirs too). */
	private WebView web() {
		for (ViewWeb web : findAll(mApp.get().getWindow().getDecorView(), ViewWeb.class)) {
			// Pages kept for paging also hold web views; only the one with a visible rectangle
			// counts, and null is returned when none is on screen.
			if (web.getGlobalVisibleRect(new Rect())) {
				return web.getWeb();
			}
		}
		return null;
	}

	/** MAP-1: a map panel (TP=4) is drawn as the map view, its pins taken from the items' tag 30. */
	@Test
	public void mapPanelShowsTheMap() throws Exception {
		MagazineActivity app = start("", "", page(1, "<A DS=\"Map\" OS=\"1\"/><P TP=\"4\" LH=\"200\" TR=\"0\"><A ID=\"place\" DT=\"3\"/></P>"), PLACE);
		assertEquals(1, findAll(app.getWindow().getDecorView(), MapContainerView.class).size());
	}

	/** MAP-3: navigate_native opens the place of tag 30 in a maps app. */
	@Test
	public void navigateOpensTheMapsApp() throws Exception {
		MagazineActivity app = start("", "", page(1, button("Go there", "DC=\"132\" ID=\"place\"")), PLACE);
		started();
		AppRun.tap(app, "Go there");
		List<Intent> intents = started();
		assertEquals(1, intents.size());
		assertEquals(Intent.ACTION_VIEW, intents.get(0).getAction());
		// The place's 32.08,34.78 is written with six decimals as the query on geo:0,0.
		assertEquals("geo:0,0?q=32.080000,34.780000", intents.get(0).getDataString());
	}

	/** MAP-4: action-contact-create hands tags 3, 4, 10, 9, 1 of the article to the contacts app. */
	@Test
	public void createContactOpensTheContactsApp() throws Exception {
		MagazineActivity app = start("", "", page(1, button("Save contact", "DC=\"111\" ID=\"dana\"")),
				"<_c1 _A=\"dana\" _3=\"Dana\" _4=\"Levi\" _10=\"Acme\" _9=\"+972501234567\" _1=\"dana@example.org\"/>");
		started();
		AppRun.tap(app, "Save contact");
		Intent intent = started().get(0);
		assertEquals(ContactsContract.Intents.Insert.ACTION, intent.getAction());
		// Tags 3 and 4 are joined with a single space to form the contact's name.
		assertEquals("Dana Levi", intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("Acme", intent.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
		assertEquals("+972501234567", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals("dana@example.org", intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
	}

	/** MAP-5: a tel: link calls once the call permission is granted; an app: link to a missing app opens the button's page instead. */
	@Test
	public void telLinkCallsAndMissingAppFallsBackToPage() throws Exception {
		MagazineActivity app = start("", "", page(1, link("Call", "DC=\"20\" DS=\"tel:+97231234567\"")
				+ link("Other app", "DC=\"20\" DS=\"app://com.example.other\" DL=\"2\"")) + page(2, "<A DS=\"Fallback page\" OS=\"1\"/>"), "");
		started();
		tapUnder("Call");
		// Without CALL_PHONE, the first tap only starts the system permission request; the call
		// intent comes from the second tap, after the grant.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().get(0).getAction());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		tapUnder("Call");
		Intent call = started().get(0);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+97231234567", call.getDataString());
		tapUnder("Other app");
		// No installed app answers the app: link here, so the button's DL=2 takes the app to page
		// 2 instead.
		assertEquals("[Fallback page]", shown().toString());
	}

	/** WEB-1: browser-external starts the browser; browser-internal opens the template's internet page on the link. */
	@Test
	public void linksOpenInBrowserOrInternetPage() throws Exception {
		MagazineActivity app = start("InternetPage=\"3\"", "<Tag TagID=\"11\" Name=\"Html\" Type=\"4\"/>",
				page(1, link("Out", "DC=\"20\" DS=\"https://example.org/out\"") + link("In", "DC=\"52\" DS=\"https://example.org/in\""))
				+ page(3, "<A DS=\"Internet\" OS=\"1\"/><A ID=\"web\" DT=\"11\" TR=\"0\" LH=\"200\"/>"),
				"<_w1 _A=\"web\" _11=\"about:blank\"/>");
		started();
		tapUnder("Out");
		Intent browser = started().get(0);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/out", browser.getDataString());
		tapUnder("In");
		// The InternetPage attribute names page 3; the page opens with the tapped link loaded into
		// its web view, in place of the data's about:blank.
		assertEquals("[Internet]", shown().toString());
		assertEquals("https://example.org/in", shadowOf(web()).getLastLoadedUrl());
	}

	/** WEB-2: a tag of type 4 shows its URL in a web view, or its HTML text inline. */
	@Test
	public void webTagShowsUrlOrHtml() throws Exception {
		start("", "<Tag TagID=\"11\" Name=\"Html\" Type=\"4\"/>", page(1, "<A DS=\"Web\" OS=\"1\"/><A ID=\"web\" DT=\"11\" TR=\"0\" LH=\"200\"/>")
				+ page(2, "<A DS=\"Inline\" OS=\"1\"/><A ID=\"html\" DT=\"11\" TR=\"0\" LH=\"200\"/>"),
				"<_w1 _A=\"web\" _11=\"https://example.org/page\"/><_w2 _A=\"html\" _11=\"&lt;b&gt;Hi&lt;/b&gt;\"/>");
		assertEquals("https://example.org/page", shadowOf(web()).getLastLoadedUrl());
		command("cmd://page-open:2");
		assertEquals("[Inline]", shown().toString());
		// The loaded data is URL-decoded before the comparison, so an encoded form of the HTML
		// also matches.
		assertEquals("<b>Hi</b>", URLDecoder.decode(shadowOf(web()).getLastLoadData().data, "utf-8"));
	}

	/** WEB-3: browser buttons drive the page's web view; page-back leaves the page once the web view has no history. */
	@Test
	public void browserButtonsDriveTheWebView() throws Exception {
		MagazineActivity app = start("", "<Tag TagID=\"11\" Name=\"Html\" Type=\"4\"/>", page(1, button("Web", "DC=\"9\" DL=\"2\""))
				+ page(2, button("Previous", "DC=\"45\"") + button("Next", "DC=\"44\"") + button("Reload", "DC=\"46\"")
				+ button("Page back", "DC=\"124\"") + "<A ID=\"web\" DT=\"11\" TR=\"0\" LH=\"200\"/>"),
				"<_w1 _A=\"web\" _11=\"https://example.org/page\"/>");
		AppRun.tap(app, "Web");
		WebView web = web();
		// The emulated web view has no real history; two pushed entries give Previous, Next and
		// Page back something to move through.
		shadowOf(web).pushEntryToHistory("https://example.org/page");
		shadowOf(web).pushEntryToHistory("https://example.org/next");
		AppRun.tap(app, "Previous");
		AppRun.tap(app, "Next");
		AppRun.tap(app, "Reload");
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		assertEquals(1, shadowOf(web).getReloadInvocations());
		AppRun.tap(app, "Page back");
		// While history remains, Page back steps back in the web view instead of leaving the page.
		// After this second goBack the view sits on its first entry, so the next Page back returns
		// to page 1.
		assertEquals(2, shadowOf(web).getGoBackInvocations());
		AppRun.tap(app, "Page back");
		assertEquals("[Web]", shown().toString());
	}
}
