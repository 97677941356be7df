/*
 * Carries three independent flags for how a fetch ended. Each factory sets at most one of them,
 * and apply merges in another result.
 */
package com.cybetec.services.data;

public class FetchResult {

	public boolean update;
	public boolean cancel;
	public boolean error;

	private FetchResult() {}

	/**
	 * Flags are ORed and never cleared; for example, merging an error result into an update result
	 * yields both update and error true.
	 */
	public void apply(FetchResult result) {
		update |= result.update;
		cancel |= result.cancel;
		error |= result.error;
	}

	public static FetchResult create() {
		return new FetchResult();
	}

	public static FetchResult createUpdate(boolean result) {
		FetchResult fetchResult = new FetchResult();
		fetchResult.update = result;
		return fetchResult;
	}

	public static FetchResult createCancel() {
		FetchResult fetchResult = new FetchResult();
		fetchResult.cancel = true;
		return fetchResult;
	}

	public static FetchResult createError() {
		FetchResult fetchResult = new FetchResult();
		fetchResult.error = true;
		return fetchResult;
	}

}
