/*
 * Extends the base client so it can send request bodies. execute first lets the base class set up
 * the connection. With parts set, it streams a multipart body: the request params as form fields,
 * then each part. For POST without parts it writes the params as key=value pairs, or else the raw
 * body. destroy also releases each part.
 */
package com.cybetec.network.client;

import android.os.Bundle;

import com.cybetec.network.HttpBaseClient;
import com.cybetec.network.client.part.FormPart;
import com.cybetec.network.client.part.Part;
import com.cybetec.network.request.RequestAbstract;
import com.cybetec.util.LogSystem;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

public class HttpClient extends HttpBaseClient {
	private static final String UTF8 = "UTF-8";

	private List<Part> mParts;

	public void setParts(List<Part> parts) {
		mParts = parts;
	}

	@Override
	public HttpURLConnection execute(RequestAbstract request) throws Exception {
		HttpURLConnection connection = super.execute(request);

		String apiUrl = request.getURL();
		// The log line includes the full params and body.
		LogSystem.d(LogSystem.Tag.NETWORK, "Send request " + apiUrl + ", " + request.getParams() + ", " + request.getBody());
		
		// Parts take priority over the POST branch; a request with parts sends its params as form
		// fields and never writes its body string.
		if (mParts != null && mParts.size() > 0) {
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// The boundary "*****" matches the closing marker written at the end of this branch.
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=*****");
			connection.setRequestProperty("User-Agent", "CodeJava Agent");
			OutputStream outputStream = connection.getOutputStream();
			// Each part gets both the raw stream and this auto-flushing writer, so text and bytes
			// can share one body.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, UTF8), true);

			Bundle params = request.getParams();
			if (params != null) {
				for (String key : params.keySet()) {
					String value = params.getString(key);
					FormPart formPart = new FormPart(key, value);
					formPart.write(outputStream, writer);
				}
			}

			for (Part part : mParts) {
				part.write(outputStream, writer);
			}

			// Ends the last part and writes the closing boundary; close then closes the output
			// stream as well.
			writer.append("\r\n").flush();
			writer.append("--*****--").append("\r\n");
			writer.close();

		} else if (request.getMethod().equals(POST)) {
			if (request.getParams() != null) {
				// Params win over the body when both are set.
				addPostBody(connection, getQuery(request.getParams()));
			} else if (request.getBody() != null) {
				addPostBody(connection, request.getBody());
			}
		}

		return connection;
	}
	
	private void addPostBody(HttpURLConnection connection, String body) throws Exception {
		connection.setDoInput(true);
		connection.setDoOutput(true);

		OutputStream os = connection.getOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, UTF8));

		writer.write(body);
		writer.flush();
		writer.close();

		os.flush();
		os.close();
	}

	/**
	 * Joins the params in keySet order as key=value with "&" and appends the values as they are. A
	 * null value writes nothing, but its separator stays, so a=1, b=null, c=3 gives "a=1&&c=3".
	 */
	private String getQuery(Bundle params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (String key : params.keySet()) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}
			String value = params.getString(key);
			if (value != null) {
				result.append(key);
				result.append("=");
				result.append(value);
			}
		}
		return result.toString();
	}

	@Override
	public void destroy() {
		super.destroy();
		if (mParts != null) {
			for (Part part : mParts) {
				part.destroy();
			}
		}
	}

}
