/*
 * String-level URL handling plus Uri-based video checks. subUrl and getHost share pathStart, which
 * finds where the authority ends. encodeURL passes every character it does not keep to
 * encodeURLComponent. The video checks share host(), which lowercases the host, and isEmbed().
 */
package com.cybetec.util.uri;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * URL helpers: cutting a URL to a parent folder, its host, percent-encoding and decoding, and
 * telling video links apart.
 */
public class UriUtils {

	/** Characters a URL may hold as they are; everything else is percent-encoded by encodeURL. */
	private static final String URL_SAFE = "-._~:/?#[]@!$&'()*+,;=%";

	/**
	 * Compared with the end of the lowercased path, so "/v.MP4" counts.
	 */
	private static final String[] VIDEO_EXTENSIONS = {".mp4", ".m4v", ".3gp", ".webm", ".mkv", ".mov", ".m3u8"};

	/**
	 * The URL without its last n path segments, never cutting into the host; a trailing slash is
	 * ignored: ("https://h/devices/g/e/published", 2) and (".../published/", 2) both give
	 * "https://h/devices/g".
	 */
	public static String subUrl(String url, int n) {
		int pathStart = pathStart(url);
		String result = url;
		while (result.length() > pathStart && result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		for (int i = 0; i < n; i++) {
			int slash = result.lastIndexOf('/');
			if (slash < pathStart) {
				break;
			}
			result = result.substring(0, slash);
		}
		return result;
	}

	/**
	 * The host of the URL with its port, if any: "https://h:8443/a/b" gives "h:8443". User info
	 * is left out.
	 */
	public static String getHost(String url) {
		int scheme = url.indexOf("://");
		int start = scheme >= 0 ? scheme + 3 : 0;
		String authority = url.substring(start, pathStart(url));
		// With no '@', lastIndexOf gives -1 and the whole authority is kept.
		return authority.substring(authority.lastIndexOf('@') + 1);
	}

	/** Index where the path of the URL starts (its length when there is no path). */
	private static int pathStart(String url) {
		int scheme = url.indexOf("://");
		int start = scheme >= 0 ? scheme + 3 : 0;
		for (int i = start; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				return i;
			}
		}
		return url.length();
	}

	/**
	 * Percent-encodes (as UTF-8) what a URL may not hold as it is, such as spaces and non-ASCII
	 * letters, and keeps the rest, including escapes already present: "http://h/a b" gives
	 * "http://h/a%20b".
	 */
	public static String encodeURL(String url) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// The check c < 0x80 is needed because isLetterOrDigit also accepts letters such as
			// 'é'. '%' is kept, so existing escapes are not encoded twice.
			if (c < 0x80 && (Character.isLetterOrDigit(c) || URL_SAFE.indexOf(c) >= 0)) {
				sb.append(c);
			} else {
				// A surrogate pair is encoded as one code point, giving its four UTF-8 escapes; a
				// high surrogate at the very end is encoded alone.
				int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
				sb.append(encodeURLComponent(url.substring(i, end)));
				i = end - 1;
			}
		}
		return sb.toString();
	}

	/**
	 * Percent-encodes a query value as UTF-8, keeping only letters, digits and - _ . ! ~ * ' ( );
	 * a space becomes %20. Null stays null.
	 */
	public static String encodeURLComponent(String value) {
		if (value == null) {
			return null;
		}
		try {
			// URLEncoder uses form encoding, so these replacements undo part of it: "a b!" comes
			// out as "a+b%21" and ends as "a%20b!".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("%21", "!")
					.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so this is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decodes percent escapes as UTF-8; a '+' stays a '+'.
	 */
	public static String decodeURL(String value) {
		try {
			// URLDecoder would turn '+' into a space; escaping it as %2B first keeps it, so
			// "a+b%20c" gives "a+b c".
			return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isYoutubeVideo(Uri uri) {
		String host = host(uri);
		return host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com")
				|| host.equals("youtube-nocookie.com") || host.endsWith(".youtube-nocookie.com");
	}

	public static boolean isVimeoVideo(Uri uri) {
		String host = host(uri);
		return host.equals("vimeo.com") || host.endsWith(".vimeo.com");
	}

	/**
	 * A video shown in a web page: a YouTube embed link or a Vimeo link.
	 */
	public static boolean isVideoStream(Uri uri) {
		// A YouTube link that is not an embed counts as a player video in isVideoUri instead.
		return (isYoutubeVideo(uri) && isEmbed(uri)) || isVimeoVideo(uri);
	}

	/**
	 * A video for a player: a web, rtsp or file link to a video file, or a YouTube link other
	 * than an embed one.
	 */
	public static boolean isVideoUri(Uri uri) {
		// A missing scheme becomes "", which fails the check below.
		String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.US) : "";
		if (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals("rtsp") && !scheme.equals("file")) {
			return false;
		}
		// Any rtsp link counts, whatever its path.
		if (scheme.equals("rtsp") || (isYoutubeVideo(uri) && !isEmbed(uri))) {
			return true;
		}
		String path = uri.getPath() != null ? uri.getPath().toLowerCase(Locale.US) : "";
		for (String extension : VIDEO_EXTENSIONS) {
			if (path.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isEmbed(Uri uri) {
		String path = uri.getPath();
		// Case-sensitive: "/Embed/x" is not an embed.
		return path != null && path.startsWith("/embed/");
	}

	private static String host(Uri uri) {
		return uri.getHost() != null ? uri.getHost().toLowerCase(Locale.US) : "";
	}
}
