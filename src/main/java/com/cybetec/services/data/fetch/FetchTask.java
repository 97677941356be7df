package com.cybetec.services.data.fetch;

import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;

/**
 * Generic class that wraps a request and caches result
 * for later use.
 */
public abstract class FetchTask {
	/**
	 * A non-null value doubles as the "already cached" flag checked in fetchData.
	 */
	private String mResult; // can be null in case of failure
	private FetchListener mListener;
	private boolean mIsFetching;

	/**
	 * Returns null if data is not fetched yet
	 * @return raw JSON string
	 */
	public String getResult() {
		return mResult;
	}

	/**
	 * Starts fetching data. The result is cached automatically,
	 * use {@link #getResult} to obtain it. If result is already cached
	 * or fetching is already started, it fails immediatelly
	 *
	 * @param listener
	 */
	public void fetchData(FetchListener listener) {
		// if already cached or fetching then just report no update
		if ((mResult != null) || mIsFetching) {
			if (listener != null) {
				listener.onFetchFinished(FetchResult.createUpdate(false));
			}
		} else {
			mIsFetching = true;
			this.mListener = listener;
			doFetchData();
		}
	}

	protected abstract void doFetchData();
	
	/**
	 * Clearing the flag first lets a listener start a new fetch from inside its callback. A null
	 * result leaves any earlier cached value in place.
	 */
	public void onFetchFinished(String result) {
		mIsFetching = false;

		if (result != null) {
			mResult = result;
			callback(true);
		} else {
			callback(false);
		}
	}

	private void callback(boolean updated) {
		if (mListener != null) {
			mListener.onFetchFinished(FetchResult.createUpdate(updated));
		}
	}

	/**
	 * Only the cached value is dropped. A fetch already in progress is not affected and can still
	 * store its result afterwards.
	 */
	public void clear() {
		mResult = null;
	}
}
