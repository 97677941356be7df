/*
 * Serves two fetch methods. FETCH_OFFERS loads the offer list once into mOffers, turning each
 * offer into an ExternalData article added to the model. FETCH_VIDEO loads one video address per
 * id into a Video task kept in mVideos. Every request goes through send with the services
 * credentials and carries the session added by addSession. Logging in, logging out and an accepted
 * purchase all run onLogined, which drops both caches and refreshes the UI so everything is loaded
 * again for the current session.
 */
package com.cybetec.services.data;

import com.cybetec.Config;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Picture;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpJsonArrayListener;
import com.cybetec.network.client.HttpJsonListener;
import com.cybetec.network.client.HttpStatusListener;
import com.cybetec.network.client.HttpTaskListener;
import com.cybetec.network.request.RequestAbstract;
import com.cybetec.network.request.RequestGet;
import com.cybetec.network.request.RequestPost;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.data.fetch.FetchTask;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kids TV offers, video addresses and purchases for the session the web login writes into the
 * field Edit1.
 *
 * Server paths (Basic auth with the services user; session sent when there is one):
 * <ul>
 * <li>GET {services}/kidstv/offers?session= → [{"sku", "title", "description", "picture"}];
 * each offer becomes a list item with tag 3 title, 12 description, 5 picture, 18 sku.</li>
 * <li>GET {services}/kidstv/video?session=&amp;id=&lt;video id&gt;&amp;fast=0|1 → {"url"};
 * fast=1 asks for the quick extraction the article asks for.</li>
 * <li>POST {services}/kidstv/purchase, form session, sku, receipt, signature → 200.</li>
 * </ul>
 */
public class KidsTVManager extends BaseDataManager {

	/**
	 * FETCH_OFFERS has no initialiser and starts at 0, FETCH_VIDEO at 1; neither is final.
	 */
	public static int FETCH_OFFERS,
			FETCH_VIDEO = 1;

	private FetchDataTask mOffers = new Offers();
	private Map<String, Video> mVideos = new HashMap<String, Video>();

	KidsTVManager() {
	}

	@Override
	public void clearCache() {
		mOffers.clear();
		mVideos.clear();
	}

	@Override
	protected List<Data> onTemplateModelUpdated() {
		// Returns the offers currently held, the only articles this manager makes.
		return mOffers.getData();
	}

	@Override
	public void fetchData(FetchRequest request, FetchListener listener) {
		if (request.methodId == FETCH_OFFERS) {
			mOffers.fetchData(listener);
		} else if (request.methodId == FETCH_VIDEO) {
			Video video = getVideoTask(request.getStringArg(0));
			// The flag is set on the cached task before fetchData, so a request the task sends
			// afterwards uses it. Only Boolean.TRUE means fast; anything else, null included,
			// means not fast.
			video.mFast = Boolean.TRUE.equals(request.args[1]);
			video.fetchData(listener);
		} else {
			listener.onFetchFinished(FetchResult.createUpdate(false));
		}
	}

	public List<Data> getOffers() {
		return mOffers.getData();
	}

	/**
	 * Returns null until the address of this video has been fetched.
	 */
	public String getVideo(String videoId) {
		return getVideoTask(videoId).getResult();
	}

	public String getSession() {
		// The session is whatever text the field holds; addSession sends it whenever it is not
		// null.
		return FieldManager.getInstance().getCommonField(FieldName.EDIT_1).getString();
	}

	/**
	 * Offers and addresses depend on the session, so a new session drops them.
	 */
	public void onLogined() {
		clearCache();
		// With no UI, only the caches are dropped.
		if (getUI() != null) {
			getUI().refreshAll();
		}
	}

	public void logout() {
		// Clearing the field removes the session, and the caches then go as they do after a login.
		FieldManager.getInstance().getCommonField(FieldName.EDIT_1).clear();
		onLogined();
	}

