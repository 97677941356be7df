/*
 * Notified of a 200 reply; the body is never read.
 */
package com.cybetec.network.client;

public interface HttpStatusListener extends HttpTaskListener {
	
	void onHttpTaskSuccess();
	
}
