/*
 * Replacement of the portal's article comments (GET or POST /gaia-portal/endpoint/portal/index.php on
 * the services host; not the real server). Comments are kept in memory per article, seeded from the
 * site's services/comments.json: {articleId: [{"author", "title", "description", "pubDate", "status"}]}
 * (status 1, approved, when absent). Actions, with the query parameters the app's CommentsManager sends:
 *   get_comments_by_article_id        articleId, page, itemsPerPage, order (asc|desc), commentStatus
 *                                     -> RSS items (id, number, author, title, description, pubDate,
 *                                        parentId, parentNumber)
 *   get_total_comments_by_article_id  articleId, commentStatus -> <total>n</total>
 *   insert_comment                    articleId, subscriber_name, comment_title, and optional comment,
 *                                     subscriber_email, subscriber_id, comment_parent_id -> approved comment
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class PortalIndex {
	public static final String PATH = "/gaia-portal/endpoint/portal/index.php";

	private final File mSeed;
	/** Article id -> its comments in posting order, each a map of the RSS item fields plus "status". */
	private Map<String, List<Map<String, String>>> mComments;
	private int mLastId;

	PortalIndex(File site) {
		mSeed = new File(site, "services/comments.json");
	}

	/** Answers an index.php request. */
	synchronized int handle(HttpExchange ex) throws Exception {
		Map<String, String> p = ServicesServer.query(ex);
		String articleId = p.get("articleId");
		if (articleId == null) {
			return send(ex, 400, "");
		}
		List<Map<String, String>> all = comments().computeIfAbsent(articleId, k -> new ArrayList<Map<String, String>>());
		String action = String.valueOf(p.get("action"));
		if (action.equals("insert_comment")) {
			if (isEmpty(p.get("subscriber_name")) || isEmpty(p.get("comment_title"))) {
				return send(ex, 400, "");
			}
			Map<String, String> parent = null;
			for (Map<String, String> c : all) {
				if (c.get("id").equals(p.get("comment_parent_id"))) {
					parent = c;
				}
			}
			Map<String, String> c = add(all, p.get("subscriber_name"), p.get("comment_title"), p.get("comment"), null, "1");
			c.put("email", p.get("subscriber_email"));
			c.put("subscriberId", p.get("subscriber_id"));
			if (parent != null) {
				c.put("parentId", parent.get("id"));
				c.put("parentNumber", parent.get("number"));
			}
			return send(ex, 200, "<result><id>" + c.get("id") + "</id></result>");
		}
		List<Map<String, String>> shown = new ArrayList<Map<String, String>>();
		for (Map<String, String> c : all) {
			if (p.get("commentStatus") == null || p.get("commentStatus").equals(c.get("status"))) {
				shown.add(c);
			}
		}
		if (action.equals("get_total_comments_by_article_id")) {
			return send(ex, 200, "<result><total>" + shown.size() + "</total></result>");
		}
		if (!action.equals("get_comments_by_article_id")) {
			return send(ex, 400, "");
		}
		if ("desc".equals(p.get("order"))) {
			Collections.reverse(shown);
		}
		int perPage = p.containsKey("itemsPerPage") ? Integer.parseInt(p.get("itemsPerPage")) : shown.size();
		int from = Math.min(shown.size(), (p.containsKey("page") ? Integer.parseInt(p.get("page")) : 0) * perPage);
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel>");
		for (Map<String, String> c : shown.subList(from, Math.min(shown.size(), from + perPage))) {
			rss.append("<item>");
			for (String field : new String[] {"id", "number", "author", "title", "description", "pubDate", "parentId", "parentNumber"}) {
				if (c.get(field) != null) {
					rss.append('<').append(field).append('>').append(escape(c.get(field))).append("</").append(field).append('>');
				}
			}
			rss.append("</item>");
		}
		return send(ex, 200, rss.append("</channel></rss>").toString());
	}

	private Map<String, List<Map<String, String>>> comments() throws Exception {
		if (mComments == null) {
			mComments = new HashMap<String, List<Map<String, String>>>();
			JSONObject seed = new JSONObject(mSeed.isFile() ? new String(Files.readAllBytes(mSeed.toPath()), StandardCharsets.UTF_8) : "{}");
			for (String articleId : seed.keySet()) {
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				JSONArray items = seed.getJSONArray(articleId);
				for (int i = 0; i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					add(list, o.optString("author", null), o.optString("title", null), o.optString("description", null),
							o.optString("pubDate", null), o.optString("status", "1"));
				}
				mComments.put(articleId, list);
			}
		}
		return mComments;
	}

	private Map<String, String> add(List<Map<String, String>> list, String author, String title, String description, String pubDate, String status) {
		Map<String, String> c = new LinkedHashMap<String, String>();
		c.put("id", String.valueOf(++mLastId));
		c.put("number", String.valueOf(list.size() + 1));
		c.put("author", author);
		c.put("title", title);
		c.put("description", description);
		c.put("pubDate", pubDate != null ? pubDate : String.format("%ta, %<td %<tb %<tY %<tT %<tz", new java.util.Date()));
		c.put("status", status);
		list.add(c);
		return c;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static int send(HttpExchange ex, int status, String body) throws IOException {
		return ServicesServer.send(ex, status, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), null);
	}
}
