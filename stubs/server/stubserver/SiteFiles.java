/*
 * Part of the replacement services host: serves the site folder's plain files (media, sounds,
 * books, PDFs) as they are, under /site/{path inside the site folder}.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Sends a file of the site folder named by the request path with an ETag of its content, or 404. */
final class SiteFiles {
	static final String PREFIX = "/site/";

	private SiteFiles() {}

	static int send(HttpExchange ex, File site, String path) throws IOException {
		File file = new File(site, path.substring(PREFIX.length()));
		if (path.contains("..") || !file.isFile()) {
			ex.sendResponseHeaders(404, -1);
			return 404;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		StringBuilder etag = new StringBuilder("\"");
		try {
			for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
				etag.append(String.format("%02x", b));
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		return ServicesServer.send(ex, 200, "application/octet-stream", body, etag.append('"').toString());
	}
}
