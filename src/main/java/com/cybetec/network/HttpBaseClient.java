/*
 * Opens an HttpURLConnection for a request and sets Basic authorization when both credentials are
 * set, then the request's headers, a connect timeout and the method. It returns the connection
 * unsent and keeps it so destroy can disconnect it. Writing the body and reading the response are
 * left to the caller or a subclass.
 */
package com.cybetec.network;

import android.os.Bundle;
import android.util.Base64;

import com.cybetec.network.request.RequestAbstract;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpBaseClient {
	public static final String GET = "GET";
	public static final String POST = "POST";

	/**
	 * Connect timeout in milliseconds, applied on the next execute.
	 */
	private int mConnectionTimeout = 10000;
	private HttpURLConnection mConnection;

	private String mUser;
	private String mPassword;

	public void setCredentials(String user, String password) {
		mUser = user;
		mPassword = password;
	}

	public void setTimeout(int timeout) {
		mConnectionTimeout = timeout;
	}

	public HttpURLConnection execute(RequestAbstract request) throws Exception {
		String apiUrl = request.getURL();
		mConnection = (HttpURLConnection) (new URL(apiUrl)).openConnection();
		
		if (mUser != null && mPassword != null) {
			String userCredentials = mUser + ":" + mPassword;
			// For example, user "a" with password "b" gives the header "Basic YTpi".
			String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
			mConnection.setRequestProperty("Authorization", basicAuth);
		}

		Bundle props = request.getProperties();
		if (props != null) {
			for (String key : props.keySet()) {
				// Only string values are used; getString returns null for a key that holds another
				// type.
				String value = props.getString(key);
				mConnection.setRequestProperty(key, value);
			}
		}

		mConnection.setConnectTimeout(mConnectionTimeout);
		// The connection is configured here but not connected, so the method can still be set.
		mConnection.setRequestMethod(request.getMethod());
		
		return mConnection;
	}

	public void destroy() {
		if (mConnection != null) {
			mConnection.disconnect();
			mConnection = null;
		}
	}
}
