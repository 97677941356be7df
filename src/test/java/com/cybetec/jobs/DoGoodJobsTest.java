package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class DoGoodJobsTest extends PluginJobs {

	@Test
	public void uploadsListedAndOpenedForEditing() throws Exception {
		// the uploads service: the subscriber's uploads, their form fields kept as a JSON string
		HttpServer uploads = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		uploads.createContext("/uploads", ex -> {
			byte[] body = ("{\"subscriber_content\":[{\"subscriber_content_id\":\"7\",\"date_insert\":\"2026-01-01\","
					+ "\"custom_data\":\"{\\\"Edit1\\\":\\\"Trees\\\",\\\"Edit2\\\":\\\"Park\\\"}\"},{\"subscriber_content_id\":\"8\"}]}")
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		uploads.start();
		try {
			String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + uploads.getAddress().getPort() + "/uploads";
			ActivityController<MagazineActivity> app = start(page(1, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInDoGoodUploads\" DM=\"" + url + "\">"
					+ "<A DT=\"10\" OS=\"1\"/>" + button("Edit", "DC=\"68\" DN=\"GMPlugInDoGoodUploads\" DL=\"2\"") + "</A></P>")
					+ page(2, "<A DS=\"$Edit1$ at $Edit2$\" OS=\"1\"/>"), "");
			// an upload without custom data is left out
			AppRun.run(() -> texts(app).contains("Trees"));
			assertEquals("[Trees, Edit]", texts(app).toString());
			AppRun.tap(app.get(), "Edit");
			assertEquals("[Trees at Park]", texts(app).toString());
		} finally {
			uploads.stop(0);
		}
	}
}
