package com.cybetec.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.cybetec.BuildFlavor;
import com.cybetec.NewManager;
import com.cybetec.calc.node.touch.TouchNodePick;
import com.cybetec.epub.EpubBook;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.media.MediaGlobal;
import com.cybetec.model.AppMessage;
import com.cybetec.model.CmdData;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.Interstitials;
import com.cybetec.model.template.page.Page;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInCharltonLink;
import com.cybetec.plugin.GMPlugInRandomArticles;
import com.cybetec.services.FacebookManager;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.media.MediaListener;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.container.view.Sport1WebView;
import com.cybetec.ui.container.view.ViewWeb;
import com.cybetec.ui.dialog.ImageViewer;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.ui.view.ProgressView;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;
import java.util.ArrayList;
import java.util.List;

// Root view hosting the magazine pages, their dialogs and the template background.
public class MagPageViewContainer extends FrameLayout implements Portal.UpdateListener, FacebookManager.FacebookListener, MediaListener {

	private static final int CLOSE_PAGE = 5;
	private static final int AUTO_HIDE_PANEL = 6;
	private static final int AUTO_HIDE_PANEL_TIMEOUT = 3000;

	private Template mModel;
	private Context mContext;
	private Environment mEnv;
	private List<PrecreatedPage> mPrecreatedPages = new ArrayList<PrecreatedPage>();

	private MainPageStack mPageStack;
	private TouchNodePick mPickedNode;
	private NormalPageContainer mNormalPageContainer;
	private EpubBook mEpubBook;
	private Rect mEpubRect;
	private boolean mEpubSeekBarTracking;
	private boolean mNeedRefreshAfterEpubSeekBar;
	private PageScroller mPageScroller;
	private InterstitialPageDialog mInterstitialPageDialog;
	
	private View mCurrentClickedView;
	private Page mCurrentClickedPage;
	private ViewGroup mCurrentClickedPageContainer;
	private FlipperContainerView mDraggedFlipper;

	private Dialog mCurrentDialog;

	private Runnable mConfirmRunnable;
	private ImageLoader mBGImageLoader;
	private boolean mIsBackgroundSet;
	private int mCreateCounter = 0;
	private boolean mIsFirstCmdPage;

	private boolean mIsPageOpening;
	private boolean mIsImageViewerOpening;
	private boolean mIsFirstLaunch = true;
	private ImageViewer mImageViewer;
	private OpenPageBody mResizeBody;
	private MainPageStackItem mResizeStackItem;
	private MagDialogs mMagDialogs = new MagDialogs();
	private NewManager mManager;


	public MagPageViewContainer(Context context, Template model) {
		super(context);
		mManager = NewManager.getInstance();
		mContext = context;
		this.mModel = model;
		mEnv = Environment.getInstance();
		mPageStack = new MainPageStack(mEnv, mModel);
		mEnv.init(mPageStack);
		mEnv.group = mModel.m.group;
		Portal.getInstance().setUpdateListener(this);
		GaiaApp.module().getFacebook().addListener(this);
		MediaManager.getInstance().addMediaListener(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Each touch-down restarts the refresh timer so content is not refreshed while the user is
		// active.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			mManager.updateRefreshTimer();
		return super.onInterceptTouchEvent(ev);
	}

	public void onBackPressed() {
		// Back first closes the image viewer when one is open.
		if (resetImageViewer())
			return;
		if (BuildFlavor.SPORT_1.isCurrent()) {
			ViewWeb viewWeb = ContainerUtils.findWebView(mNormalPageContainer);
			if (viewWeb != null && viewWeb.isSport1Page()) {
				viewWeb.onBackPressed();
				viewWeb.getWeb().callJSFunctionImmediately("javascript:window.clickBackAndroid();");
				return;
			}
		}
		StackItem currentItem = mPageStack.getOpenedPage();
		// A page with its own deviceBack commands runs them in place of normal back handling.
		if (currentItem != null && currentItem.page.m.deviceBack != null) {
			handleCommandsSequence(currentItem.page.m.deviceBack, currentItem.article);
			return;
		}
		backPage();
	}

	public MagDialogs getMagDialogs() {
		return mMagDialogs;
	}
	
	private void createBackground() {
		// The background is loaded only once until removeBackground resets the flag.
		if (mIsBackgroundSet == false) {
			mIsBackgroundSet = true;
			
			setBackgroundColor(mModel.m.background);

			// The longer side is used for both dimensions so the same background covers either
			// orientation.
			int size = mEnv.width > mEnv.height ? mEnv.width : mEnv.height;
			
			if (mBGImageLoader != null) {
				mBGImageLoader.destroy();
			}
			
			if (mModel.m.picture != null) {
				ScreenPicture picture = new ScreenPicture(mModel.m.picture, size, size);
				mBGImageLoader = new ImageLoader(picture, 0, 0);
	
				mBGImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {
					@Override
					public void onUpdate(BitmapDrawable bitmapDrawable) {
						MagPageViewContainer.this.setBackground(bitmapDrawable);
					}
				});
				mBGImageLoader.inOriginalThread();
				mBGImageLoader.run();
			}
		}
	}
	
