/*
 * Replacement of the services host's search (GET https://services.example/coreapp/searchdata), part of
 * the replacement server. It searches the site's control data (control.xml and collections/*.xml):
 *   articleIds=<base ids separated by spaces>  -> the items with those base ids (_A)
 *   term=<words>&type=1|2                       -> the items where every word is found in a tag value
 *                                                  (_<number>): type 1 as a whole word ('*' standing
 *                                                  for any letters), type 2 anywhere; case ignored
 *   collection=<a;b>, exclude=<c;d>              -> only items in one of a, b (_C) and in none of c, d
 * and answers a zip holding search.xml: <Data Results="<base ids of the found items;...>"> and the
 * found items as in the control data. path= (the data template link) is required.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The server search over the site's control data. */
final class SearchData {
	static final String PATH = "/coreapp/searchdata";

	private SearchData() {}

	static int handle(HttpExchange ex, File site) throws Exception {
		Map<String, String> query = ServicesServer.query(ex);
		String ids = query.get("articleIds");
		String term = query.get("term");
		if (query.get("path") == null || (ids == null && term == null)) {
			return send(ex, 400, new byte[0]);
		}
		List<String> wanted = ids == null ? null : Arrays.asList(ids.trim().toLowerCase().split("\\s+"));
		List<Pattern> words = new ArrayList<Pattern>();
		for (String word : term == null ? new String[0] : term.trim().split("\\s+")) {
			String regex = Pattern.quote(word).replace("*", "\\E[\\p{L}\\p{N}_]*\\Q");
			if ("1".equals(query.get("type"))) {
				regex = "(?<![\\p{L}\\p{N}_])" + regex + "(?![\\p{L}\\p{N}_])";
			}
			words.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
		}
		List<String> collections = names(query.get("collection"));
		List<String> excluded = names(query.get("exclude"));

		StringBuilder results = new StringBuilder();
		StringBuilder items = new StringBuilder();
		List<File> files = new ArrayList<File>();
		files.add(new File(site, "control.xml"));
		File[] more = new File(site, "collections").listFiles((dir, name) -> name.endsWith(".xml"));
		if (more != null) {
			Arrays.sort(more);
			files.addAll(Arrays.asList(more));
		}
		for (File file : files) {
			if (!file.isFile()) {
				continue;
			}
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("*");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element item = (Element) nodes.item(i);
				String baseId = item.getAttribute("_A");
				if (!item.getTagName().startsWith("_") || baseId.isEmpty() || baseId.startsWith("!")) {
					continue;
				}
				List<String> in = names(item.getAttribute("_C").replaceAll("~[^;]*", ""));
				boolean found = wanted != null ? wanted.contains(baseId.toLowerCase())
						: (collections.isEmpty() || in.stream().anyMatch(collections::contains))
							&& in.stream().noneMatch(excluded::contains) && matches(item, words);
				if (found) {
					results.append(results.length() == 0 ? "" : ";").append(baseId);
					items.append(xml(item));
				}
			}
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Data Results=\"" + escape(results.toString()) + "\">" + items + "</Data>";
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("search.xml"));
			out.write(xml.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		return send(ex, 200, zip.toByteArray());
	}

	private static List<String> names(String list) {
		List<String> names = new ArrayList<String>();
		for (String name : list == null ? new String[0] : list.split(";")) {
			if (!name.trim().isEmpty()) {
				names.add(name.trim().toLowerCase());
			}
		}
		return names;
	}

	/** True when every word is found in one of the item's tag values. */
	private static boolean matches(Element item, List<Pattern> words) {
		NamedNodeMap attributes = item.getAttributes();
		for (Pattern word : words) {
			boolean found = false;
			for (int i = 0; i < attributes.getLength() && !found; i++) {
				Node a = attributes.item(i);
				found = a.getNodeName().matches("_\\d+") && word.matcher(a.getNodeValue()).find();
			}
			if (!found) {
				return false;
			}
		}
		return !words.isEmpty();
	}

	private static String xml(Element item) {
		StringBuilder b = new StringBuilder("<").append(item.getTagName());
		NamedNodeMap attributes = item.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			b.append(' ').append(attributes.item(i).getNodeName()).append("=\"").append(escape(attributes.item(i).getNodeValue())).append('"');
		}
		return b.append("/>").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static int send(HttpExchange ex, int status, byte[] body) throws IOException {
		return ServicesServer.send(ex, status, "application/zip", body, null);
	}
}
