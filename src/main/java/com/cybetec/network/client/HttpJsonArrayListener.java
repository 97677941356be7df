/*
 * Receives the body of a 200 reply parsed as a JSON array.
 */
package com.cybetec.network.client;

import org.json.JSONArray;

public interface HttpJsonArrayListener extends HttpTaskListener {
	
	void onHttpTaskSuccess(JSONArray json); 
	
}
