/*
 * Tests the DoGood plug-ins: an uploads list read from a JSON service, organisation choices
 * filtered by points and a family box, and submitting or resubmitting an upload to the portal. The
 * first test runs its own HttpServer on the loopback address. The others go through AccountSite,
 * which starts the services server and hands it back into mServer, so a test can read the uploads
 * the portal received. Each upload's custom_data is a JSON string inside the JSON, and the plug-in
 * parses it into form fields.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import stubserver.ServicesServer;

public class DoGoodJobsTest extends PluginJobs {

	@Test
	public void uploadsListedAndOpenedForEditing() throws Exception {
		// the uploads service: the subscriber's uploads, their form fields kept as a JSON string
		HttpServer uploads = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		uploads.createContext("/uploads", ex -> {
			// The escaped quotes make custom_data a string that holds a JSON object. The second
			// upload has only an id and no custom data.
			byte[] body = ("{\"subscriber_content\":[{\"subscriber_content_id\":\"7\",\"date_insert\":\"2026-01-01\","
					+ "\"custom_data\":\"{\\\"Edit1\\\":\\\"Trees\\\",\\\"Edit2\\\":\\\"Park\\\"}\"},{\"subscriber_content_id\":\"8\"}]}")
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		uploads.start();
		// The finally stops the server even when an assertion fails.
		try {
			String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + uploads.getAddress().getPort() + "/uploads";
			// The list reads the uploads URL from its DM; page 2 shows the loaded fields through
			// $Edit1$ and $Edit2$.
			ActivityController<MagazineActivity> app = start(page(1, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInDoGoodUploads\" DM=\"" + url + "\">"
					+ "<A DT=\"10\" OS=\"1\"/>" + button("Edit", "DC=\"68\" DN=\"GMPlugInDoGoodUploads\" DL=\"2\"") + "</A></P>")
					+ page(2, "<A DS=\"$Edit1$ at $Edit2$\" OS=\"1\"/>"), "");
			// an upload without custom data is left out
			AppRun.run(() -> texts(app).contains("Trees"));
			assertEquals("[Trees, Edit]", texts(app).toString());
			AppRun.tap(app.get(), "Edit");
			// Edit loads the upload's fields into the form, so page 2 shows Trees at Park.
			assertEquals("[Trees at Park]", texts(app).toString());
		} finally {
			uploads.stop(0);
		}
	}

	/** The organisations: Trees from 10 points, Parks hidden for families (Check2), Kids for families only. */
	private static final String AMUTOT = "<_am _A=\"!Amutot\"/><_t _A=\"trees\" _P=\"am\" _3=\"Trees\" _1000=\"10\"/>"
			+ "<_p _A=\"parks\" _P=\"am\" _3=\"Parks\" _1000=\"0\" _1001=\"0\"/><_k _A=\"kids\" _P=\"am\" _3=\"Kids\" _1000=\"0\" _1003=\"0\"/>"
			+ "<_g7 _A=\"!General-7\" _12=\"Not enough points\"/>";

	/** The app on the account site (message pages 90-92) with the test's pages, organisations and site files (name, content). */
	private ActivityController<MagazineActivity> startSite(String pages, String... files) throws Exception {
		File site = mFolder.newFolder("site");
		// Files come in name and content pairs; an odd count fails on files[i + 1].
		for (int i = 0; i < files.length; i += 2) {
			Files.write(new File(site, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		// The one-element array lets AccountSite.start hand back the server it started.
		ServicesServer[] server = new ServicesServer[1];
		ActivityController<MagazineActivity> app = AccountSite.start(server, site, pages, AMUTOT);
		mServer = server[0];
		return app;
	}

	@Test
	public void organisationsFollowThePointsAndBoxesAndSubmitChecksTheChosenOneBeforeUploading() throws Exception {
		// Page 1 has a Number1 field, a Check2 box shown as Family, and Choose, which leads to
		// page 2. Page 2 lists the organisations and has Send, which submits with DM Volunteering
		// and goes on to page 3.
		ActivityController<MagazineActivity> app = startSite(AccountSite.page(1, 0, AccountSite.field("Number1")
				+ "<A DS=\"$Check2$\" TR=\"0\" LH=\"40\"><A DS=\"Family\" OS=\"1\"/></A>" + AccountSite.button(9, 2, "Choose"))
				+ AccountSite.page(2, 0, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInDoGoodAmutot\" ID=\"!Amutot\"><A DA=\"2\" DC=\"104\" DT=\"3\" OS=\"1\" TR=\"0\" LH=\"40\"/></A></P>"
						+ AccountSite.button(68, 3, "Send").replace("/>", " DN=\"GMPlugInDoGoodSubmit\" DM=\"Volunteering\"/>") + AccountSite.button(12, -1, "Back"))
				+ AccountSite.page(3, 0, "<A DS=\"Thanks\" OS=\"1\"/>"));
		// With 20 points and no family, Trees and Parks are listed.
		AccountSite.enter(app.get(), "20");
		AccountSite.tap(app.get(), "Choose");
		AccountSite.shows(app.get(), "Trees|Parks|Send|Back");
		AccountSite.tap(app.get(), "Trees");
		AccountSite.tap(app.get(), "Back");
		// fewer points and a family: Trees is no longer allowed, yet still chosen
		AccountSite.enter(app.get(), "5");
		AccountSite.tap(app.get(), "Family");
		AccountSite.tap(app.get(), "Choose");
		AccountSite.shows(app.get(), "Kids|Send|Back");
		// Trees is still the choice, so Send shows the message and uploads nothing.
		AccountSite.tap(app.get(), "Send");
		AccountSite.shows(app.get(), "Kids|Send|Back|Not enough points|OK");
		assertEquals(0, mServer.portal.uploads.size());
		AccountSite.tap(app.get(), "OK");
		AccountSite.tap(app.get(), "Kids");
		AccountSite.tap(app.get(), "Send");
		AccountSite.shows(app.get(), "Thanks|Sent|OK");
		// A TreeMap sorts the uploaded fields into a stable string: the choice under !Amutot,
		// Files 0, and StaticText taken from the button's DM.
		assertEquals("{!Amutot=kids, Files=0, StaticText=Volunteering}", new TreeMap<String, String>(mServer.portal.uploads.get(0)).toString());
	}

	@Test
	public void updateLoadsAnUploadBackAndSubmitsItAgain() throws Exception {
		// The list's URL names uploads.json, which the test writes into the site folder; that
		// upload's custom_data holds Edit1, Number1 and !Amutot.
		ActivityController<MagazineActivity> app = startSite(AccountSite.page(1, 0, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInDoGoodUploads\" DM=\"https://services.example/site/uploads.json\">"
				+ "<A DT=\"10\" OS=\"1\"/><A DT=\"3\" OS=\"1\"/>" + AccountSite.button(68, 2, "Again").replace("/>", " DN=\"GMPlugInDoGoodUpdate\" DM=\"Update\"/>")
				+ "</A></P>" + AccountSite.field("Edit1")) + AccountSite.page(2, 0, "<A DS=\"Thanks\" OS=\"1\"/>"),
				"uploads.json", "{\"subscriber_content\":[{\"subscriber_content_id\":\"7\",\"custom_data\":"
						+ "\"{\\\"Edit1\\\":\\\"Planting\\\",\\\"Number1\\\":\\\"30\\\",\\\"!Amutot\\\":\\\"trees\\\"}\"}]}");
		// the upload's organisation shows by its title
		AccountSite.shows(app.get(), "Planting|Trees|Again");
		AccountSite.tap(app.get(), "Again");
		AccountSite.shows(app.get(), "Thanks|Sent|OK");
		// Update sends the stored fields again with RecordID 7, taken from the upload's
		// subscriber_content_id.
		assertEquals("{!Amutot=trees, Edit1=Planting, Files=0, RecordID=7, StaticText=Update}", new TreeMap<String, String>(mServer.portal.uploads.get(0)).toString());
	}
}
