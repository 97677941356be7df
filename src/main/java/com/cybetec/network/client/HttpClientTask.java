/*
 * Runs one HTTP request in the background and reports the outcome to a listener. The listener's
 * interface decides how the reply is delivered: not at all, as a string, as a JSON object or as a
 * JSON array. start records the listener, derives the response type from it and hands the task to
 * a given multi-thread or a new BackgroundThread. run does the network work and fills the code,
 * result and error fields; complete reads them and calls one listener method.
 */
package com.cybetec.network.client;

import android.text.TextUtils;

import com.cybetec.network.request.RequestAbstract;
import com.cybetec.network.utils.NetworkUtils;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.thread.BackgroundMultiThread;
import com.cybetec.util.thread.BackgroundThread;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientTask implements Runnable, CompleteListener {
	/**
	 * Set in start; the type decides whether run reads a body and how complete parses it.
	 */
	private static final int STATUS = 0;
	private static final int STRING = 1;
	private static final int JSON = 2;
	private static final int JSON_ARRAY = 3;

	private RequestAbstract mRequest;

	private HttpClient mClient;
	private int mResponseType;
	private String mHttpError;
	
	private String mHttpResult;
	/**
	 * Stays -1 when no response code was read, which complete reports as a failure.
	 */
	private int mHttpCode = -1;
	
	private PreparePartsCallback mPartsCallback;
	
	private BackgroundMultiThread mThread;
	
	private HttpTaskListener mListener;

	public HttpClientTask(RequestAbstract request) {
		mRequest = request;
		mClient = new HttpClient();
	}

	public void useCredentials(String user, String password) {
		mClient.setCredentials(user, password);
	}

	public void setPartsCallback(PreparePartsCallback callback) {
		mPartsCallback = callback;
	}
	
	public void setThread(BackgroundMultiThread thread) {
		mThread = thread;
	}
	
	public void start(HttpTaskListener listener) {
		start(listener, true);
	}
	
	public void start(HttpTaskListener listener, boolean parallel) {
		mListener = listener;
		
		mResponseType = STATUS;
		if (mListener != null) {
			// The checks run in this order, so a listener that implements several interfaces gets
			// the first match; any other listener stays STATUS.
			if (mListener instanceof HttpContentListener) {
				mResponseType = STRING;
			} else
			if (mListener instanceof HttpJsonListener) {
				mResponseType = JSON;
			} else
			if (mListener instanceof HttpJsonArrayListener) {
				mResponseType = JSON_ARRAY;
			}
		}
		
		if (mThread != null) {
			// The task is both the work and its completion callback, here and in the branch below.
			mThread.performTask(this, this);
		} else {
			BackgroundThread thread = new BackgroundThread(this, this);
			thread.start(parallel);
		}
	}
	
	@Override
	public void complete() {
		if (mListener != null) {
			// Success needs code 200 and no recorded error; a 201, for example, goes to
			// onHttpTaskFailure with the error text, which is null for a STATUS listener.
			if (mHttpCode == HttpURLConnection.HTTP_OK && mHttpError == null) {
				if (mResponseType == STATUS) {
					((HttpStatusListener) mListener).onHttpTaskSuccess();
				} else 
				if (mResponseType == JSON) {
					try {
						JSONObject json = new JSONObject(mHttpResult);
						((HttpJsonListener) mListener).onHttpTaskSuccess(json);
					} catch (JSONException e) {
						// A body that is not valid JSON is reported as a failure that still
						// carries code 200.
						mListener.onHttpTaskFailure(mHttpCode, e.getMessage());
					}
				} else 
				if (mResponseType == JSON_ARRAY) {
					try {
						JSONArray json = new JSONArray(mHttpResult);
						((HttpJsonArrayListener) mListener).onHttpTaskSuccess(json);
					} catch (JSONException e) {
						mListener.onHttpTaskFailure(mHttpCode, e.getMessage());
					}
				} else {
					((HttpContentListener) mListener).onHttpTaskSuccess(mHttpResult);					
				}
			} else {
				mListener.onHttpTaskFailure(mHttpCode, mHttpError);
			}
		}
	}

	@Override
	public void run() {
		if (mPartsCallback != null) {
			// The parts are built inside run, before the request is sent, so the callback runs
			// wherever run runs.
			mClient.setParts(mPartsCallback.prepareParts());
		}
		
		try {
			HttpURLConnection connection = mClient.execute(mRequest);
			
			if (connection != null) {
				mHttpCode = connection.getResponseCode();

				LogSystem.d(LogSystem.Tag.NETWORK, "Request result: " + mHttpCode);
				
				// A status listener needs only the code, so no stream is read.
				if (mResponseType != STATUS) {
					if (mHttpCode == HttpURLConnection.HTTP_OK) {
						try {
							mHttpResult = NetworkUtils.getStringFromInputStream(connection.getInputStream());
						} catch (Exception e) {
							e.printStackTrace();
							mHttpError = e.toString();
						}
						
						// A literal "null" body, in any letter case, becomes the error, so
						// complete reports a failure.
						if ("null".equalsIgnoreCase(mHttpResult)) {
							mHttpError = mHttpResult;
						}
						
						LogSystem.d(LogSystem.Tag.NETWORK, "Request data: " + mHttpResult);
					} else {
						try {
							// getErrorStream can return null when there is no error body; any
							// exception here is dropped, and the default text below then applies.
							mHttpError = NetworkUtils.getStringFromInputStream(connection.getErrorStream());
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if (TextUtils.isEmpty(mHttpError)) {
							mHttpError = "Internal server error";
						}
						
						LogSystem.d(LogSystem.Tag.NETWORK, "Request error: " + mHttpError);
					}
				}
			}
			
			mClient.destroy();
		} catch (Exception e) {
			e.printStackTrace();
			// A failure before the code is read leaves mHttpCode at -1, and the exception message
			// becomes the error text.
			mHttpError = e.getMessage();
		}
		
	}
}
