/*
 * Replacement of the services host (https://services.example) that the app talks to. It is not the
 * real server: it serves a published template from a site folder (stubs/site by default) and keeps
 * the portal's per-device state in memory, for the start command and the tests.
 *
 * Paths:
 *   GET  /versions/android/{cell|tablet}/com.example.magazine/{version}/settings.json
 *        -> {"template": "<published template link>"}
 *   GET  .../published/template.zip, .../published/control.zip
 *        -> the site's template.xml / control.xml zipped on request; ETag from the content, 304 on a
 *           matching If-None-Match
 *   GET  .../{large|small}/{c}/{hash}.zip     -> the site's pic/{hash}.{png|jpg|gif|pdf} zipped
 *   GET  .../{md5}/collection-{md5}[-{part}].zip -> the site's collections/collection-{md5}[-{part}].xml zipped
 *   POST /gaia-portal/endpoint/status.php     -> the portal's actions (PortalActions)
 *   GET  /coreapp/searchdata                  -> the search over the site's control data (SearchData)
 *   GET  /site/{path}                         -> the site folder's file as it is
 *   POST /gaia-portal/endpoint/portal/index.php -> article comments (PortalIndex)
 *   /airdoctor/..., /kidstv/..., /hop/live, /livetime/... -> the client services (ClientServices)
 *   /services/library (api.brightcove.com), /ppv/... -> the streaming services (StreamingServices), which
 *        also answer the video portal (sport1.videoportal.example) on port 80
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServicesServer {
	/** The host names this server stands for. */
	public static final String[] HOSTS = {"services.example", StreamingServices.LIBRARY_HOST};
	/** Where the app looks for its published template by default. */
	public static final String PUBLISHED = "/devices/hidabrut/hid/f27b71d0-6da8-43de-97e2-ba6def1da182/1/published";
	private static final String PASS = "changeit";
	private static final Pattern PICTURE = Pattern.compile(".*/(large|small)/[^/]/([^/]+)\\.zip");
	private static final Pattern COLLECTION = Pattern.compile(".*/([0-9a-f]{32})/(collection-\\1(-\\d+)?)\\.zip");

	private final File mSite;
	private final HttpsServer mServer;
	/** Requests seen, as "METHOD path status", for the tests. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Clinic booking, kids TV, live video and meetings. */
	public final ClientServices services;
	/** The portal's accounts, sessions, purchases and uploads. */
	public final PortalActions portal = new PortalActions();
	/** Article comments (portal/index.php). */
	private final PortalIndex mIndex;
	/** The video portal, the video library and the pay-per-view schedule. */
	private final StreamingServices mStreaming;

	/**
	 * Starts the server on this machine's port 443 with the certificate kept in {@code certDir}
	 * (made there by {@link #makeCertificate} when missing).
	 */
	public ServicesServer(File site, File certDir) throws Exception {
		mSite = site;
		services = new ClientServices(site);
		mIndex = new PortalIndex(site);
		mStreaming = new StreamingServices(site, requests);
		makeCertificate(certDir);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(certDir, "server.p12"))) {
			ks.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/**
	 * Makes a key and certificate for {@link #HOSTS} in {@code dir}/server.p12, and a trust store
	 * holding the certificate in {@code dir}/trust.p12 (PKCS12, password "changeit"), unless they exist
	 * for the same hosts (noted in {@code dir}/hosts.txt).
	 */
	public static void makeCertificate(File dir) throws Exception {
		File keyStore = new File(dir, "server.p12");
		File trustStore = new File(dir, "trust.p12");
		File hosts = new File(dir, "hosts.txt");
		if (keyStore.isFile() && trustStore.isFile() && hosts.isFile()
				&& new String(Files.readAllBytes(hosts.toPath()), StandardCharsets.UTF_8).equals(String.join(" ", HOSTS))) {
			return;
		}
		dir.mkdirs();
		File cert = new File(dir, "server.cer");
		keyStore.delete();
		trustStore.delete();
		cert.delete();
		StringBuilder san = new StringBuilder();
		for (String host : HOSTS) {
			san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
		}
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=" + HOSTS[0], "-ext", san.toString(), "-keystore", keyStore.getPath(),
				"-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
		keytool("-exportcert", "-alias", "server", "-keystore", keyStore.getPath(), "-storepass", PASS,
				"-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(),
				"-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", PASS);
		Files.write(hosts.toPath(), String.join(" ", HOSTS).getBytes(StandardCharsets.UTF_8));
	}

	/** {@code --certificate DIR}: makes the certificate before the JVM that trusts it starts. */
	public static void main(String[] args) throws Exception {
		makeCertificate(new File(args[1]));
	}

	public void stop() {
		mServer.stop(0);
		mStreaming.stop();
	}

	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		Collections.addAll(cmd, args);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + out);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status;
		try {
			status = route(ex, path);
		} catch (Exception e) {
			e.printStackTrace();
			status = send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
		}
		requests.add(ex.getRequestMethod() + " " + path + " " + status);
		ex.close();
	}

	private int route(HttpExchange ex, String path) throws Exception {
		if (path.startsWith("/versions/android/") && path.endsWith("/settings.json")) {
			String link = "https://" + HOSTS[0] + PUBLISHED + "/template.zip";
			return send(ex, 200, "application/json", ("{\"template\":\"" + link + "\"}").getBytes(StandardCharsets.UTF_8), null);
		}
		if (path.endsWith("/published/template.zip")) {
			return sendZipped(ex, new File(mSite, "template.xml"), "template.xml");
		}
		if (path.endsWith("/published/control.zip")) {
			return sendZipped(ex, new File(mSite, "control.xml"), "control.xml");
		}
		Matcher m = PICTURE.matcher(path);
		if (m.matches()) {
			for (String ext : new String[] {".png", ".jpg", ".gif", ".pdf"}) {
				File pic = new File(mSite, "pic/" + m.group(2) + ext);
				if (pic.isFile()) {
					return sendZipped(ex, pic, pic.getName());
				}
			}
			return send(ex, 404, "text/plain", new byte[0], null);
		}
		m = COLLECTION.matcher(path);
		if (m.matches()) {
			return sendZipped(ex, new File(mSite, "collections/" + m.group(2) + ".xml"), m.group(2) + ".xml");
		}
		if (path.equals(SearchData.PATH)) {
			return SearchData.handle(ex, mSite);
		}
		if (path.equals(PortalActions.STATUS)) {
			return portal.handle(ex, mSite);
		}
		if (path.startsWith(SiteFiles.PREFIX)) {
			return SiteFiles.send(ex, mSite, path);
		}
		if (path.equals(PortalIndex.PATH)) {
			return mIndex.handle(ex);
		}
		int status = mStreaming.handle(ex, path);
		if (status != 0) {
			return status;
		}
		status = services.handle(ex, path);
		return status != 0 ? status : send(ex, 404, "text/plain", new byte[0], null);
	}

	private int sendZipped(HttpExchange ex, File file, String entryName) throws Exception {
		if (!file.isFile()) {
			return send(ex, 404, "text/plain", new byte[0], null);
		}
		byte[] content = Files.readAllBytes(file.toPath());
		StringBuilder tag = new StringBuilder("\"");
		for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
			tag.append(String.format("%02x", b));
		}
		String etag = tag.append('"').toString();
		if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
			ex.getResponseHeaders().set("ETag", etag);
			ex.sendResponseHeaders(304, -1);
			return 304;
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(entryName));
			out.write(content);
			out.closeEntry();
		}
		return send(ex, 200, "application/zip", zip.toByteArray(), etag);
	}

	/** Decoded parameters of the request's query, in their order. */
	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> query = new LinkedHashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw != null ? raw.split("&") : new String[0]) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/** Sends {@code body} as {@code type} with the given status, and the ETag where one is given. */
	static int send(HttpExchange ex, int status, String type, byte[] body, String etag) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (etag != null) {
			ex.getResponseHeaders().set("ETag", etag);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		return status;
	}

	static String json(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray()) {
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}

	/** Reads an "a=1&b=2" body (the app sends it unencoded) or a multipart body (the app's boundary is "*****"). */
	static Map<String, String> parseForm(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> form = new LinkedHashMap<String, String>();
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			for (String part : body.split(Pattern.quote(boundary))) {
				Matcher m = Pattern.compile("name=\"([^\"]*)\"(?!; filename)[^\\r\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*)\\r\\n$", Pattern.DOTALL).matcher(part);
				if (m.find()) {
					form.put(m.group(1), m.group(2));
				}
			}
			return form;
		}
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return form;
	}
}
