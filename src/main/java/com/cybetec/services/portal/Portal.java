/*
 * Client for a remote portal service. It handles registration, login, logout, status refresh,
 * profile and password updates, purchase confirmation, media upload and payment tokens. Each
 * status-style call is built by fillRequest (device data, user fields, optional credentials) and
 * sent by sendRequest on one shared background thread. Its JSON reply then goes through
 * updatePortalJson, which refreshes rights, products, user fields and login state, and caches the
 * reply for restorePortalJson on a later init. init must run before any request, because it binds
 * the field manager, template preferences and manager that every call uses. Results reach callers
 * through per-call ActionListener callbacks and a single registered UpdateListener.
 */
package com.cybetec.services.portal;

import android.location.Location;
import android.text.TextUtils;
import android.util.Pair;

import com.facebook.Profile;
import com.cybetec.Config;
import com.cybetec.NewManager;
import com.cybetec.billing.Billing;
import com.cybetec.billing.utils.Purchase;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.MediaPickData;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.combo.FieldCombo;
import com.cybetec.field.type.combo.FieldComboItem;
import com.cybetec.model.AppMessage;
import com.cybetec.model.Expiration;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.module.application.Preferences;
import com.cybetec.module.template.TemplatePreferences;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.client.HttpStatusListener;
import com.cybetec.network.client.PreparePartsCallback;
import com.cybetec.network.client.part.ImagePart;
import com.cybetec.network.client.part.Part;
import com.cybetec.network.client.part.VideoPart;
import com.cybetec.network.download.ProgressListener;
import com.cybetec.network.request.RequestAbstract;
import com.cybetec.network.request.RequestGet;
import com.cybetec.network.request.RequestPost;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.location.LocationService;
import com.cybetec.services.push.PushWooshManager;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.thread.BackgroundMultiThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton obtained through getInstance. Its login flag, rights, products and upload progress
 * persist between calls and are replaced by init, by server replies and by restored cached
 * replies.
 */
public class Portal {
	
	/**
	 * Templates whose %s is filled with Config.getServicesURL() on every call, so a changed
	 * services URL applies to the next request. The status endpoint serves register, logout,
	 * status, update, confirm and upload; the index endpoint serves the actions sent through
	 * getIndexRequest.
	 */
	private static final String STATUS_URL = "%s/gaia-portal/endpoint/status.php";
	private static final String INDEX_URL = "%s/gaia-portal/endpoint/portal/index.php";
	private static final String PAYMENT_URL = "%s/gaia-portal/endpoint/portal/payments.php";
	
	private static String getStatusUrl() {
		return String.format(STATUS_URL, Config.getServicesURL());
	}

	private static String getIndexUrl() {
		return String.format(INDEX_URL, Config.getServicesURL());
	}
	
	/**
	 * Passed to ImagePart.create and VideoPart.create for every attached part. They are public and
	 * mutable, so a change affects every later request that builds parts.
	 */
	public static int UPLOAD_PICTURE_SIZE = 1024;
	public static int UPLOAD_VIDEO_LENGTH = 10;

	/**
	 * Sent as the "action" parameter. The public ones are meant for callers that build index
	 * requests through getIndexRequest.
	 */
	private static final String ACTION_REGISTER = "register";
	private static final String ACTION_LOGOUT = "logout";
	private static final String ACTION_STATUS = "status";
	private static final String ACTION_CONFIRM = "confirm";
	private static final String ACTION_UPDATE = "update";
	public static final String ACTION_GET_COMMENTS_COUNT = "get_total_comments_by_article_id";
	public static final String ACTION_GET_COMMENTS = "get_comments_by_article_id";
	public static final String ACTION_INSERT_COMMENT = "insert_comment";
	private static final String ACTION_UPDATE_SUBSCRIBER = "update_subscriber_by_id";
	private static final String ACTION_UPLOAD = "upload";

	/**
	 * Sent by fillRequest with every status-style request and read back from the reply's "User"
	 * object by updateUserFields, using each FieldName's name as the JSON key. upload skips these
	 * fields because fillRequest has already added them.
	 */
	private static final FieldName[] USER_FIELDS = {FieldName.EMAIL,
		FieldName.FIRST_NAME, FieldName.MIDDLE_NAME, FieldName.LAST_NAME,
		FieldName.BIRTHDAY, FieldName.PHONE, FieldName.LOCATION,
		FieldName.ADDRESS, FieldName.CITY, FieldName.STATE,
		FieldName.ZIP, FieldName.COUNTRY, FieldName.MARKETING_MATERIAL,
		FieldName.GENDER};
	/**
	 * Cleared after a 401, 403, 409 or 412 reply, so the silent status request that follows goes
	 * out without the rejected credentials.
	 */
	private static final FieldName[] CLEAR_ON_AUTH_ERROR = {FieldName.USER_NAME,
		FieldName.PASSWORD, FieldName.CONFIRM_PASSWORD};
	/**
	 * Cleared after a successful logout, before the follow-up status request. Card data and SID
	 * are included, so nothing of the previous user is sent again.
	 */
	private static final FieldName[] CLEAR_ON_LOGOUT = {FieldName.USER_NAME,
		FieldName.PASSWORD, FieldName.EMAIL, FieldName.GENDER,
		FieldName.FIRST_NAME, FieldName.MIDDLE_NAME, FieldName.LAST_NAME,
		FieldName.PHONE, FieldName.ADDRESS, FieldName.CITY, FieldName.STATE,
		FieldName.ZIP, FieldName.COUNTRY, FieldName.SID,
		FieldName.CONFIRM_PASSWORD, FieldName.MARKETING_MATERIAL,
		FieldName.CARD_NUMBER, FieldName.EXPIRATION, FieldName.CARD_CVN,
		FieldName.CARD_CVV, FieldName.CARD_FIRST_NAME, FieldName.CARD_LAST_NAME};
	
