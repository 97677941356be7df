/*
 * Exercises the cart through template pages served by a local ServicesServer. Each test builds a
 * template with FormJobsTest's helpers from page strings, a tag list and control data, then starts
 * the app on it. It taps buttons by their text and compares the whole screen, which
 * FormJobsTest.screen joins into one string with "|". The cart singleton is read back through
 * Cart.getInstance() to confirm what the screens show. Pages rebuild on a background thread, so
 * checks go through shows and tap, which poll until the screen matches; stopServer stops the
 * server after each test.
 */
package com.cybetec.jobs;

import static com.cybetec.jobs.FormJobsTest.BUTTON;
import static com.cybetec.jobs.FormJobsTest.MESSAGE_PAGES;
import static com.cybetec.jobs.FormJobsTest.MESSAGE_TAG;
import static com.cybetec.jobs.FormJobsTest.OK_CANCEL_PAGE;
import static com.cybetec.jobs.FormJobsTest.OK_PAGE;
import static com.cybetec.jobs.FormJobsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.cart.Cart;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubserver.ServicesServer;

/** The cart through the template: quantity to add, adding, lines, totals, removing, checkout. */
@RunWith(RobolectricTestRunner.class)
public class CartJobsTest {
	/**
	 * A fresh folder per test holds the site files the server serves.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	@Rule
	public TestRule mReport = AppRun.report();
	/**
	 * Set by start. stopServer checks for null because a test can fail before a server is started.
	 */
	private ServicesServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	/**
	 * The tags the page fields use, Title and Sku by name; several tests extend this string by
	 * replacing its closing tag.
	 */
	private static final String TAGS = "<Tags><Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/><Tag TagID=\"18\" Name=\"Sku\" Type=\"0\"/></Tags>";
	/**
	 * One product, cap, priced 2.5 and shown as $2.50 through the dollar currency row. Tests
	 * rewrite this string with replace, so the exact substrings they search for must stay as
	 * written.
	 */
	private static final String CONTROL = "<Data><_1 _A=\"cap\" _3=\"Cap\" _20=\"2.5\" _18=\"CAP\"/>"
			+ "<_c _A=\"!Currencies\"/><_c1 _A=\"usd\" _P=\"c\" _3=\"Dollar\" _33=\"USD\" _4=\"$\" _8=\"\u00A40.00\" _20=\"1\"/>"
			+ "</Data>";
	/** Page 1 sells caps, page 3 is the cart. */
	private static final String[] PAGES = {
			"1:<A ID=\"cap\" DT=\"3\" OS=\"1\"/><A DS=\"Qty $AddQuantity$\" OS=\"1\"/><A DC=\"127\" DS=\"More\"" + BUTTON + "/>"
					+ "<A ID=\"cap\" DC=\"49\" DL=\"3\" DS=\"Add cap\"" + BUTTON + "/>",
			"3:<P TG=\"1\"><A DD=\"6\"><A DT=\"3\" OS=\"1\"/><A DS=\"x $Quantity$ = $LineSubTotal$\" OS=\"1\"/>"
					+ "<A DC=\"125\" DS=\"+\"" + BUTTON + "/><A DC=\"126\" DS=\"-\"" + BUTTON + "/><A DC=\"50\" DS=\"Remove\"" + BUTTON + "/></A></P>"
					+ "<A DS=\"$TotalQuantity$ items $SubTotal$\" OS=\"1\"/>"
					+ "<A DC=\"47\" DS=\"Pay\"" + BUTTON + "/>"};

	/**
	 * The default app: no extra template attributes, and the cap and cart pages.
	 */
	private ActivityController<MagazineActivity> start() throws Exception {
		return start("", TAGS, CONTROL, PAGES);
	}

	private ActivityController<MagazineActivity> start(String attributes, String tags, String control, String... pages) throws Exception {
		String template = FormJobsTest.template(attributes, tags, pages);
		// The server must be up before the activity starts, because the app loads its template
		// from it at launch.
		mServer = AppRun.startServer(AppRun.site(mFolder.newFolder("site"), template, control));
		return AppRun.start(new Intent(Intent.ACTION_MAIN));
	}

