/*
 * Runs one HTTP POST fetch task per URL and turns each response into external articles in the
 * template model. getData registers the task for a URL and returns what it already holds.
 * fetchData only runs a task that getData created before, found by the request's first string
 * argument. Each response entry with a custom_data string is kept as raw JSON under a generated
 * article id and wrapped in an ExternalData that answers numeric tags from that JSON. clearCache
 * drops all tasks and stored JSON together.
 */
package com.cybetec.services.data;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.request.RequestPost;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoGoodManager extends BaseDataManager {

	/**
	 * One fetch per URL; its results are kept by the FetchDataTask base and read back through
	 * getData.
	 */
	class DoGoodDataTask extends FetchDataTask implements HttpContentListener {
		
		private String mUrl;
		
		public DoGoodDataTask(String url) {
			mUrl = url;
		}

		@Override
		protected void doFetchData() {
			// The task reports back through onHttpTaskSuccess or onHttpTaskFailure on this object.
			HttpClientTask task = new HttpClientTask(new RequestPost(mUrl));
			task.start(this);
		}

		@Override
		public void onHttpTaskSuccess(String content) {
			try {
				JSONObject json = new JSONObject(content);
				// A missing or non-array key gives null here, so the fetch still succeeds with an
				// empty list.
				JSONArray articles = json.optJSONArray("subscriber_content");
				
				List<Data> dataList = new ArrayList<Data>();
				
				if (articles != null) {
					for (int i = 0; i < articles.length(); i++) {
						final JSONObject obj = articles.getJSONObject(i);
						// The id is taken before the custom_data check, so skipped entries still
						// use up an id.
						final String articleId = ExternalManagers.getNextArticleId();
						final String customDataTag = "custom_data";
						final String custom = ParseUtils.optString(obj, customDataTag);
						
						if (custom == null) {
							continue;
						}
						
						// Stored before parsing custom_data, so getArticleJson can return the raw
						// entry by the same id.
						mReadingData.put(articleId, obj);
						
						// custom_data is a JSON string parsed a second time; if it is malformed,
						// the JSONException ends the whole response with a null result, and items
						// already added stay in the model.
						final JSONObject customObj = new JSONObject(custom);
						
						ExternalData data = new ExternalData(articleId) {
							
							@Override
							public String getExternalTagData(int tag) {
								// Tags are read lazily from the captured JSON on each call. Flag
								// tags return "1" or null; for example, with Check5 absent, optInt
								// gives 0, so tag 9 returns "1".
								switch (tag) {
								case 8:
									return ParseUtils.optString(obj, "date_insert");
								case 10:
									return ParseUtils.optString(customObj, "Edit1");
								case 4:
									return ParseUtils.optString(customObj, "Edit3");
								case 14:
									return ParseUtils.optString(customObj, "Edit2");
								case 12:
									return ParseUtils.optString(customObj, "Memo1");
								case 9:
									return customObj.optInt("Check5", 0) == 0 ? "1" : null;
								case 1:
									return ParseUtils.optString(customObj, "Memo2");
								case 13:
									return ParseUtils.optString(customObj, "Number2");
								case 1002:
									return customObj.optInt("Check3", 0) != 0 ? "1" : null;
								case 1003:
									return customObj.optInt("Check2", 0) == 0 ? "1" : null;
								case 1001:
									return customObj.optInt("Check2", 0) != 0 ? "1" : null;
								case 1004:
									return customObj.optInt("Check1", 0) != 0 ? "1" : null;
								case 1000:
									return ParseUtils.optString(customObj, "Number1");
								// Tag 3 looks up another model record by the id in "!Amutot" and
								// returns that record's own tag 3, or null if either is missing.
								case 3: {
									String amutot = ParseUtils.optString(customObj, "!Amutot");
									if (amutot != null) {
										Data articleData = mModel.getDataByBaseId(amutot);
										if (articleData != null) {
											return articleData.getTagValue(3);
										}
									}
									break;
								}
								}
								return null;
							}
						};

						mModel.addExternalData(data);
						dataList.add(data);
					}
				}
				
				onFetchFinished(dataList);
			}
			catch (JSONException e) {
				e.printStackTrace();
				// A null list tells the base task that the fetch failed, as opposed to an empty
				// success.
				onFetchFinished(null);
			}
		}

		@Override
		public void onHttpTaskFailure(int errorCodeHttp, String errorCodeGaia) {
			onFetchFinished(null);
		}
		
	}
	
	/**
	 * Raw article JSON keyed by generated article id, filled as responses arrive.
	 */
	private Map<String, JSONObject> mReadingData = new HashMap<String, JSONObject>();
	/**
	 * Tasks keyed by URL; entries are only created by getData.
	 */
	private Map<String, DoGoodDataTask> mTaskList = new HashMap<String, DoGoodDataTask>();

	@Override
	public void clearCache() {
		// Each task is cleared before the map is emptied, so no cached task data outlives the
		// cache.
		for (DoGoodDataTask task : mTaskList.values()) {
			task.clear();
		}
		mTaskList.clear();
		mReadingData.clear();
	}

	@Override
	protected List<Data> onTemplateModelUpdated() {
		List<Data> result = new ArrayList<Data>();
		for (DoGoodDataTask task : mTaskList.values()) {
			if (task.getData() != null) {
				result.addAll(task.getData());
			}
		}
		return result;
	}
	
	@Override
	public void fetchData(FetchRequest request, FetchListener listener) {
		// An unknown URL is ignored and the listener is never called.
		DoGoodDataTask task = mTaskList.get(request.getStringArg(0));
		if (task != null) {
			task.fetchData(listener);
		}
	}
	
	public List<Data> getData(String url) {
		DoGoodDataTask task = mTaskList.get(url);
		if (task == null) {
			task = new DoGoodDataTask(url);
			mTaskList.put(url, task);
		}
		return task.getData();
	}
	
	public JSONObject getArticleJson(String articleId) {
		return mReadingData.get(articleId);
	}

}
