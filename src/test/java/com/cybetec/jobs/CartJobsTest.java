package com.cybetec.jobs;

import static com.cybetec.jobs.FormJobsTest.BUTTON;
import static com.cybetec.jobs.FormJobsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.cart.Cart;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubserver.ServicesServer;

/** The cart through the template: quantity to add, adding, lines, totals, removing, checkout. */
@RunWith(RobolectricTestRunner.class)
public class CartJobsTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private ServicesServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	private static final String TAGS = "<Tags><Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/><Tag TagID=\"18\" Name=\"Sku\" Type=\"0\"/></Tags>";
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

	private ActivityController<MagazineActivity> start() throws Exception {
		String template = FormJobsTest.template("", TAGS, PAGES);
		mServer = AppRun.startServer(AppRun.site(mFolder.newFolder("site"), template, CONTROL));
		return AppRun.start(new Intent(Intent.ACTION_MAIN));
	}

	/** Runs until the screen shows {@code expected}, then checks it. */
	private static void shows(ActivityController<MagazineActivity> app, String expected) {
		AppRun.run(() -> screen(app).equals(expected));
		assertEquals(expected, screen(app));
	}

	/**
	 * Taps {@code text} until the screen shows {@code expected} (at most three taps): pages are built on a
	 * background thread, so a tap may land on views a rebuild is replacing.
	 */
	private static void tap(ActivityController<MagazineActivity> app, String text, String expected) {
		for (int i = 0; i < 3 && !screen(app).equals(expected); i++) {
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
		shows(app, "Cap|x 2 = $5.00|+|-|Remove|2 items $5.00|Pay");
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

		tap(app, "Remove", "0 items $0.00|Pay");
		assertTrue(Cart.getInstance().isEmpty());
	}
}
