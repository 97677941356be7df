/*
 * Builds a template with three articles and runs favourites through add, toggle and remove,
 * checking each boolean result. It then builds a second template holding two of the same articles
 * under new ids. After checkDatas on that template, it checks which favourites are kept and in
 * what order.
 */
package com.cybetec.model.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favourites keep one entry per article and come back, in order, with the next template. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	@Test
	public void favouritesReadBackWhatWasSaved() throws Exception {
		Template t = TestTemplate.of("<_1 xA=\"b1\"/><_2 xA=\"b2\"/><_3 xA=\"b3\"/>");
		Favorites favorites = t.getFavorites();
		assertTrue(favorites.addItem(t.getData("1")));
		// A second add of the same article returns false.
		assertFalse(favorites.addItem(t.getData("1")));
		assertTrue(favorites.toggle(t.getData("3")));
		assertTrue(favorites.toggle(t.getData("2")));
		// toggle returns true when it adds and false when it removes: 3 goes in, then 2, then 3
		// comes out again.
		assertFalse(favorites.toggle(t.getData("3")));
		assertTrue(favorites.addItem(t.getData("3")));
		// removeItem takes the id and returns false once the id is gone.
		assertTrue(favorites.removeItem("1"));
		assertFalse(favorites.removeItem("1"));

		// the next launch's template has the articles under other ids
		Template next = TestTemplate.of("<_9 xA=\"b3\"/><_8 xA=\"b2\"/>");
		// Before this call the saved order is b2, then b3 (added again at the end). In the new
		// template these are _8 and _9, so the ids come back as 8, 9.
		next.getFavorites().checkDatas(next, null);
		List<String> ids = new ArrayList<String>();
		for (FavoriteItem item : next.getFavorites().getItems()) {
			ids.add(item.getId());
		}
		assertEquals(Arrays.asList("8", "9"), ids);
	}
}