	/**
	 * Selectors for the private updateStatus. LOGIN and STATUS both send the "status" action;
	 * LOGIN differs by always attaching credentials and by being able to mark the user as logged
	 * in.
	 */
	private static final int STATUS = 0;
	private static final int LOGIN = 1;
	private static final int UPDATE_USER = 2;
	private static final int UPDATE_PASSWORD = 3;

	/**
	 * Assigned from outside this class. trackEvent skips null entries, so an event that is never
	 * assigned is simply not reported.
	 */
	public static AnalyticsEventInfo SUCCESSFUL_REGISTER;
	public static AnalyticsEventInfo SUCCESSFUL_LOGOUT;
	public static AnalyticsEventInfo SUCCESSFUL_STATUS;
	public static AnalyticsEventInfo SUCCESSFUL_LOGIN;
	public static AnalyticsEventInfo SUCCESSFUL_UPDATE;
	public static AnalyticsEventInfo SUCCESSFUL_STARTUP;
	public static AnalyticsEventInfo SUCCESSFUL_PLUGIN;
	public static AnalyticsEventInfo SUCCESSFUL_PURCHASE;

	public static String EMAIL;
	public static String UNEXPECTED_ERROR;

	/**
	 * Called once per request with its outcome. On failure it is called before the error message
	 * is shown.
	 */
	public interface ActionListener {
		void onFinished(boolean successful);
	}

	/**
	 * handlePortalErrorCode asks this listener first; a non-null AppMessage it returns replaces
	 * the default status-code mapping.
	 */
	public interface ActionFullListener extends ActionListener {
		AppMessage handleErrorCode(int errorCode);
	}

	/**
	 * Only one instance is held at a time. Every notification helper below does nothing while none
	 * is registered.
	 */
	public interface UpdateListener {
		abstract void onPortalMessage(AppMessage message);
		void onPortalUpdated();
		void onPortalChanged();
		void onPortalFieldsChanged();
	}

	/**
	 * errorCode is the HTTP failure code, or -1 when a successful reply could not be parsed as
	 * JSON.
	 */
	private interface RequestCallback {
		void onSuccess(JSONObject jsonObject);
		void onError(int errorCode);
	}

	private static Portal sInstance;

	/**
	 * Upload state shared between the upload callbacks and the progress listeners. mIsUpload also
	 * rejects a second upload while one is running.
	 */
	private List <ProgressListener> mUploadProgressListeners;
	private int mUploadProgress;
	private boolean mIsUpload;
	
	/**
	 * Set only by updatePortalJson on an authenticated reply or by restorePortalJson from saved
	 * credentials, and dropped when a reply arrives without stored credentials.
	 */
	private boolean mIsLogged;
	private FieldManager mFieldManager;
	private TemplatePreferences mTemplatePreferences;
	private NewManager mManager;
	private String mGuid;
	private PortalRights mRights;
	private PortalProducts mProducts;
	private UpdateListener mUpdateListener;
	/**
	 * When non-null, fillRequest sends it as the social id with every request, and init refreshes
	 * with an update instead of a plain status.
	 */
	private String mFacebookProfileId;
	private boolean mFixEmail;
	/**
	 * Shared by every HttpClientTask made through createHttpClient, so portal requests run on this
	 * thread instead of the caller's.
	 */
	private BackgroundMultiThread mBGThread;
	/**
	 * Reset by init and set by the first status-style request after it. The request that flips it
	 * reports SUCCESSFUL_STARTUP instead of its normal event.
	 */
	private boolean mWasFirstStatus;
	
	/**
	 * The synchronized list lets the upload callbacks and the add/remove methods touch listeners
	 * from different threads. The background thread is started once and kept for the singleton's
	 * lifetime.
	 */
	private Portal() {
		mUploadProgressListeners = Collections.synchronizedList(new ArrayList<ProgressListener>());
		mBGThread = new BackgroundMultiThread();
		mBGThread.start(true);
	}

	/**
	 * Lazily creates the instance on first use. init must still be called before any request, or
	 * mManager and mFieldManager are null.
	 */
	public static Portal getInstance() {
		if (sInstance == null) {
			sInstance = new Portal();
		}
		return sInstance;
	}

