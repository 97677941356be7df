/*
 * Fetches content for a sports video service over HTTP (channels, packages for sale, an FAQ tree,
 * pay-per-view programs and signed live-stream URLs) and turns each result into ExternalData items
 * registered in mModel. Each kind of content is held by its own FetchDataTask subclass, which
 * sends a request in doFetchData and reports through onFetchFinished. fetchData picks the task by
 * request.methodId, and the getters return whatever that task has cached. PPV items read
 * live-video URLs from the shared mLiveVideos map and start those fetches themselves. The map is
 * filled lazily by getLiveVideo and is emptied only by clearCache.
 */
package com.cybetec.services.data;

import android.net.Uri;
import android.text.TextUtils;

import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Picture;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.client.HttpXmlListener;
import com.cybetec.network.client.HttpXmlParseInterface;
import com.cybetec.network.client.HttpXmlTask;
import com.cybetec.network.request.RequestGet;
import com.cybetec.network.request.RequestPost;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.device.DateUtils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.uri.UriUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CharltonManager extends BaseDataManager {

	/**
	 * Method ids compared with FetchRequest.methodId in fetchData. FETCH_CHANNELS has no
	 * initializer, so as a static int it is 0. None of these ids are final.
	 */
	public static int FETCH_CHANNELS,
			FETCH_LIVE = 1,
			FETCH_PURCHASES = 2,
			FETCH_FAQ = 3,
			FETCH_PPV = 4;

	/**
	 * Live-video tasks keyed by video id. Entries are created only by getLiveVideo, and are read
	 * by FETCH_LIVE and by the PPV tag 1000 lookup.
	 */
	private Map<String, CharltonLiveVideo> mLiveVideos = new HashMap<String, CharltonManager.CharltonLiveVideo>();
	private FetchDataTask mChannels = new CharltonChannels();
	private FetchDataTask mPurchases = new CharltonPurchases();
	/**
	 * The FAQ and PPV tasks are typed as their concrete classes because the getters need their
	 * getData(String) overloads.
	 */
	private CharltonFAQ mFAQ = new CharltonFAQ();
	private CharltonPPV mPPV = new CharltonPPV();

	CharltonManager() {
	}

	@Override
	public void clearCache() {
		// Each task's cached data is dropped before the map is emptied. mPPV is not touched here,
		// since onTemplateModelUpdated clears it.
		for (CharltonLiveVideo video : mLiveVideos.values()) {
			video.clear();
		}
		mLiveVideos.clear();
		mChannels.clear();
		mPurchases.clear();
		mFAQ.clear();
	}

	@Override
	protected List<Data> onTemplateModelUpdated() {
		List<Data> data = new ArrayList<Data>();

		if (mChannels.getData() != null)
			data.addAll(mChannels.getData());
		if (mPurchases.getData() != null)
			data.addAll(mPurchases.getData());
		for (CharltonLiveVideo video : mLiveVideos.values()) {
			if (video.getData() != null)
				data.addAll(video.getData());
		}
		if (mFAQ.getData() != null)
			data.addAll(mFAQ.getData());

		mPPV.clear();
		return data;
	}

	@Override
	public void fetchData(FetchRequest request, FetchListener listener) {
		// Methods with unknown ids fall through all branches, and the listener is then never used.
		if (request.methodId == FETCH_CHANNELS) {
			mChannels.fetchData(listener);
		} else if (request.methodId == FETCH_LIVE) {
			// A live video is only fetched if getLiveVideo already created its entry for this id.
			// Otherwise nothing is requested here.
			CharltonLiveVideo video = mLiveVideos.get(request.getStringArg(0));
			if (video != null)
				video.fetchData(listener);
		} else if (request.methodId == FETCH_PURCHASES) {
			mPurchases.fetchData(listener);
		} else if (request.methodId == FETCH_FAQ) {
			mFAQ.fetchData(listener);
		} else if (request.methodId == FETCH_PPV) {
			// The URLs must be set before fetchData, because doFetchData reads mUrl when the
			// request is built.
			mPPV.setUrl(request.getStringArg(0), request.getStringArg(1));
			mPPV.fetchData(listener);
		}
	}

	public List<Data> getChannels() {
		return mChannels.getData();
	}

	/**
	 * Creates and stores the task on first use without fetching it. The result is the task's
	 * current data, which is null until a fetch has filled it.
	 */
	public List<Data> getLiveVideo(String params) {
		CharltonLiveVideo video = mLiveVideos.get(params);
		if (video == null) {
			video = new CharltonLiveVideo(params);
			mLiveVideos.put(params, video);
		}
		return video.getData();
	}

	public List<Data> getPurchases() {
		return mPurchases.getData();
	}

	/**
	 * A null articleId yields the top-level FAQ entries, and an entry's id yields that entry's
	 * children; see FAQItem.findChildren.
	 */
	public List<Data> getFAQ(String articleId) {
		return mFAQ.getData(articleId);
	}

	/**
	 * With an article id and loaded programs, this returns that program's child items (the two
	 * teams) instead of the program list.
	 */
	public List<Data> getPPV(String articleId) {
		return mPPV.getData(articleId);
	}

	public interface FetchVideoListener {
		void onFinished(String url);
	}

	/**
	 * Shows a dimmed waiting dialog and closes it in both callbacks. A "d" value of true in the
	 * response means success. A false, missing or unparsable response shows PASSWORD_ERROR, and an
	 * HTTP failure shows PLUGIN_MESSAGE.
	 */
	public void forgotPassword(String userName) {
		NewManager.getInstance().showWaitingDialog(TaskRunMode.DIM);

		// A bare key/value fragment without braces, because sendCharltonRequest splices it into
		// its own JSON object. JSONObject.quote adds the quotes and escapes the value.
		String body = "\"userEmail\":" + JSONObject.quote(userName);
		sendCharltonRequest("http://sport1.videoportal.example/DeviceService/v5/DeviceAPI.asmx/SendForgotPasswordEmail", body, new HttpContentListener() {

			@Override
			public void onHttpTaskSuccess(String result) {
				getManager().closeWaitingDialog();

				try {
					JSONObject resp = new JSONObject(result);
					if (resp.optBoolean("d")) {
						getUI().closeDialogs(true);
						getUI().openMessageBox(AppMessage.PASSWORD_SENT, null);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Reached when "d" is not true and when parsing throws.
				getUI().openMessageBox(AppMessage.PASSWORD_ERROR, null);
			}

			@Override
			public void onHttpTaskFailure(int errorCode, String error) {
				getManager().closeWaitingDialog();
				getUI().openMessageBox(AppMessage.PLUGIN_MESSAGE, null);
			}
		});
	}

	/**
	 * Posts a JSON object whose "context" member carries the device id, the SID field as AuthToken
	 * and the device language. For example, params "\"userEmail\":\"x\"" gives
	 * {"context":{...},"userEmail":"x"}.
	 */
	private void sendCharltonRequest(String url, String params, HttpContentListener listener) {
		RequestPost request = new RequestPost(url);

		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(String.format("\"context\":{\"DeviceType\":\"Android\",\"SerialNumber\":\"%1$s\",\"AuthToken\":\"%2$s\",\"CultureName\":\"%3$s\"}",
				DeviceUtils.sDeviceId,
				FieldManager.getInstance().getCommonField(FieldName.SID).getString(),
				DeviceUtils.getLanguage()));

		// A null params sends only the context object.
		if (params != null) {
			sb.append(",");
			sb.append(params);
		}

		sb.append("}");

		request.setBody(sb.toString());
		new HttpClientTask(request).start(listener);
	}

	/**
	 * Adding 256 to the unsigned byte always gives three hex digits, and the leading "1" is cut
	 * off. Byte 0x0A gives 266, then "10a", then "0a". Byte -1 gives 511, then "1ff", then "ff".
	 * An empty array returns "".
	 */
	public static String byteArrayToHexString(byte[] bytes) throws Exception {
		String hex = "";

		for (int i = 0; i < bytes.length; ++i) {
			hex = hex + Integer.toString(256 + (bytes[i] & 255), 16).substring(1);
		}

		return hex;
	}

	/**
	 * Resolves one video id (mCustom) to a single playable URL, signs it, and caches it as one
	 * ExternalData whose tag 1000 is the URL.
	 */
	class CharltonLiveVideo extends FetchDataTask implements HttpContentListener {

		private String mCustom;

		CharltonLiveVideo(String custom) {
			mCustom = custom;
		}

		@Override
		protected void doFetchData() {
			// In the format string, %% becomes a literal %, so the field list is sent with %2C
			// separators. The video id fills %1$s.
			String url = String.format(
					"https://api.brightcove.com/services/library?" +
					"video_fields=renditions%%2CFLVFullLength%%2CvideoStillURL%%2Cname%%2CshortDescription%%2CreferenceId%%2Cid%%2CaccountId%%2CcustomFields%%2CFLVURL%%2CcuePoints%%2CHLSURL&" +
					"media_delivery=HTTP&" +
					"command=find_video_by_id&" +
					"video_id=%1$s&" +
					"token=YOUR_BRIGHTCOVE_TOKEN", mCustom);
			new HttpClientTask(new RequestPost(url)).start(this);
		}

		@Override
		public void onHttpTaskSuccess(String result) {
			try {
				JSONObject videoData = new JSONObject(result);
				String videoUrl = null;
				// HLSURL is preferred, then FLVURL. A missing value or the text "null" moves on to
				// the next source.
				videoUrl = ParseUtils.optString(videoData, "HLSURL");
				if (videoUrl == null || videoUrl.equalsIgnoreCase("null")) {
					videoUrl = ParseUtils.optString(videoData, "FLVURL");
					if (videoUrl == null || videoUrl.equalsIgnoreCase("null")) {
						videoUrl = null;
						JSONArray renditions = videoData.getJSONArray("renditions");
						int bitrate = 0;
						for (int i = 0; i < renditions.length(); ++i) {
							JSONObject rendition = renditions.getJSONObject(i);
							int curBitrate = rendition.optInt("encodingRate");
							// Keeps the rendition with the lowest nonzero encodingRate that has a
							// url. For rates 800, 0 and 400, all with urls, 800 is taken, 0 is
							// skipped, and then 400 replaces it. A rendition without a url does
							// not update bitrate.
							if (curBitrate != 0 && (videoUrl == null || curBitrate < bitrate)) {
								videoUrl = ParseUtils.optString(rendition, "url");
								if (videoUrl != null) {
									bitrate = curBitrate;
								}
							}
						}
					}
				}

				List<Data> data = new ArrayList<Data>();
				if (videoUrl != null) {
					String key = "YOUR_HMAC_KEY";
					byte[] keyByteArray = key.getBytes();
					SecretKeySpec secretKeySpec = new SecretKeySpec(keyByteArray, "HmacSHA1");
					Mac mac = Mac.getInstance("HmacSHA1");
					mac.init(secretKeySpec);

					Uri uri = Uri.parse(videoUrl);
					String encodeString = TextUtils.isEmpty(uri.getQuery())
							? uri.getPath()
							: String.format("%1$s?%2$s", uri.getPath(), uri.getQuery());
					String encoded = CharltonManager.byteArrayToHexString(mac.doFinal(encodeString.getBytes()));
					// The token is "0" followed by at most the first 20 hex characters of the
					// HMAC-SHA1 digest. It is then appended as an extra query parameter.
					String token = "0" + encoded.substring(0, Math.min(encoded.length(), 20));
					videoUrl = uri.buildUpon().appendQueryParameter("token", token).build().toString();

					final String articleId = ExternalManagers.getNextArticleId();
					final String videoUrlFinal = videoUrl;
					ExternalData videoArticle = new ExternalData(articleId) {

						@Override
						public String getExternalTagData(int tagId) {
							if (tagId == 1000)
								return videoUrlFinal;
							return null;
						}
					};
					mModel.addExternalData(videoArticle);
					data.add(videoArticle);
				}

				LogSystem.d("On live video for " + mCustom + "is loaded " + videoUrl);
				// When no URL is found the result is an empty list, not null. Null is reported
				// only on exceptions or HTTP failure, including a missing "renditions" array or
				// Mac errors.
				onFetchFinished(data);
			} catch (Exception e) {
				e.printStackTrace();
				onFetchFinished(null);
			}
		}

		@Override
		public void onHttpTaskFailure(int errorCode, String error) {
			onFetchFinished(null);
		}
	}

	/**
	 * Loads the channel list through sendCharltonRequest and wraps each available channel as
	 * ExternalData. Tags are read lazily from the captured JSON object.
	 */
	class CharltonChannels extends FetchDataTask implements HttpContentListener {

		CharltonChannels() {
		}

		@Override
		protected void doFetchData() {
			sendCharltonRequest("http://sport1.videoportal.example/SportAPI.asmx/GetChannels", null, this);
		}

		@Override
		public void onHttpTaskSuccess(String result) {
			try {
				JSONObject object = new JSONObject(result);
				JSONArray array = object.getJSONArray("d");
				List<Data> data = new ArrayList<Data>();

				// Iterates from the last element down, so the items come out in the reverse of the
				// response order.
				for (int i = array.length() - 1; i >= 0; --i) {
					final JSONObject channel = array.getJSONObject(i);
					// optInt yields 0 when the key is missing, so channels without Availability
					// are kept too.
					if (channel.optInt("Availability") == 0) {
						Data articleData = new ExternalData(ExternalManagers.getNextArticleId()) {

							@Override
							public String getExternalTagData(int tagId) {
								switch (tagId) {
								case 3:
									return ParseUtils.optString(channel, "Name");

								case 12:
									return ParseUtils.optString(channel, "Description");

								// getJSONObject throws when "Images" is absent. The exception is
								// caught and the break then returns null.
								case 5:
									try {
										JSONObject images = channel.getJSONObject("Images");
										if (images != null) {
											String prefix = ParseUtils.optString(images, "UrlPrefix");
											String main = ParseUtils.optString(images, "Main");
											if (prefix != null && main != null)
												return Picture.createUrlToken(prefix + main);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									break;
										
								// Every channel returns this same fixed value.
								case 19:
									return "4331256325001";
									
								case 26:
									return channel.optBoolean("IsForSale") ? "1" : "2";
								}
								return null;
							}
						};
						mModel.addExternalData(articleData);
						data.add(articleData);
					}
				}
				LogSystem.d("On channels loaded " + data.size());
				onFetchFinished(data);
			} catch (JSONException e) {
				e.printStackTrace();
				onFetchFinished(null);
			}
		}

		@Override
		public void onHttpTaskFailure(int errorCode, String error) {
			onFetchFinished(null);
		}
	}

	/**
	 * Same flow as CharltonChannels, for packages for sale.
	 */
	class CharltonPurchases extends FetchDataTask implements HttpContentListener {

		CharltonPurchases() {
		}

		@Override
		protected void doFetchData() {
			sendCharltonRequest("http://sport1.videoportal.example/DeviceService/v5/DeviceAPI.asmx/GetPackagesForSale", null, this);
		}

		@Override
		public void onHttpTaskSuccess(String result) {
			try {
				JSONObject object = new JSONObject(result);
				JSONArray array = object.getJSONArray("d");
				List<Data> data = new ArrayList<Data>();

				for (int i = array.length() - 1; i >= 0; --i) {
					final JSONObject purchase = array.getJSONObject(i);
					if (purchase.optInt("Availability") == 0) {
						final String dataId = ExternalManagers.getNextArticleId();
						ExternalData articleData = new ExternalData(dataId) {

							@Override
							public String getExternalTagData(int tagId) {
								switch (tagId) {
								case 3:
									return ParseUtils.optString(purchase, "Name");

								case 12:
									return ParseUtils.optString(purchase, "Description");

								// Unlike the channel images, these image tokens carry a 60 by 60
								// size.
								case 5:
									try {
										JSONObject images = purchase.getJSONObject("Images");
										if (images != null) {
											String url = ParseUtils.optString(images, "UrlPrefix");
											String main = ParseUtils.optString(images, "Main");
											if (url != null && main != null)
												return Picture.createUrlToken(url + main, 60, 60);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									break;
									
								// Returns "1" only for the package whose ID is 439, and "2" for
								// all others.
								case 18:
									return purchase.optInt("ID") == 439 ? "1" : "2";
								}
								return null;
							}
						};
						mModel.addExternalData(articleData);
						data.add(articleData);
					}
				}
				LogSystem.d("On purchases loaded " + data.size());
				onFetchFinished(data);
			} catch (JSONException e) {
				e.printStackTrace();
				onFetchFinished(null);
			}
		}

		@Override
		public void onHttpTaskFailure(int errorCode, String error) {
			onFetchFinished(null);
		}
	}

	/**
	 * Fetches FAQ XML, parses it into a FAQItem tree, and exposes one level of that tree at a time
	 * through getData(String).
	 */
	class CharltonFAQ extends FetchDataTask implements HttpXmlParseInterface<FAQItem>, HttpXmlListener<FAQItem> {

		private FAQItem mFAQ;

		CharltonFAQ() {
		}

		/**
		 * Returns null before a successful load. An unknown id gives an empty list rather than
		 * null.
		 */
		public List<Data> getData(String articleId) {
			if (mFAQ != null) {
				List<Data> children = mFAQ.findChildren(articleId);
				return children == null
						? new ArrayList<Data>()
						: children;
			}
			return null;
		}

		@Override
		protected void doFetchData() {
			new HttpXmlTask<FAQItem>(new RequestGet("http://sport1.videoportal.example/SportAPI.asmx/GetFAQ")).start(this, this, true);
		}

		/**
		 * createData must run before mFAQ is searched, because findChildren reads each non-root
		 * item's data. All items of every level are added to the model, and all of them are also
		 * reported.
		 */
		@Override
		public void onFinished(FAQItem result) {
			if (result == null) {
				onFetchFinished(null);
			} else {
				mFAQ = result;

				List<Data> data = new ArrayList<Data>();
				mFAQ.createData(data);

				for (Data finalData : data) {
					mModel.addExternalData(finalData);
				}
				onFetchFinished(data);
			}
		}

		@Override
		public FAQItem parseXml(Document doc) throws Exception {
			FAQItem faqItem = new FAQItem();

			Node node = doc.getFirstChild();
			if (node != null) {
				NodeList items = node.getChildNodes();
				for (int i = 0; i < items.getLength(); ++i) {
					Node currentNode = items.item(i);
					String nodeName = currentNode.getNodeName();
					if ("ResponseItem".equals(nodeName)) {
						faqItem.children.add(new FAQItem(currentNode));
					}
				}
			}

			return faqItem;
		}
	}

	/**
	 * One FAQ node. The root has no name and no Data of its own. childrenData mirrors children
	 * once createData has run.
	 */
	class FAQItem {

		String name, description;
		List<FAQItem> children = new ArrayList<FAQItem>();
		List<Data> childrenData = new ArrayList<Data>();
		boolean isRoot;
		Data data;

		/**
		 * Only the no-arg constructor marks the root. Nodes built from XML keep isRoot false.
		 */
		FAQItem() {
			isRoot = true;
		}

		/**
		 * Reads Name and Description text, then recurses into ResponseItem elements under
		 * Children. Nesting of any depth is followed.
		 */
		FAQItem(Node node) throws Exception {
			for (int i = 0; i < node.getChildNodes().getLength(); ++i) {
				Node currentNode = node.getChildNodes().item(i);
				String nodeName = currentNode.getNodeName();
				if ("Name".equals(nodeName)) {
					this.name = currentNode.getTextContent();
				} else if ("Description".equals(nodeName)) {
					this.description = currentNode.getTextContent();
				} else if ("Children".equals(nodeName)) {
					for (int j = 0; j < currentNode.getChildNodes().getLength(); ++j) {
						Node currentChildNode = currentNode.getChildNodes().item(j);
						String currentChildNodeName = currentChildNode.getNodeName();
						if ("ResponseItem".equals(currentChildNodeName)) {
							children.add(new FAQItem(currentChildNode));
						}
					}
				}
			}
		}


		/**
		 * Walks the tree in preorder. For a root with child A (children A1 and A2) and child B,
		 * data receives A, A1, A2, B. root.childrenData becomes [A, B] and A.childrenData becomes
		 * [A1, A2].
		 */
		void createData(List<Data> data) {
			if (!isRoot) {
				String id = ExternalManagers.getNextArticleId();
				this.data = new ExternalData(id) {

					@Override
					public String getExternalTagData(int tagId) {
						switch (tagId) {
						case 3:
							return TextUtils.isEmpty(name) ? null : name;

						case 12:
							return TextUtils.isEmpty(description) ? null : description;
						}
						return null;
					}
				};
				data.add(this.data);
			}
			for (FAQItem child : children) {
				child.createData(data);
				childrenData.add(child.data);
			}
		}

		/**
		 * Depth-first search. A null id matches only the root, and any other id matches the item
		 * whose Data has that id. A leaf match returns an empty list, and no match returns null.
		 */
		List<Data> findChildren(String articleId) {
			if (isRoot) {
				if (articleId == null)
					return childrenData;
			} else if (data.id.equals(articleId))
				return childrenData;

			for (FAQItem child : children) {
				List<Data> data = child.findChildren(articleId);
				if (data != null)
					return data;
			}

			return null;
		}
	}

	/**
	 * Loads a program list from a caller-supplied URL. Each program becomes one listed item plus
	 * two team items linked to it by parentId.
	 */
	class CharltonPPV extends FetchDataTask implements HttpContentListener {

		private String mUrl, mImagesUrl;

		CharltonPPV() {
		}

		/**
		 * Without an article id, or before any programs are loaded, this returns the program list
		 * itself, which may be null or empty.
		 */
		public List<Data> getData(String articleId) {
			List<Data> data = getData();
			return articleId != null && data != null && data.size() > 0 ? mModel.getChildArticles(articleId) : data;
		}

		public void setUrl(String url, String imagesUrl) {
			mUrl = url;
			mImagesUrl = imagesUrl;
		}

		@Override
		protected void doFetchData() {
			new HttpClientTask(new RequestGet(mUrl)).start(this);
		}

		@Override
		public void onHttpTaskSuccess(String result) {
			try {
				List<Data> data = new ArrayList<Data>();
				JSONArray programs = new JSONArray(result);
				for (int i = 0; i < programs.length(); ++i) {
					final JSONObject program = programs.getJSONObject(i);
					// Team items are registered with the model under this id but are not added to
					// data. They are reached only through getChildArticles.
					final String parentId = ExternalManagers.getNextArticleId();

					final String productId = Portal.getInstance().getSku(ParseUtils.optString(program, "productIdGoogle"));
					JSONObject broadcastChannel = program.optJSONObject("broadcastChannel");
					final String broadcastChannelName = ParseUtils.optString(broadcastChannel, "name");
					// Only the exact names "Brightcove" and "Uefa", ignoring case, select a
					// source. Any other name leaves isValid false.
					final boolean isBrightcove = "Brightcove".equalsIgnoreCase(broadcastChannelName);
					final boolean isUefa = "Uefa".equalsIgnoreCase(broadcastChannelName);
					final String customID = ParseUtils.optString(broadcastChannel, "brightcoveItem");
					final String uefaLink = ParseUtils.optString(broadcastChannel, "uefaLink");
					final boolean isValid = isBrightcove && !TextUtils.isEmpty(customID)
							|| isUefa && !TextUtils.isEmpty(uefaLink);
					// The time field is in seconds and is turned into milliseconds. A missing
					// field gives 0, so tags 4 and 8 then return null.
					final long time = program.optLong("time") * 1000l;

					ExternalData programData = new ExternalData(parentId) {

						@Override
						public String getExternalTagData(int tagId) {
							// Computed on each read, so the countdown and status change as time
							// passes without refetching.
							long timeLeft = time - System.currentTimeMillis();
							switch (tagId) {
							case 18:
								return productId;
								
							case 3:
								return ParseUtils.optString(program, "title");

							case 4:
								// Remaining time until the broadcast starts
								if (time > 0 && timeLeft > 0) {
									// 5,400,000 ms left gives 90 minutes, hence 1 hour 30 and the
									// hours string. 2,700,000 ms gives 45 minutes and the
									// minutes-only string.
									int totalMinutes = (int) (timeLeft / 1000L / 60L);
									int hours = totalMinutes / 60;
									int minutes = totalMinutes % 60;
									if (hours > 0) {
										return NewManager.getInstance().getContext()
												.getString(R.string.time_left_hours_minutes, hours, minutes);
									}
									return NewManager.getInstance().getContext()
											.getString(R.string.time_left_minutes, minutes);
								}
								break;

							case 5:
								JSONObject image = program.optJSONObject("image");
								return parseImage(image);

							// For Uefa programs this is the channel name. Otherwise it is the
							// signed URL from the matching live-video task, null until that fetch
							// has stored an item.
							case 1000:
								if (isUefa) {
									return broadcastChannelName;
								} else {
									CharltonLiveVideo liveVideo = mLiveVideos.get(customID);
									if (liveVideo != null && liveVideo.getData() != null && liveVideo.getData().size() > 0)
										return liveVideo.getData().get(0).getTagValue(tagId);
								}
								return null;

							case 8:
								if (time > 0 ) {
									return DateUtils.DATE_TIME_FORMAT.format(new Date(time));
								}
								break;

							case 19:
								return customID;

							case 11:
								return uefaLink;

							case 26:
								// Availability status code of the broadcast
								boolean isAuthenticated = Portal.getInstance().isDataSecured(1000, this);
								if (isValid){
									if (timeLeft < 300000L) {
										if (!isAuthenticated) {
											if (isUefa)
												return "5";
											else if (isBrightcove)
												return "4";
										}
										return "AP001".equals(ParseUtils.optString(program, "productIdGoogle")) 
												? "2" 
												: "3";
									}
									return "1";
								} else {
									return "6";
								}
							}
							return null;
						}
					};
					// String.format turns a null productId into the collection name "ppvnull".
					programData.addCollection(String.format("ppv%s", productId));
					mModel.addExternalData(programData);
					data.add(programData);
					
					// getLiveVideo always stores an entry, so the following get cannot return
					// null. A fetch starts only while that entry has no data yet, and it passes no
					// listener.
					if (isBrightcove && getLiveVideo(customID) == null) {
						mLiveVideos.get(customID).fetchData(null);
					}

					ExternalData teamAData = new ExternalData(ExternalManagers.getNextArticleId()) {

						@Override
						public String getExternalTagData(int tagId) {
							switch (tagId) {
							case 3:
								return ParseUtils.optString(program, "teamA");

							case 5:
								JSONObject image = program.optJSONObject("logoTeamA");
								return parseImage(image);
							}
							return null;
						}
					};
					teamAData.parentId = parentId;
					mModel.addExternalData(teamAData);

					ExternalData teamBData = new ExternalData(ExternalManagers.getNextArticleId()) {

						@Override
						public String getExternalTagData(int tagId) {
							switch (tagId) {
							case 3:
								return ParseUtils.optString(program, "teamB");

							case 5:
								JSONObject image = program.optJSONObject("logoTeamB");
								return parseImage(image);
							}
							return null;
						}
					};
					teamBData.parentId = parentId;
					mModel.addExternalData(teamBData);
				}
				LogSystem.d("On PPV loaded " + data.size());
				onFetchFinished(data);
			} catch (JSONException e) {
				e.printStackTrace();
				onFetchFinished(null);
			}
		}

		@Override
		public void onHttpTaskFailure(int errorCode, String error) {
			onFetchFinished(null);
		}

		/**
		 * mImagesUrl is used as a format string that takes the URL-encoded image address. A
		 * missing image object or url yields null.
		 */
		private String parseImage(JSONObject image) {
			if (image != null) {
				String imageUrl = ParseUtils.optString(image, "url");
				if (imageUrl != null)
					return Picture.createUrlToken(String.format(mImagesUrl, UriUtils.encodeURL(imageUrl)), 60, 60);
			}
			return null;
		}
	}
}
