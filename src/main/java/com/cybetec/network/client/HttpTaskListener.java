/*
 * Base listener; a failure reports the HTTP code, or -1 if none, and an error text.
 */
package com.cybetec.network.client;

public interface HttpTaskListener {
	
	public void onHttpTaskFailure(int code, String message);
	
}