	/**
	 * Binds collaborators and creates fresh rights and products, then reacts to a change of guid.
	 * On a change it restores the cached reply for the new guid and refreshes it from the server.
	 * Calling init again with the same guid only rebinds collaborators and resets rights and
	 * products.
	 */
	public void init(FieldManager fieldManager, TemplatePreferences tp, String guid) {
		mFieldManager = fieldManager;
		mTemplatePreferences = tp;
		mManager = NewManager.getInstance();
		mWasFirstStatus = false;
		mRights = new PortalRights();
		mProducts = new PortalProducts();
		mFacebookProfileId = GaiaApp.module().getFacebookProfileId();
		// One-time step controlled by a Preferences flag. When no user name exists but an email or
		// first name does, those profile fields and the cached portal reply are cleared, so the
		// restore below finds nothing to apply.
		if (Preferences.getInstance().needFixEmail()) {
			Preferences.getInstance().setFixEmails();
			if (fieldManager.getCommonField(FieldName.USER_NAME).isEmpty()) {
				if (!fieldManager.getCommonField(FieldName.EMAIL).isEmpty() || !fieldManager.getCommonField(FieldName.FIRST_NAME).isEmpty()) {
					mFixEmail = true;
					fieldManager.getCommonField(FieldName.EMAIL).clear();
					fieldManager.getCommonField(FieldName.FIRST_NAME).clear();
					fieldManager.getCommonField(FieldName.LAST_NAME).clear();					
					fieldManager.getCommonField(FieldName.PHONE).clear();
					mTemplatePreferences.setPortalJson(null);
				}
			}
		}
		// mGuid starts null, so the first non-null guid always triggers restore and refresh. A
		// null guid on the first call triggers neither.
		if (!TextUtils.equals(mGuid, guid)) {
			mGuid = guid;
			if (!mWasFirstStatus) {
				String json = tp.getPortalJson();
				if (json != null) {
					try {
						// A corrupt cache is only logged. The fresh rights and products stay empty
						// until the server replies.
						restorePortalJson(new JSONObject(json));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else {
				mRights.clear();
			}
			// With a Facebook id the refresh uses the update action, so the profile fields the
			// server has are sent in both cases and the social id goes with them.
			if (mFacebookProfileId != null) {
				updateUser(false, null);
			}
			else {
				updateStatus(false, null);
			}
		}
		mFixEmail = false;
	}

	public boolean isLogged() {
		return mIsLogged;
	}
	
	/**
	 * Acts only when the id really changes. Names from the profile are copied into the fields
	 * first, so the status request that follows carries them. A null id stops social fields being
	 * sent.
	 */
	public void updateFacebook(String facebookProfileId, Profile facebookData) {
		if (!TextUtils.equals(mFacebookProfileId, facebookProfileId)) {
			mFacebookProfileId = facebookProfileId;
			if (facebookData != null) {
				updateFacebookUserFields(facebookData);
			}
			updateStatus(false, null);
		}
	}

	/**
	 * On success the fields in CLEAR_ON_LOGOUT are wiped and a dialog-driven status request
	 * follows. The listener therefore gets the outcome of that status call, not of the logout
	 * itself, and the empty credentials make updatePortalJson drop the login.
	 */
	public void logout(final ActionListener listener) {
		RequestAbstract portalRequest = new RequestPost(getStatusUrl());
		fillRequest(portalRequest, ACTION_LOGOUT, false);
		mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
		sendRequest(portalRequest, null, new RequestCallback() {

			@Override
			public void onSuccess(JSONObject jsonObject) {
				mManager.closeWaitingDialog();
				trackEvent(SUCCESSFUL_LOGOUT);
				for (FieldName fieldName : CLEAR_ON_LOGOUT) {
					mFieldManager.getField(fieldName).clear();
				}
				updateStatus(true, listener);
			}
			
			@Override
			public void onError(int errorCode) {
				mManager.closeWaitingDialog();
				if (listener != null) {
					listener.onFinished(false);
				}
				handlePortalErrorCode(errorCode, true, listener);
			}
			
		});
	}

	public void login(final ActionListener listener) {
		login(true, listener);
	}
	
	/**
	 * The one-argument overload passes showDialog as true.
	 */
	public void login(boolean showDialog, final ActionListener listener) {
		updateStatus(LOGIN, showDialog, listener);
	}

	public void updateUser(boolean showDialog, final ActionListener listener) {
		updateStatus(UPDATE_USER, showDialog, listener);
	}
	
	public void updateStatus(boolean showDialog, final ActionListener listener) {
		updateStatus(STATUS, showDialog, listener);
	}

	public void updateUserPassword(boolean showDialog, final ActionListener listener) {
		updateStatus(UPDATE_PASSWORD, showDialog, listener);
	}

	/**
	 * Example: LOGIN sends action "status" with isAuth true, so user name and password are each
	 * attached when non-empty. STATUS sends the same action but attaches them only when both are
	 * set. UPDATE_USER and UPDATE_PASSWORD send "update"; UPDATE_PASSWORD also sends NEW_PASSWORD.
	 */
	private void updateStatus(final int action, final boolean showDialog, final ActionListener listener) {
		RequestAbstract portalRequest = new RequestPost(getStatusUrl());
		String portalAction = ((action == LOGIN) || (action == STATUS)) ? ACTION_STATUS : ACTION_UPDATE;
		final boolean isAuth = (action == LOGIN);
		fillRequest(portalRequest, portalAction, isAuth);
		if (action == UPDATE_PASSWORD) {
			addUserFieldsToRequest(portalRequest, new FieldName[] {FieldName.NEW_PASSWORD});
		}
		MediaPickData profilePictureData = null;
		// An empty picture path asks the server to delete the picture. A path starting with "http"
		// is already remote and only sends the flag 0. Any other path is treated as local picked
		// media and attached as an image part by sendRequest.
		if (action == UPDATE_USER) {
			FieldCommon field = mFieldManager.getCommonField(FieldName.PROFILE_PICTURE);
			String profilePicturePath = field.getString();
			if (TextUtils.isEmpty(profilePicturePath)) {
				portalRequest.addParam("ProfilePictureDelete", 1);
			}
			else {
				portalRequest.addParam("ProfilePictureDelete", 0);
				if (!profilePicturePath.startsWith("http")) {
					profilePictureData = mFieldManager.getPickedMedia(field);
				}
			}
		}
		if (showDialog) {
			mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
		}
		// Captured before the flag is set, so only the first request since init reports
		// SUCCESSFUL_STARTUP, whichever action it is.
		final boolean isFirstStatus = !mWasFirstStatus;
		mWasFirstStatus = true;
		sendRequest(portalRequest, profilePictureData, new RequestCallback() {
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				if (showDialog) {
					mManager.closeWaitingDialog();
				}
				if (isFirstStatus) {
					trackEvent(SUCCESSFUL_STARTUP);
				}
				else if (action == STATUS) {
					trackEvent(SUCCESSFUL_STATUS);
				}
				else if (action == LOGIN) {
					trackEvent(SUCCESSFUL_LOGIN);
				}
				else {
					trackEvent(SUCCESSFUL_UPDATE);
				}
				// After a password change the new password becomes the stored PASSWORD, so later
				// requests authenticate with it. The helper fields are emptied.
				if (action == UPDATE_PASSWORD) {
					FieldCommon passwordField = mFieldManager.getCommonField(FieldName.PASSWORD);
					FieldCommon newPasswordField = mFieldManager.getCommonField(FieldName.NEW_PASSWORD);
					passwordField.setValue(newPasswordField.getValue());
					newPasswordField.clear();
					mFieldManager.getField(FieldName.OLD_PASSWORD).clear();
					mFieldManager.getField(FieldName.CONFIRM_PASSWORD).clear();
				}
				// On any other successful action, a pending NEW_PASSWORD is promoted the same way.
				// After UPDATE_PASSWORD the field is already empty, so this does nothing.
				FieldCommon field1 = mFieldManager.getCommonField(FieldName.PASSWORD);
				FieldCommon field2 = mFieldManager.getCommonField(FieldName.NEW_PASSWORD);
				String password = field2.getString();
				if (password != null && password.length() > 0) {
					field1.setValue(password);
					field2.clear();
				}
				// Dialog-driven calls always notify onPortalUpdated so the screen refreshes.
				// onPortalChanged fires only when the login state or the rights actually changed.
				boolean updated = updatePortalJson(jsonObject, isAuth);
				if (showDialog || updated) {
					onPortalUpdated();
				}
				if (updated) {
					onPortalChanged();
				}
				if (listener != null) {
					listener.onFinished(true);
				}
			}
			
			@Override
			public void onError(int errorCode) {
				// Password helper fields are emptied so a rejected new password is not sent again.
				// The listener hears false before handlePortalErrorCode, which for auth errors
				// starts another silent status request.
				if (showDialog) {
					mManager.closeWaitingDialog();
				}
				if (action == UPDATE_PASSWORD) {
					mFieldManager.getField(FieldName.NEW_PASSWORD).clear();
					mFieldManager.getField(FieldName.OLD_PASSWORD).clear();
					mFieldManager.getField(FieldName.CONFIRM_PASSWORD).clear();
					onFieldsChanged();
				}
				FieldCommon field2 = mFieldManager.getCommonField(FieldName.NEW_PASSWORD);
				String password = field2.getString();
				if (password != null && password.length() > 0) {
					field2.clear();
					onFieldsChanged();
				}
				if (listener != null) {
					listener.onFinished(false);
				}
				handlePortalErrorCode(errorCode, showDialog, listener);
			}
			
		});
	}

	/**
	 * Credentials are always attached. PORTAL_START is shown while waiting and replaced by null on
	 * either outcome. The reply passes isLogin true, so a reply carrying user name and password
	 * logs the user in.
	 */
	public void register(final ActionListener listener) {
		RequestPost portalRequest = new RequestPost(getStatusUrl());
		fillRequest(portalRequest, ACTION_REGISTER, true);
		mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
		showAppMessage(AppMessage.PORTAL_START);
		sendRequest(portalRequest, null, new RequestCallback() {
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				mManager.closeWaitingDialog();
				showAppMessage(null);
				trackEvent(SUCCESSFUL_REGISTER);
				if (updatePortalJson(jsonObject, true)) {
					onPortalUpdated();
					onPortalChanged();
				}
				if (listener != null) {
					listener.onFinished(true);
				}
			}
			
			@Override
			public void onError(int errorCode) {
				mManager.closeWaitingDialog();
				showAppMessage(null);
				if (listener != null) {
					listener.onFinished(false);
				}
				handlePortalErrorCode(errorCode, true, listener);
			}
			
		});
	}

	/**
	 * Does nothing, and never calls the listener, when the product is unknown or has no googleId.
	 * Otherwise the store purchase runs first and the server confirmation follows only after the
	 * purchase callback.
	 */
	public void purchaseProduct(String productId, final ActionListener listener) {
		final PortalProduct product = mProducts.getProduct(productId);
		if (product != null && !TextUtils.isEmpty(product.googleId)) {
			Billing.getInstance().purchaseProduct(product.googleId, product.isSubscription(), new Billing.PurchaseListener() {

				@Override
				public void onProductPurchased(Purchase purchase) {
					confirm(purchase, product.isConsumable(), listener);
				}
			});
		}
	}

	/**
	 * Sends the purchase JSON and signature as Receipt and ReceiptPWD. The reply is stored without
	 * change notifications. A consumable purchase is consumed only after the server confirms it,
	 * so a failed confirmation leaves it unconsumed.
	 */
	private void confirm(final Purchase purchase, final boolean isConsume, final ActionListener listener) {
		RequestAbstract portalRequest = new RequestPost(getStatusUrl());
		fillRequest(portalRequest, ACTION_CONFIRM, false);
		portalRequest.addParam("Receipt", purchase.getOriginalJson());
		portalRequest.addParam("ReceiptPWD", purchase.getSignature());
		mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
		showAppMessage(AppMessage.PURCHASE_START);
		sendRequest(portalRequest, null, new RequestCallback() {
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				mManager.closeWaitingDialog();
				showAppMessage(null);
				trackEvent(SUCCESSFUL_PURCHASE);
				mManager.trackPurchase(purchase);
				updatePortalJson(jsonObject, false);
				if (isConsume) {
					Billing.getInstance().consumePurchase(purchase);
				}
				if (listener != null) {
					listener.onFinished(true);
				}
			}
			
			@Override
			public void onError(int errorCode) {
				mManager.closeWaitingDialog();
				showAppMessage(null);
				handlePortalErrorCode(errorCode, true, listener);
				if (listener != null) {
					listener.onFinished(false);
				}
				// Sent after the mapped error message, so PURCHASE_ERROR is the last message the
				// update listener receives.
				showAppMessage(AppMessage.PURCHASE_ERROR);
			}
			
		});
	}

