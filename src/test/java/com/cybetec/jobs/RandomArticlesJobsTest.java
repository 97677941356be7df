/*
 * Checks the random articles plugin with DM "#": the list shows the other articles that share
 * story s1's first collection.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import java.util.List;
import java.util.TreeSet;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class RandomArticlesJobsTest extends PluginJobs {

	@Test
	public void otherArticlesOfTheStoryCollection() throws Exception {
		ActivityController<MagazineActivity> app = start(page(1, "<A ID=\"s1\" DT=\"3\" OS=\"1\"/>"
				+ "<P TG=\"1\"><A ID=\"s1\" DD=\"1\" DN=\"GMPlugInRandomArticles\" DM=\"#\"><A DT=\"3\" OS=\"1\"/></A></P>"),
				"<_s1 _A=\"s1\" _C=\"News;Sport\" _3=\"One\"/><_s2 _A=\"s2\" _C=\"News\" _3=\"Two\"/><_s3 _A=\"s3\" _C=\"news\" _3=\"Three\"/>"
						+ "<_s4 _A=\"s4\" _C=\"Sport\" _3=\"Four\"/>");
		// Three texts are expected: the page's own s1 title and two list items.
		AppRun.run(() -> texts(app).size() == 3);
		List<String> shown = texts(app);
		// "#" is the story's first collection, without the story itself, in any order
		assertEquals("One", shown.get(0));
		// The list order is not fixed, so the items are compared as a sorted set. s3's lower-case
		// "news" still matches, and s4, which is only in Sport, is left out.
		assertEquals("[Three, Two]", new TreeSet<String>(shown.subList(1, shown.size())).toString());
	}
}
