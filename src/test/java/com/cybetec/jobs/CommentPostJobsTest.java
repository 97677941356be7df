/*
 * Posts a comment through the comments plug-in. The page has name and title fields, a Post button
 * and the story's comment list, served from CommentsJobsTest's STORY and COMMENTS. Counting POSTs
 * to the portal endpoint shows that a missing title sends nothing and a full comment sends once.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class CommentPostJobsTest extends PluginJobs {

	@Test
	public void postedCommentIsShownWithNewCount() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<A DS=\"$FirstName$\" OS=\"1\" TR=\"0\" LH=\"40\"/><A DS=\"$CommentTitle$\" OS=\"1\" TR=\"0\" LH=\"40\"/>"
				+ button("Post", "ID=\"story1\" DC=\"68\" DN=\"GMPlugInComments\"")
				+ "<P TG=\"1\"><A ID=\"story1\" DD=\"1\" DN=\"GMPlugInComments\"><A DT=\"10\" OS=\"1\"/><A DT=\"3\" OS=\"1\"/></A></P>"),
				CommentsJobsTest.STORY, "comments", CommentsJobsTest.COMMENTS);
		AppRun.run(() -> texts(app).contains("First"));
		// without a title nothing is sent
		type(app, 0, "Bob");
		AppRun.tap(app.get(), "Post");
		// Only the name is filled here, so no POST reaches the portal.
		assertEquals(0, count("POST /gaia-portal/endpoint/portal/index.php 200"));
		type(app, 1, "Third");
		AppRun.tap(app.get(), "Post");
		AppRun.run(() -> texts(app).contains("First"));
		assertEquals(1, count("POST /gaia-portal/endpoint/portal/index.php 200"));
		// The new comment comes first, then the approved comments, newest first.
		assertTrue(texts(app).toString(), texts(app).toString().contains("Bob, Third, Ann, Second, Dan, First"));
	}
}
