/*
 * Answers one fetch method, FETCH_LIVE, by looking up a live stream URL for each video id. Each id
 * gets a LiveVideo task, made on first use and kept in mLiveVideos until clearCache. fetchData
 * starts the task for the id given as the request's first argument, and getLiveVideo reads that
 * task's result. It adds no articles, so onTemplateModelUpdated gives null.
 */
package com.cybetec.services.data;

import com.cybetec.Config;
import com.cybetec.model.data.Data;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpJsonListener;
import com.cybetec.network.request.RequestGet;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.data.fetch.FetchTask;
import com.cybetec.util.parser.ParseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Looks up the live stream URL of a Hop video id on the services host and keeps one answer per
 * id.
 *
 * Server path (Basic auth with the services user):
 * <ul>
 * <li>GET {services}/hop/live?id=&lt;video id&gt; → {"url": "&lt;stream url&gt;"}; a missing or
 * empty url means the video has no live stream.</li>
 * </ul>
 */
public class HopManager extends BaseDataManager {

	/**
	 * Not final and never set here, so it is 0 unless assigned elsewhere; fetchData compares
	 * request method ids against it.
	 */
	public static int FETCH_LIVE;

	private Map<String, LiveVideo> mLiveVideos = new HashMap<String, LiveVideo>();

	HopManager() {
	}

	@Override
	public void clearCache() {
		mLiveVideos.clear();
	}

	@Override
	protected List<Data> onTemplateModelUpdated() {
		return null;
	}

	@Override
	public void fetchData(FetchRequest request, FetchListener listener) {
		if (request.methodId == FETCH_LIVE) {
			getTask(request.getStringArg(0)).fetchData(listener);
		} else {
			listener.onFetchFinished(FetchResult.createUpdate(false));
		}
	}

	/**
	 * Returns null while the id has not been looked up, and "" when it has no live stream.
	 */
	public String getLiveVideo(String videoId) {
		return getTask(videoId).getResult();
	}

	private LiveVideo getTask(String videoId) {
		// getLiveVideo also goes through here, so merely reading an id creates and keeps a task
		// for it.
		LiveVideo task = mLiveVideos.get(videoId);
		if (task == null) {
			task = new LiveVideo(videoId);
			mLiveVideos.put(videoId, task);
		}
		return task;
	}

	private class LiveVideo extends FetchTask implements HttpJsonListener {

		private final String mVideoId;

		LiveVideo(String videoId) {
			mVideoId = videoId;
		}

		@Override
		protected void doFetchData() {
			RequestGet request = new RequestGet(Config.getServicesURL() + "/hop/live");
			request.addParam("id", mVideoId);
			HttpClientTask task = new HttpClientTask(request);
			task.useCredentials(Config.SERVICES_USER, Config.SERVICES_PASSWORD);
			task.start(this);
		}

		@Override
		public void onHttpTaskSuccess(JSONObject json) {
			String url = ParseUtils.optString(json, "url");
			// A success without a url is recorded as "" to tell it apart from a failure. A failure
			// finishes with null, the value getLiveVideo's comment gives for an id not yet looked
			// up.
			onFetchFinished(url != null ? url : "");
		}

		@Override
		public void onHttpTaskFailure(int code, String message) {
			onFetchFinished(null);
		}
	}
}
