/*
 * Receives the body of a 200 reply parsed as a JSON object.
 */
package com.cybetec.network.client;

import org.json.JSONObject;

public interface HttpJsonListener extends HttpTaskListener {
	
	void onHttpTaskSuccess(JSONObject json); 
	
}