	/**
	 * Holds the SubscriberID taken from the last applied "User" object.
	 */
	public String getSubscriberId() {
		return mFieldManager.getCommonField(FieldName.SUBSCRIBER_ID).getString();
	}

	/**
	 * Carries only the action and the app guid. The device and user parameters that fillRequest
	 * adds are not included.
	 */
	public RequestGet getIndexRequest(String action) {
		RequestGet params = new RequestGet(getIndexUrl());
		params.addParam("action", action);
		params.addParam("app", mGuid);
		return params;
	}

	/**
	 * Sends the request with a null listener, so the reply is not processed. Coordinates are sent
	 * only when a current location is known.
	 */
	public void updateSubscriber() {
		RequestGet params = getIndexRequest(ACTION_UPDATE_SUBSCRIBER);
		params.addParam("id", getSubscriberId());
		Location location = LocationService.getCurrentLocation();
		if (location != null) {
			params.addParam("latitude", String.valueOf(location.getLatitude()));
			params.addParam("longitude", String.valueOf(location.getLongitude()));
		}
		HttpClientTask httpClientTask = createHttpClient(params);
		httpClientTask.start(null);
	}
	
	/**
	 * Returns at once, without calling the listener, while an upload is running. The common
	 * parameters are built on a RequestGet, and its getURL() becomes the POST target. The extra
	 * text and non-user fields are added to the POST.
	 */
	public void upload(String extraText, List<FieldBase> fields, final ActionListener listener) {
		if (mIsUpload) {
			return;
		}

		onUploadStarted();
		
		RequestGet params = new RequestGet(getStatusUrl());
		fillRequest(params, ACTION_UPLOAD, false);
		RequestPost portalRequest = new RequestPost(params.getURL());
		
		if (extraText != null) {
			portalRequest.addParam("StaticText", extraText);
		}
		// USER_FIELDS entries are skipped because fillRequest has already sent them. Every other
		// field goes out under its displayName when it has a non-empty value.
		for (FieldBase field : fields) {
			boolean isUserField = false;
			for (FieldName fieldName: USER_FIELDS) {
				if (field.is(fieldName)) {
					isUserField = true;
					break;
				}
			}
			if (!isUserField) {
				addUserFieldToRequest(portalRequest, field);
			}
		}
		
		// Every picked photo and video is attached. The parts are built only when the task asks
		// for them through the parts callback.
		List<MediaPickData> photos = mFieldManager.getAllPickedMedia(FieldName.PHOTO);
		List<MediaPickData> videos = mFieldManager.getAllPickedMedia(FieldName.VIDEO);
		showAppMessage(AppMessage.UPLOAD_START);
		sendUploadRequest(portalRequest, photos, videos, new RequestCallback() {
			
			// The reply body is not parsed, and the portal state is left as it is.
			@Override
			public void onSuccess(JSONObject jsonObject) {
				onUploadFinished();
				showAppMessage(AppMessage.UPLOAD_DONE);
				if (listener != null) {
					listener.onFinished(true);
				}
			}
			
			@Override
			public void onError(int errorCode) {
				onUploadFinished();
				handlePortalErrorCode(errorCode, true, listener);
				if (listener != null) {
					listener.onFinished(false);
				}
			}
			
		});
	}
	
