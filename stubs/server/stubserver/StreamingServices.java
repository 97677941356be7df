/*
 * Replacement of the sports streaming services the app's CharltonManager talks to (not the real
 * servers): the video portal (http://sport1.videoportal.example, plain HTTP on port 80 of this
 * machine), the video library (https://api.brightcove.com/services/library, through the services
 * server's HTTPS port) and the pay-per-view schedule with its picture path (/ppv/... on the services
 * host). The answers are made from the site's services/ folder:
 *   channels.json  [{"Name", "Description", "Images": {"UrlPrefix", "Main"}, "IsForSale", "Availability"}]
 *   packages.json  [{"ID", "Name", "Description", "Images": {...}, "Availability"}]
 *   faq.json       [{"name", "description", "children": [... the same ...]}]
 *   viewers.json   ["address", ...]: the portal's viewers, who can be sent a new password
 *   videos.json    {id: {"name", "HLSURL", "FLVURL", "renditions": [{"encodingRate", "url"}], ...}}
 *   ppv.json       [{"productIdGoogle", "broadcastChannel": {...}, "time", "title", "image": {"url"}, ...}]
 *
 * Paths:
 *   POST /SportAPI.asmx/GetChannels                                -> {"d": channels}
 *   POST /DeviceService/v5/DeviceAPI.asmx/GetPackagesForSale       -> {"d": packages}
 *   POST /DeviceService/v5/DeviceAPI.asmx/SendForgotPasswordEmail  -> {"d": true} for a viewer's
 *        "userEmail", {"d": false} for any other address
 *   GET  /SportAPI.asmx/GetFAQ        -> the FAQ as a tree of ResponseItem{Name, Description, Children}
 *   POST /services/library?command=find_video_by_id&video_id=...&video_fields=a,b
 *        -> the video's asked fields (null where it has none), or null for an unknown video
 *   GET  /ppv/schedule                -> the pay-per-view list
 *   GET  /ppv/picture?url=PATH        -> the site's file at PATH (the pictures of the list)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class StreamingServices {
	/** The video portal's host name, answered over plain HTTP. */
	public static final String PORTAL_HOST = "sport1.videoportal.example";
	/** The video library's host name, answered by the services server over HTTPS. */
	public static final String LIBRARY_HOST = "api.brightcove.com";

	private final File mSite;
	private final List<String> mRequests;
	private final HttpServer mPortal;

	/** Starts the video portal on this machine's port 80; requests are noted in {@code requests} as the services server notes its own. */
	StreamingServices(File site, List<String> requests) throws IOException {
		mSite = site;
		mRequests = requests;
		mPortal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		mPortal.createContext("/", this::portal);
		mPortal.start();
	}

	void stop() {
		mPortal.stop(0);
	}

	/** A list or map of the site's services/ folder; an absent file is empty. */
	private Object data(String name, boolean list) throws Exception {
		File file = new File(mSite, "services/" + name + ".json");
		String text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : list ? "[]" : "{}";
		return list ? new JSONArray(text) : new JSONObject(text);
	}

	private void portal(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status;
		try {
			switch (path) {
			case "/SportAPI.asmx/GetChannels":
				status = send(ex, 200, "application/json", new JSONObject().put("d", data("channels", true)).toString());
				break;
			case "/DeviceService/v5/DeviceAPI.asmx/GetPackagesForSale":
				status = send(ex, 200, "application/json", new JSONObject().put("d", data("packages", true)).toString());
				break;
			case "/DeviceService/v5/DeviceAPI.asmx/SendForgotPasswordEmail":
				String email = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("userEmail");
				JSONArray viewers = (JSONArray) data("viewers", true);
				boolean known = false;
				for (int i = 0; i < viewers.length(); i++) {
					known |= viewers.getString(i).equalsIgnoreCase(email);
				}
				status = send(ex, 200, "application/json", new JSONObject().put("d", known).toString());
				break;
			case "/SportAPI.asmx/GetFAQ":
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ArrayOfResponseItem>");
				faq((JSONArray) data("faq", true), xml);
				status = send(ex, 200, "text/xml", xml.append("</ArrayOfResponseItem>").toString());
				break;
			default:
				status = send(ex, 404, "text/plain", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = send(ex, 500, "text/plain", String.valueOf(e));
		}
		mRequests.add(ex.getRequestMethod() + " http://" + PORTAL_HOST + path + " " + status);
		ex.close();
	}

	private static void faq(JSONArray items, StringBuilder xml) {
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			xml.append("<ResponseItem><Name>").append(escape(item.optString("name"))).append("</Name><Description>")
					.append(escape(item.optString("description"))).append("</Description><Children>");
			faq(item.optJSONArray("children") != null ? item.optJSONArray("children") : new JSONArray(), xml);
			xml.append("</Children></ResponseItem>");
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Answers the video library's and the pay-per-view paths of the HTTPS port, or returns 0 for another path. */
	int handle(HttpExchange ex, String path) throws Exception {
		Map<String, String> query = ServicesServer.query(ex);
		switch (path) {
		case "/services/library":
			if (!"find_video_by_id".equals(query.get("command"))) {
				return send(ex, 400, "application/json", "{\"error\":\"unknown command\"}");
			}
			JSONObject video = ((JSONObject) data("videos", false)).optJSONObject(String.valueOf(query.get("video_id")));
			if (video == null) {
				return send(ex, 200, "application/json", "null");
			}
			JSONObject answer = new JSONObject().put("id", query.get("video_id"));
			for (String field : String.valueOf(query.get("video_fields")).split(",")) {
				if (!field.equals("id")) {
					answer.put(field, video.has(field) ? video.get(field) : JSONObject.NULL);
				}
			}
			return send(ex, 200, "application/json", answer.toString());
		case "/ppv/schedule":
			return send(ex, 200, "application/json", data("ppv", true).toString());
		case "/ppv/picture":
			return SiteFiles.send(ex, mSite, SiteFiles.PREFIX + query.get("url"));
		}
		return 0;
	}

	private static int send(HttpExchange ex, int status, String type, String body) throws IOException {
		return ServicesServer.send(ex, status, type, body.getBytes(StandardCharsets.UTF_8), null);
	}
}
