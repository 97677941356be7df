/*
 * Checks where the Dorlebex plug-ins put their views: the feed button, the ad panel and the banner
 * are found in the window by type and compared by size.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import com.cybetec.MagazineActivity;
import com.dorlebex.sdk.api.DorlebexBanner;
import com.dorlebex.sdk.api.FeedButton;
import com.dorlebex.sdk.api.PanelView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DorlebexJobsTest extends PluginJobs {

	/**
	 * Collects width x height for every view of the type, in tree order, as the list's string
	 * form.
	 */
	private static <T extends View> String sizes(ActivityController<MagazineActivity> app, Class<T> type) {
		List<String> sizes = new ArrayList<String>();
		for (View view : FormJobsTest.views(app.get().getWindow().getDecorView(), type, new ArrayList<T>())) {
			sizes.add(view.getWidth() + "x" + view.getHeight());
		}
		return sizes.toString();
	}

	/** D21/ADS-5: dorlebex-open (116) holds the feed button, GMDorlebex with DM 1 the ad panel, otherwise the banner, each in its article's place. */
	@Test
	public void feedButtonPanelAndBannerInTheirPlaces() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<A DS=\"Kids\" OS=\"1\"/>" + button("Games", "DC=\"116\"")
				+ "<A DC=\"68\" DN=\"GMDorlebex\" DM=\"1\" TR=\"0\" LH=\"100\" OS=\"1\"/><A DC=\"68\" DN=\"GMDorlebex\" TR=\"0\" LH=\"50\" OS=\"1\"/>"), "");
		// One feed button, for the dorlebex-open article, at 304x40.
		assertEquals("[304x40]", sizes(app, FeedButton.class));
		// The panel takes its article's height of 100.
		assertEquals("[304x100]", sizes(app, PanelView.class));
		// the banner takes the article's height; its width is the ad's, and no ad is served here
		assertEquals("[0x50]", sizes(app, DorlebexBanner.class));
	}
}