	/**
	 * The listener's own mapping wins. Otherwise, for example, 412 maps to PORTAL_USER_EXISTS, 409
	 * to PORTAL_DEVICE_COUNT, and 417 to PORTAL_INVALID_USER. Any other code, including -1 for an
	 * unparseable reply, maps to PORTAL_CONNECTION.
	 */
	private void handlePortalErrorCode(int statusCode, boolean showDialog, ActionListener listener) {
		AppMessage appMessage = null;
		if (listener != null && listener instanceof ActionFullListener) {
			appMessage = ((ActionFullListener)listener).handleErrorCode(statusCode);
		}
		if (appMessage == null) {
			if (statusCode == 401 || statusCode == 403) {
				appMessage = AppMessage.PORTAL_PASSWORD;
			}
			else if (statusCode == 412) {
				appMessage = AppMessage.PORTAL_USER_EXISTS;
			}
			else if (statusCode == 409) {
				appMessage = AppMessage.PORTAL_DEVICE_COUNT;
			}
			else if (statusCode == 417) {
				appMessage = AppMessage.PORTAL_INVALID_USER;
			}
			else {
				appMessage = AppMessage.PORTAL_CONNECTION;
			}
		}
		if (showDialog) {
			showAppMessage(appMessage);
		}
		// 417 is not in this set, so an invalid-user reply keeps the entered credentials. A 412
		// reply shows its message and then clears user name and password before the silent status
		// refresh.
		boolean authError = statusCode == 401 || statusCode == 403 || statusCode == 409 || statusCode == 412;
		if (authError) {
			for (FieldName fieldName : CLEAR_ON_AUTH_ERROR) {
				mFieldManager.getField(fieldName).clear();
			}
			updateStatus(false, null);
		}
	}
	
	/**
	 * Every portal request identifies the app, device and language. The push token is sent only
	 * when one is known and the social fields only with a Facebook id. User fields come next, then
	 * credentials.
	 */
	private void fillRequest(RequestAbstract portalRequest, String portalAction, boolean addAuth) {
		portalRequest.addParam("action", portalAction);
		portalRequest.addParam("GUID", mGuid);
		portalRequest.addParam("AppVersion", DeviceUtils.sVersion);
		portalRequest.addParam("Language", DeviceUtils.getLanguage());
		portalRequest.addParam("DeviceId", DeviceUtils.sDeviceId);
		portalRequest.addParam("DeviceModel", DeviceUtils.getDeviceName());
		portalRequest.addParam("DeviceOS", "Android "+DeviceUtils.getDeviceOS());
		portalRequest.addParam("Platform", 2);
		String pushId = PushWooshManager.getPushToken();
		if (pushId != null) {
			portalRequest.addParam("PushToken", pushId);
		}
		if (mFacebookProfileId != null) {
			portalRequest.addParam("SocialType", 0);
			portalRequest.addParam("SocialId", mFacebookProfileId);
		}
		addUserFieldsToRequest(portalRequest, USER_FIELDS);
		addAuthFieldsToRequest(portalRequest, addAuth);
	}

