/*
 * Serves recommendation lists per key: getRecommendations registers a key with its URL and returns
 * its data, and a fetch request whose methodId equals FETCH_RECOMMENDATIONS then starts the HTTP
 * fetch for that key, using string argument 0 as the key. Each fetch POSTs to the stored URL,
 * records the session id, wraps every list item as TaboolaData and adds it to the model. The map
 * is guarded by the manager's lock and emptied whenever the template model updates.
 */
package com.cybetec.services.data.taboola;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Data;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.request.RequestPost;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaboolaManager extends BaseDataManager {

	/**
	 * Not final and not set here, so it stays 0 until assigned; requests are matched against its
	 * current value.
	 */
	public static int FETCH_RECOMMENDATIONS;

	private Map<String, ArticleRecommendations> mRecommendations = new HashMap<>();
	
	@Override
	public void clearCache() {
		// do nothing, cache is cleaned once template is changed
	}

	@Override
	protected List<Data> onTemplateModelUpdated() {
		mRecommendations.clear();
		return null;
	}

    public void fetchData(FetchRequest request, FetchListener listener) {
		if (request.methodId == FETCH_RECOMMENDATIONS)
			fetchRecommendations(request.getStringArg(0), listener);
    }

    public synchronized List<Data> getRecommendations(String key, String url) {
    	ArticleRecommendations recommendations = mRecommendations.get(key);
    	if (recommendations == null) {
        	recommendations = new ArticleRecommendations(key, url);
			mRecommendations.put(key, recommendations);
    	}
    	return recommendations.getData();
    }
    
    private synchronized void fetchRecommendations(String key, FetchListener listener) {
    	ArticleRecommendations recommendations = mRecommendations.get(key);
    	// A key never registered through getRecommendations is ignored, so the listener is not
    	// called.
    	if (recommendations != null)
    		recommendations.fetchData(listener);
    }
    
    public synchronized void clearRecommendations(String key) {
    	ArticleRecommendations recommendations = mRecommendations.get(key);
    	if (recommendations != null) {
    		recommendations.clear();
    		// Removing the entry makes the next getRecommendations for this key create a new task
    		// with the URL given then.
    		mRecommendations.remove(key);
    	}
    }

	private class ArticleRecommendations extends FetchDataTask implements HttpContentListener {

	    private String mKey;
	    private String mUrl;
	
	    ArticleRecommendations(String key, String url) {
	    	mKey = key;
	    	mUrl = url;
	    }
	    
		@Override
		protected void doFetchData() {
			HttpClientTask httpTask = new HttpClientTask(new RequestPost(mUrl));
			httpTask.start(this);
		}

	    @Override
	    public void onHttpTaskSuccess(String content) {
	    	try {
	    		JSONObject obj = new JSONObject(content);
	    		
	    		String sessionId = ParseUtils.optString(obj, "session");
	    		// Updates the shared session field on each successful response, before the list is
	    		// parsed.
	    		FieldManager.getInstance().getCommonField(FieldName.SESSION_ID).setValue(sessionId);
	    		
		    	JSONArray list = obj.optJSONArray("list");

	    		List<Data> recommendations = new ArrayList<Data>();
		    	if (list != null) {
					for (int i = 0; i < list.length(); i++) {
						// getJSONObject throws on a non-object entry; items added to the model
						// before that stay there while the fetch reports null.
						JSONObject item = list.getJSONObject(i);
						
						String maidId = ExternalManagers.getNextArticleId();
						TaboolaData tag = new TaboolaData(maidId, mKey, item);
						mModel.addExternalData(tag);
						recommendations.add(tag);
					}
		    	}
		    	onFetchFinished(recommendations);
			} catch (JSONException e) {
				e.printStackTrace();
				onFetchFinished(null);
			}
	    }
	
	    @Override
	    public void onHttpTaskFailure(int status, String message) {
	    	// Status and message are dropped; failure is reported like a parse error, with null.
	    	onFetchFinished(null);
	    }
	}
}
