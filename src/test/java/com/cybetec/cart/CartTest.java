/*
 * Exercises the Cart singleton against a two-item test template. Adding under a key that already
 * has a line replaces its quantity and summary, quantity 0 removes a line or adds none, and totals
 * follow the template's values. The second test calls init to reload the stored lines, then
 * checkDatas to match them by xA against a new template, collecting the xA values it cannot find.
 */
package com.cybetec.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cybetec.model.data.Template;
import com.cybetec.model.data.TestTemplate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cart's line rules, totals and listeners, and its lines coming back after a relaunch. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

	/**
	 * Data ids 1 and 2 are keyed b1 and b2; the subtotal asserted below takes 2.5 per unit from
	 * item 1 and 10 per unit from item 2.
	 */
	private static final String ITEMS = "<_1 xA=\"b1\" x21=\"2.5\"/><_2 xA=\"b2\" x20=\"10\"/>";

	@Test
	public void quantitiesRemovalTotalsAndListeners() throws Exception {
		Template t = TestTemplate.of(ITEMS);
		Cart cart = Cart.getInstance();
		List<Boolean> changes = new ArrayList<Boolean>();
		// Every change calls the listener with a boolean; the expected list holds seven calls, and
		// only the last is true.
		Cart.CartListener listener = changes::add;
		cart.addNewCartListener(listener);
		try {
			cart.addProduct(t.getData("1"), "red", "S1", 2);
			// The second add under S1 replaces the line rather than adding to it: quantity becomes
			// 5, not 7, and the summary becomes blue.
			cart.addProduct(t.getData("1"), "blue", "S1", 5);
			assertEquals(1, cart.getProducts().getItems().size());
			assertEquals(5, cart.getProduct("S1").quantity);
			assertEquals("blue", cart.getProduct("S1").summary);
			// Quantity 0 for a key not yet in the cart adds no line.
			cart.addProduct(t.getData("2"), "", "S2", 0);
			assertFalse(cart.hasProduct("S2"));
			cart.addProduct(t.getData("2"), "", "S2", 1);
			// 5 of S1 plus 1 of S2 makes 6; the subtotal is 2.5 × 5 + 10 × 1 = 22.5.
			assertEquals(6, cart.getProductsTotalQuantity());
			assertEquals(2.5f * 5 + 10f, cart.getSubTotal(), 0f);
			// no shipping country is chosen: no shipment, no tax
			assertEquals(cart.getSubTotal(), cart.getGrandTotal(), 0f);

			assertTrue(cart.incrementProductQuantity("S2"));
			assertTrue(cart.decrementProductQuantity("S2"));
			// At quantity 1 a decrement returns false and keeps the line instead of removing it;
			// an unknown key such as S9 returns false for both directions.
			assertFalse(cart.decrementProductQuantity("S2"));
			assertEquals(1, cart.getProduct("S2").quantity);
			assertFalse(cart.incrementProductQuantity("S9"));
			assertFalse(cart.decrementProductQuantity("S9"));

			// Adding an existing key with quantity 0 removes its line.
			cart.addProduct(t.getData("1"), "", "S1", 0);
			assertFalse(cart.hasProduct("S1"));
			assertTrue(cart.removeProduct("S2"));
			assertFalse(cart.removeProduct("S2"));
			assertTrue(cart.isEmpty());
			assertEquals(Arrays.asList(false, false, false, false, false, false, true), changes);
		} finally {
			// The cart is a singleton, so the listener is removed even when an assertion fails.
			cart.removeCartListener(listener);
		}
	}

	@Test
	public void linesComeBackAfterRelaunch() throws Exception {
		Template t = TestTemplate.of(ITEMS);
		Cart cart = Cart.getInstance();
		// The summary "red~L" must come back verbatim after the reload.
		cart.addProduct(t.getData("1"), "red~L", "S1", 3);
		cart.addProduct(t.getData("2"), "", "S2", 2);

		// relaunch with a template that has b1 under a new id and price, and lacks b2
		cart.init();
		// checkDatas fills this set with the xA of every stored line that the template lacks.
		Set<String> missing = new HashSet<String>();
		// The new template has b1 under data id 7 with x21 of 4 and has no b2. S1 is therefore
		// matched to id 7 and totals 4 × 3 = 12, while S2 is hidden rather than dropped.
		cart.getProducts().checkDatas(TestTemplate.of("<_7 xA=\"b1\" x21=\"4\"/>"), missing);
		assertEquals(Collections.singleton("b2"), missing);
		ProductDataItem line = cart.getProduct("S1");
		assertEquals(3, line.quantity);
		assertEquals("red~L", line.summary);
		assertEquals("7", line.dataId);
		assertEquals(4f * 3, cart.getSubTotal(), 0f);
		assertFalse(cart.hasProduct("S2"));

		// a change while b2 is missing keeps its line stored
		cart.incrementProductQuantity("S1");
		// The second reload matches against the first template and passes null for the missing
		// set; S2 comes back with its quantity 2 next to S1's saved 4.
		cart.init();
		cart.getProducts().checkDatas(t, null);
		assertEquals(4, cart.getProduct("S1").quantity);
		assertEquals(2, cart.getProduct("S2").quantity);
	}
}
