/*
 * Keeps form parameters in a Bundle returned by getParams, plus an optional raw body string, while
 * addUrlParam still writes to the query string. The Bundle is created on the first addParam call,
 * so getParams returns null until then.
 */
package com.cybetec.network.request;

import android.os.Bundle;

import com.cybetec.util.uri.UriUtils;

public class RequestPost extends RequestAbstract {

	private Bundle mBundle;
	private String mBody;
	
	public RequestPost(String url) {
		super(url);
	}
	
	@Override
	public Bundle getParams() {
		return mBundle;
	}
	
	@Override
	public void addParam(String key, String value, boolean encode) {
		
		checkBundle();
		if (encode) {
			value = UriUtils.encodeURLComponent(value);
		}
		
		mBundle.putString(key, value);
	}

	@Override
	public void addParam(String key, int value) {
		checkBundle();
		mBundle.putString(key, String.valueOf(value));
	}


	private void checkBundle() {
		if (mBundle == null) {
			mBundle = new Bundle();
		}
	}

	@Override
	public String getBody() {
		return mBody;
	}
	
	public void setBody(String body) {
		mBody = body;
	}

	@Override
	public String getMethod() {
		return "POST";
	}

}