	private void removeBackground() {
		if (mBGImageLoader != null) {
			setBackground(null);
			mBGImageLoader.destroy();
			mBGImageLoader = null;
		}
		setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
		mIsBackgroundSet = false;
	}

	private ViewGroup getTopViewGroup() {
		// Order of preference: page dialog, then normal page container, then this view.
		if (mMagDialogs.pageDialog != null)
			return mMagDialogs.pageDialog;

		if (mNormalPageContainer != null)
			return mNormalPageContainer;

		return this;
	}

	private ViewGroup getContainer() {
		ViewGroup container = mInterstitialPageDialog != null ? mInterstitialPageDialog.getView() : null;
		return container == null ? this : container;
	}

	public void pause() {
		ContainerUtils.pause(this);
	}

	public void resume() {
		ContainerUtils.resume(this);
	}
	
	public boolean shouldStayAlive() {
		return isCartOpened() || MediaGlobal.isPlaying() 
				|| MediaManager.IS_PLAYING 
				|| Portal.getInstance().isUploadInProgress() 
				|| ContainerUtils.areActiveEditableUserFields(this);
	}

	public void resize() {
		LogSystem.d("resize");

		// Dialogs and interstitials are built for the old size, so they are cancelled before the
		// views are rebuilt.
		if (mCurrentDialog != null) {
			mCurrentDialog.cancel();
			mCurrentDialog = null;
		}

		if (mInterstitialPageDialog != null) {
			mInterstitialPageDialog.cancel(true);
			mInterstitialPageDialog = null;
		}
		mHandler.removeMessages(CLOSE_PAGE);
		
		// The dialog stack item is kept so recreateAll can reopen that dialog after the rebuild.
		MainPageStackItem dialogStackItem = closeDialogs(true);
		deletePrecreatedPages();
		cancelImageViewer();
		
		mEpubRect = null;

		// The video player page is resized in place rather than rebuilt, so playback is not
		// interrupted.
		if (isVideoPlayerPageOpened()) {
			mPageStack.getCurrentPage().group = mEnv.group;
			mPageStack.getCurrentPage().orientation = mEnv.orientation;

			mNormalPageContainer.resizeVideoPlayerPage();
		} else {
			ContainerUtils.delete(this);

			mNormalPageContainer = null;

			removeAllViews();

			MediaManager.getInstance().recreateMedia();

			// Rebuild priority: the epub book, then a pending page from mResizeBody, then the
			// whole stack.
			if (mEpubBook != null) {
				updateBook(false);
			} else if (mResizeBody != null && mResizeStackItem != null) {
				openPageNormal(mResizeBody, mResizeStackItem);
			} else {
				recreateAll(dialogStackItem, null);
			}
		}

		// The pending page is used for one resize only.
		mResizeBody = null;
		mResizeStackItem = null;
	}

	public void destroy() {
		if (mCurrentDialog != null) {
			mCurrentDialog.cancel();
			mCurrentDialog = null;
		}

		if (mInterstitialPageDialog != null) {
			mInterstitialPageDialog.cancel(true);
			mInterstitialPageDialog = null;
		}
		
		closeDialogs(true);
		mHandler.removeMessages(CLOSE_PAGE);

		ExternalManagers.onApplicationClose();

		removeBackground();
		cancelImageViewer();
		deletePrecreatedPages();
		ContainerUtils.delete(this);
		setPageOpening(false);
		mIsImageViewerOpening = false;

		removeAllViews();
		
		Portal.getInstance().removeUpdateListener(this);
		GaiaApp.module().getFacebook().removeListener(this);
		MediaManager.getInstance().removeMediaListener(this);
		MediaManager.getInstance().stopMedia();
		MediaGlobal.destroyCurrentPlaylist();
	}

