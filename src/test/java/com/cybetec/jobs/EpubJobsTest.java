/*
 * Drives the app's EPUB reading through a template served by a stub server. openBook writes a
 * two-chapter book into a temporary site, starts the app, then downloads and opens the book. From
 * then on, runAnswering keeps the app running while answerForTheScript plays the part of each new
 * chapter web view's script. mCounted is shared state: it holds every chapter view already
 * answered, in the order they were met, so tests reach the chapter 1 and chapter 2 views by index
 * and count re-layouts by its size. The app and server started in a test are torn down in stop
 * after it.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.NewManager;
import com.cybetec.epub.EpubBook;
import com.cybetec.epub.EpubWebView;
import com.cybetec.module.application.Preferences;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ServicesServer;

/** EPUB jobs through the template: the web view runs no script, so the test answers for it as the book's script would. */
@RunWith(RobolectricTestRunner.class)
public class EpubJobsTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public TestRule mReport = AppRun.report();
	private ServicesServer mServer;
	/**
	 * Set by openBook; it stays null when a test fails before the app starts, which stop checks
	 * before tearing down.
	 */
	private ActivityController<MagazineActivity> mApp;
	/** Web views whose pages were already counted. */
	private final List<EpubWebView> mCounted = new ArrayList<EpubWebView>();

	@After
	public void stop() {
		if (mApp != null) {
			// The lifecycle steps run in the order an activity leaves the screen: pause, then
			// stop, then destroy.
			mApp.pause().stop().destroy();
		}
		if (mServer != null) {
			mServer.stop();
		}
	}

	/** The book's files: two chapters of {@code PAGES} pages each. */
	private static void writeBook(File file) throws Exception {
		// Each row is a zip entry name and its text. The container points to content.opf, whose
		// spine orders c1 before c2, so chapter 1 is c1.html.
		String[][] entries = {
				{"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>"},
				{"content.opf", "<!DOCTYPE package [<!ATTLIST item id ID #IMPLIED>]><package><manifest><item id=\"c1\" href=\"c1.html\"/>"
						+ "<item id=\"c2\" href=\"c2.html\"/></manifest><spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>"},
				{"c1.html", "<html><body>first chapter</body></html>"}, {"c2.html", "<html><body>second chapter</body></html>"}};
		// try-with-resources closes the zip, which writes its directory, before the server is
		// given the file.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (String[] entry : entries) {
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * The page count each chapter reports through onPageCount. With two chapters the book has 2 ×
	 * 3 = 6 pages, the "6" the tests expect, and chapter 2 starts on page 4.
	 */
	private static final int PAGES = 3;

	/**
	 * Starts the app on a page with the book's download and read buttons, downloads the book, opens it
	 * on page 2 whose content is {@code bookPage}, and answers for each chapter's web view.
	 */
	private void openBook(String bookPage) throws Exception {
		// Empty extra pages and data leave the template with pages 1 to 3 only.
		openBook(bookPage, "", "");
	}

	/** As {@link #openBook(String)}, with more pages and data items. */
	private void openBook(String bookPage, String pages, String data) throws Exception {
		// TemporaryFolder.newFolder fails if the folder already exists, so a test can open a book
		// only once.
		File site = mFolder.newFolder("site");
		writeBook(new File(site, "book.epub"));
		// Page 1 holds the Get and Read buttons. Page 2 holds the book with its page number and
		// count, followed by bookPage. Page 3 is the page the MessageFlashPage attribute names.
		// Extra pages go before the closing Pages tag.
		String template = "<Template ID=\"demo\" DisablePaging=\"3\" SmallPictureSize=\"0\" MessageFlashPage=\"3\">"
				+ "<Styles><Style StyleID=\"1\" Size=\"16\" Color=\"000000\"/></Styles>"
				+ "<Tags><Tag TagID=\"1\" Name=\"PageNo\" Type=\"0\"/><Tag TagID=\"2\" Name=\"Pages\" Type=\"0\"/>"
				+ "<Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/><Tag TagID=\"9\" Name=\"Book\" Type=\"9\"/><Tag TagID=\"12\" Name=\"Html\" Type=\"0\"/><Tag TagID=\"13\" Name=\"Note\" Type=\"0\"/></Tags>"
				+ "<Pages>" + page(1, 1, MediaJobsTest.button("Get", 18, "ID=\"book\"") + MediaJobsTest.button("Read", 90, "ID=\"book\" DL=\"2\""))
				+ page(2, 2, "<A DS=\"Book\" OS=\"1\"/><A DT=\"9\" DI=\"1\" TR=\"0\" LH=\"200\"/><A DS=\"Page\" OS=\"1\"/><A DT=\"1\" OS=\"1\"/><A DT=\"2\" OS=\"1\"/>"
						+ bookPage)
				+ "<Page ID=\"3\" Type=\"2\" TimeOut=\"1\" Background=\"FFFFFF\"><P><A DT=\"12\" OS=\"1\"/></P></Page>"
				+ pages + "</Pages></Template>";
		// The first data item ties the article "book" to the book's address on the stub server,
		// the request the openBook test checks for.
		mServer = AppRun.startServer(AppRun.site(site, template,
				"<Data><_1 _A=\"book\" _11=\"https://services.example/site/book.epub\"/><_2 _A=\"!M1044\" _12=\"Opening\"/>" + data + "</Data>"));
		mApp = AppRun.start(new Intent(Intent.ACTION_MAIN));
		AppRun.tap(mApp.get(), "Get");
		// Read is tapped only once it is among the shown texts.
		AppRun.run(() -> AppRun.texts(mApp.get().getWindow().getDecorView()).contains("Read"));
		AppRun.tap(mApp.get(), "Read");
		// A condition that always holds leaves runAnswering waiting just for the book page with no
		// dialog over it, answering for both chapter views on the way.
		runAnswering(() -> true);
	}

	/**
	 * Wraps content in a Type 0 page with the given ID and page number; for example, page(2, 2,
	 * "") gives page 2, numbered 2, with an empty panel.
	 */
	private static String page(int id, int number, String content) {
		return "<Page ID=\"" + id + "\" Type=\"0\" PageNumber=\"" + number + "\" Background=\"FFFFFF\"><P LI=\"8;8;8;8\">" + content + "</P></Page>";
	}

	/** Plays the book script's part for each new chapter view: the page has loaded and holds {@code PAGES} pages. */
	private void answerForTheScript() {
		// The whole decor view is searched on every pass, so views created by a re-layout are
		// picked up too.
		for (EpubWebView view : MediaJobsTest.findAll(mApp.get().getWindow().getDecorView(), EpubWebView.class, new ArrayList<EpubWebView>())) {
			// A view is answered once only, and only after it has a WebViewClient and has loaded a
			// URL. Before that there is no client to call.
			if (!mCounted.contains(view) && shadowOf(view).getWebViewClient() != null && shadowOf(view).getLastLoadedUrl() != null) {
				mCounted.add(view);
				try {
					// The page is reported loaded, with a null URL, before its page count and
					// layout direction are delivered.
					shadowOf(view).getWebViewClient().onPageFinished(view, null);
					script(view, "onPageCount", String.valueOf(PAGES));
					script(view, "onPaginated", "ltr");
				} catch (Exception e) {
					// Reflection failures become assertion errors, since the lambdas calling this
					// cannot throw checked exceptions.
					throw new AssertionError(e);
				}
			}
		}
	}

	/** Calls the view's script callback {@code name} with {@code value}, as its page's script does. */
	private static void script(EpubWebView view, String name, String value) throws Exception {
		// The object the view registered under the name HTMLOUT. The callback is looked up by name
		// with one String parameter, and setAccessible lets it be called even if it is not public.
		Object js = shadowOf(view).getJavascriptInterface("HTMLOUT");
		Method callback = js.getClass().getDeclaredMethod(name, String.class);
		callback.setAccessible(true);
		callback.invoke(js, value);
	}

	private List<String> shown() {
		return AppRun.texts(mApp.get().getWindow().getDecorView());
	}

	/** EPB-1: the downloaded book opens on its template page at page 1 of 6. */
	@Test
	public void openBook() throws Exception {
		openBook("");
		assertTrue(mServer.requests.contains("GET /site/book.epub 200"));
		// Page 1 of 6: the book opens at its start, and the count adds both chapters' three pages.
		assertEquals(shown().toString(), List.of("Book", "Page", "1", "6"), shown());
	}
	/** The open book, as the app holds it. */
	private static EpubBook book() {
		return NewManager.getInstance().getTemplateUIContainer().getEpubBook();
	}

	/** Runs the app, answering for new chapter views, until {@code until} holds and the book page is shown with no wait box over it. */
	private void runAnswering(java.util.function.BooleanSupplier until) {
		// Each pass answers new views first, then checks. The condition needs until, the "Book"
		// text, and either no dialog ever shown or the latest one closed.
		AppRun.run(() -> {
			answerForTheScript();
			Dialog latest = ShadowDialog.getLatestDialog();
			return until.getAsBoolean() && shown().contains("Book") && (latest == null || !latest.isShowing());
		});
	}

	/** EPB-2, EPB-3: a chapter row jumps to the chapter's first page; the bookmark button marks the page shown (listed once the page is drawn again) and unmarks it. */
	@Test
	public void jumpToChapterAndToggleBookmark() throws Exception {
		openBook("<A DS=\"Chapters\" OS=\"1\"/><P TG=\"1\"><A DD=\"5\" DN=\"epubcontent\" DA=\"2\" DC=\"94\" TR=\"0\" LH=\"30\"><A DT=\"3\" OS=\"1\"/></A></P>"
				+ MediaJobsTest.button("Mark", 93, "") + "<A DS=\"Marks\" OS=\"1\"/><P TG=\"1\"><A DD=\"5\" DN=\"epubbookmark\" DT=\"1\" OS=\"1\"/></P>");
		// The chapter rows list chapters 1 and 2, and the Marks list is still empty.
		assertEquals(List.of("Book", "Page", "1", "6", "Chapters", "1", "2", "Mark", "Marks"), shown());
		AppRun.tap(mApp.get(), "2");
		// Row 2 lands on page 4, chapter 2's first page after chapter 1's three.
		assertEquals(List.of("Book", "Page", "4", "6", "Chapters", "1", "2", "Mark", "Marks"), shown());
		AppRun.tap(mApp.get(), "Mark");
		// The bookmark is looked up by the page ID of page 4, not by its number.
		assertTrue(book().isInBookmarks(book().getPageId(4)));
		AppRun.tap(mApp.get(), "1");
		// Only after row 1 draws the page again does the Marks list show the bookmarked page 4.
		assertEquals(List.of("Book", "Page", "1", "6", "Chapters", "1", "2", "Mark", "Marks", "4"), shown());
		AppRun.tap(mApp.get(), "2");
		// Back on page 4, a second tap on Mark removes the bookmark.
		AppRun.tap(mApp.get(), "Mark");
		assertFalse(book().isInBookmarks(book().getPageId(4)));
	}

	/** EPB-4, EPB-5, EPB-6: night mode, a font and a bigger font are stored and the book is laid out again with them. */
	@Test
	public void nightFontAndSizeRepaginate() throws Exception {
		openBook(MediaJobsTest.button("Night", 95, "DP=\"2\"") + MediaJobsTest.button("Serif", 96, "DN=\"Georgia\"")
				+ MediaJobsTest.button("Bigger", 120, ""));
		// The zoom before any change, so the Bigger step can be checked to raise it by exactly
		// one.
		int zoom = book().getTextZoomNumber();
		AppRun.tap(mApp.get(), "Night");
		runAnswering(() -> true);
		assertTrue(Preferences.getInstance().isEpubNight());
		AppRun.tap(mApp.get(), "Serif");
		// A new font lays both chapters out again in new web views, so two more views are
		// answered: 2 after opening, 4 now, and 6 after the size change.
		runAnswering(() -> mCounted.size() == 4);
		assertEquals("Georgia", Preferences.getInstance().getFontName());
		AppRun.tap(mApp.get(), "Bigger");
		runAnswering(() -> mCounted.size() == 6);
		assertEquals(zoom + 1, book().getTextZoomNumber());
		// After all three changes the book still shows page 1 of 6, since every chapter still
		// reports three pages.
		assertEquals(List.of("Book", "Page", "1", "6", "Night", "Serif", "Bigger"), shown());
	}
	/** EPB-7: the search button finds the typed word in the book's text and lists the page it falls on. */
	@Test
	public void searchListsThePagesOfTheHits() throws Exception {
		openBook("<A DS=\"$Search$\" OS=\"1\" TR=\"0\" LH=\"40\"/>" + MediaJobsTest.button("Find", 115, "")
				+ "<A DS=\"Hits\" OS=\"1\"/><P TG=\"1\"><A DD=\"5\" DN=\"epubsearch\" DT=\"1\" OS=\"1\"/></P>");
		// the script hands over each chapter's text (the chapters were read in book order)
		script(mCounted.get(0), "onFullContent", "first chapter");
		script(mCounted.get(1), "onFullContent", "second chapter");
		// The first editable field on screen is the one bound to $Search$.
		EditText field = MediaJobsTest.findAll(mApp.get().getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0);
		field.requestFocus();
		field.setText("second");
		// Focus moves onto and off the field around setText, as a user's typing would.
		field.clearFocus();
		AppRun.tap(mApp.get(), "Find");
		// the script marks the hit and tells where its first rectangle lies: on the chapter's first page
		Matcher hit = Pattern.compile("onSearch\\(\"(\\d+);").matcher(String.valueOf(shadowOf(mCounted.get(1)).getLastLoadedUrl()));
		assertTrue(hit.find());
		script(mCounted.get(1), "onSearch", hit.group(1) + ";0~0~10~10~");
		// Waits until some text follows "Hits", meaning a hit row has been drawn.
		AppRun.run(() -> shown().contains("Hits") && shown().indexOf("Hits") < shown().size() - 1);
		// The hit in chapter 2's first rectangle is listed as page 4, where chapter 2 begins.
		assertEquals(List.of("Book", "Page", "1", "6", "second", "Find", "Hits", "4"), shown());
	}

	/** A finger's event on the chapter's web view (the host's web view has no size here, so the window can't route it). */
	private static void touch(EpubWebView view, int action, float x, float y) {
		// The down time and event time are both the current uptime.
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * EPB-8: a long press selects text and offers the template's menu; "Highlight" keeps the selection (listed once the
	 * page is drawn again), its note is typed on the note page and saved (117) and listed with it, "Share" hands its
	 * text to the share sheet, and a tap on the highlight brings back its menu, whose "Delete" removes it.
	 */
	@Test
	public void selectionMenuHighlightsNotesSharesAndRemoves() throws Exception {
		StringBuilder menu = new StringBuilder();
		String[] items = {"Text-Highlight", "Text-Note", "Highlight-Note", "Highlight-Delete", "Highlight-Share"};
		for (String item : items) {
			// Each item becomes a data element whose label replaces the hyphen with a space and
			// whose link opens page 4, the note page passed to openBook. For example, "Text-Note"
			// is tapped as "Text Note".
			menu.append("<_" + item + " _A=\"!ePub-" + item + "\" _3=\"" + item.replace('-', ' ') + "\" _16=\"cmd://page-open:4\"/>");
		}
		openBook("<P TG=\"1\"><A DD=\"5\" DN=\"epubhighlights\"><A DT=\"12\" OS=\"1\"/><A DT=\"13\" OS=\"1\"/></A></P>"
				+ "<P TG=\"1\"><A DD=\"5\" DN=\"epubcontent\" DA=\"2\" DC=\"94\" TR=\"0\" LH=\"30\"><A DT=\"3\" OS=\"1\"/></A></P>",
				"<Page ID=\"4\" Type=\"2\" Width=\"240\" Height=\"200\" Background=\"FFFFFF\"><P><A DS=\"$Notes$\" OS=\"1\" TR=\"0\" LH=\"40\"/>"
				+ MediaJobsTest.button("Save", 117, "") + "</P></Page>", menu.toString());
		// The first answered view is chapter 1's.
		EpubWebView view = mCounted.get(0);
		// the finger goes down on "chapter" and stays: the web view selects the word and asks for its menu
		touch(view, android.view.MotionEvent.ACTION_DOWN, 10, 10);
		// A floating action mode, whose callback accepts creation and handles no item itself,
		// stands in for the menu request.
		view.startActionMode(new android.view.ActionMode.Callback() {
			public boolean onCreateActionMode(android.view.ActionMode m, android.view.Menu menu) {
				return true;
			}

			public boolean onPrepareActionMode(android.view.ActionMode m, android.view.Menu menu) {
				return true;
			}

			public boolean onActionItemClicked(android.view.ActionMode m, android.view.MenuItem item) {
				return false;
			}

			public void onDestroyActionMode(android.view.ActionMode m) {
			}
		}, android.view.ActionMode.TYPE_FLOATING);
		AppRun.run(() -> shown().contains("Text Note"));
		// While only text is selected, the menu offers just the two Text items.
		assertEquals(List.of("Book", "Page", "1", "6", "1", "2", "Text Highlight", "Text Note"), shown());
		AppRun.tap(mApp.get(), "Text Highlight");
		// After Highlight is tapped, the selection is reported in the script's own format.
		script(view, "onSelection", "6§±§13§±§chapter§±§first §±§");
		// Once the selection has become a highlight, the Highlight items show.
		AppRun.run(() -> shown().contains("Highlight Share"));
		AppRun.tap(mApp.get(), "Highlight Note");
		List<EditText> fields = new ArrayList<EditText>();
		AppRun.run(() -> {
			// The note page may open in a window of its own, so every window of the app is
			// searched. fields only grows, and its first entry is the note field.
			AppRun.windows(mApp.get()).forEach(window -> MediaJobsTest.findAll(window, EditText.class, fields));
			return !fields.isEmpty();
		});
		EditText note = fields.get(0);
		note.requestFocus();
		note.setText("Nice");
		note.clearFocus();
		// Save is tapped through AccountSite's static helper and stores the typed note.
		AccountSite.tap(mApp.get(), "Save");
		redraw();
		// The highlights list now shows the marked word and its note ahead of the chapter rows,
		// and the highlight's menu is still open.
		assertEquals(List.of("Book", "Page", "1", "6", "...<b>chapter</b>...", "Nice", "1", "2", "Highlight Note", "Highlight Delete", "Highlight Share"), shown());
		AppRun.tap(mApp.get(), "Highlight Share");
		// Share starts a chooser whose wrapped intent carries the highlighted text.
		Intent share = shadowOf(mApp.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals("chapter", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// the script marks the highlight and tells where it lies; a tap there brings back its menu
		Matcher marked = Pattern.compile("onHighlight\\(\"([^;]+);").matcher(String.valueOf(shadowOf(view).getLastLoadedUrl()));
		assertTrue(marked.find());
		script(view, "onHighlight", marked.group(1) + ";0~0~40~20~");
		// The point (20, 10) is scaled by the display density into pixels, e.g. (40, 20) at
		// density 2, so the tap falls inside the area just reported.
		float density = view.getResources().getDisplayMetrics().density;
		touch(view, android.view.MotionEvent.ACTION_DOWN, 20 * density, 10 * density);
		touch(view, android.view.MotionEvent.ACTION_UP, 20 * density, 10 * density);
		AppRun.run(() -> shown().contains("Highlight Delete"));
		AppRun.tap(mApp.get(), "Highlight Delete");
		// Delete asks the page to remove the highlight by loading a javascript URL.
		assertEquals("javascript:GMRemove();", shadowOf(view).getLastLoadedUrl());
		redraw();
		// After the redraw, the highlights list is empty and only the chapter rows remain.
		assertEquals(List.of("Book", "Page", "1", "6", "1", "2"), shown());
	}

	/** Draws the book page again: to chapter 2 and back to chapter 1 by their rows. */
	private void redraw() {
		// Each move waits under runAnswering, so the views made for the redraw are answered before
		// the next step.
		AppRun.tap(mApp.get(), "2");
		runAnswering(() -> true);
		AppRun.tap(mApp.get(), "1");
		runAnswering(() -> true);
	}
}
