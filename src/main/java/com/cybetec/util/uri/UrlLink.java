/*
 * Wraps a parsed Uri, classifies it by scheme into one of the type constants and keeps a
 * normalized url string beside it. Classification runs, the url is encoded, then classification
 * runs again on the encoded string.
 */
package com.cybetec.util.uri;

import android.net.Uri;

public class UrlLink {

	public static final int GENERAL = 0;
	public static final int CALL = 1;
	public static final int FACEBOOK = 2;
	public static final int WHATS_APP = 3;
	public static final int EMAIL = 4;
	public static final int VIDEO = 5;
	public static final int GAIA = 6;
	public static final int APP = 7;
	public static final int CMD = 8;

	public static final String SCHEME_GAIA = "cybetec";
	public static final String SCHEME_CMD = "cmd";

	private int type;
	private Uri uri;
	private String url;
	
	public UrlLink(Uri uri) {
		this.uri = uri;
		url = uri.toString();
		
		resolveType();
		encode();
		resolveType();
	}
	
	private void resolveType() {
		String scheme = uri.getScheme();
		if (scheme.equalsIgnoreCase("telprompt")) {
			type = CALL;

			// For example telprompt:123 becomes tel:123, and uri is reparsed so the second pass
			// sees scheme tel.
			fixUrl(url.replaceFirst(scheme, "tel"));
			
		} else if (scheme.equalsIgnoreCase("tel")) {
			type = CALL;

		} else if (scheme.equalsIgnoreCase("fb")) {
			type = FACEBOOK;

		} else if (scheme.equalsIgnoreCase("whatsapp")) {
			type = WHATS_APP;

		} else if (scheme.equalsIgnoreCase("mailto")) {
			type = EMAIL;

		} else if (UriUtils.isVideoUri(uri)) {
			type = VIDEO;

		} else if (scheme.equalsIgnoreCase(SCHEME_GAIA)) {
			type = GAIA;

		} else if (scheme.equalsIgnoreCase("app")) {
			type = APP;

		} else if (scheme.equalsIgnoreCase(SCHEME_CMD)) {
			type = CMD;
			
		} else {
			type = GENERAL;
		}

		// Call, Facebook, email, cybetec and app links are lowercased whole; general, cmd, video
		// and WhatsApp links keep their case.
		if (type != GENERAL && type != CMD && type != VIDEO && type != WHATS_APP) {
			fixUrl(url.toLowerCase());
		}
	}
	
	private void fixUrl(String fixed) {
		if (!fixed.equals(url)) {
			url = fixed;
			uri = Uri.parse(url);
		}
	}
	
	public int getType() {
		return type;
	}
	
	public String getUrl() {
		return url;
	}
	
	public Uri getUri() {
		return uri;
	}

	private void encode() {
		if (type != CMD) {
			url = UriUtils.encodeURL(url);
		}
	}

	/**
	 * Returns null for a null string or one that parses without a scheme, so the constructor
	 * always has a scheme to compare.
	 */
	public static UrlLink create(String url) {
		if (url != null) {
			Uri uri = Uri.parse(url);
			if (uri != null && uri.getScheme()!=null)  {
				return new UrlLink(uri);
			}
		}
		return null;
	}
}
