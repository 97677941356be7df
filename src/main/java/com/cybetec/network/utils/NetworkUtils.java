/*
 * Reads a whole stream into one string using the platform default charset. Line breaks are
 * dropped, so "a\nb" becomes "ab", and the stream is closed after a successful read.
 */
package com.cybetec.network.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetworkUtils {
	public static String getStringFromInputStream(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedInputStream bis = new BufferedInputStream(is);
		BufferedReader br = new BufferedReader(new InputStreamReader(bis));
		String line;
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}
		bis.close();
		return sb.toString();
	}

}