	public void setPageOpening(boolean opening) {
		mIsPageOpening = opening;
	}

	public void openFirstPage(int pageNumber, String pushCommand, boolean afterRefresh) {
		LogSystem.d("Open first page " + pushCommand);

		int pageId = mModel.findMagazinePageByNumber(pageNumber, mEnv.group, mEnv.orientation);
		OpenPageBody body = OpenPageBody.newBuilder(pageId).build();
		body.isFirstPage = true;
		body.pushCommand = pushCommand;
		body.afterRefresh = afterRefresh;

		// The old-version warning is shown only when the template names a minimum version and the
		// installed version is lower.
		boolean showOldVersion = mModel.m.warnVersion != null && DeviceUtils.sIntVersion < DeviceUtils.appVersion2Int(mModel.m.warnVersion);

		Interstitials.Interstitial interstitial = mModel.getInterstitials().onLaunch(pageId);

		// A notification article takes the place of the launch interstitial, so no ad or ad page
		// follows it.
		if (interstitial != null && interstitial.notificationArticle != null) {
			handleNotificationArticle(interstitial.notificationArticle);
			interstitial = null;
		}

		// pageId now holds the ad page to open after the first page, 0 meaning none; the magazine
		// page id is already captured in body.
		pageId = 0;
		// The ad delay applies only on the first launch; for example waitForAd = 3 gives 3000 ms,
		// and later calls give 0.
		int time = mIsFirstLaunch ? mModel.m.waitForAd * 1000 : 0;

		if (interstitial != null) {
			if (interstitial.adStyle != null)
				showInterstitial(interstitial.adStyle, time);
			else
				if (pushCommand == null && !showOldVersion && interstitial.pageId > 0) {
					pageId = interstitial.pageId;

					Page page = mModel.findPageById(pageId, mEnv.group, mEnv.orientation);

					if (page != null && page.isDialog())
						mManager.showAboveSplashScreen();
				}
		}

		String article = null;

		if (pushCommand != null) {
			CmdData cmdData = CmdData.create(pushCommand, null);
			if (cmdData != null && cmdData.plugIn != null && cmdData.plugIn instanceof GMPlugInCharltonLink)
				article = cmdData.article;
		}

		if (article == null)
			Sport1WebView.createSport1WebViewIfNeeded(this);

		final boolean showOldVersionDialog = showOldVersion;
		final int adPageIdFinal = pageId;

		body.listener = new CompleteListener() {
			@Override
			public void complete() {
				LogSystem.d("first page is shown");

				if (NewManager.OFFLINE_MODE)
					openMessageBox(AppMessage.DOWNLOAD_OFFLINE, null);
				// Only one follow-up runs after the first page: the push command, else the
				// old-version warning, else the ad page.
				if (pushCommand != null) {
					// The flag is set only around handleCommandUrl so that pages opened by the
					// push command are treated as first pages.
					mIsFirstCmdPage = true;
					handleCommandUrl(pushCommand, null);
					mIsFirstCmdPage = false;
				} else
					if (showOldVersionDialog)
						openMessageBox(AppMessage.VERSION_OLD, null);
					else
						if (adPageIdFinal > 0)
							openPage(OpenPageBody.newBuilder(adPageIdFinal).setInterstital().build());

				// Cleared only once the first page is shown, so a refresh before that still gets
				// the first-launch ad delay.
				mIsFirstLaunch = false;
			}
		};

		openPage(body);
	}

	public void openPage(int id, String article) {
		openPage(id, article, null);
	}

	public void openPage(int id, String article, CompleteListener listener) {
		OpenPageBody.Builder builder = OpenPageBody.newBuilder(id);

		if (article != null) {
			builder.updateArticle(article).updateCollection(null);
		}
 
		builder.setListener(listener);

		openPage(builder.build());
	}

	public void openConfirmMessageBox(AppMessage appMessage, String lastError, Runnable confirmRunnable) {
		// The runnable is kept only when a box was shown; with no message data it runs at once, so
		// the action is never lost.
		if (openMessageBox(appMessage, lastError))
			mConfirmRunnable = confirmRunnable;
		else
			if (confirmRunnable != null)
				confirmRunnable.run();
	}