	/**
	 * Names the field manager does not provide are skipped instead of failing.
	 */
	private void addUserFieldsToRequest(RequestAbstract portalRequest, FieldName[] fields) {
		for (FieldName fieldName : fields) {
			FieldBase field = mFieldManager.getField(fieldName);
			if (field != null) {
				addUserFieldToRequest(portalRequest, field);
			}
		}
	}

	/**
	 * With addAuth, user name and password are each added when non-empty, under their displayName.
	 * Without it, both are added only as a pair, under FieldName.name, so a half-filled login is
	 * never sent.
	 */
	private void addAuthFieldsToRequest(RequestAbstract portalRequest, boolean addAuth) {
		FieldCommon userField = mFieldManager.getCommonField(FieldName.USER_NAME);
		FieldCommon passwordField = mFieldManager.getCommonField(FieldName.PASSWORD);
		String userName = userField.getString();
		String password = passwordField.getString();
		if (addAuth) {
			addUserFieldToRequest(portalRequest, userField);
			addUserFieldToRequest(portalRequest, passwordField);
		}
		else if (StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(password)) {
			portalRequest.addParam(FieldName.USER_NAME.name, userName);
			portalRequest.addParam(FieldName.PASSWORD.name, password);
		}
	}

	/**
	 * Common fields contribute their string and combos their selected item's code. Empty values
	 * and other field types are left out entirely, so the server never receives empty parameters.
	 */
	private void addUserFieldToRequest(RequestAbstract portalRequest, FieldBase field) {
		String value = null;
		if (field instanceof FieldCommon) {
			FieldCommon commonField = (FieldCommon) field;
			value = commonField.isEmpty() ? null : commonField.getString();
		}
		else if (field instanceof FieldCombo) {
			FieldCombo comboField = (FieldCombo) field;
			FieldComboItem comboItem = comboField.getValue();
			value = (comboItem == null) ? null : comboItem.code;
		}
		if (StringUtils.isNotEmpty(value)) {
			portalRequest.addParam(field.displayName, value);
		}
	}
	
	/**
	 * A picture part is prepared only when profilePicture is given; if ImagePart.create returns
	 * null, the list stays empty. A reply that is not valid JSON is reported as error -1 instead
	 * of success.
	 */
	private void sendRequest(final RequestAbstract portalRequest, final MediaPickData profilePicture,
			final RequestCallback callback) {
		HttpClientTask httpClientTask = createHttpClient(portalRequest);
		if (profilePicture != null) {
			httpClientTask.setPartsCallback(new PreparePartsCallback() {
				
				@Override
				public List<Part> prepareParts() {
					List<Part> list = new ArrayList<Part>();
					ImagePart imagePart = ImagePart.create(profilePicture.path, profilePicture.name, UPLOAD_PICTURE_SIZE);
					if (imagePart != null) {
						list.add(imagePart);
					}
					return list;
				}
			});
		}

		httpClientTask.start(new HttpContentListener() {

			@Override
			public void onHttpTaskSuccess(String content) {
				JSONObject jo = null;
				try {
					jo = new JSONObject(content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jo != null) {
					callback.onSuccess(jo);
				}
				else {
					callback.onError(-1);
				}
			}

			@Override
			public void onHttpTaskFailure(int errorCode, String errorMessage) {
				callback.onError(errorCode);
			}

		});
	}

	/**
	 * Photos come first, then videos. A part whose create call returns null is dropped, and the
	 * upload continues without it. Success carries no body, so the callback receives null.
	 */
	private void sendUploadRequest(RequestAbstract portalRequest, final List<MediaPickData> photos,
			final List<MediaPickData> videos, final RequestCallback callback) {
		HttpClientTask httpClientTask = createHttpClient(portalRequest);
		httpClientTask.setPartsCallback(new PreparePartsCallback() {
			
			@Override
			public List<Part> prepareParts() {
				List<Part> list = new ArrayList<Part>();
				for (MediaPickData photo : photos) {
					ImagePart imagePart = ImagePart.create(photo.path, photo.name, UPLOAD_PICTURE_SIZE);
					if (imagePart != null) {
						list.add(imagePart);
					}
				}
				for (MediaPickData video : videos) {
					VideoPart videoPart = VideoPart.create(video.path, video.name, UPLOAD_VIDEO_LENGTH);
					if (videoPart != null) {
						list.add(videoPart);
					}
				}
				return list;
			}
		});
		httpClientTask.start(new HttpStatusListener() {

			@Override
			public void onHttpTaskSuccess() {
				callback.onSuccess(null);
			}

			@Override
			public void onHttpTaskFailure(int errorCode, String errorMessage) {
				callback.onError(errorCode);
			}

		});
	}
	
	/**
	 * Applies a reply: rights, products, user fields and SID are replaced, the login state is
	 * decided, and the reply is cached. A null object acts as an empty reply: login dropped and
	 * cache removed. The returned flag tells callers whether listeners must hear onPortalChanged.
	 */
	private boolean updatePortalJson(JSONObject jsonObject, boolean isLogin) {
		boolean rightsUpdated = false;
		JSONArray rights = (jsonObject != null) ? jsonObject.optJSONArray("Rights") : null;
		rightsUpdated = mRights.setRights(rights);

		JSONObject u = (jsonObject != null) ? jsonObject.optJSONObject("User") : null;
		if (u != null) {
			updateUserFields(u, false);
		}

		JSONArray products = (jsonObject != null) ? jsonObject.optJSONArray("Products") : null;
		mProducts.setProducts(products);

		JSONObject customData = (jsonObject != null) ? jsonObject.optJSONObject("CustomData") : null;
		String sid = null;
		if (customData != null) {
			sid = ParseUtils.optString(customData, "SID");
		}
		// SID is overwritten on every reply and becomes null when CustomData or its SID is
		// missing.
		mFieldManager.getCommonField(FieldName.SID).setValue(sid);
		
		String username = mFieldManager.getCommonField(FieldName.USER_NAME).getString();
		String password = mFieldManager.getCommonField(FieldName.PASSWORD).getString();
		
		// A change of the login state always counts as a change; otherwise only the rights decide
		boolean changed = true;
		// Example: a login reply with user "a" while the stored user is "b" marks the user logged
		// in, saves "a" and its password, and returns true. A plain status reply for the same
		// stored user returns the rights result. Empty credentials while logged in clear the saved
		// login and return true.
		if (jsonObject != null && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			if (isLogin && (!mIsLogged || !TextUtils.equals(username, mTemplatePreferences.getPortalUser()))) {
				mIsLogged = true;
				mTemplatePreferences.setPortalUser(username);
				mTemplatePreferences.setPortalPassword(password);
			}
			else {
				changed = rightsUpdated;
			}
		}
		else if (mIsLogged) {
			mIsLogged = false;
			mTemplatePreferences.setPortalUser(null);
			mTemplatePreferences.setPortalPassword(null);
		}
		else {
			changed = rightsUpdated;
		}

		// This cached text is what restorePortalJson reads on the next init.
		if (jsonObject != null) {
			mTemplatePreferences.setPortalJson(jsonObject.toString());
		}
		else {
			mTemplatePreferences.removePortalJson();
		}
		// After every applied reply, the cache of the data manager registered under
		// ExternalManagers.CHARLTON is cleared when that manager exists.
		BaseDataManager dataManager = ExternalManagers.get(ExternalManagers.CHARLTON, false);
		if (dataManager != null) {
			dataManager.clearCache();
		}
		return changed;
	}

	/**
	 * Unlike updatePortalJson, empty cached user values do not overwrite local ones, and the login
	 * comes from saved preferences, not from the fields. The cache is not written back, and only
	 * onFieldsChanged is sent.
	 */
	private void restorePortalJson(JSONObject jsonObject) {
		mRights.setRights(jsonObject.optJSONArray("Rights"));

		JSONObject u = jsonObject.optJSONObject("User");
		if (u != null) {
			updateUserFields(u, true);
		}
		
		JSONArray products = jsonObject.optJSONArray("Products");
		mProducts.setProducts(products);
		
		JSONObject customData = jsonObject.optJSONObject("CustomData");
		String sid = null;
		if (customData != null) {
			sid = ParseUtils.optString(customData, "SID");
		}
		mFieldManager.getCommonField(FieldName.SID).setValue(sid);
		
		String username = mTemplatePreferences.getPortalUser();
		String password = mTemplatePreferences.getPortalPassword();
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			mFieldManager.getCommonField(FieldName.USER_NAME).setValue(username);
			mFieldManager.getCommonField(FieldName.PASSWORD).setValue(password);
			mIsLogged = true;
		}
	}
	
