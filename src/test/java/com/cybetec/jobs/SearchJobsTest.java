/*
 * Exercises the search buttons on one page: a server search by substring or by whole words, a
 * search of the downloaded data, clearing the search, the keyboard's search key, and a web link
 * filled with the typed words. start writes a collections/fruit.xml on the site holding an item
 * that the app's own data lacks, so a result containing that item came from the server. The
 * results appear on page 3, above its Back button.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import com.cybetec.MagazineActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Search through the template: on the downloaded data, on the server, on the web, from the keyboard, and clearing it. */
public class SearchJobsTest extends AccountSite {
	/**
	 * The Web article's DS is an address with $Search$, which the field's value fills when the
	 * link is tapped.
	 */
	private static final String PAGES = AccountSite.page(1, 0, AccountSite.field("Search")
			+ AccountSite.button(71, 3, "Find") + AccountSite.button(70, 3, "Find words") + AccountSite.button(67, 3, "Look")
			+ AccountSite.button(59, -1, "Clear") + AccountSite.button(9, 3, "Results")
			+ "<A DA=\"2\" DC=\"72\" TX=\"1\" DS=\"https://web.example/find?q=$Search$\" TR=\"0\" LH=\"40\"><A DS=\"Web\" OS=\"1\"/></A>")
			+ AccountSite.page(3, 0, "<P TG=\"1\"><A DD=\"9\" DT=\"3\" OS=\"1\"/></P>" + AccountSite.button(12, -1, "Back"));
	/**
	 * These two items are the downloaded data that the local search sees.
	 */
	private static final String ITEMS = "<_1 _A=\"s1\" _3=\"Red apple\"/><_2 _A=\"s2\" _3=\"Green pear\"/>";

	/** The app with an item only the server's data holds: "Reddish cherry". */
	private ActivityController<MagazineActivity> start() throws Exception {
		File site = mFolder.newFolder("site");
		new File(site, "collections").mkdirs();
		Files.write(new File(site, "collections/fruit.xml").toPath(),
				"<Data><_9 _A=\"s3\" _3=\"Reddish cherry\" _C=\"fruit\"/></Data>".getBytes(StandardCharsets.UTF_8));
		return AccountSite.start(mServer, site, PAGES, ITEMS);
	}

	@Test
	public void serverSearchFindsSubstringsOrWholeWords() throws Exception {
		ActivityController<MagazineActivity> app = start();
		AccountSite.enter(app.get(), "red");
		AccountSite.tap(app.get(), "Find");
		// "red" matches both "Red apple" and "Reddish cherry" regardless of case. The whole-word
		// search keeps only "Red apple", since "Reddish" is not the word "red".
		AccountSite.shows(app.get(), "Red apple|Reddish cherry|Back");
		AccountSite.tap(app.get(), "Back");
		AccountSite.tap(app.get(), "Find words");
		AccountSite.shows(app.get(), "Red apple|Back");
	}

	@Test
	public void localSearchShowsTheDownloadedMatchesAndClearEmptiesThem() throws Exception {
		ActivityController<MagazineActivity> app = start();
		AccountSite.enter(app.get(), "ea");
		AccountSite.tap(app.get(), "Look");
		// "ea" matches only "Green pear"; the cherry, which is held only on the server, is absent,
		// so Look searched the downloaded items alone.
		AccountSite.shows(app.get(), "Green pear|Back");
		AccountSite.tap(app.get(), "Back");
		AccountSite.tap(app.get(), "Clear");
		// Clear empties the field, so only the button labels remain; Results then lists nothing.
		AccountSite.shows(app.get(), "Find|Find words|Look|Clear|Results|Web");
		AccountSite.tap(app.get(), "Results");
		AccountSite.shows(app.get(), "Back");
	}

	@Test
	public void keyboardSearchKeyRunsThePageSearch() throws Exception {
		ActivityController<MagazineActivity> app = start();
		// enter returns the field, so the IME search action can be fired on it directly.
		AccountSite.enter(app.get(), "pear").onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AccountSite.shows(app.get(), "Green pear|Back");
	}

	@Test
	public void webSearchOpensTheBrowserWithTheWords() throws Exception {
		ActivityController<MagazineActivity> app = start();
		AccountSite.enter(app.get(), "pear");
		AccountSite.tap(app.get(), "Web");
		Intent browser = shadowOf(app.get()).getNextStartedActivity();
		// Action and address are compared as one string, so a mismatch reports both.
		assertEquals(Intent.ACTION_VIEW + " https://web.example/find?q=pear", browser.getAction() + " " + browser.getDataString());
	}
}
