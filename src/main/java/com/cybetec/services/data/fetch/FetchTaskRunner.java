package com.cybetec.services.data.fetch;

import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;

import java.util.List;

/**
 * This class runs a set of fetch tasks and returns accumulated result via listener
 * 
 */
public class FetchTaskRunner {

	/**
	 * Starts at the number of requests and reaches zero once every manager has reported back, so
	 * each request must call its listener exactly once.
	 */
	private int mCounter; // decreases with every finished task
	private FetchResult mResult = FetchResult.create();

	public FetchTaskRunner(List<FetchRequest> requests, final FetchListener listener) {
		// With no requests the loop below is skipped, so the empty result is reported here
		// instead.
		mCounter = requests.size();

		// If there is no tasks, then finish immediately
		if (mCounter == 0 && listener != null)
			listener.onFetchFinished(mResult);

		for (FetchRequest request : requests) {
			ExternalManagers.get(request.managerId, true).fetchData(request, new FetchListener() {
				public void onFetchFinished(FetchResult result) {
					// The merged result is passed on only after the last task has been applied to
					// it.
					mCounter--;
					mResult.apply(result);

					if (mCounter == 0) {
						if (listener != null)
							listener.onFetchFinished(mResult);
					}
				}
			});
		}
	}
}