	public boolean openMessageBox(AppMessage type, String lastError) {
		Data data = mModel.getDataByBaseId(type.msgId);
		// A message box opens only when its data exists and has tag 12; otherwise the caller gets
		// false.
		if (data != null && data.getTagValue(12) != null) {
			LogSystem.d("Open a message box " + type.msgId);
			if (lastError == null)
				FieldManager.getInstance().getField(FieldName.LAST_ERROR).clear();
			else
				FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, lastError);

			// Any open message box is cancelled first so only one is shown at a time.
			mMagDialogs.cancelMessageBox(true);
			openPage(OpenPageBody.newBuilder(getAppMessagePageId(type)).setMessageBox(type == AppMessage.PORTAL_START).updateArticle(data.id).build());
			return true;
		} 

		return false;
	}

	private int getAppMessagePageId(AppMessage type) {
		int id;
		
		// Type 2 uses the OK/Cancel page, type 0 the OK page, and any other type the flash page.
		if (type.type == 2) id = mModel.m.messageOkCancelPage;
		else if (type.type == 0) id = mModel.m.messageOkPage;
		else id = mModel.m.messageFlashPage;
		
		// Tag 16 can override the page by page number; when no page has that number, the number
		// itself is used as the page id.
		String pageNumber = mModel.getDataByBaseId(type.msgId).getTagValueEvenIfSecured(16);
		if (pageNumber != null) {
			int number = ParseUtils.parseInteger(pageNumber, -1);
			if (number != -1) {
				id = mModel.findPageByPageNumber(number, mEnv.group, mEnv.orientation);

				if (id == -1)
					id = number;
			}
		}

		return id;
	}

	public void openPage(OpenPageBody body) {
		// A request that arrives while a page or the image viewer is still opening is dropped, not
		// queued, so callers cannot rely on every openPage call taking effect.
		if (mIsPageOpening || mIsImageViewerOpening)
			return;

		// While the push command of the first page runs, every page it opens is marked as a first
		// page too.
		if (mIsFirstCmdPage)
			body.isFirstPage = true;

		if (BuildFlavor.AIR_DOCTOR.isCurrent()) {
			if (body.pageId == AirDrConstants.PAGE_CATEGORY && body.type == 0 && body.listener == null) {
				final AirDoctorManager am = (AirDoctorManager) ExternalManagers.get(10);
				if (am.hasLocation()) {
					body.listener = new CompleteListener() {
						@Override
						public void complete() {
							am.showTip("!AirDrMessages-29-1");
						}
					};
				}
			}
		}
		Page page = mModel.findPageById(body.pageId, mEnv.group, mEnv.orientation);

		if (page == null)
			return;

		// A pending delayed close is dropped so it cannot close the page being opened now.
		mHandler.removeMessages(CLOSE_PAGE);

		if (mInterstitialPageDialog != null) {
			mInterstitialPageDialog.cancel(true);
			mInterstitialPageDialog = null;
		}
		
			body.setPage(page);

			// Types above 2 open as pop pages, type 2 as a dialog or interstitial, and types 0 and
			// 1 as normal pages.
			if (page.m.type > 2)
				mNormalPageContainer.openPopPage(body);
			else if (page.m.type == 2) {
				if (body.isInterstitial) {
					mInterstitialPageDialog = new InterstitialPageDialog();
					mInterstitialPageDialog.load(body);
				} else
					if (mNormalPageContainer != null) {
						if (body.messageBox) {
							page.b.isMessageBox = true;
						} else
							if (body.type != 2) {
								GMPlugIn plugIn = ExternalManagers.getPlugIn(GMPlugInRandomArticles.class);
								if (plugIn != null)
									((GMPlugInRandomArticles) plugIn).clearCache(page.m.id);
							}

						openPageDialog(body);
					}
			} else {
				((ExternalCollectionsManager) ExternalManagers.get(3)).cancelDownloading();

				if (body.type != 2) {
					FieldManager.getInstance().clearOnPageOpen();

					GMPlugIn plugIn = ExternalManagers.getPlugIn(GMPlugInRandomArticles.class);
					if (plugIn != null) // Random articles are shown once on each magazine page opening
						((GMPlugInRandomArticles) plugIn).clearCache();
				}

				// Dialogs stay open only when the request asks for it; any other normal page
				// closes them.
				if (!body.stayDialog)
					closeDialogs(false);

				if (page.m.type == 0) {
					if (body.baseCollection == null)
						body.baseCollection = page.m.defCollection;
	
					// For a page that duplicates on scroll, the article falls back to the page
					// default, then to the first article of the default collection.
					if (page.m.duplicateOnScroll) {
						if (body.baseArticle == null)
							body.baseArticle = page.m.defArticleId;
	
						if (body.baseArticle == null && page.m.defCollection != null)
							body.baseArticle = mModel.getFirstArticleOfCollection(page.m.defCollection);
					}
				}

				openPageNormal(body, null);
		}
	}

	public void closeClickedPage() {
		closePageById(mEnv.clickedPageId);
	}
	
	private boolean closePageById(int pageId) {
		if (mInterstitialPageDialog != null && mInterstitialPageDialog.isShow() && mInterstitialPageDialog.getPageId() == pageId) {
			mInterstitialPageDialog.cancel(false);
			mInterstitialPageDialog = null;

			return true;
		}

		if (mMagDialogs.closeById(pageId))
			return true;

		// The root page is never closed, but the request still counts as handled.
		if (pageId == mPageStack.getRootPageId())
			return true;

		// Closing the current page goes back to the previous page in the stack.
		if (pageId == mPageStack.getCurrentPageId()) {
			backFloatingPage(null);
			return true;
		}

		return mNormalPageContainer.closePopPageById(pageId, true);
	}
	
	private void closePageByType(int type) {
		switch (type) {
			case 1:
				openPage(OpenPageBody.newBuilder(mPageStack.getRootPageId())
						.updateArticle(mPageStack.getRootPage().article)
						.updateCollection(mPageStack.getRootPage().collection).build());
				break;
			case 2:
				closeDialogs(false);
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				mNormalPageContainer.closePopPageByType(type, true);
				break;
			default:
				break;
		}
	}
	
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case CLOSE_PAGE:
					backPage();
				break;
			case AUTO_HIDE_PANEL:
				// While the seek bar is sliding the hide is put off by another timeout, e.g. 3000
				// ms again, and it retries until sliding stops.
				if (ProgressView.sIsSeekBarSliding)
					mHandler.sendMessageDelayed(mHandler.obtainMessage(AUTO_HIDE_PANEL, msg.obj), AUTO_HIDE_PANEL_TIMEOUT);
				else
					((Runnable) msg.obj).run();
				break;
			default:
				return false;
			}

			return true;
		}
	});

	/**
	 * Back closes the topmost layer first: interstitial, dialogs, covering pop pages, underlying
	 * pop pages, then the floating page.
	 */
	public void backPage() {		
		if (mInterstitialPageDialog != null && mInterstitialPageDialog.isShow()) {
			mInterstitialPageDialog.cancel(false);
			mInterstitialPageDialog = null;

			return;
		}

		if (mMagDialogs.backPage())
			return;
		
		if (mNormalPageContainer != null && mNormalPageContainer.hideCoverPopPages(true))
			return;
		
		if (mNormalPageContainer != null && mNormalPageContainer.hideUnderPopPages())
			return;
		
		if (backFloatingPage(null))
			return;

		// On the root page, back goes to magazine page 1 first, unless page 1 is already shown or
		// the template is an error template.
		if (mPageStack.isRootPageOpened() && mPageStack.getCurrentPage() != null && mPageStack.getCurrentPage().page.m.number != 1 && !mModel.isErrorTemplate) {
			openPage(OpenPageBody.newBuilder(mModel.findMagazinePageByNumber(1, mEnv.group, mEnv.orientation)).build());
			return;
		}

		// With active appointments the app exits with no confirmation box.
		if (BuildFlavor.AIR_DOCTOR.isCurrent() && ((AirDoctorManager) ExternalManagers.get(10)).getActiveAppointmentsCount() > 0) {
			mManager.getContext().exitApp();
		} else {
			openConfirmMessageBox(AppMessage.EXIT_APP, null, new Runnable() {
				@Override
				public void run() {
					mManager.getContext().exitApp();
				}
			});
		}
	}

	public boolean backFloatingPage(CompleteListener listener) {
		// -1 means there is no previous page to return to.
		int id = mPageStack.getPenultPageId();
		if (id != -1) {
			openPage(OpenPageBody.newBuilder(id).setType(1).setListener(listener).build());
			return true;
		}

		return false;
	}

	public void recreateAll(CompleteListener listener) {
		MainPageStackItem dialogStackItem = closeDialogs(true);

		// The opening flags are cleared so openPage calls made during the rebuild are not dropped.
		setPageOpening(false);
		mIsImageViewerOpening = false;

		recreateAll(dialogStackItem, listener);
	}

}
