/*
 * Drives the app's main screen as a process-wide singleton: it picks a template, downloads or
 * updates its files, and parses the template and control XML into a Template model on a background
 * thread. It then builds a MagPageViewContainer above the splash screen and later removes the
 * splash and any previous container. It also handles lifecycle: a release timer after the app goes
 * to the background, a refresh timer, and keyboard and status-bar detection through a global
 * layout listener. It tracks template and epub downloads for progress listeners, finds cached
 * pictures and files, shows one waiting dialog at a time, routes media and place picker results,
 * and caches interstitial and banner ads. init must be called first, since it sets the activity,
 * container and background thread that nearly every other method uses.
 */
package com.cybetec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

import com.cybetec.billing.Billing;
import com.cybetec.billing.utils.Purchase;
import com.cybetec.billing.utils.SkuDetails;
import com.cybetec.epub.EpubBook;
import com.cybetec.epub.EpubUrl;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.media.MediaGlobal;
import com.cybetec.media.PlaylistVideoActivity;
import com.cybetec.model.AppMessage;
import com.cybetec.model.FileUrl;
import com.cybetec.model.LoadPicture;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.Picture;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.model.template.analytics.AnalyticsScreenInfo;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.module.application.Preferences;
import com.cybetec.module.template.AppTemplate;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.download.DownloadProgressListener;
import com.cybetec.network.download.DownloadResult;
import com.cybetec.network.download.FilesDownloader;
import com.cybetec.network.download.HttpDownloadClient;
import com.cybetec.network.download.HttpDownloadClientTask;
import com.cybetec.network.download.HttpDownloadTaskListener;
import com.cybetec.network.download.ImagesDownloader;
import com.cybetec.network.download.ProgressListener;
import com.cybetec.network.request.RequestGet;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInVideoWatchLimit;
import com.cybetec.services.analytics.Analytics;
import com.cybetec.services.beacon.BeaconRegionData;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.location.GpsManager;
import com.cybetec.services.location.LocationService;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.Environment;
import com.cybetec.ui.MagPageViewContainer;
import com.cybetec.ui.dialog.SelectDialog;
import com.cybetec.ui.dialog.WaitingDialog;
import com.cybetec.ui.view.DraggedLayout;
import com.cybetec.ui.view.SplashScreen;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.Utils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.device.PermissionsChecker;
import com.cybetec.util.image.AssetBitmapLoader;
import com.cybetec.util.image.BitmapLoader;
import com.cybetec.util.image.FileBitmapLoader;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.thread.BackgroundMultiThread;
import com.cybetec.util.thread.IThread;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.tapjoy.Tapjoy;
import com.testfairy.TestFairy;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewManager implements GpsManager.GpsChangeListener {
	/**
	 * Set to true only when an update failed but the template is opened from cached files. Each
	 * update or open attempt resets it to false first.
	 */
	public static boolean OFFLINE_MODE = false;
	/**
	 * Page types passed through openErrorTemplate and openTemplateContainer to openFirstPage of
	 * the bundled error template. Type 1 is used for download or missing-file errors, and type 2
	 * when the app version is below the template's stopVersion.
	 */
	private final static int PAGE_NO_CONNECTION = 1;
	private final static int PAGE_STOP_VERSION = 2;
	/**
	 * 7*24*60*60*1000 = 604,800,000 ms, which fits in an int. Used by deleteOldFiles as the
	 * maximum age of a file.
	 */
	private final static int KEEP_IMAGE_TIME = 7 * 24 * 60 * 60 * 1000;
	/**
	 * Delay after going to the background before the UI is released, unless the container asks to
	 * stay alive.
	 */
	private static final int RELEASE_PERIOD = 5 * 60 * 1000; // 5 minutes
	/**
	 * Request codes that let onActivityResult tell apart the activities started with
	 * startActivityForResult.
	 */
	private static final int REQUEST_GALLERY_PHOTO = 501;
	private static final int REQUEST_CAMERA_PHOTO = 502;
	private static final int REQUEST_VIDEO = 503;
	private static final int REQUEST_AUDIO = 504;
	private static final int REQUEST_GALLERY_VIDEO = 505;
	private static final int REQUEST_CAMERA_VIDEO = 506;
	private static final int REQUEST_PLACE = 507;
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static NewManager sInstance = null;
	private MagazineActivity mContext;
	private AppTemplate mTemplate;
	private Template mTemplateModel;
	private MagPageViewContainer mTemplateUIContainer;
	private MagPageViewContainer mOldTemplateUIContainer;
	private ViewGroup mMainViewContainer;
	private SplashScreen mSplashScreen;
	private View mAboveSplashScreen;
	private BackgroundMultiThread mBackgroundThread;
	private Analytics mAnalytics;
	private ImagesDownloader mImagesDownloader;
	private FilesDownloader mFilesDownloader;
	private WaitingDialog mWaitingDialog;
	private Uri mPhotoUri;
	private View mPopupView;
	private MediaPlayer mSoundsPlayer;
	/**
	 * Set on each successful full or quick update; exposed through getLastUpdateTime.
	 */
	private long mLastUpdateTime;
	
	/**
	 * Lock held around every add, remove and iteration of mTemplateProgressListeners. Iterating a
	 * synchronized list still needs an explicit lock.
	 */
	private final Object mProgressSyncObject = new Object();
	/**
	 * Holds template keys (downloadTemplate) or epub URLs (downloadEpub) while those downloads
	 * run; read by isDownloadTemplateInProgress.
	 */
	private Set<String> mDownloadingTemplates = new HashSet<String>();
	/**
	 * Only epub downloads register a thread here, so destroy can cancel and kill them.
	 */
	private Map<String, IThread> mTemplateDownloadThreads = new HashMap<String, IThread>();
	private List<ProgressListener> mTemplateProgressListeners = Collections.synchronizedList(new ArrayList<ProgressListener>());
	/**
	 * Set by the refresh timer when it expires while the container does not need to stay alive.
	 * Consumed by onAppForeground when returning from home.
	 */
	private boolean mRefreshOnResume;
	/**
	 * takePlace clears this so the dialog survives the pause caused by the place picker activity.
	 * resume sets it back to true.
	 */
	private boolean mDismissWaitingDialogOnPause = true;
	/**
	 * Once a container has been shown, a splash recreated in resize is no longer a first-launch
	 * splash.
	 */
	private boolean mWasTemplateEverShown;
	private long mLaunchTime;

	public static NewManager getInstance() {
		if (sInstance == null) {
			sInstance = new NewManager();
		}
		return sInstance;
	}

	private NewManager() {
	}

	// -----------------------
	// ----- Initialize ------
	// -----------------------
	private int mWindowHeight;
	/**
	 * mWindowHeight is the largest visible frame height seen since init or resize and serves as
	 * the no-keyboard baseline. mLastWindowHeight is the height from the previous layout pass.
	 */
	private int mScreenHeight;
	private int mStatusBarHeight;
	private boolean mIsKeyboardOpened;
	private TaskRunMode mRunModeOnLoad;
	private String mStartCmdUrl;
	private int mLastWindowHeight;
	private boolean mIsInterstitialLoaded;
	private int mInterstitialPadding;

	/**
	 * Must run before any other method. It starts the background thread, downloaders and
	 * analytics, and records the launch time returned by getLaunchTime.
	 */
	public void init(MagazineActivity mainActivity, ViewGroup mainContainer) {
		mContext = mainActivity;
		mMainViewContainer = mainContainer;
		mLaunchTime = System.currentTimeMillis();

		mBackgroundThread = new BackgroundMultiThread();
		mBackgroundThread.start(true);
		mImagesDownloader = new ImagesDownloader();
		mFilesDownloader = new FilesDownloader();
		mAnalytics = new Analytics();

		MediaManager.getInstance().init(mContext);

		// Keyboard detection from visible frame height. Example: baseline 1800, status bar 60,
		// keyboard shrinks the frame to 1000; hDelta = 800 > 60, so onKeyboardAppeared(top, 800)
		// runs. Returning to 1800 gives hDelta 0 and marks it closed. Deltas from 1 to the
		// status-bar height are ignored.
		mMainViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						Rect rect = new Rect();
						Window window = mContext.getWindow();
						View dView = window.getDecorView();
						dView.getWindowVisibleDisplayFrame(rect);
						// The status bar height is captured once, from the first layout with a
						// positive top offset.
						if (rect.top > 0 && mStatusBarHeight == 0) {
							mStatusBarHeight = rect.top;
						}
						int height = rect.height();
						// Skipped on the first pass after init or resize, when there is no
						// baseline yet, and when the height did not change since the last pass.
						if (mWindowHeight > 0 && mLastWindowHeight != height) {
							int hDelta = mWindowHeight - height;
							if (hDelta > mStatusBarHeight) {
								onKeyboardAppeared(rect.top, hDelta);
							} else if (hDelta == 0) {
								onKeyboardDisappeared();
							}
						}
						// While an interstitial is showing, the window can go full screen, with
						// top 0 and the height grown by exactly the status bar. The container is
						// then padded by the status bar height; onAdClosed removes the padding.
						if (mIsInterstitialLoaded && rect.top == 0 && height - mLastWindowHeight == mStatusBarHeight) {
							mInterstitialPadding = mStatusBarHeight;
							mMainViewContainer.setPadding(0, mInterstitialPadding, 0, 0);
						}

						mLastWindowHeight = height;
						// Taking the maximum means the shrunken keyboard height never lowers the
						// baseline.
						mWindowHeight = Math.max(height, mWindowHeight);
					}
				});

		// Stored so checkGpsPermissionOnResume can detect that the user changed the location
		// permission outside the app.
		mIsGpsPermissionGranted = isGpsPermissionGranted();
		GaiaApp.module().getGps().setListener(this);
	}

	/**
	 * The width goes straight into Environment; the height is kept raw so updateHeight can
	 * recompute it when the status bar mode changes.
	 */
	public void setScreenSize(int width, int height) {
		Environment.getInstance().width = width;
		mScreenHeight = height;
		updateHeight();
	}

	/**
	 * Usable height equals the screen height minus the status bar when the template shows a status
	 * bar and the device cannot overlay it. Example: 1920 - 60 = 1860. Before the first layout
	 * pass mStatusBarHeight is 0, so nothing is subtracted.
	 */
	private void updateHeight() {
		Environment.getInstance().height = mScreenHeight;
		if (Preferences.getInstance().getStatusBar() != 0 && !DeviceUtils.supportOverlaySystemBar()) {
			Environment.getInstance().height -= mStatusBarHeight;
		}
	}

	/**
	 * Clearing the baseline makes the layout listener learn the keyboard-free height again. The
	 * splash is rebuilt at index 0 so it stays below every other child.
	 */
	public void resize() {
		mWindowHeight = 0;
		if (mSplashScreen != null) {
			mSplashScreen.delete();
			mMainViewContainer.removeView(mSplashScreen);
			mSplashScreen = new SplashScreen(mContext, !mWasTemplateEverShown);
			mMainViewContainer.addView(mSplashScreen, 0);
		}
		if (mTemplateModel == null || mTemplateUIContainer == null) {
			return;
		}
		mTemplateUIContainer.resize();
	}

	public void pause() {
		// The dialog object is kept, not cleared, so resume can show it again.
		if (mWaitingDialog != null && mDismissWaitingDialogOnPause) {
			mWaitingDialog.dismiss();
		}
		if (mTemplateUIContainer != null) {
			mTemplateUIContainer.pause();
		}
		MediaManager.getInstance().onPause();
	}

	public void resume() {
		// When takePlace disabled dismissal, the dialog was never hidden, so it is not shown a
		// second time.
		if (mWaitingDialog != null && mDismissWaitingDialogOnPause) {
			mWaitingDialog.show();
		}
		mDismissWaitingDialogOnPause = true;
		if (mTemplateUIContainer != null) {
			mTemplateUIContainer.resume();
		}
		MediaManager.getInstance().onResume();
		checkGpsPermissionOnResume();
	}

	private boolean mIsReleased;
	private Timer mReleaseTimer;
	private Timer mRefreshTimer;

	/**
	 * Cancels a pending release. The template is rebuilt if the UI was released, or if the refresh
	 * timer expired and the user came back from home.
	 */
	public void onAppForeground(boolean fromHome) {
		LogSystem.d("onAppForeground, fromHome = " + fromHome);
		if (mReleaseTimer != null) {
			mReleaseTimer.cancel();
			mReleaseTimer = null;
		}
		if (mIsReleased || (mRefreshOnResume && fromHome)) {
			updateCurrentTemplate();
			mIsReleased = false;
			mRefreshOnResume = false;
		}
		GaiaApp.module().getBeaconsManager().onAppForeground();
	}

	public void onAppBackground() {
		LogSystem.d("onAppBackground");
		startReleaseTimer();
		GaiaApp.module().getBeaconsManager().onAppBackground();
	}

	/**
	 * Fires once after RELEASE_PERIOD. While the container wants to stay alive it reschedules
	 * itself, so the release only happens after a five-minute check finds nothing keeping it
	 * alive.
	 */
	private void startReleaseTimer() {
		if (mReleaseTimer != null) {
			mReleaseTimer.cancel();
		}
		mReleaseTimer = new Timer();
		mReleaseTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (shouldStayAlive()) {
					startReleaseTimer();
				} else {
					LogSystem.d("Release the app!");
					// These fields are set on the timer thread. release itself touches views, so
					// it is posted to the UI thread.
					mReleaseTimer = null;
					mIsReleased = true;
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							release();
						}
					});
				}
			}
		}, RELEASE_PERIOD);
	}

	/**
	 * bgRefreshTime is in seconds; for example, 600 becomes 600,000 ms. Without a model, or with
	 * 0, the timer is only cancelled.
	 */
	public void updateRefreshTimer() {
		final int mSec = (mTemplateModel != null ? mTemplateModel.m.bgRefreshTime * 1000 : 0);
		startRefreshTimer(mSec);
	}

	/**
	 * Restarting always cancels the previous timer and clears the pending refresh request. The
	 * timer fires once; it restarts while the container stays alive, otherwise it only flags a
	 * refresh for the next return from home.
	 */
	private void startRefreshTimer(final int mSec) {
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
		mRefreshOnResume = false;
		if (mSec <= 0) {
			return;
		}
		mRefreshTimer = new Timer();
		mRefreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (shouldStayAlive()) {
					startRefreshTimer(mSec);
				} else {
					mRefreshOnResume = true;
				}
			}
		}, mSec);
	}

	/**
	 * False when no container is shown.
	 */
	private boolean shouldStayAlive() {
		return (mTemplateUIContainer != null && mTemplateUIContainer.shouldStayAlive());
	}

	/**
	 * With no container, the back key exits the app.
	 */
	public void onBackPressed() {
		if (mTemplateUIContainer != null) {
			mTemplateUIContainer.onBackPressed();
		} else {
			mContext.exitApp();
		}
	}

	public boolean onMenuPressed() {
		return (mTemplateUIContainer != null && mTemplateUIContainer.onMenuPressed());
	}

	/**
	 * No-op when the mode is unchanged. Otherwise it recomputes the usable height before the
	 * dialog and window react to the new mode.
	 */
	public void setStatusBar(int mode) {
		if (mode != Preferences.getInstance().getStatusBar()) {
			Preferences.getInstance().setStatusBar(mode);
			updateHeight();
			if (mWaitingDialog != null) {
				mWaitingDialog.onFullscreenChanged();
			}
			DeviceUtils.setWindowStatusBar(mContext.getWindow(), mode);
		}
	}

	/**
	 * Drops the UI and shows a non-first-launch splash, but keeps mTemplateModel so
	 * updateCurrentTemplate can rebuild later. The location service keeps running only when the
	 * template allows background location (locationBgnd nonzero).
	 */
	private void release() {
		removeTemplateUIContainer();
		showSplashScreen(false);
		if (mTemplateModel == null) {
			return;
		}
		if (mTemplateModel.m.locationBgnd == 0) {
			LocationService.stop();
		}
	}

	/**
	 * Final teardown: the UI, both downloaders, the background thread, every registered epub
	 * download thread, the template model, the refresh timer, media and analytics. It also
	 * unregisters the GPS listener set in init.
	 */
	public void destroy() {
		removeTemplateUIContainer();
		mImagesDownloader.dead();
		mFilesDownloader.dead();
		mBackgroundThread.dead();
		for (IThread thread : mTemplateDownloadThreads.values()) {
			thread.cancelCurrentTasks();
			thread.dead();
		}
		mTemplateDownloadThreads.clear();
		mDownloadingTemplates.clear();
		if (mTemplateModel != null) {
			if (mTemplateModel.m.locationBgnd == 0) {
				LocationService.stop();
			}
			mTemplateModel.destroy();
		}
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
		}
		MediaManager.getInstance().destroy();
		mAnalytics.destroy();
		GaiaApp.module().getGps().setListener(null);
	}

	/**
	 * Also removes the Gaia Reader home button, which openTemplateContainer adds next to the
	 * container.
	 */
	private void removeTemplateUIContainer() {
		if (mTemplateUIContainer != null) {
			mTemplateUIContainer.destroy();
			mMainViewContainer.removeView(mTemplateUIContainer);
			mTemplateUIContainer = null;
		}
		if (mHomeButton != null) {
			mMainViewContainer.removeView(mHomeButton);
			mHomeButton = null;
		}
	}

	public MagazineActivity getContext() {
		return mContext;
	}

	public MagPageViewContainer getTemplateUIContainer() {
		return mTemplateUIContainer;
	}

	public Template getTemplateModel() {
		return mTemplateModel;
	}

	public AppTemplate getTemplate() {
		return mTemplate;
	}

	// --------------------------
	// ----- Open template ------
	// --------------------------

	private void showSplashOnLoad(boolean firstLaunch) {
		// Template setting splashOnLoad: 2 drops the current UI and shows the splash; 1 keeps the
		// UI under an hourglass dialog; any other value keeps the UI under a FRONT dialog. The
		// chosen mode is stored in mRunModeOnLoad for the following showWaitingDialog call.
		int splashOnLoad;
		if (mTemplateUIContainer != null) {
			splashOnLoad = mTemplateModel.m.splashOnLoad;
		} else {
			// no template container is shown yet
			splashOnLoad = 2;
		}
		mRunModeOnLoad = TaskRunMode.FRONT;
		if (splashOnLoad == 2) {
			removeTemplateUIContainer();
			showSplashScreen(firstLaunch);
		} else if (splashOnLoad == 1) {
			mRunModeOnLoad = TaskRunMode.HOUR_GLASS;
		}
	}

	/**
	 * Only one splash exists at a time. Index 0 puts it under the container that is added later.
	 */
	private void showSplashScreen(boolean firstLaunch) {
		if (mSplashScreen == null) {
			mSplashScreen = new SplashScreen(mContext, firstLaunch);
			mMainViewContainer.addView(mSplashScreen, 0);
		}
	}

	/**
	 * True while a reload keeps the user's state: it skips clearing non-persistent fields in
	 * openTemplate and is passed to openFirstPage. openTemplate(TemplateUrl, boolean) resets it.
	 */
	private boolean mWasRefresh;

	/**
	 * Light update that keeps the current container. On success the registered listeners get
	 * templateChanged=false and refresh=templateUpdated. If the template changed, the control file
	 * is parsed again into the existing model, then every page is refreshed. This assumes a
	 * template container is shown.
	 */
	public void quickUpdateTemplate() {
		if(mTemplateModel == null) {
			return;
		}
		showWaitingDialog(TaskRunMode.FRONT);
		new TemplateUpdater(mTemplate).startQuick(new TemplateUpdater.TemplateUpdateListener() {
			
			@Override
			public void onUpdateSuccess(final boolean templateUpdated) {
				closeWaitingDialog();
				mLastUpdateTime = System.currentTimeMillis();
				for (TemplateUpdateListener listener : mTemplateUpdateListeners){
					listener.onUpdateFinished(null, false, templateUpdated);
				}
				
				if (templateUpdated) {
					performInBackground(new Runnable() {
						public void run() {
							// Clears the model's data before the control file is read again.
							mTemplateModel.resetAllData();
							try {
								XmlPullParser controlParser = XmlPullParserFactory.newInstance().newPullParser();
								File controlFile = mTemplate.getControlFile();
								controlParser.setInput(new FileInputStream(controlFile), null);
								mTemplateModel.addInitData(controlParser);
							} catch (Exception e) {
								e.printStackTrace();
								closeWaitingDialog();
							}

						}
					}, new CompleteListener() {
						public void complete() {
								mTemplateUIContainer.refreshAll();
								
								// updates portal status
								Portal.getInstance().updateStatus(false, null);
							}
					});
				}
			}
			
			@Override
			public void onUpdateError(String message) {
				closeWaitingDialog();
			}
		});
	}
	
	/**
	 * Full update used when coming back to the foreground after a release or a requested refresh.
	 * The listener below chooses between the error page, an offline open, a message box, reopening
	 * the first page, or a full rebuild.
	 */
	public void updateCurrentTemplate() {
		if(mTemplateModel == null) {
			return;
		}
		OFFLINE_MODE = false;
		showSplashOnLoad(false);
		showWaitingDialog(mRunModeOnLoad);
		updateCurrentTemplateFiles(new TemplateUpdateListener() {

			@Override
			public void onUpdateFinished(String errorText, boolean templateChanged, boolean refresh) {
				closeWaitingDialog();

				// Any change counts as a refresh, so the branches below only need one flag.
				refresh = templateChanged || refresh;
				// An error template is still shown. If the download failed again, show the
				// no-connection page; if it succeeded, the files now exist, so open the real
				// template.
				if (mTemplateModel.isErrorTemplate) {
					if (errorText != null) {
						FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, errorText);
						openErrorTemplate(PAGE_NO_CONNECTION);
					} else {
						openTemplate();
					}
				} else {
					if (errorText != null) {
						// No container means the UI was released, so the cached files are opened
						// offline. Otherwise the current pages stay and a message is shown.
						if (mTemplateUIContainer == null) {
							OFFLINE_MODE = true;
							openTemplate();
						} else {
							mTemplateUIContainer.openMessageBox(AppMessage.DOWNLOAD_OFFLINE, null);
						}
					} else if (!refresh && mTemplateUIContainer != null) {
						// Nothing changed: only the first page is reopened, with mWasRefresh true
						// for that call.
						mWasRefresh = true;
						mTemplateUIContainer.openFirstPage(1, null, mWasRefresh);
						mWasRefresh = false;
						Portal.getInstance().updateStatus(false, null);
					} else {
						// Rebuild with mWasRefresh left true, so the asynchronous openTemplate
						// keeps non-persistent fields.
						mWasRefresh = true;
						openTemplate();
						Portal.getInstance().updateStatus(false, null);
					}
				}
			}
		});
	}
	
	/**
	 * Runs the full TemplateUpdater. On success the registered listeners are notified first, then
	 * the given one, with templateChanged and refresh both equal to templateUpdated. Errors reach
	 * only the given listener.
	 */
	private void updateCurrentTemplateFiles(final TemplateUpdateListener listener) {
		new TemplateUpdater(mTemplate).start(new TemplateUpdater.TemplateUpdateListener() {

			@Override
			public void onUpdateSuccess(boolean templateUpdated) {
				mLastUpdateTime = System.currentTimeMillis();
				for (TemplateUpdateListener listener : mTemplateUpdateListeners){
					listener.onUpdateFinished(null, templateUpdated, templateUpdated);
				}
				if (listener != null) {
					listener.onUpdateFinished(null, templateUpdated, templateUpdated);
				}
			}
			
			@Override
			public void onUpdateError(String message) {
				if (listener != null) {
					listener.onUpdateFinished(message, false, false);
				}
			}
		});
	}

	/**
	 * Notified on every successful update from quickUpdateTemplate and updateCurrentTemplateFiles,
	 * but not on errors.
	 */
	private List<TemplateUpdateListener> mTemplateUpdateListeners = new ArrayList<TemplateUpdateListener>();

	public void addTemplateUpdateListener(TemplateUpdateListener listener) {
		mTemplateUpdateListeners.add(listener);
	}

	public void removeTemplateUpdateListener(TemplateUpdateListener listener) {
		mTemplateUpdateListeners.remove(listener);
	}
	
	public interface TemplateUpdateListener {
		void onUpdateFinished(String errorMessage, boolean templateChanged, boolean refresh);
	}
	
	public long getLastUpdateTime() {
		return mLastUpdateTime;
	}

	/**
	 * Before any container exists, the URL is kept and openTemplateContainer runs it on the first
	 * page.
	 */
	public void handleCommandUrl(String cmdUrl) {
		if (mTemplateUIContainer == null) {
			mStartCmdUrl = cmdUrl;
		} else {
			mTemplateUIContainer.handleCommandUrl(cmdUrl, null);
		}
	}

	/**
	 * Draft builds open the default template directly. Other builds first fetch a settings JSON
	 * from a URL such as
	 * <services>/versions/android/tablet/com.example.magazine/<version>/settings.json. Its
	 * optional "template" link replaces the default template and its optional "services" value
	 * sets the services host. A parse error or HTTP failure still opens the default template with
	 * an update.
	 */
	public void firstLaunch() {
		showSplashOnLoad(true);
		if (BuildConfig.TEMPLATE == TemplateMode.DRAFT) {
			openTemplate(TemplateUrl.createDefault(), true);
		} else {
			showWaitingDialog(TaskRunMode.HOUR_GLASS);
			String url = String.format("%s/versions/android/%s/%s/%s/settings.json", Config.getServicesURL(),
					DeviceUtils.sIsTabletDevice ? "tablet" : "cell", "com.example.magazine", DeviceUtils.sVersion);
			LogSystem.d("Check settings: " + url);
			new HttpClientTask(new RequestGet(url)).start(new HttpContentListener() {
				@Override
				public void onHttpTaskSuccess(String content) {
					closeWaitingDialog();
					try {
						JSONObject settings = new JSONObject(content);
						String template = ParseUtils.optString(settings, "template");
						if (template != null) {
							TemplateUrl tUrl = TemplateUrl.fromHtmlLink(template);
							if (tUrl != null) {
								LogSystem.d("Use custom template: " + tUrl);
								TemplateUrl.setDefaultTemplate(tUrl);
							}
						}
						String host = ParseUtils.optString(settings, "services");
						if (host != null) {
							Config.setServicesHost(host);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					openTemplate(TemplateUrl.createDefault(), true);
				}

				@Override
				public void onHttpTaskFailure(int httpCode, String url) {
					closeWaitingDialog();
					openTemplate(TemplateUrl.createDefault(), true);
				}
			});
		}
	}

	/**
	 * Invalid URLs are ignored. With update set, files are downloaded first; on failure the cached
	 * template and control files are used offline if both exist, otherwise the no-connection page
	 * is shown. Without update, only the cached files are used, and LAST_ERROR is cleared when
	 * they are missing.
	 */
	public void openTemplate(final TemplateUrl tUrl, final boolean update) {
		if (!tUrl.isValid) {
			return;
		}
		ExternalCollectionsManager filManager = (ExternalCollectionsManager) ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS);
		filManager.cancelDownloading();

		LogSystem.d("open template " + tUrl);
		mWasRefresh = false;
		final AppTemplate newTemplate = new AppTemplate(mContext, tUrl);
		// The splash flag is true when no template was open yet or the same template is reopened.
		showSplashOnLoad(mTemplate == null || mTemplate.equals(newTemplate));
		// The services host and module are switched only when moving between templates with
		// different GUIDs, not on the first open.
		if (mTemplate != null && !TextUtils.equals(mTemplate.getGuid(), newTemplate.getGuid())) {
			Config.setServicesHost(tUrl.host);
			GaiaApp.module().onTemplateChanged(tUrl);
		}
		mTemplate = newTemplate;
		final File templateFile = mTemplate.getTemplateFile();
		final File controlFile = mTemplate.getControlFile();
		OFFLINE_MODE = false;
		if (update) {
			showWaitingDialog(mRunModeOnLoad);
			updateCurrentTemplateFiles(new TemplateUpdateListener() {
				@Override
				public void onUpdateFinished(String errorText, boolean templateChanged, boolean refresh) {
					closeWaitingDialog();
					if (errorText != null) {
						if (templateFile.exists() && controlFile.exists()) {
							OFFLINE_MODE = true;
							openTemplate();
						} else {
							FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, errorText);
							openErrorTemplate(PAGE_NO_CONNECTION);
						}
					} else {
						openTemplate();
					}
				}
			});
		} else if (templateFile.exists() && controlFile.exists()) {
			openTemplate();
		} else {
			FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, null);
			openErrorTemplate(PAGE_NO_CONNECTION);
		}
	}

	/**
	 * Replaces the model with the error template read from a bundled asset. Attributes, data and
	 * pages are read in that order from one parser. The container opens at the given page only
	 * after the splash animation completes, so a splash must be on screen.
	 */
	private void openErrorTemplate(final int page) {
		if (mTemplateModel != null) {
			mTemplateModel.destroy();
		}
		mTemplateModel = new Template();
		mTemplateModel.isErrorTemplate = true;
		showWaitingDialog(TaskRunMode.FRONT);
		performInBackground(new Runnable() {
			public void run() {
				try {
					String errorTemplate = GaiaApp.module().getStaticResources().getTemplate();
					InputStream is = mContext.getAssets().open(errorTemplate);
					XmlPullParser controlParser = XmlPullParserFactory.newInstance().newPullParser();
					controlParser.setInput(is, null);
					mTemplateModel.updateTemplateAttrs(controlParser);
					mTemplateModel.updateTemplateData(controlParser);
					mTemplateModel.updateTemplatePages(controlParser);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
					closeWaitingDialog();
				}
			}
		}, new CompleteListener() {
			public void complete() {
				setStatusBar(mTemplateModel.m.statusBar);
				mSplashScreen.setAnimCompleteListener(new CompleteListener() {
					@Override
					public void complete() {
						closeWaitingDialog();
						openTemplateContainer(page);
					}
				});
			}
		});
	}

	/**
	 * Loads in two background phases on one parser. Phase 1 reads only the template attributes, so
	 * the stopVersion check can stop before anything else is parsed. Phase 2 continues with the
	 * data, then the control file's init data, then the pages. Finally, on completion, it applies
	 * the status bar, third-party setup, location, fields and the container.
	 */
	private void openTemplate() {
		// Destroyed at once but kept for the id comparison that decides whether third-party setup
		// runs again.
		final Template oldTemplateModel = mTemplateModel;
		if (oldTemplateModel != null) {
			oldTemplateModel.destroy();
		}
		mTemplateModel = new Template();
		showWaitingDialog(mRunModeOnLoad);
		// Created here so both background phases share it; phase 2 continues reading from where
		// phase 1 stopped.
		final XmlPullParser templateParser;
		try {
			templateParser = XmlPullParserFactory.newInstance().newPullParser();
		} catch (Exception e) {
			e.printStackTrace();
			closeWaitingDialog();
			return;
		}
		performInBackground(new Runnable() {
			public void run() {
				try {
					File templateFile = mTemplate.getTemplateFile();
					templateParser.setInput(new FileInputStream(templateFile), null);
					mTemplateModel.updateTemplateAttrs(templateParser);
				} catch (Exception e) {
					e.printStackTrace();
					closeWaitingDialog();
				}
			}
		}, new CompleteListener() {
			public void complete() {
				// Example: when the app's integer version is lower than the converted stopVersion,
				// the stop-version page is shown instead of the template.
				if (mTemplateModel.m.stopVersion != null) {
					int stopVersion = DeviceUtils.appVersion2Int(mTemplateModel.m.stopVersion);
					if (DeviceUtils.sIntVersion < stopVersion) {
						openErrorTemplate(PAGE_STOP_VERSION);
						return;
					}
				}
				performInBackground(new Runnable() {
					public void run() {
						try {
							mTemplateModel.updateTemplateData(templateParser);
							XmlPullParser controlParser = XmlPullParserFactory.newInstance().newPullParser();
							File controlFile = mTemplate.getControlFile();
							controlParser.setInput(new FileInputStream(controlFile), null);
							mTemplateModel.addInitData(controlParser);
							mTemplateModel.updateTemplatePages(templateParser);
						} catch (Exception e) {
							e.printStackTrace();
							closeWaitingDialog();
						}
					}
				}, new CompleteListener() {
					@Override
					public void complete() {
						setStatusBar(mTemplateModel.m.statusBar);
						// Analytics, Tapjoy, AdWords and TestFairy are set up only for the first
						// template or when the template id changes, so refreshing the same
						// template does not repeat it.
						if (oldTemplateModel == null || !TextUtils.equals(oldTemplateModel.m.id, mTemplateModel.m.id)) {
							mAnalytics.update(mContext, mTemplateModel.m.analyticsId, mTemplateModel.m.appsFlyerDeveloperID);
							if (mTemplateModel.m.tapjoyKey != null) {
								Tapjoy.connect(mContext, mTemplateModel.m.tapjoyKey);
								Tapjoy.setDebugEnabled(false);
							}
							if (mTemplateModel.m.adWordsId != null) {
								// adWordsId is semicolon-separated as id;label;value;flag, where
								// flag 1 means repeatable; for example "123;lbl;1.0;1" gives
								// repeatable = true.
								String[] ids = mTemplateModel.m.adWordsId.split(";");
								String id = ids[0];
								enableAdWordsReporting(id);
								boolean repeatable = (ParseUtils.parseInteger(ids[3], 0) == 1);
								trackConversion(id, ids[1], ids[2], repeatable);
							}
							if (mTemplateModel.m.testFairy != null) {
								TestFairy.begin(mContext, mTemplateModel.m.testFairy);
							}
						}
						
						startLocationService(null);
						
						// Fresh opens clear the template's non-persistent fields; refreshes keep
						// them. Default values are applied in both cases.
						if (!mWasRefresh && mTemplateModel.m.notPersistentFields != null) {
							FieldManager.getInstance().clearFields(mTemplateModel.m.notPersistentFields);
						}
						if (mTemplateModel.m.defaultFieldsValues != null) {
							FieldManager.getInstance().setFieldDefaultValues(mTemplateModel.m.defaultFieldsValues);
						}
						// With a splash on screen, the container opens only after its animation
						// ends.
						if (mSplashScreen != null) {
							mSplashScreen.setAnimCompleteListener(new CompleteListener() {
								@Override
								public void complete() {
									closeWaitingDialog();
									openTemplateContainer(1);
								}
							});
						} else {
							closeWaitingDialog();
							openTemplateContainer(1);
						}

						// reset watch limit once a day
						long prevTime = Preferences.getInstance().getLastTemplateTime();
						long currTime = System.currentTimeMillis();
						boolean newDay = true;
						if (prevTime != -1L) {
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(prevTime);
							int prevDay = cal.get(Calendar.DAY_OF_YEAR);
							cal.setTimeInMillis(currTime);
							newDay = (prevDay != cal.get(Calendar.DAY_OF_YEAR));
						}
						if (newDay) {
							GMPlugIn plugIn = ExternalManagers.getPlugIn(GMPlugInVideoWatchLimit.class);
							if (plugIn != null) {
								((GMPlugInVideoWatchLimit) plugIn).zeroWatchLimit();
							}
						}
						// Stored on every open, so the next comparison is against this open.
						Preferences.getInstance().setLastTemplateTime(currTime);
					}
				});
			}
		});
	}

	/**
	 * locationService 0 stops the service. Otherwise an intent carries the template's mode,
	 * accuracy, interval, upload URL, device list and frequency. The service starts, and the
	 * listener is called, only once the location permission is granted.
	 */
	private void startLocationService(final CompleteListener listener) {
		if (mTemplateModel.m.locationService == 0) {
			LocationService.stop();
		} else {
			final Intent locationIntent = new Intent(mContext, LocationService.class);
			locationIntent.putExtra("life_mode", mTemplateModel.m.locationBgnd);
			locationIntent.putExtra("accuracy", mTemplateModel.m.locationService);
			locationIntent.putExtra("time", mTemplateModel.m.locationTime);
			locationIntent.putExtra("url", mTemplateModel.m.uploadLocation);
			locationIntent.putExtra("devices", mTemplateModel.m.deviceList);
			locationIntent.putExtra("frequency", mTemplateModel.m.uploadFrequency);
			MagazineActivity.PermissionCallback callback = new MagazineActivity.PermissionCallback() {
				@Override
				public void onFinished(boolean granted) {
					if (granted) {
						LocationService.start(locationIntent);
						if (listener != null) {
							listener.complete();
						}
					}
				}
			};
			mContext.checkPermission(callback, PermissionsChecker.LOCATION);
		}
	}
	
	private DraggedLayout mHomeButton;

	/**
	 * The old container is kept in mOldTemplateUIContainer until onMagPageOpened destroys it, so
	 * the screen is not blank while the new one loads. A deferred command URL wins; otherwise the
	 * REDIRECT_TO field is used once.
	 */
	private void openTemplateContainer(int type) {
		// Called first so the timer uses the newly loaded model's bgRefreshTime.
		updateRefreshTimer();
		
		mOldTemplateUIContainer = mTemplateUIContainer;
		updateHeight();
		mTemplateUIContainer = new MagPageViewContainer(mContext, mTemplateModel);
		mWasTemplateEverShown = true;
		mMainViewContainer.addView(mTemplateUIContainer);
		String cmdUrl = mStartCmdUrl;
		if (cmdUrl == null) {
			// try to open url from field "Redirect to"
			String path = FieldManager.getInstance().getCommonField(FieldName.REDIRECT_TO).getString();
			// Saving the path means the same redirect is not followed again on later opens.
			if (!TextUtils.isEmpty(path) && !Preferences.getInstance().wasRedirectTo(path)) {
				Preferences.getInstance().saveRedirectTo(path);
				cmdUrl = Utils.replaceAppScheme2Cmd(mContext, path);
			}
		}
		mStartCmdUrl = null;
		mTemplateUIContainer.openFirstPage(type, cmdUrl, mWasRefresh);

		// add home button for Gaia Reader
		if (BuildFlavor.GAIA_READER.isCurrent()) {
			final TemplateUrl grTemplate = TemplateUrl.createDefault();
			if (!TextUtils.equals(grTemplate.guid, mTemplate.getGuid())) {
				mHomeButton = new DraggedLayout(mContext);
				mHomeButton.setListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// View id 1 returns to the default template with an update, id 2 toggles
						// debug borders and rebuilds all pages, and id 3 hides the button for five
						// seconds.
						switch (v.getId()) {
						case 1:
							mImagesDownloader.cancelCurrentTasks();
							openTemplate(grTemplate, true);
							break;
						case 2:
							Config.DEBUG_BORDERS = !Config.DEBUG_BORDERS;
							mTemplateUIContainer.recreateAll(null);
							break;
						case 3:
							mHomeButton.setVisibility(View.GONE);
							// TimerTask runs off the UI thread, so the visibility change is posted
							// to the button.
							new Timer().schedule(new TimerTask() {
								@Override
								public void run() {
									mHomeButton.post(new Runnable() {
										@Override
										public void run() {
											mHomeButton.setVisibility(View.VISIBLE);
										}
									});
								}
							}, 5 * 1000);
							break;
						default:
							break;
						}
					}
				});
				mMainViewContainer.addView(mHomeButton);
			}
		}
	}

	// ---------------------------
	// ----- Templates list ------
	// ---------------------------
	public boolean isTemplateDownloaded(TemplateUrl tUrl) {
		final AppTemplate fTemplate = new AppTemplate(mContext, tUrl);
		return (fTemplate.getEtagTemplate() != null);
	}

	/**
	 * The ETag is cleared at once, so isTemplateDownloaded is false immediately, while the files
	 * are deleted in the background. Requires a container, because the main page is refreshed.
	 */
	public void archiveTemplate(final TemplateUrl tUrl) {
		if (!isTemplateDownloaded(tUrl)) {
			return;
		}
		final AppTemplate fTemplate = new AppTemplate(mContext, tUrl);
		fTemplate.archiveEtag();
		mBackgroundThread.performTask(new Runnable() {
			@Override
			public void run() {
				fTemplate.archiveFiles();
			}
		}, null);
		mTemplateUIContainer.refreshNormalMainPage();
	}

	/**
	 * Progress and completion are reported to listeners keyed by tUrl.getKey(). The main page is
	 * refreshed on success only if the open template is still the one that was open when the
	 * download started.
	 */
	public void downloadTemplate(final TemplateUrl tUrl) {
		if (isTemplateDownloaded(tUrl)) {
			return;
		}
		final AppTemplate fTemplate = new AppTemplate(mContext, tUrl);
		final AppTemplate currentTemplate = mTemplate;
		onDownloadTemplateStarted(tUrl.getKey());
		TemplateUpdater updater = new TemplateUpdater(fTemplate);
		updater.setProgressListener(new DownloadProgressListener() {
			@Override
			public void onProgress(int progress) {
				onDownloadTemplateProgressChanged(tUrl.getKey(), progress);
			}
		});
		updater.start(new TemplateUpdater.TemplateUpdateListener() {

			@Override
			public void onUpdateSuccess(boolean templateUpdated) {
				onDownloadTemplateFinished(tUrl.getKey());
				if (mTemplate == currentTemplate)
					mTemplateUIContainer.refreshNormalMainPage();
			}

			@Override
			public void onUpdateError(String message) {
				onDownloadTemplateFinished(tUrl.getKey());
			}
		});
	}

	/**
	 * An epub counts as downloaded when the current template stores an ETag under its name.
	 */
	public boolean isEpubDownloaded(EpubUrl eUrl) {
		return mTemplate.getEtagValue(eUrl.name) != null;
	}

	/**
	 * Clears the book's reader preferences and ETag on the UI thread, then deletes its directory
	 * in the background.
	 */
	public void archiveEpub(final EpubUrl eUrl) {
		if (!isEpubDownloaded(eUrl)) {
			return;
		}
		SharedPreferences prefs = mContext.getSharedPreferences(EpubBook.getPrefsName(eUrl.name), Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
		mTemplate.putEtagValue(eUrl.name, null);
		mBackgroundThread.performTask(new Runnable() {
			@Override
			public void run() {
				File dir = mTemplate.getFile(eUrl.name);
				Utils.deleteDir(dir);
			}
		}, null);
		mTemplateUIContainer.refreshNormalMainPage();
	}

	/**
	 * Unlike templates, epubs are tracked by URL, and their task is registered so destroy can
	 * cancel it. On success the ETag is stored; on failure the partial directory is deleted. The
	 * main page is refreshed in both cases.
	 */
	public void downloadEpub(final EpubUrl eUrl) {
		if (isEpubDownloaded(eUrl)) {
			return;
		}
		LogSystem.d("download epub " + eUrl);
		String path = mTemplate.getFilePath(eUrl.name);
		HttpDownloadClient dwnClient = new HttpDownloadClient();
		dwnClient.setUrl(eUrl.url);
		dwnClient.setPath(path);
		dwnClient.setProgressListener(new DownloadProgressListener() {
			@Override
			public void onProgress(int progress) {
				onDownloadTemplateProgressChanged(eUrl.url, progress);
			}
		});
		final HttpDownloadClientTask clientTask = new HttpDownloadClientTask(dwnClient);
		onDownloadTemplateStarted(clientTask, eUrl.url);
		clientTask.start(new HttpDownloadTaskListener() {
			public void onDownloadFinished(DownloadResult result) {
				onDownloadTemplateFinished(clientTask, eUrl.url);
				if (result.success) {
					mTemplate.putEtagValue(eUrl.name, result.etag);
				}
				mTemplateUIContainer.refreshNormalMainPage();
				if (!result.success) {
					mBackgroundThread.performTask(new Runnable() {
						@Override
						public void run() {
							File dir = mTemplate.getFile(eUrl.name);
							Utils.deleteDir(dir);
						}
					}, null);

				}
			}
		});
		// Refreshed right after registration, so the main page sees isDownloadTemplateInProgress
		// as true.
		mTemplateUIContainer.refreshNormalMainPage();
	}

	public void addTemplateProgressListener(ProgressListener listener) {
		synchronized (mProgressSyncObject) {
			mTemplateProgressListeners.add(listener);
		}
	}

	public void removeTemplateProgressListener(ProgressListener listener) {
		synchronized (mProgressSyncObject) {
			mTemplateProgressListeners.remove(listener);
		}
	}

	/**
	 * Listeners are matched by exact equality between their key and the template key or epub URL.
	 */
	private void onDownloadTemplateStarted(IThread thread, String url) {
		synchronized (mProgressSyncObject) {
			for (ProgressListener listener : mTemplateProgressListeners) {
				if (url.equals(listener.key)) {
					listener.started();
				}
			}
		}
		mDownloadingTemplates.add(url);
		mTemplateDownloadThreads.put(url, thread);
	}

	private void onDownloadTemplateStarted(String url) {
		synchronized (mProgressSyncObject) {
			for (ProgressListener listener : mTemplateProgressListeners) {
				if (url.equals(listener.key)) {
					listener.started();
				}
			}
		}
		mDownloadingTemplates.add(url);
	}

	/**
	 * The task's thread is killed and unregistered once its listeners are told.
	 */
	private void onDownloadTemplateFinished(IThread thread, String url) {
		synchronized (mProgressSyncObject) {
			for (ProgressListener listener : mTemplateProgressListeners) {
				if (url.equals(listener.key)) {
					listener.finished();
				}
			}
		}
		thread.dead();
		mTemplateDownloadThreads.remove(url);
		mDownloadingTemplates.remove(url);
	}

	private void onDownloadTemplateFinished(String url) {
		synchronized (mProgressSyncObject) {
			for (ProgressListener listener : mTemplateProgressListeners) {
				if (url.equals(listener.key)) {
					listener.finished();
				}
			}
		}
		mDownloadingTemplates.remove(url);
	}

	private void onDownloadTemplateProgressChanged(String url, int progress) {
		synchronized (mProgressSyncObject) {
			for (ProgressListener listener : mTemplateProgressListeners) {
				if (url.equals(listener.key)) {
					listener.progress(progress);
				}
			}
		}
	}

	public boolean isDownloadTemplateInProgress(String url) {
		return mDownloadingTemplates.contains(url);
	}

	// ---------------------
	// ----- Listeners -----
	// ---------------------
	public void onMagPageOpened() {
		if (mSplashScreen != null) {
			mSplashScreen.delete();
			if (mSplashScreen.isAnimated()) {
				mSplashScreen.setVisibility(View.GONE);
				final View splashScreen = mSplashScreen;
				mSplashScreen.postDelayed(new Runnable() {
					@Override
					public void run() {
						mMainViewContainer.removeView(splashScreen);
					}
				}, 1000);
			} else {
				mMainViewContainer.removeView(mSplashScreen);
			}
			mSplashScreen = null;
		}
		if (mOldTemplateUIContainer != null) {
			mOldTemplateUIContainer.destroy();
			mMainViewContainer.removeView(mOldTemplateUIContainer);
			mOldTemplateUIContainer = null;
		}
	}

	// --------------------
	// ----- Helpers ------
	// --------------------
	public void performInBackground(Runnable runnable, CompleteListener atEnd) {
		mBackgroundThread.performTask(runnable, atEnd);
	}

	public void addImageUpdateListener(String name, ImagesDownloader.ImageUpdateListener listener) {
		mImagesDownloader.addImageListener(name, listener);
	}

	public void removeImageUpdateListener(ImagesDownloader.ImageUpdateListener listener) {
		mImagesDownloader.removeImageListener(listener);
	}

	/**
	 * Returns null both when the file is missing and while it is still downloading, so a partial
	 * file is never returned.
	 */
	public File findPdfFile(String file) {
		File pdfFile = mTemplate.getPdfFile(file);
		if (pdfFile.exists() && !mImagesDownloader.isNowDownloading(file))
			return pdfFile;
		else
			return null;
	}
	
	public BitmapLoader findLargePicture(String name) {
		return findPicture(name, false);
	}

	public BitmapLoader findSmallPicture(String name) {
		return  findPicture(name, true);
	}

	/**
	 * Bundled static images win. Otherwise, unless the image is downloading, the cache is checked
	 * for .jpg, .png, then .gif; null when none exists.
	 */
	public BitmapLoader findPicture(String name, boolean isSmall) {
		String asset =GaiaApp.module().getStaticResources().getImage(name);
		if (asset != null) {
			return new AssetBitmapLoader(mContext, asset);
		}
		if (!mImagesDownloader.isNowDownloading(name)) {
			String extension = ".jpg";
			File jpgFile = mTemplate.getPicFile(isSmall, name, extension);
			extension = ".png";
			File pngFile = mTemplate.getPicFile(isSmall, name, extension);
			extension = ".gif";
			File gifFile = mTemplate.getPicFile(isSmall, name, extension);
			if (jpgFile.exists()) {
				return new FileBitmapLoader(jpgFile);
			} else if (pngFile.exists()) {
				return new FileBitmapLoader(pngFile);
			} else if (gifFile.exists()) {
				return new FileBitmapLoader(gifFile);
			} 
		}
		return null;
	}

	/**
	 * Deletes files whose last modification is older than seven days; for example, one touched
	 * eight days ago is removed.
	 */
	private static void deleteOldFiles(File dir) {
		if (dir.exists()) {
			for (File file : dir.listFiles()) {
				if (System.currentTimeMillis() - file.lastModified() > KEEP_IMAGE_TIME) {
					file.delete();
				}
			}
		}
	}

	// ----------------------------------
	// ----- Pictures downloading -----
	// ----------------------------------
	public void loadPictures(List<LoadPicture> pictures) {
		if (pictures != null && pictures.size() > 0) {
			for (LoadPicture picture : pictures) {
				if (picture.url == null) {
					picture.url = mTemplate.getUrl().getPicPath(picture.hash, picture.isSmall);
				}
				picture.path = mTemplate.getPicPath(picture.isSmall);
			}
			mImagesDownloader.downloadImages(pictures);
		}
	}

	public void stopPicturesDownloading() {
		mImagesDownloader.cancelCurrentTasks();
	}

	/**
	 * Queues only large pictures not yet cached. The listener gets 0 right after queuing, not when
	 * downloads finish.
	 */
	public void loadZoomPictures(Set<String> images, final ImagesDownloader.DownloadFinishListener listener) {
		if (images == null) {
			listener.onFinished(0);
			return;
		}
		List<LoadPicture> pictures = new ArrayList<LoadPicture>();
		for (String image : images) {
			if (findLargePicture(image) == null) {
				LoadPicture picture = new LoadPicture(image, false, false);
				picture.url = mTemplate.getUrl().getPicPath(image, false);
				picture.path = mTemplate.getPicPath(false);
				pictures.add(picture);
			}
		}
		mImagesDownloader.downloadImages(pictures);
		if (listener != null) {
			listener.onFinished(0);
		}
	}

	/**
	 * Removes the files that already exist from the caller's list, then downloads the rest into
	 * the template's files directory.
	 */
	public void loadFiles(List<FileUrl> urls) {
		String path = mTemplate.getFilesPath();
		Iterator<FileUrl> iter = urls.iterator();
		while (iter.hasNext()) {
			FileUrl url = iter.next();
			File file = new File(path, url.name);
			if (file.exists()) {
				iter.remove();
			}
		}
		if (!urls.isEmpty()) {
			mFilesDownloader.downloadFiles(urls, path);
		}
	}

	/**
	 * Only one sound plays at a time: the previous player is released before a new one starts.
	 * MediaPlayer.create returns null when the file cannot be played.
	 */
	public void playSound(FileUrl fileUrl) {
		String path = mTemplate.getFilesPath();
		File file = new File(path, fileUrl.name);
		if (file.exists()) {
			if (mSoundsPlayer != null) {
				mSoundsPlayer.reset();
				mSoundsPlayer.release();
			}
			mSoundsPlayer = MediaPlayer.create(mContext, Uri.fromFile(file));
			if (mSoundsPlayer != null) {
				mSoundsPlayer.start();
			}
		}
	}

	// -------------------------
	// ----- Waiting dialog ----
	// -------------------------
	public void showWaitingDialog(TaskRunMode scenario) {
		// At most one dialog exists; BG tasks show none. A web spinner picture that is not cached
		// is queued for download before the dialog is built.
		if (mWaitingDialog != null || scenario == TaskRunMode.BG) {
			return;
		}
		Picture webSpinner = mTemplateModel != null ? mTemplateModel.m.webSpinner : null;
		if (webSpinner != null && findLargePicture(webSpinner.hash) == null) {
			LoadPicture lp = new LoadPicture(webSpinner.hash, false, true);
			List<LoadPicture> loadPictures = new ArrayList<LoadPicture>();
			loadPictures.add(lp);
			loadPictures(loadPictures);
		}
		mWaitingDialog = new WaitingDialog(mContext, scenario, webSpinner);
		mWaitingDialog.setOnBackPressedListener(new Runnable() {
			public void run() {
				if (mTemplateUIContainer != null) {
					mTemplateUIContainer.resetImageViewer();
				}
			}
		});
		mWaitingDialog.show();
	}

	/**
	 * cancel can throw IllegalArgumentException when the dialog's window is no longer attached.
	 * The field is cleared regardless.
	 */
	public void closeWaitingDialog() {
		if (mWaitingDialog != null) {
			try {
				mWaitingDialog.cancel();
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			}
			mWaitingDialog = null;
		}
	}

	// -------------------------
	// ----- Analytics ---------
	// -------------------------
	public void trackScreen(final AnalyticsScreenInfo info, String screenName, String assetItemId) {
		// Nothing is tracked before a template is loaded or when the template defines no info for
		// this screen or event.
		if (mTemplateModel != null && info != null) {
			mAnalytics.trackScreen(mContext, mTemplateModel, info, screenName, assetItemId);
		}
	}

	public void trackEvent(final AnalyticsEventInfo event, String internalPdfName, String adSupportId) {
		if (mTemplateModel != null && event != null) {
			mAnalytics.trackEvent(mContext, mTemplateModel, event, internalPdfName, adSupportId);
		}
	}

	public void trackPurchase(Purchase purchase) {
		SkuDetails sku = Billing.getInstance().getSkuDetails(purchase.getSku());
		mAnalytics.trackPurchase(mContext, purchase, sku);
	}

	public void enableAdWordsReporting(String adWordsId) {
		AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(mContext.getApplication(), adWordsId);
	}

	public void trackConversion(String adWordsId, String label, String value, boolean repeatable) {
		AdWordsConversionReporter.reportWithConversionId(mContext.getApplication(), adWordsId, label, value, repeatable);
		LogSystem.d("AdWords " + adWordsId);
	}

	// ---------------------------------------------
	// ----- Status bar and Keyboard listener ------
	// ---------------------------------------------
	private void onKeyboardAppeared(int topOffset, int keyboardHeight) {
		if (mTemplateUIContainer != null) {
			mTemplateUIContainer.onKeyboardAppeared(topOffset, keyboardHeight);
		}
		mIsKeyboardOpened = true;
	}

	private void onKeyboardDisappeared() {
		mIsKeyboardOpened = false;
	}

	public boolean isKeyboardOpened() {
		return mIsKeyboardOpened;
	}

	// ---------------------------
	// ----- Media activities ----
	// ---------------------------

	public void takeMediaFromStorage(final boolean isPhoto) {
		MagazineActivity.PermissionCallback callback = new MagazineActivity.PermissionCallback() {
			@Override
			public void onFinished(boolean granted) {
				if (granted) {
					openMediaPickDialog(isPhoto);
				}
			}
		};
		mContext.checkPermission(callback, PermissionsChecker.STORAGE);
	}

	/**
	 * The gallery item uses REQUEST_GALLERY_PHOTO for both photos and videos. The camera item
	 * keeps only the temp file's path, deleting the file, and stores its URI in mPhotoUri for
	 * onActivityResult.
	 */
	private void openMediaPickDialog(final boolean isPhoto) {
		final List<SelectDialog.Item> items = new ArrayList<SelectDialog.Item>();
		String galleryTitle = AppMessage.PHOTO_LIBRARY.getDisplayText(mTemplateModel);
		items.add(new SelectDialog.Item(galleryTitle, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType(isPhoto ? "image/*" : "video/*");
				mContext.startActivityForResult(intent, REQUEST_GALLERY_PHOTO);
			}
		}));
		String cameraTitle = AppMessage.PHOTO_CAMERA.getDisplayText(mTemplateModel);
		items.add(new SelectDialog.Item(cameraTitle, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File file = isPhoto ? Utils.createTempFile(mContext, "photo", ".jpg") : Utils.createTempFile(mContext, "video", ".mp4");
				if (file != null) {
					file.delete();
					String mediaType = isPhoto ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE;
					Intent intent = new Intent(mediaType);
					if (Build.VERSION.SDK_INT < 24) {
						mPhotoUri = Uri.fromFile(file);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
					} else {
						mPhotoUri = FileProvider.getFileUri(mContext, file);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getContentUri(mContext, file));
					}
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					int requestCode = isPhoto ? REQUEST_CAMERA_PHOTO : REQUEST_CAMERA_VIDEO;
					mContext.startActivityForResult(intent, requestCode);
				}
			}
		}));
		String itemTitle = AppMessage.PHOTO_SOURCE.getDisplayText(mTemplateModel);
		SelectDialog dialog = new SelectDialog(mContext, itemTitle, items);
		dialog.show();
	}
	
	/**
	 * The picker activity pauses this one, so dismissal on pause is turned off. REQUEST_PLACE
	 * closes the dialog.
	 */
	public void takePlace() {
        try {
            final Intent intent = new PlacePicker.IntentBuilder().build(mContext);
			mContext.startActivityForResult(intent, REQUEST_PLACE);
			showWaitingDialog(TaskRunMode.DIM);
			mDismissWaitingDialogOnPause = false;
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

	private boolean mBackAfterVideoFinished;
	/**
	 * The flag is read when REQUEST_VIDEO returns. Passing 0, 0 turns off the transition
	 * animation.
	 */
	public void startVideoActivity(Uri videoUri, String vast, boolean preview, boolean backAfterVideoFinished) {
		mBackAfterVideoFinished  = backAfterVideoFinished;
		Intent intent = new Intent(mContext, PlaylistVideoActivity.class);
		intent.putExtra("video_uri", videoUri.toString());
		intent.putExtra("video_vast", vast);
		intent.putExtra("autoplay", preview);
		mContext.overridePendingTransition(0, 0);
		mContext.startActivityForResult(intent, REQUEST_VIDEO);
	}

	/**
	 * Camera results reuse mPhotoUri from openMediaPickDialog and notify the content resolver
	 * about it before handing it to the container. Gallery results use the returned intent's data.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_GALLERY_PHOTO:
				if (resultCode == Activity.RESULT_OK && mTemplateUIContainer != null) {
					mTemplateUIContainer.setPhotoVideo(data.getData());
				}
				break;
			case REQUEST_CAMERA_PHOTO:
				if (resultCode == Activity.RESULT_OK) {
					mContext.getContentResolver().notifyChange(mPhotoUri, null);
					if (mTemplateUIContainer != null) {
						mTemplateUIContainer.setPhotoVideo(mPhotoUri);
					}
				}
				break;
			case REQUEST_GALLERY_VIDEO:
				if (resultCode == Activity.RESULT_OK && mTemplateUIContainer != null) {
					mTemplateUIContainer.setPhotoVideo(data.getData());
				}
				break;
			case REQUEST_CAMERA_VIDEO:
				if (resultCode == Activity.RESULT_OK) {
					mContext.getContentResolver().notifyChange(mPhotoUri, null);
					if (mTemplateUIContainer != null) {
						mTemplateUIContainer.setPhotoVideo(mPhotoUri);
					}
				}
				break;
			case REQUEST_VIDEO:
				// Back is simulated only when the caller asked for it and the video activity
				// returned RESULT_OK.
				if(mBackAfterVideoFinished && resultCode == Activity.RESULT_OK) {
					onBackPressed();
				}
				break;
			case REQUEST_AUDIO:
				onBackPressed();
				break;
			case REQUEST_PLACE:
				closeWaitingDialog();
				if (resultCode == Activity.RESULT_OK) {
					Place place = PlacePicker.getPlace(mContext, data);
					mTemplateUIContainer.setPlace(place);
				}
				break;
		}
	}

	/**
	 * Added last, so it covers all content; used while an interstitial is loading.
	 */
	public void showAboveSplashScreen() {
		mAboveSplashScreen = new SplashScreen(mContext, false);
		mMainViewContainer.addView(mAboveSplashScreen);
	}

	public void removeAboveSplashScreen() {
		if (mAboveSplashScreen != null) {
			mMainViewContainer.removeView(mAboveSplashScreen);
			mAboveSplashScreen = null;
		}
	}

	/**
	 * One InterstitialAd per ad unit id, reused across calls.
	 */
	private Map<String, InterstitialAd> mInterstitialAds = new HashMap<String, InterstitialAd>();

	/**
	 * A loaded ad is shown unless media is playing. Otherwise, with a positive timeout, the screen
	 * is covered for up to timeout ms while the ad loads. Example: timeout 3000; an ad loaded
	 * after 2500 ms is shown, but one loaded after 3500 ms is skipped and the cover removed.
	 */
	public void showInterstitial(final int internalId, final String id, final int timeout) {
		InterstitialAd interstitialAd = mInterstitialAds.get(id);
		if (interstitialAd == null) {
			interstitialAd = new InterstitialAd(mContext);
			interstitialAd.setAdUnitId(id);
			mInterstitialAds.put(id, interstitialAd);
		}
		if (interstitialAd.isLoaded()) {
			if (!MediaGlobal.isPlaying()) {
				interstitialAd.show();
			}
		} else {
			if (timeout > 0) {
				showWaitingDialog(TaskRunMode.HOUR_GLASS);
				showAboveSplashScreen();
				mMainViewContainer.postDelayed(new Runnable() {
					@Override
					public void run() {
						closeWaitingDialog();
						removeAboveSplashScreen();
					}
				}, timeout);
			}
			LogSystem.d("AdsManager interstitial loadAd " + id);
			final long time = System.currentTimeMillis();
			final AdRequest.Builder requestBuilder = new AdRequest.Builder();
			final InterstitialAd loadingAd = interstitialAd;
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					removeAboveSplashScreen();
					if(mTemplateModel != null) {
						// Tells the template which interstitial was closed, then undoes the
						// status-bar padding applied by the layout listener.
						mTemplateModel.getInterstitials().onInterstitialClosed(internalId);
					}
					mIsInterstitialLoaded = false;
					if (mInterstitialPadding > 0 && mInterstitialPadding == mStatusBarHeight) {
						mInterstitialPadding = 0;
						mMainViewContainer.setPadding(0, 0, 0, 0);
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					LogSystem.d("AdsManager interstitial onAdFailedToLoad " + id + ", " + errorCode);
					removeAboveSplashScreen();
				}

				@Override
				public void onAdLoaded() {
					LogSystem.d("AdsManager interstitial onAdLoaded " + id);
					final boolean overTime = (timeout > 0 && time + timeout < System.currentTimeMillis());
					if (!MediaGlobal.isPlaying() && !overTime) {
						mIsInterstitialLoaded = true;
						loadingAd.show();
					} else {
						removeAboveSplashScreen();
					}
				}
			});
			interstitialAd.loadAd(requestBuilder.build());
		}
	}

	/**
	 * Banner views cached by URL.
	 */
	private Map<String, AdView> mBanners = new HashMap<String, AdView>();

	public AdView getBanner(String url) {
		return mBanners.get(url);
	}

	public void putBanner(String url, AdView adView) {
		mBanners.put(url, adView);
	}

	/**
	 * Ad ids recorded as having loaded or failed, kept for the rest of the process.
	 */
	private Set<String> mBadAds = new HashSet<String>();
	private Set<String> mGoodAds = new HashSet<String>();

	public boolean isAdGood(String id) {
		return mGoodAds.contains(id);
	}

	public boolean isAdBad(String id) {
		return mBadAds.contains(id);
	}

	public void addGoodAd(String id) {
		mGoodAds.add(id);
	}

	public void addBadAd(String id) {
		mBadAds.add(id);
	}

	public boolean afterRefresh() {
		return mWasRefresh;
	}

	public long getLaunchTime() {
		return mLaunchTime;
	}

	public boolean isLogged() {
		return Portal.getInstance().isLogged() || GaiaApp.module().isLoggedInFB();
	}

	/**
	 * True when location permission is granted and the GPS provider is on, or when the location
	 * service already has a location.
	 */
	public boolean checkGPSServiceOn() {
		LocationManager service = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean on = isGpsPermissionGranted() && enabled;
		return on || LocationService.getCurrentLocation() != null;
	}
	
	private boolean mIsGpsPermissionGranted;

	private boolean isGpsPermissionGranted() {
		return PermissionsChecker.isGranted(mContext, PermissionsChecker.LOCATION);
	}

	/**
	 * When permission is missing, it goes through startLocationService, which asks for the
	 * permission.
	 */
	public void checkGPSPermission() {
		if (!isGpsPermissionGranted()) {
			startLocationServiceAndRefresh();
		}
	}

	/**
	 * Fires only when the permission state differs from the one stored at init or on the last
	 * change.
	 */
	private void checkGpsPermissionOnResume() {
		// refresh content if the permission state changed
		boolean gpsPermissionGranted = isGpsPermissionGranted();
		if (gpsPermissionGranted != mIsGpsPermissionGranted) {
			mIsGpsPermissionGranted = gpsPermissionGranted;
			startLocationServiceAndRefresh();
		}
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ai = cm.getActiveNetworkInfo();
		// No active network or a disconnected one both count as unavailable.
		if (ai == null|| !ai.isConnected()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Any previous popup is removed first. With an anchor, the popup spans the width, with side
	 * margins equal to the anchor's x. After layout it is moved up by its own height; for example,
	 * anchor y 900, height 100, popup 300 gives top margin 800 and then 500.
	 */
	public void showPopupView(View view, View viewToLayout) {
		hidePopupView();
		mPopupView = view;

		if(viewToLayout != null) {
			final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			int[] pos = new int[2];
			viewToLayout.getLocationOnScreen(pos);
			lp.leftMargin = lp.rightMargin = pos[0];
			lp.topMargin = pos[1] - viewToLayout.getHeight();
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			mMainViewContainer.addView(view, lp);
			final View f_view = view;
			mMainViewContainer.post(new Runnable() {
				@Override
				public void run() {
					lp.topMargin -= mPopupView.getHeight();
					f_view.setLayoutParams(lp);
				}
			});
		} else {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			mMainViewContainer.addView(view, lp);
		}
	}

	public void hidePopupView() {
		if(mPopupView != null) {
			mMainViewContainer.removeView(mPopupView);
			mPopupView = null;
		}
	}

	/**
	 * Regions are passed to the beacons manager only after the location permission is granted.
	 */
	public void updateBeaconRegions(final ArrayList<BeaconRegionData> regionItems) {
		MagazineActivity.PermissionCallback callback = new MagazineActivity.PermissionCallback() {
			@Override
			public void onFinished(boolean granted) {
				if (granted) {
					GaiaApp.module().getBeaconsManager().updateRegions(regionItems);
				}
			}
		};
		mContext.checkPermission(callback, PermissionsChecker.LOCATION);
	}

	public boolean isDraftTemplate() {
		return mTemplate != null && mTemplate.getUrl().isDraft();
	}

	@Override
	public void onGpsChanged(boolean enabled) {
		if (enabled) {
			startLocationServiceAndRefresh();
		}
	}

	/**
	 * Pages are refreshed one second after the location service starts, and only when permission
	 * was granted and a container is shown.
	 */
	private void startLocationServiceAndRefresh() {
		if (mTemplateModel != null) {
			startLocationService(new CompleteListener() {
				@Override
				public void complete() {
					if (mTemplateUIContainer != null) {
						mTemplateUIContainer.postDelayed(new Runnable() {
							@Override
							public void run() {
								mTemplateUIContainer.refreshAll();
							}
						}, 1000);
					}
				}
			});
		}
	}

}
