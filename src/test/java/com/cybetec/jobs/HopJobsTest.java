/*
 * Checks that the video plugin's page joins a data row's title with the stream address that the
 * plugin server's JSON gives for that row's channel. The channel value is padded with spaces, yet
 * it still matches the unpadded key.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class HopJobsTest extends PluginJobs {

	@Test
	public void liveVideoListedWithItsStream() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<P TG=\"1\"><A ID=\"v1\" DD=\"1\" DN=\"GMPlugInHopVideo\"><A DT=\"3\" OS=\"1\"/><A DT=\"6\" OS=\"1\"/></A></P>"),
				"<_s1 _A=\"v1\" _3=\"Live\" _9=\" ch1 \"/>", "hop", "{\"live\":{\"ch1\":\"https://stream.example/ch1\"}}");
		AppRun.run(() -> texts(app).contains("Live"));
		assertEquals("[Live, https://stream.example/ch1]", texts(app).toString());
	}
}