	/** Runs until the screen shows {@code expected}, then checks it. */
	private static void shows(ActivityController<MagazineActivity> app, String expected) {
		// The wait gives the background build time to finish; if it ends without a match, the
		// assert reports the screen actually shown.
		AppRun.run(() -> screen(app).equals(expected));
		assertEquals(expected, screen(app));
	}

	/**
	 * Taps {@code text} until the screen shows {@code expected} (at most three taps): pages are built on a
	 * background thread, so a tap may land on views a rebuild is replacing.
	 */
	private static void tap(ActivityController<MagazineActivity> app, String text, String expected) {
		// Stops as soon as the expected screen shows, so no tap is sent if it already matches;
		// after three tries the assert reports what is shown.
		for (int i = 0; i < 3 && !screen(app).equals(expected); i++) {
			// The loop only runs while the screen differs from expected, so the wait for a change
			// from before and a match cannot be met by the old screen.
			String before = screen(app);
			AppRun.tap(app.get(), text);
			AppRun.run(() -> !screen(app).equals(before) && screen(app).equals(expected));
		}
		assertEquals(expected, screen(app));
	}

	@Test
	public void quantityToAddThenAddLinesTotalsRemoveAndPay() throws Exception {
		ActivityController<MagazineActivity> app = start();
		// a page selling a product starts the quantity to add at 1
		shows(app, "Cap|Qty 1|More|Add cap");
		tap(app, "More", "Cap|Qty 2|More|Add cap");

		// cart-add opens the cart page and puts the quantity in; the line and the totals show through fields
		AppRun.tap(app.get(), "Add cap");
		// Two caps at 2.50 give a line and a subtotal of 5.00, with 2 items.
		shows(app, "Cap|x 2 = $5.00|+|-|Remove|2 items $5.00|Pay");
		// One more cap makes 3 × 2.50 = 7.50.
		tap(app, "+", "Cap|x 3 = $7.50|+|-|Remove|3 items $7.50|Pay");
		tap(app, "-", "Cap|x 2 = $5.00|+|-|Remove|2 items $5.00|Pay");
		tap(app, "-", "Cap|x 1 = $2.50|+|-|Remove|1 items $2.50|Pay");
		// a line never goes below 1 by cart-dec
		AppRun.tap(app.get(), "-");
		shows(app, "Cap|x 1 = $2.50|+|-|Remove|1 items $2.50|Pay");

		// the checkout commands have no action of their own: nothing is sent, the cart stays
		mServer.requests.clear();
		AppRun.tap(app.get(), "Pay");
		shows(app, "Cap|x 1 = $2.50|+|-|Remove|1 items $2.50|Pay");
		assertTrue(mServer.requests.toString(), mServer.requests.isEmpty());

		// Removing the only line drops the list and leaves the totals at 0 items and $0.00.
		tap(app, "Remove", "0 items $0.00|Pay");
		assertTrue(Cart.getInstance().isEmpty());
	}


	@Test
	public void addingWithoutAChosenOptionAsksForIt() throws Exception {
		// Swaps the cap for a shirt priced 4 with a Size option of S or M and a SKU entry for each
		// size. It also adds the message tag, the "Please choose:" message row, and the OK box
		// page the app shows that message on.
		ActivityController<MagazineActivity> app = start(MESSAGE_PAGES, TAGS.replace("</Tags>", MESSAGE_TAG
				+ "<Tag TagID=\"6\" Name=\"Size\" Type=\"6\"/></Tags>"), CONTROL.replace("<_1 _A=\"cap\" _3=\"Cap\" _20=\"2.5\" _18=\"CAP\"/>", "<_1 _A=\"shirt\" _3=\"Shirt\" _20=\"4\""
				+ " _6=\"Size~S;M\" _18=\"SH-S,6,S;SH-M,6,M\"/><_m _A=\"!M1008\" _12=\"Please choose:\"/>"),
				"1:<A ID=\"shirt\" DT=\"6\" OS=\"1\" TR=\"0\" LH=\"40\"/><A DC=\"127\" DS=\"More\"" + BUTTON + "/>"
						+ "<A ID=\"shirt\" DC=\"49\" DL=\"3\" DS=\"Add\"" + BUTTON + "/>",
				PAGES[1], OK_PAGE);
		// no size chosen: the OK box names the missing option and nothing goes into the cart
		AppRun.tap(app.get(), "Add");
		// The OK box's texts follow the page's own texts in the joined screen.
		shows(app, "Size|More|Add|Please choose:|Size|OK");
		assertTrue(Cart.getInstance().isEmpty());
		tap(app, "OK", "Size|More|Add");
		// with a size chosen (and a quantity: the page had no SKU to start it at 1) the line goes in
		AppRun.tap(app.get(), "Size");
		// Picks M in the option dialog that the Size tap opened.
		FormJobsTest.tapInDialog("M");
		AppRun.tap(app.get(), "More");
		AppRun.tap(app.get(), "Add");
		// One shirt at 4 gives x 1 = $4.00, so More had taken the quantity to 1 before Add.
		shows(app, "Shirt|x 1 = $4.00|+|-|Remove|1 items $4.00|Pay");
	}

