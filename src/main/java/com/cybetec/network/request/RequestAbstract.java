/*
 * Assembles the parts of an HTTP request: a base URL, query parameters collected in the order they
 * are added, an optional raw suffix, and optional properties held in a Bundle. Subclasses supply
 * the method name and decide where addParam sends values, while getParams and getBody return null
 * unless overridden. getURL joins the base URL, a "?", the collected parameters and the suffix,
 * and toString reuses getMethod, getURL, getParams and getBody for logging.
 */
package com.cybetec.network.request;

import android.os.Bundle;

import com.cybetec.util.uri.UriUtils;

import java.util.List;

public abstract class RequestAbstract {
	private String mURL;
	private Bundle mProperties;
	private StringBuffer mUrlParamsBuffer; 
	private String mUrlParamsSuffix;
	
	public RequestAbstract(String url) {
		mURL = url;
	}
	
	public abstract String getMethod();
	public abstract void addParam(String key, String value, boolean escape);
	
	public String getURL() {
		if (mUrlParamsBuffer == null && mUrlParamsSuffix == null) {
			return mURL;
		}

		StringBuilder sb = new StringBuilder(mURL);
		sb.append("?");
		
		if (mUrlParamsBuffer != null) {
			sb.append(mUrlParamsBuffer);
		}
		if (mUrlParamsSuffix != null) {
			sb.append(mUrlParamsSuffix);
		}
		
		return sb.toString();
	}
	
	public Bundle getParams() {
		return null;
	}
	
	public String getBody() {
		return null;
	}
	
	public void addParam(String key, String value) {
		addParam(key, value, true);
	}

	public abstract void addParam(String key, int value);
	
	public void addProperty(String key, String value) {
		if (mProperties == null) {
			mProperties = new Bundle();
		}		
		mProperties.putString(key, value);
	}
	
	public Bundle getProperties() {
		return mProperties;
	}
	
	/**
	 * Return the method, url and params and body to ease debugging and logging
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getMethod());
		sb.append(": ");
		sb.append(getURL());
		sb.append(" ");
		sb.append(getParams());
		sb.append(", Body = ");
		sb.append(getBody());
		return sb.toString();
	}
	
	/**
	 * Creates the buffer for the first parameter and writes "&" before each later one, so every
	 * addUrlParam overload calls this before appending its own "key=value" pair.
	 */
	private void checkBuffer() {
		if (mUrlParamsBuffer == null) {
			mUrlParamsBuffer = new StringBuffer();
		}
		else {
			mUrlParamsBuffer.append("&");
		}
	}

	public void addUrlParam(String key, String value) {
		addUrlParam(key, value, true);
	}

	public void addUrlParam(String key, String value, boolean encode) {
		checkBuffer();
		
		if (encode) {
			value = UriUtils.encodeURLComponent(value);
		}
		// A null value, whether passed in or returned by the encoder, is written as an empty
		// value, giving "key=".
		if (value == null) {
			value = "";
		}
		mUrlParamsBuffer.append(key).append("=").append(value);
	}

	public void addUrlParam(String key, int value) {
		checkBuffer();
		mUrlParamsBuffer.append(key).append("=").append(value);
	}

	public void addUrlParam(String key, long value) {
		checkBuffer();
		mUrlParamsBuffer.append(key).append("=").append(value);
	}

	public void addUrlParam(String key, double value) {
		checkBuffer();
		mUrlParamsBuffer.append(key).append("=").append(value);
	}
	
	public void addUrlParam(String key, List<String> value) {
		checkBuffer();
		//&itemId=abc\;def
		mUrlParamsBuffer.append(key).append("=");
		// Each item is encoded, and an encoded ";" goes between items; an empty list writes just
		// "key=", and the list itself must not be null.
		for (int i=0; i<value.size(); i++ ) {
			if (i != 0) {
				String s = UriUtils.encodeURLComponent(";");
				mUrlParamsBuffer.append(s);
			}
			String s = UriUtils.encodeURLComponent(value.get(i));
			mUrlParamsBuffer.append(s);
		}
		
	}
	
	/**
	 * The suffix is appended as given, with no separator before it, and on its own is enough to
	 * make getURL add "?".
	 */
	public void setSuffix(String suffix) {
		mUrlParamsSuffix = suffix;
	}
}