	/**
	 * Hands the store receipt to the server; the offers are reloaded once it is accepted.
	 */
	public void purchase(String sku, String receipt, String signature) {
		RequestPost request = new RequestPost(Config.getServicesURL() + "/kidstv/purchase");
		addSession(request);
		request.addParam("sku", sku);
		request.addParam("receipt", receipt);
		request.addParam("signature", signature);
		// The dimmed waiting dialog stays up until one of the callbacks below closes it.
		getManager().showWaitingDialog(TaskRunMode.DIM);
		send(request, new HttpStatusListener() {
			@Override
			public void onHttpTaskSuccess() {
				getManager().closeWaitingDialog();
				// Going through onLogined drops the cached offers, so the next fetch gets the
				// offers as they stand after the purchase.
				onLogined();
			}

			@Override
			public void onHttpTaskFailure(int code, String message) {
				getManager().closeWaitingDialog();
				// On failure the caches are kept, and a purchase error message box is shown
				// instead.
				getUI().openMessageBox(AppMessage.PURCHASE_ERROR, null);
			}
		});
	}

	private void addSession(RequestAbstract request) {
		String session = getSession();
		// A null session adds no parameter; an empty string is still sent.
		if (session != null) {
			request.addParam("session", session);
		}
	}

	private void send(RequestAbstract request, HttpTaskListener listener) {
		HttpClientTask task = new HttpClientTask(request);
		task.useCredentials(Config.SERVICES_USER, Config.SERVICES_PASSWORD);
		task.start(listener);
	}

	private Video getVideoTask(String videoId) {
		Video video = mVideos.get(videoId);
		if (video == null) {
			video = new Video(videoId);
			mVideos.put(videoId, video);
		}
		return video;
	}

	private class Offers extends FetchDataTask implements HttpJsonArrayListener {

		@Override
		protected void doFetchData() {
			RequestGet request = new RequestGet(Config.getServicesURL() + "/kidstv/offers");
			addSession(request);
			send(request, this);
		}

		@Override
		public void onHttpTaskSuccess(JSONArray json) {
			try {
				List<Data> list = new ArrayList<Data>();
				for (int i = 0; i < json.length(); i++) {
					final JSONObject offer = json.getJSONObject(i);
					// Each offer gets a fresh article id from ExternalManagers. The JSONObject is
					// captured as final, so the article reads its fields on demand, by tag id.
					ExternalData data = new ExternalData(ExternalManagers.getNextArticleId()) {
						@Override
						protected String getExternalTagData(int tagId) {
							// Only the picture is wrapped, through Picture.createUrlToken, and
							// only when optString gives a value. Any tag id not listed gives null.
							switch (tagId) {
							case 3:
								return ParseUtils.optString(offer, "title");
							case 12:
								return ParseUtils.optString(offer, "description");
							case 5:
								String picture = ParseUtils.optString(offer, "picture");
								return picture != null ? Picture.createUrlToken(picture) : null;
							case 18:
								return ParseUtils.optString(offer, "sku");
							}
							return null;
						}
					};
					// Articles go into the model as they are built, so on a JSONException the ones
					// already added stay there while the fetch finishes with null.
					mModel.addExternalData(data);
					list.add(data);
				}
				onFetchFinished(list);
			} catch (JSONException e) {
				e.printStackTrace();
				onFetchFinished(null);
			}
		}

		@Override
		public void onHttpTaskFailure(int code, String message) {
			onFetchFinished(null);
		}
	}

	private class Video extends FetchTask implements HttpJsonListener {

		private final String mVideoId;
		private boolean mFast;

		Video(String videoId) {
			mVideoId = videoId;
		}

		@Override
		protected void doFetchData() {
			RequestGet request = new RequestGet(Config.getServicesURL() + "/kidstv/video");
			addSession(request);
			request.addParam("id", mVideoId);
			request.addParam("fast", mFast ? 1 : 0);
			send(request, this);
		}

		@Override
		public void onHttpTaskSuccess(JSONObject json) {
			// A missing url is passed on exactly as optString returns it; HopManager turns the
			// same case into "".
			onFetchFinished(ParseUtils.optString(json, "url"));
		}

		@Override
		public void onHttpTaskFailure(int code, String message) {
			// A failure finishes with null, the value getVideo's comment gives before an address
			// has been fetched.
			onFetchFinished(null);
		}
	}
}
