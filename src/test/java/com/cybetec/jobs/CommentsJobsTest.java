/*
 * Checks the comment list and comment count plug-ins against comments served as JSON, keyed by
 * story id.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CommentsJobsTest extends PluginJobs {
	static final String STORY = "<_s1 _A=\"story1\" _3=\"Story\"/>";
	/**
	 * Eve's entry has status "0" and must be left out, which leaves a count of 2. Ann's later
	 * entry lists before Dan's.
	 */
	static final String COMMENTS = "{\"story1\":[{\"author\":\"Dan\",\"title\":\"First\",\"description\":\"Nice\",\"pubDate\":\"d1\"},"
			+ "{\"author\":\"Eve\",\"title\":\"Hidden\",\"status\":\"0\"},{\"author\":\"Ann\",\"title\":\"Second\",\"pubDate\":\"d2\"}]}";

	@Test
	public void commentsAndCountFromThePortal() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<P TG=\"1\"><A ID=\"story1\" DD=\"1\" DN=\"GMPlugInCommentsCount\"><A DT=\"27\" OS=\"1\"/></A></P>"
				+ "<P TG=\"1\"><A ID=\"story1\" DD=\"1\" DN=\"GMPlugInComments\"><A DT=\"10\" OS=\"1\"/><A DT=\"3\" OS=\"1\"/></A></P>"), STORY, "comments", COMMENTS);
		// Both lists fill asynchronously, so the test waits for a comment and for the count.
		AppRun.run(() -> texts(app).contains("First") && texts(app).contains("2"));
		// newest first, approved only, and their count
		assertEquals("[2, Ann, Second, Dan, First]", texts(app).toString());
	}
}
