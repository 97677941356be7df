/*
 * Exercises favourites through a two-page template: page 1 adds or toggles stories, and page 3
 * lists the favourites with a Remove button on each row. Each action's outcome is read from the
 * shown texts, including the OK and Yes/No boxes it raises. Every test starts its own app on a
 * stub server through AccountSite. The last test builds its own template with songs and records
 * each media player the app creates, to check the order of play.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Favourites through the template: add, toggle and remove, and the favourites list page. */
public class FavoriteJobsTest extends AccountSite {
	private static final String ITEMS = "<_1 _A=\"s1\" _3=\"Story one\"/><_2 _A=\"s2\" _3=\"Story two\"/>";
	/**
	 * Add is tied to s1 and Toggle to s2, while only s1's title shows. Page 3 repeats a title and
	 * a Remove button for each favourite, and the Favorites button leads there.
	 */
	private static final String PAGES = AccountSite.page(1, 0,
			"<A ID=\"s1\" DT=\"3\" OS=\"1\"/><A ID=\"s1\" DA=\"2\" DC=\"56\" DS=\"Add\" OS=\"1\" TR=\"0\" LH=\"40\"/>"
			+ "<A ID=\"s2\" DA=\"2\" DC=\"60\" DS=\"Toggle\" OS=\"1\" TR=\"0\" LH=\"40\"/>" + AccountSite.button(9, 3, "Favorites"))
			+ AccountSite.page(3, 0, "<A DD=\"8\"><A DT=\"3\" OS=\"1\"/><A DA=\"2\" DC=\"57\" DS=\"Remove\" OS=\"1\" TR=\"0\" LH=\"40\"/></A>"
			+ AccountSite.button(12, -1, "Back"));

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
		// Remove first raises a Yes/No box over the list; No leaves the favourite in place.
		AccountSite.shows(app.get(), "Story one|Remove|Back|Remove favorite?|Yes|No");
		AccountSite.tap(app.get(), "No");
		AccountSite.shows(app.get(), "Story one|Remove|Back");
		AccountSite.tap(app.get(), "Remove");
		AccountSite.tap(app.get(), "Yes");
		// With the only favourite removed, the list is empty and only Back stays under the
		// confirmation box.
		AccountSite.shows(app.get(), "Back|Removed from favorites|OK");
	}

	@Test
	public void toggleAddsAtOnceAndRemovesAfterConfirm() throws Exception {
		ActivityController<MagazineActivity> app = AccountSite.start(mServer, mFolder.newFolder("site"), PAGES, ITEMS);
		AccountSite.tap(app.get(), "Toggle");
		AccountSite.shows(app.get(), "Story one|Add|Toggle|Favorites|Added to favorites|OK");
		AccountSite.tap(app.get(), "OK");
		AccountSite.tap(app.get(), "Toggle");
		// A second toggle on an item that is already a favourite asks before removing it, unlike
		// the first toggle, which adds at once.
		AccountSite.shows(app.get(), "Story one|Add|Toggle|Favorites|Remove favorite?|Yes|No");
		AccountSite.tap(app.get(), "Yes");
		AccountSite.tap(app.get(), "OK");
		AccountSite.tap(app.get(), "Favorites");
		AccountSite.shows(app.get(), "Back");
	}

	/** Songs 1 and 3 are favourites: next from song 1 on the favourites page plays song 3, not song 2 of their collection, then song 1 again. */
	@Test
	public void nextOnTheFavoritesPagePlaysTheNextFavorite() throws Exception {
		java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<android.media.MediaPlayer>();
		// Every player the app creates is recorded in creation order. Each source is given 125000
		// ms of duration and no preparation delay, so it can start.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
		StringBuilder items = new StringBuilder();
		for (int i = 1; i <= 3; i++) {
			items.append("<_" + i + " _A=\"s" + i + "\" _C=\"songs~" + i + "\" _3=\"Song " + i + "\" _7=\"https://services.example/media/" + i + ".mp3\"/>");
		}
		// %<d reuses the previous argument, so String.format(add, 3) gives ID s3 and the label
		// "Add 3".
		String add = "<A ID=\"s%d\" DA=\"2\" DC=\"56\" DS=\"Add %<d\" OS=\"1\" TR=\"0\" LH=\"40\"/>";
		// The Audio tag of type 3 is spliced in before the closing Tags tag, so the Play buttons
		// can bind to tag 7, each song's address.
		mServer[0] = AppRun.startServer(AppRun.site(mFolder.newFolder("site"), AccountSite.template("", AccountSite.page(1, 0,
				String.format(add, 1) + String.format(add, 3) + AccountSite.button(9, 3, "Favorites"))
				+ AccountSite.page(3, 0, "<P TP=\"2\" TG=\"3\"><A DD=\"8\"><A DT=\"3\" OS=\"1\"/>" + MediaJobsTest.button("Play", 85, "DT=\"7\" BU=\"0\"")
				+ "</A></P>" + MediaJobsTest.button("Next", 88, ""))).replace("</Tags>", "<Tag TagID=\"7\" Name=\"Audio\" Type=\"3\"/></Tags>"),
				AccountSite.control(items.toString())));
		ActivityController<MagazineActivity> app = AppRun.start(new android.content.Intent(android.content.Intent.ACTION_MAIN));
		for (String button : new String[] {"Add 1", "Add 3"}) {
			AccountSite.tap(app.get(), button);
			AccountSite.tap(app.get(), "OK");
		}
		AccountSite.tap(app.get(), "Favorites");
		// Song 2 was never added, so only songs 1 and 3 are listed.
		AccountSite.shows(app.get(), "Song 1|Play|Song 3|Play|Next");
		AccountSite.tap(app.get(), "Play");
		AccountSite.tap(app.get(), "Next");
		AccountSite.tap(app.get(), "Next");
		// One player each for Play and the two Next taps.
		assertEquals(3, players.size());
		for (int i = 0; i < 3; i++) {
			// "131" holds the expected song for each player in turn: 1, then 3, then back to 1.
			assertEquals(DataSource.toDataSource("https://services.example/media/" + "131".charAt(i) + ".mp3"), shadowOf(players.get(i)).getDataSource());
		}
		// Only the last player has to be playing; the earlier ones are checked just for their
		// sources.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(2)).getState());
	}
}