	/**
	 * Dispatch helpers shared by all request callbacks. Each one does nothing while no update
	 * listener is registered.
	 */
	private void onPortalUpdated() {
		if (mUpdateListener != null) {
			mUpdateListener.onPortalUpdated();
		}
	}
	
	private void onPortalChanged() {
		if (mUpdateListener != null) {
			mUpdateListener.onPortalChanged();
		}
	}
	
	private void showAppMessage(AppMessage message) {
		if (mUpdateListener != null) {
			mUpdateListener.onPortalMessage(message);
		}
	}
	
	private void onFieldsChanged() {
		if (mUpdateListener != null) {
			mUpdateListener.onPortalFieldsChanged();
		}
	}
	
	/**
	 * Secured-content checks are answered by the current rights object, which each applied or
	 * restored reply replaces.
	 */
	public void updateSecuredData(PortalRights.SecuredItem[] items) {
		mRights.updateSecuredData(items);
	}
	
	public boolean hasSecuredData() {
		return mRights.hasSecuredData();
	}
	
	public boolean isDataSecured(int type, Data object) {
		return mRights.isDataSecured(type, object);
	}
	
	public boolean isDataSecured(PortalRights.SecuredItem item) {
		return mRights.isDataSecured(item);
	}

	/**
	 * Replaces any previous listener. Removal clears it only for the listener currently held, so a
	 * late removal by an older screen keeps the newer one.
	 */
	public void setUpdateListener(UpdateListener updateListener) {
		mUpdateListener = updateListener;
	}
	
	public void removeUpdateListener(UpdateListener updateListener) {
		if (mUpdateListener == updateListener) {
			mUpdateListener = null;
		}
	}
	
	/**
	 * Only names the profile actually has are applied; a missing first or last name leaves the
	 * current field value unchanged.
	 */
	private void updateFacebookUserFields(Profile facebookData) {
		List<Pair<FieldName, String>> fields = new ArrayList<Pair<FieldName,String>>();
  		if (facebookData.getFirstName() != null) {
			fields.add(new Pair<FieldName, String>(FieldName.FIRST_NAME, facebookData.getFirstName()));
		}
		if (facebookData.getLastName() != null) {
			fields.add(new Pair<FieldName, String>(FieldName.LAST_NAME, facebookData.getLastName()));
		}
		updateFields(fields);
	}
	
