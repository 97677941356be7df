package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.ui.dialog.WaitingDialog;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The store listing: a page opened for a collection, filtered by the first letter of the sort tag, and sorted. */
public class SteimatzkyJobsTest extends PluginJobs {

	@Test
	public void collectionPageIsFilteredByLetterAndSortedByTheChosenTag() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, button("Books", "DC=\"9\" DL=\"2\" DN=\"books\""))
				+ page(2, button("Title", "DC=\"68\" DN=\"GMPlugInSteimatzkySort\" ID=\"byTitle\" DM=\"byTitle\"")
						+ button("Author", "DC=\"68\" DN=\"GMPlugInSteimatzkySort\" ID=\"byAuthor\"")
						+ button("A", "DC=\"68\" DN=\"GMPlugInSteimatzky\" ID=\"fA\"") + button("B", "DC=\"68\" DN=\"GMPlugInSteimatzky\" ID=\"fB\"")
						+ button("Other", "DC=\"68\" DN=\"GMPlugInSteimatzky\" ID=\"fOther\"")
						+ "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInSteimatzky\" DM=\"!Letters\"><A DT=\"3\" OS=\"1\"/><A DT=\"4\" OS=\"1\"/></A></P>"),
				// sorts by tag 9's tag; letter filters by tag 3's prefix, the one with tag 9 takes the rest
				"<_st _A=\"byTitle\" _9=\"3\"/><_sa _A=\"byAuthor\" _9=\"4\"/>"
						+ "<_l _A=\"!Letters\"/><_la _A=\"fA\" _P=\"l\" _3=\"a\"/><_lb _A=\"fB\" _P=\"l\" _3=\"b\"/><_lo _A=\"fOther\" _P=\"l\" _3=\"#\" _9=\"1\"/>"
						+ "<_b1 _A=\"b1\" _C=\"books\" _3=\"Anchor\" _4=\"Bob\"/><_b2 _A=\"b2\" _C=\"books\" _3=\"Alpha\" _4=\"Zed\"/>"
						+ "<_b3 _A=\"b3\" _C=\"books\" _3=\"Bravo\" _4=\"Amy\"/><_b4 _A=\"b4\" _C=\"books\" _3=\"Zulu\" _4=\"Carl\"/>");
		AppRun.tap(app.get(), "Books");
		// the first letter with books, sorted by title
		shows(app, "[Title, Author, A, B, Other, Alpha, Zed, Anchor, Bob]");
		AppRun.tap(app.get(), "Other");
		shows(app, "[Title, Author, A, B, Other, Zulu, Carl]");
		// by author: the filter still has books, now the authors not under A or B
		AppRun.tap(app.get(), "Author");
		shows(app, "[Title, Author, A, B, Other, Zulu, Carl, Alpha, Zed]");
		AppRun.tap(app.get(), "B");
		shows(app, "[Title, Author, A, B, Other, Anchor, Bob]");
	}

	/** A sort whose page is left for its precreated neighbour before the sorted page is built closes the waiting dialog it opened. */
	@Test
	public void sortEndingAfterItsPageWasLeftClosesItsWaitingDialog() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, button("Books", "DC=\"9\" DL=\"2\" DN=\"books\""))
				+ page(2, button("Title", "DC=\"68\" DN=\"GMPlugInSteimatzkySort\" ID=\"byTitle\" DM=\"byTitle\"")
						+ "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInSteimatzky\" DM=\"!Letters\"><A DT=\"3\" OS=\"1\"/></A></P>")
						.replace("Type=\"0\"", "Type=\"0\" DisablePaging=\"0\" PageRight=\"3\"")
				+ page(3, button("Next", "")).replace("Type=\"0\"", "Type=\"0\" PagingAnimation=\"5\""),
				"<_st _A=\"byTitle\" _9=\"3\"/><_sa _A=\"byAuthor\" _9=\"4\"/><_l _A=\"!Letters\"/><_la _A=\"fA\" _P=\"l\" _3=\"a\"/>"
						+ "<_b1 _A=\"b1\" _C=\"books\" _3=\"Anchor\" _4=\"Bob\"/>");
		AppRun.tap(app.get(), "Books");
		// the listing is shown and page 3, its right neighbour, precreated
		AppRun.run(() -> texts(app).contains("Anchor") && texts(app).contains("Next"));
		// opening the precreated page 3 queues the listing's removal, which queues its deletion; the
		// sort command queued now runs between the two, so its rebuild ends after the deletion
		app.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(MagazineActivity.EXTRA_COMMAND, "cmd://page-open:3"));
		new Handler(Looper.getMainLooper()).post(() -> app.newIntent(
				new Intent(Intent.ACTION_MAIN).putExtra(MagazineActivity.EXTRA_COMMAND, "cmd://GMPlugInSteimatzkySort/byAuthor")));
		AppRun.run(() -> !texts(app).contains("Title") && AppRun.settled());
		assertEquals("[Next]", texts(app).toString());
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof WaitingDialog && d.isShowing()));
	}

	private static void shows(ActivityController<MagazineActivity> app, String texts) {
		AppRun.run(() -> texts(app).toString().equals(texts));
		assertEquals(texts, texts(app).toString());
	}
}
