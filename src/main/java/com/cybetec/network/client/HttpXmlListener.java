/*
 * Receives the parsed XML result, or null when the request or parsing failed.
 */
package com.cybetec.network.client;

public interface HttpXmlListener<T> {
	
	void onFinished(T result);
	
}
