/*
 * Pins down by example the rules of shared static helpers: version strings to integers, app deep
 * links to cmd links, search keys to regex patterns, JSON equality, colour transparency, and
 * coordinate parsing, distance and random points. The Robolectric application serves as context
 * where a helper needs one.
 */
package com.cybetec.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.device.LocationUtils;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the shared helpers that update checks, links, search, sync and places rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

	@Test
	public void versionsOrderPartByPart() {
		// Each part takes three digits: 5 * 1000000 + 9 * 1000 + 3 = 5009003. A missing part
		// counts as 0, so 5.9.3 sorts below 5.10, unlike in a string compare.
		assertEquals(5009003, DeviceUtils.appVersion2Int("5.9.3"));
		assertEquals(5010000, DeviceUtils.appVersion2Int("5.10"));
		assertTrue(DeviceUtils.appVersion2Int("5.9.3") < DeviceUtils.appVersion2Int("5.10"));
		assertEquals(0, DeviceUtils.appVersion2Int(null));
	}

	@Test
	public void appDeepLinkBecomesCommand() {
		Context context = RuntimeEnvironment.getApplication();
		// The app's package name as scheme becomes cmd, a cmd link stays as it is, and any other
		// scheme gives null.
		assertEquals("cmd://12/art", Utils.replaceAppScheme2Cmd(context, context.getPackageName() + "://12/art"));
		assertEquals("cmd://plugin/1", Utils.replaceAppScheme2Cmd(context, "cmd://plugin/1"));
		assertNull(Utils.replaceAppScheme2Cmd(context, "http://12/art"));
	}

	@Test
	public void searchKeyMatchesWholeWordsUnlessSubstring() {
		// Without substring mode a key must match a whole word, so gal misses Galaxy. Matching
		// ignores case, '*' stands for any run of characters, and '.' is literal.
		assertFalse(Utils.configureSearchString("gal", false).matcher("Galaxy S").find());
		assertTrue(Utils.configureSearchString("gal", true).matcher("Galaxy S").find());
		for (String key : new String[] {"gal*", "*xy", "ga*y"}) {
			assertTrue(key, Utils.configureSearchString(key, false).matcher("a Galaxy S").find());
		}
		assertFalse(Utils.configureSearchString("a.c", true).matcher("abc").find());
		// An empty key or a lone '*' gives no pattern.
		assertNull(Utils.configureSearchString("", false));
		assertNull(Utils.configureSearchString("*", true));
	}

	@Test
	public void jsonsCompareByContent() throws Exception {
		// Key order and 2 versus 2.0 do not count, but array order does, and null differs from an
		// empty array.
		assertTrue(Utils.equalJsons(new JSONArray("[{\"a\":1,\"b\":[1,2]}]"), new JSONArray("[{\"b\":[1,2.0],\"a\":1}]")));
		assertFalse(Utils.equalJsons(new JSONArray("[[1,2]]"), new JSONArray("[[2,1]]")));
		assertFalse(Utils.equalJsons(new JSONArray("[{\"a\":null}]"), new JSONArray("[{\"a\":[]}]")));
		assertFalse(Utils.equalJsons(null, new JSONArray()));
	}

	@Test
	public void onlyZeroAlphaIsTransparent() {
		// Only the alpha byte matters: 0x00FFFFFF is transparent, while 0x01000000 is not.
		assertTrue(Utils.isColorTransparent(0x00FFFFFF));
		assertFalse(Utils.isColorTransparent(0x01000000));
		assertFalse(Utils.isColorTransparent(0x80000000));
	}

	@Test
	public void coordinatesParseAndMeasure() {
		// Spaces around the parts are trimmed, and a single number, a non-number or latitude 95
		// gives null.
		assertArrayEquals(new double[] {32.08, 34.78, 10}, LocationUtils.convertCoordinates(" 32.08, 34.78 ,10"), 0);
		assertNull(LocationUtils.convertCoordinates("32.08"));
		assertNull(LocationUtils.convertCoordinates("32.08,east"));
		assertNull(LocationUtils.convertCoordinates("95,34"));
		String telAviv = "32.0853,34.7818";
		String jerusalem = "31.7683,35.2137";
		// 53.9 km / 1.609 = 33.5, so the true flag gives miles, and an unparseable place gives -1.
		assertEquals(53.9, LocationUtils.distanceToObject(telAviv, jerusalem, false), 0.3);
		assertEquals(33.5, LocationUtils.distanceToObject(telAviv, jerusalem, true), 0.2);
		assertEquals(-1, LocationUtils.distanceToObject(telAviv, "nowhere", false), 0);
	}

	@Test
	public void randomLocationsSpreadWithinRadius() {
		String center = "60,10";
		float farthestEastWest = 0;
		for (int i = 0; i < 200; i++) {
			// A radius of 1000 checked against distances of at most 1.005 km reads as metres, with
			// a little slack for rounding.
			String point = LocationUtils.getRandomLocation(center, 1000);
			float km = LocationUtils.distanceToObject(center, point, false);
			assertTrue(km + " km", km >= 0 && km <= 1.005);
			farthestEastWest = Math.max(farthestEastWest,
					LocationUtils.distanceToObject(center, "60," + point.split(",")[1], false));
		}
		// Longitude degrees shrink with latitude; points must still reach across the whole circle.
		assertTrue(farthestEastWest > 0.55);
		assertNull(LocationUtils.getRandomLocation("nowhere", 1000));
	}
}