	@Test
	public void emptyingTheCartAsksFirst() throws Exception {
		// The cart page here shows only the count and an Empty button. The control data gains the
		// "Empty the cart?" message, and the OK/Cancel box page is appended.
		ActivityController<MagazineActivity> app = start(MESSAGE_PAGES, TAGS.replace("</Tags>", MESSAGE_TAG + "</Tags>"),
				CONTROL.replace("</Data>", "<_m _A=\"!M1009\" _12=\"Empty the cart?\"/></Data>"), PAGES[0],
				"3:<A DS=\"$TotalQuantity$ items\" OS=\"1\"/><A DC=\"129\" DS=\"Empty\"" + BUTTON + "/>", OK_CANCEL_PAGE);
		AppRun.tap(app.get(), "Add cap");
		shows(app, "1 items|Empty");
		AppRun.tap(app.get(), "Empty");
		shows(app, "1 items|Empty|Empty the cart?|Cancel|OK");
		// Cancel closes the box and keeps the line.
		tap(app, "Cancel", "1 items|Empty");
		assertFalse(Cart.getInstance().isEmpty());
		AppRun.tap(app.get(), "Empty");
		shows(app, "1 items|Empty|Empty the cart?|Cancel|OK");
		tap(app, "OK", "0 items|Empty");
		assertTrue(Cart.getInstance().isEmpty());
		// an empty cart is not asked about
		AppRun.tap(app.get(), "Empty");
		shows(app, "0 items|Empty");
	}

	/** FRM-2: a price in a currency that has no sign shows formatted without one. */
	@Test
	public void currencyWithoutASignShowsThePriceWithoutOne() throws Exception {
		// Removing the dollar row's _4="$" attribute leaves that currency without a sign; a Price
		// tag is added so $+Price$ can show the cap's 2.5.
		ActivityController<MagazineActivity> app = start("", TAGS.replace("</Tags>", "<Tag TagID=\"20\" Name=\"Price\" Type=\"0\"/></Tags>"),
				CONTROL.replace(" _4=\"$\"", ""), "1:<A ID=\"cap\" DS=\"Price $+Price$\" OS=\"1\"/>");
		shows(app, "Price 2.50");
	}

	@Test
	public void localCurrencyButtonSwitchesThePriceShown() throws Exception {
		// The cap is priced 10 in EUR, and a euro row with the sign E is added next to the dollar
		// row.
		ActivityController<MagazineActivity> app = start("", TAGS.replace("</Tags>", "<Tag TagID=\"20\" Name=\"Price\" Type=\"0\"/></Tags>"),
				CONTROL.replace("<_1 _A=\"cap\" _3=\"Cap\" _20=\"2.5\"", "<_1 _A=\"cap\" _3=\"Cap\" _20=\"10\" _33=\"EUR\"")
						.replace("</Data>", "<_c2 _A=\"eur\" _P=\"c\" _3=\"Euro\" _33=\"EUR\" _4=\"E\" _8=\"\u00A40.00\" _20=\"0.5\"/></Data>"),
				"1:<A ID=\"cap\" DS=\"$+Price$ or $!Price$\" OS=\"1\"/><A DC=\"131\" DS=\"Local\"" + BUTTON + "/>");
		// prices show converted to the app's currency, the article-currency field the other way; the button swaps them
		shows(app, "$20.00 or E10.00|Local");
		// Each Local tap swaps the two prices, so two taps return to the first screen.
		tap(app, "Local", "E10.00 or $20.00|Local");
		tap(app, "Local", "$20.00 or E10.00|Local");
	}
}
