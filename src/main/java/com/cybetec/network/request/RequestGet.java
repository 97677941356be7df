/*
 * Puts every parameter into the URL query string: each addParam overload forwards to the matching
 * addUrlParam, so a GET request carries no parameter Bundle and no body. The long, double and List
 * overloads exist only on this class.
 */
package com.cybetec.network.request;

import java.util.List;

public class RequestGet extends RequestAbstract {

	public RequestGet(String url) {
		super(url);
	}
	

	@Override
	public void addParam(String key, String value, boolean encode) {
		addUrlParam(key, value, encode);
	}

	@Override
	public void addParam(String key, int value) {
		addUrlParam(key, value);
	}

        public void addParam(String key, long value) {
                addUrlParam(key, value);
        }
 	public void addParam(String key, double value) {
                addUrlParam(key, value);
        }
	public void addParam(String key, List<String> value) {
		addUrlParam(key, value);
	}	

	@Override
	public String getMethod() {
		return "GET";
	}

}
