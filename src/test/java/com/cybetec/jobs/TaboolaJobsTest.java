/*
 * Runs a loopback HTTP server that answers every request with a JSON body naming a new session
 * (s1, s2, …) and listing one item. The test then starts the app on a page whose plugin element
 * points its DM address at that server, and checks that the first item's texts are shown. After a
 * tap on More it checks that the second item replaces the first. Each request's method and query
 * is recorded, which shows how the session in the address is carried from one reply to the next
 * request.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class TaboolaJobsTest extends PluginJobs {

	@Test
	public void recommendationsKeepTheSessionAndRefresh() throws Exception {
		// the recommendation service: each answer names a new session and lists one item
		List<String> asked = new ArrayList<String>();
		// Port 0 lets the system pick a free port; the address is read back through
		// getAddress().getPort() when the URL is built.
		HttpServer rec = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		rec.createContext("/rec", ex -> {
			asked.add(ex.getRequestMethod() + " " + ex.getRequestURI().getQuery());
			// asked.size() is read after the add, so the first reply names s1 with "Item 1" and
			// the second names s2 with "Item 2".
			byte[] body = ("{\"session\":\"s" + asked.size() + "\",\"list\":[{\"name\":\"Item " + asked.size() + "\",\"branding\":\"Brand\"}]}")
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		rec.start();
		try {
			String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + rec.getAddress().getPort() + "/rec?session=$SESSION_ID$";
			ActivityController<MagazineActivity> app = start(page(1, button("More", "ID=\"t1\" DC=\"68\" DN=\"GMPlugInTaboola\"")
					+ "<P TG=\"1\"><A ID=\"t1\" DD=\"1\" DN=\"GMPlugInTaboola\" DM=\"" + url + "\"><A DT=\"3\" OS=\"1\"/><A DT=\"9\" OS=\"1\"/></A></P>"), "<_t1 _A=\"t1\"/>");
			AppRun.run(() -> texts(app).contains("Item 1"));
			// Only the More label and the one item's name and branding are shown.
			assertEquals("[More, Item 1, Brand]", texts(app).toString());
			AppRun.tap(app.get(), "More");
			AppRun.run(() -> texts(app).contains("Item 2"));
			assertEquals("[More, Item 2, Brand]", texts(app).toString());
			// The first request sends session=init, and the refresh sends s1, the session named in
			// the first reply.
			assertEquals("[POST session=init, POST session=s1]", asked.toString());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			rec.stop(0);
		}
	}
}