	/**
	 * The five id fields are always overwritten, with null when the key is absent. Example:
	 * "Email":"" clears the local email on a live reply, but with onlyNonEmpty (restore) the
	 * current email is kept.
	 */
	private void updateUserFields(JSONObject u, boolean onlyNonEmpty) {
		mFieldManager.setFieldValue(FieldName.SUBSCRIBER_ID, ParseUtils.optString(u, "SubscriberID"));
		mFieldManager.setFieldValue(FieldName.SUBSCRIBER_EXTERNAL_ID, ParseUtils.optString(u, "SubscriberExternalID"));
		mFieldManager.setFieldValue(FieldName.PORTAL_DEVICE_ID, ParseUtils.optString(u, "DeviceID"));
		mFieldManager.setFieldValue(FieldName.PROFILE_PICTURE, ParseUtils.optString(u, "ProfilePicture"));
		mFieldManager.setFieldValue(FieldName.REDIRECT_TO, ParseUtils.optString(u, "RedirectTo"));
		List<Pair<FieldName, String>> fields = new ArrayList<Pair<FieldName,String>>();
		for (FieldName portalFieldName : USER_FIELDS) {
			String val = null;
			if (u.has(portalFieldName.name)) {
				try {
					val = u.getString(portalFieldName.name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (TextUtils.isEmpty(val) && onlyNonEmpty) {
				continue;
			} 
			fields.add(new Pair<FieldName, String>(portalFieldName, val));
		}
		updateFields(fields);
	}
	
	/**
	 * A common field is written only when its value differs, and can be set to null. A combo is
	 * changed only for a non-empty code, so a reply can never clear a combo. One onFieldsChanged
	 * follows the whole batch.
	 */
	private void updateFields(List<Pair<FieldName, String>> fields) {
		for (Pair<FieldName, String> pair: fields) {
			FieldName fieldName = pair.first;
			String fieldValue = pair.second;
			FieldBase field = mFieldManager.getField(fieldName);
			if (field instanceof FieldCommon) {
				FieldCommon commonField = (FieldCommon)field;
				if (!TextUtils.equals(commonField.getString(), fieldValue)) {
					commonField.setValue(fieldValue);
				}
			}
			else if (field instanceof FieldCombo) {
				if (!TextUtils.isEmpty(fieldValue)) {
					FieldCombo comboField = (FieldCombo)field;
					comboField.setValueByCode(fieldValue);
				}
			}
		}
		onFieldsChanged();
	}

	/**
	 * Returns null when the product is unknown or has no googleId; otherwise the store decides the
	 * price text.
	 */
	public String getProductPrice(String productId) {
		final PortalProduct product = mProducts.getProduct(productId);
		if (product != null && !TextUtils.isEmpty(product.googleId)) {
			return Billing.getInstance().getPrice(product.googleId);
		}
		return null;
	}

	public String getSku(String key) {
		return mProducts.getSku(key);
	}
	
	/**
	 * A listener added during an upload immediately receives the current progress, so it does not
	 * wait for the next change.
	 */
	public synchronized void addProgressListener(ProgressListener progressListener) {
		mUploadProgressListeners.add(progressListener);
		if (mIsUpload) {
			progressListener.progress(mUploadProgress);
		}
	}
	
	public synchronized void removeProgressListener(ProgressListener progressListener) {
		mUploadProgressListeners.remove(progressListener);
	}
	
	public boolean isUploadInProgress() {
		return mIsUpload;
	}

	/**
	 * Every listener gets started() followed by progress(0) before the request is sent.
	 */
	private synchronized void onUploadStarted() {
		mIsUpload = true;
		mUploadProgress = 0;
		for (ProgressListener progressListener : mUploadProgressListeners) {
			progressListener.started();
			progressListener.progress(mUploadProgress);
		}
	}
	
	private synchronized void onUploadFinished() {
		mIsUpload = false;
		for (ProgressListener progressListener : mUploadProgressListeners) {
			progressListener.finished();
		}
	}

	private synchronized void onUploadProgressChanged(int progress) {
		if (mUploadProgress != progress) {
			mUploadProgress = progress;
			for (ProgressListener progressListener : mUploadProgressListeners) {
				progressListener.progress(mUploadProgress);
			}
		}
	}

	/**
	 * Null events are skipped, so unassigned analytics constants cost nothing.
	 */
	private void trackEvent(AnalyticsEventInfo eventInfo) {
		if (eventInfo != null) {
			mManager.trackEvent(eventInfo, null, null);
		}
	}
	
	/**
	 * Sends the card number and expiry as URL parameters to the payments endpoint, with its own
	 * credentials and without the shared background thread. A reply without a token, or one that
	 * cannot be parsed, reaches onTokenError with the raw content. listener must not be null.
	 */
	public void getPaymentToken(String ccNumber, Expiration ccExpiration, final PaymentTokenListener listener) {
		String url = String.format(PAYMENT_URL, Config.getServicesURL());
		RequestAbstract requestPost = new RequestPost(url);
		requestPost.addUrlParam("gateway", "pelecard");
		requestPost.addUrlParam("method", "ConvertToToken");
		requestPost.addUrlParam("cc_number", ccNumber);
		requestPost.addUrlParam("cc_exdate", ccExpiration.getValue());
		mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
		HttpClientTask httpClientTask = new HttpClientTask(requestPost);
		httpClientTask.useCredentials("PAYMENTS_USER_PLACEHOLDER", "PAYMENTS_PASSWORD_PLACEHOLDER");
		httpClientTask.start(new HttpContentListener() {
			
			@Override
			public void onHttpTaskSuccess(String content) {
				mManager.closeWaitingDialog();
				JSONObject resultJson = null;
				String token = null;
				try {
					resultJson = new JSONObject(content);
					token = ParseUtils.optString(resultJson, "token");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (token != null) {
					listener.onTokenSuccess(new PaymentToken(token));
				}
				else {
					listener.onTokenError(content);
				}
			}

			@Override
			public void onHttpTaskFailure(int errorCode, String errorMessage) {
				mManager.closeWaitingDialog();
				listener.onTokenError(errorMessage);
			}
			
		});
	}

	/**
	 * A silent status request; fillRequest picks up the new token from the push manager.
	 */
	public void onPushTokenChanged() {
		updateStatus(false, null);
	}

	/**
	 * Every portal request except getPaymentToken goes through here, so all of them share one
	 * account and the single background thread.
	 */
	private HttpClientTask createHttpClient(RequestAbstract request) {
		HttpClientTask httpClientTask = new HttpClientTask(request);
		httpClientTask.useCredentials("API_USER_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER");
		httpClientTask.setThread(mBGThread);
		return httpClientTask;
	}
	
}
