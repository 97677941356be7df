/*
 * Callback that receives the single FetchResult of a data fetch.
 */
package com.cybetec.services.data;

public interface FetchListener {
	
	void onFetchFinished(FetchResult result);

}
