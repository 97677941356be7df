/*
 * Receives the whole response body as a string after a 200 reply.
 */
package com.cybetec.network.client;

public interface HttpContentListener extends HttpTaskListener {
	
	void onHttpTaskSuccess(String content);
	
}
