/*
 * Checks that the kids TV plugin page shows the title and description of the offer in the plugin
 * server's JSON, and no other text, once AppRun.run has waited for the title to appear.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class KidsTvJobsTest extends PluginJobs {

	@Test
	public void kidsTvOffersFromTheServer() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<A DD=\"1\" DN=\"GMPlugInKidsTV\"><A DT=\"3\" OS=\"1\"/><A DT=\"12\" OS=\"1\"/></A>"), "",
				"kidstv", "{\"offers\":[{\"sku\":\"month\",\"title\":\"Monthly\",\"description\":\"All cartoons\"}]}");
		AppRun.run(() -> texts(app).contains("Monthly"));
		assertEquals("[Monthly, All cartoons]", texts(app).toString());
	}
}
