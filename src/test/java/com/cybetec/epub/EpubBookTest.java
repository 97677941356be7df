package com.cybetec.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.FrameLayout;
import com.cybetec.model.data.Template;
import com.cybetec.model.data.TestTemplate;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A bookmark comes back when the book is opened again, on the same place of a repaginated file. */
@RunWith(RobolectricTestRunner.class)
public class EpubBookTest {

	@Test
	public void bookmarksReadBackWhatWasSaved() throws Exception {
		File dir = book();
		Template model = TestTemplate.of("<_1 xA=\"book\" x26=\"epub\"/>");

		EpubBook book = open(dir, model, 4);
		assertTrue(book.addToBookmarks(book.getPageId(3)));
		assertFalse(book.addToBookmarks(book.getPageId(3)));
		assertTrue(book.addToBookmarks(book.getPageId(1)));
		assertTrue(book.removeFromBookmarks(book.getPageId(1)));

		// opened again with twice as many pages: page 3 of 4 is page 5 of 8
		EpubBook again = open(dir, model, 8);
		assertEquals(8, again.getPageCount());
		for (int page = 1; page <= 8; page++) {
			assertEquals("page " + page, page == 5, again.isInBookmarks(again.getPageId(page)));
		}
	}

	/** A highlight of a region made on the page, not parsed from the script's token, is read back when the book opens again. */
	@Test
	public void highlightOfAMadeRegionReadsBack() throws Exception {
		File dir = book();
		Template model = TestTemplate.of("<_1 xA=\"book\" x26=\"epub\"/>");
		open(dir, model, 2).addToHighlights(new BookRegion(5, 9, "text", "some ", ""), 0);

		open(dir, model, 2);
		assertEquals(1, model.getCollectionCount("epubhighlights"));
	}

	/** Writes a book of one file, "text", into the app's files. */
	private static File book() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book");
		write(dir, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>");
		// the JVM's DOM finds an element by id only where the id attribute is declared
		write(dir, "content.opf", "<!DOCTYPE package [<!ATTLIST item id ID #IMPLIED>]><package><manifest>"
				+ "<item id=\"p1\" href=\"p1.html\"/></manifest><spine><itemref idref=\"p1\"/></spine></package>");
		write(dir, "p1.html", "<html><body>text</body></html>");
		return dir;
	}

	/** Loads the book, answering for the web view as its script would: the file has this many pages. */
	private static EpubBook open(File dir, Template model, int pages) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		activity.setContentView(container);
		EpubBook book = new EpubBook(dir, container, model, "1");
		book.load(new Rect(0, 0, 100, 100), 0, new EpubBook.LoadListener() {
			public void onFirstPageLoaded() {
			}
			public void onUpdated() {
			}
			public void onError(String errorMessage) {
				throw new AssertionError(errorMessage);
			}
		});
		for (int i = 0; i < 1000 && container.getChildCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		EpubWebView view = (EpubWebView) container.getChildAt(0);
		shadowOf(view).getWebViewClient().onPageFinished(view, null);
		Object js = shadowOf(view).getJavascriptInterface("HTMLOUT");
		for (Method m : js.getClass().getDeclaredMethods()) {
			m.setAccessible(true);
		}
		js.getClass().getDeclaredMethod("onPageCount", String.class).invoke(js, String.valueOf(pages));
		js.getClass().getDeclaredMethod("onPaginated", String.class).invoke(js, "ltr");
		shadowOf(Looper.getMainLooper()).idle();
		return book;
	}

	private static void write(File dir, String path, String text) throws Exception {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}
}
