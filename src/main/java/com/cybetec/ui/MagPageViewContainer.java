package com.cybetec.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.cybetec.BuildFlavor;
import com.cybetec.Config;
import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.billing.Billing;
import com.cybetec.calc.CalcPage;
import com.cybetec.calc.SiblingPages;
import com.cybetec.calc.node.PageUITree;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeAddToCart;
import com.cybetec.calc.node.touch.TouchNodeBuyRemote;
import com.cybetec.calc.node.touch.TouchNodeCheckBox;
import com.cybetec.calc.node.touch.TouchNodeCheckout;
import com.cybetec.calc.node.touch.TouchNodeComboBox;
import com.cybetec.calc.node.touch.TouchNodeCommand;
import com.cybetec.calc.node.touch.TouchNodeDragPage;
import com.cybetec.calc.node.touch.TouchNodeEdition;
import com.cybetec.calc.node.touch.TouchNodeEpub;
import com.cybetec.calc.node.touch.TouchNodeHyperlink;
import com.cybetec.calc.node.touch.TouchNodeImage;
import com.cybetec.calc.node.touch.TouchNodeMediaPlay;
import com.cybetec.calc.node.touch.TouchNodeOpenClose;
import com.cybetec.calc.node.touch.TouchNodeOpenPage;
import com.cybetec.calc.node.touch.TouchNodePageGroup;
import com.cybetec.calc.node.touch.TouchNodePick;
import com.cybetec.calc.node.touch.TouchNodePlayVideo;
import com.cybetec.calc.node.touch.TouchNodePlugin;
import com.cybetec.calc.node.touch.TouchNodeRadioButton;
import com.cybetec.calc.node.touch.TouchNodeReplaceArticle;
import com.cybetec.calc.node.touch.TouchNodeScrollPage;
import com.cybetec.calc.node.touch.TouchNodeScrollPanel;
import com.cybetec.calc.node.touch.TouchNodeScrollPanelDirection;
import com.cybetec.calc.node.touch.TouchNodeScrollPanelNumber;
import com.cybetec.calc.node.touch.TouchNodeSearch;
import com.cybetec.calc.node.touch.TouchNodeSelectPageComboBox;
import com.cybetec.calc.node.touch.TouchNodeShare;
import com.cybetec.calc.node.touch.TouchNodeZoomPanel;
import com.cybetec.cart.Cart;
import com.cybetec.epub.EpubBook;
import com.cybetec.epub.EpubUrl;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldPickerType;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldCommonMulti;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.field.type.combo.FieldComboItem;
import com.cybetec.field.type.combo.ICombo;
import com.cybetec.media.MediaGlobal;
import com.cybetec.model.AppMessage;
import com.cybetec.model.CmdData;
import com.cybetec.model.FileUrl;
import com.cybetec.model.LoadPicture;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.FavoriteItem;
import com.cybetec.model.data.Picture;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.AdStyle;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.Interstitials;
import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.ArticleBuild;
import com.cybetec.model.template.article.ArticleModel;
import com.cybetec.model.template.page.Page;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.module.application.Preferences;
import com.cybetec.network.download.ImagesDownloader;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInAirDoctorSearch;
import com.cybetec.plugin.GMPlugInCharltonLink;
import com.cybetec.plugin.GMPlugInRandomArticles;
import com.cybetec.services.FacebookManager;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.media.MediaListener;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.services.push.PushWooshManager;
import com.cybetec.services.search.ServerSearch;
import com.cybetec.share.ShareTask;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.container.SimplePanelContainerView;
import com.cybetec.ui.container.scroll.ScrollContainerView;
import com.cybetec.ui.container.view.MyWebView;
import com.cybetec.ui.container.view.Sport1WebView;
import com.cybetec.ui.container.view.ViewWeb;
import com.cybetec.ui.dialog.BirthdayPickerDialog;
import com.cybetec.ui.dialog.ComboBoxDialog;
import com.cybetec.ui.dialog.ExpirationPickerDialog;
import com.cybetec.ui.dialog.ImageViewer;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.ui.view.ProgressView;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.NotificationUtils;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.Utils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.device.LocationUtils;
import com.cybetec.util.image.BitmapLoader;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.thread.BackgroundThread;
import com.cybetec.util.uri.UrlLink;
import com.facebook.Profile;
import com.google.android.gms.location.places.Place;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Root view hosting the magazine pages, their dialogs and the template background.
 * Hosts the magazine page views and turns touch-node events into actions: page and panel opening,
 * links, commerce, portal and media commands. It listens for portal updates, Facebook state and
 * media playback.
 * Holds the current normal page, the dialogs, and precreated neighbour pages that can be dragged
 * into view.
 */
public class MagPageViewContainer extends FrameLayout implements Portal.UpdateListener, FacebookManager.FacebookListener, MediaListener {

	/**
	 * Handler message that runs backPage. It is posted with a page's timeout in seconds times
	 * 1000, e.g. a timeout of 4 closes the page after 4000 ms. Code further down posts and removes
	 * it with the literal 5, which is this same value.
	 */
	private static final int CLOSE_PAGE = 5;
	/**
	 * Handler message whose obj is the Runnable that hides a panel again. The panel handling
	 * further down sends and removes it with the literal 6, which is this same value.
	 */
	private static final int AUTO_HIDE_PANEL = 6;
	/**
	 * Wait in milliseconds before an AUTO_HIDE_PANEL message is tried again when ProgressView
	 * reports that its seek bar is still sliding.
	 */
	private static final int AUTO_HIDE_PANEL_TIMEOUT = 3000;

	/**
	 * Template model behind every page lookup, data lookup, search, favourites list and
	 * interstitial count in this class; it is assigned only in the constructor.
	 */
	private Template mModel;
	private Context mContext;
	/**
	 * Shared Environment singleton. Handlers write the touch point, clicked page and animation
	 * speed into it before opening a page, and page builds read group, orientation and screen size
	 * from it.
	 */
	private Environment mEnv;
	/**
	 * Neighbour pages built ahead of time for the siblings of the current page. A paging open or a
	 * page drag reuses a matching entry instead of building again; updatePrecreatePages rebuilds
	 * the list and deletePrecreatedPages empties it.
	 */
	private List<PrecreatedPage> mPrecreatedPages = new ArrayList<PrecreatedPage>();

	/**
	 * Stack of opened normal pages plus the dialog entry. Its current item supplies the default
	 * article and collection for links, shares, uploads and tracking, so it must hold an item
	 * before those run.
	 */
	private MainPageStack mPageStack;
	/**
	 * Pick node waiting for a result from the camera, gallery, place picker or date picker. It is
	 * set in handlePickNode and cleared by setPhotoVideo, setPlace or the picker dialogs once they
	 * write the field and report the click.
	 */
	private TouchNodePick mPickedNode;
	/**
	 * Container of the normal page on screen. It stays null until the first page finishes its open
	 * animation and becomes null again during resize; many handlers below dereference it directly.
	 */
	private NormalPageContainer mNormalPageContainer;
	/**
	 * E-book in use. It is set only after the book's first page has loaded; while it is non-null,
	 * resize, fonts, zoom and search go through the book.
	 */
	private EpubBook mEpubBook;
	/**
	 * Screen area for e-book text, read from the build of the book's template page. resize sets it
	 * to null so the next load measures it again at the new size.
	 */
	private Rect mEpubRect;
	/**
	 * True while the user drags the e-book seek bar; book updates arriving meanwhile set
	 * mNeedRefreshAfterEpubSeekBar instead of rebuilding the page.
	 */
	private boolean mEpubSeekBarTracking;
	/**
	 * Set when a book update arrived during seek bar tracking; onEpubSeekBarStopTracking then runs
	 * one rebuild and clears it.
	 */
	private boolean mNeedRefreshAfterEpubSeekBar;
	/**
	 * Page drag in progress between the current page and a precreated neighbour. While non-null it
	 * takes every onDrag and onDragEnd call and a second page drag is refused; it becomes null
	 * again when the drag finishes or a page opens.
	 */
	private PageScroller mPageScroller;
	/**
	 * Interstitial page shown in its own full-screen Dialog. Any new openPage, resize or destroy
	 * cancels it; getContainer searches its view while it is shown.
	 */
	private InterstitialPageDialog mInterstitialPageDialog;
	
	/**
	 * View that produced the last handled tap; checkFields walks up from it to find a flipper when
	 * a start level is given.
	 */
	private View mCurrentClickedView;
	/**
	 * Page that produced the last tap. It is the fallback fromPage for later nodes that carry
	 * none, and onPageArrived clears it so a new page starts without one.
	 */
	private Page mCurrentClickedPage;
	/**
	 * Page container of the last tap; field checks and uploads look only at the fields inside it.
	 */
	private ViewGroup mCurrentClickedPageContainer;
	/**
	 * Flipper panel that accepted the current drag. It is set when the flipper's onDragStart
	 * returns 0 or more and cleared in onDragEnd.
	 */
	private FlipperContainerView mDraggedFlipper;

	/**
	 * Plain Android dialog (date picker, expiration picker or combo box) shown through
	 * showAppDialog. Its cancel listener clears the field, and resize and destroy cancel it.
	 */
	private Dialog mCurrentDialog;

	/**
	 * Action waiting for the CONFIRM command after openConfirmMessageBox showed a message box;
	 * CONFIRM takes it, sets the field to null and then runs it, so it fires at most once.
	 */
	private Runnable mConfirmRunnable;
	/**
	 * Loader for the template background picture; removeBackground destroys it and
	 * createBackground replaces it.
	 */
	private ImageLoader mBGImageLoader;
	/**
	 * Makes createBackground do its work once; it runs on every normal page open but only the
	 * first after removeBackground sets the background.
	 */
	private boolean mIsBackgroundSet;
	/**
	 * Number of page and dialog builds in flight. Each completion decrements it and only the
	 * completion that brings it to 0 shows its result, so after quick repeated taps only the last
	 * requested page appears.
	 */
	private int mCreateCounter = 0;
	/**
	 * True only while the launch push command runs in openFirstPage, so any page that command
	 * opens is marked as a first page.
	 */
	private boolean mIsFirstCmdPage;

	/**
	 * Set from the start of a page's open animation until it ends, and from a dialog's build until
	 * its open animation ends; openPage ignores requests while it is set.
	 */
	private boolean mIsPageOpening;
	/**
	 * Set while images for the viewer download and decode. openPage ignores requests meanwhile,
	 * and back press or cancelImageViewer can clear it to drop the load.
	 */
	private boolean mIsImageViewerOpening;
	/**
	 * True until the first page has opened; only then is the launch ad passed the waitForAd value.
	 */
	private boolean mIsFirstLaunch = true;
	private ImageViewer mImageViewer;
	/**
	 * Page request parked because its orientation lock needs a rotation; resize opens it with the
	 * saved stack item once the new size is known, then clears both fields.
	 */
	private OpenPageBody mResizeBody;
	private MainPageStackItem mResizeStackItem;
	/**
	 * Page dialog and message box holder; see MagDialogs.
	 */
	private MagDialogs mMagDialogs = new MagDialogs();
	/**
	 * Shared manager that shows waiting dialogs, loads pictures, tracks analytics and reaches the
	 * activity.
	 */
	private NewManager mManager;


	/**
	 * Builds the page stack on the shared Environment and starts in the template's default page
	 * group. The three listener registrations at the end are undone only by destroy, so a view
	 * that is discarded without destroy stays registered.
	 */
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

	/**
	 * Each touch down restarts the manager's refresh timer. The event is still passed to the
	 * superclass unchanged, so children receive their touches as usual.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			mManager.updateRefreshTimer();
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Back is offered to a loading image viewer first, then, in the SPORT_1 flavour, to a web page
	 * that handles its own back through JavaScript, then to the opened page's deviceBack command
	 * sequence, and only after that to backPage.
	 */
	public void onBackPressed() {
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
		// A page that defines deviceBack replaces the whole default back behaviour with its
		// semicolon-separated commands, run against the page's article.
		StackItem currentItem = mPageStack.getOpenedPage();
		if (currentItem != null && currentItem.page.m.deviceBack != null) {
			handleCommandsSequence(currentItem.page.m.deviceBack, currentItem.article);
			return;
		}
		backPage();
	}

	public MagDialogs getMagDialogs() {
		return mMagDialogs;
	}
	
	/**
	 * Sets the template background colour and, when a picture is defined, loads it as a square
	 * whose side is the larger screen side, e.g. a 1080×1920 screen gives a 1920×1920 picture that
	 * covers the screen in both orientations. It is called on every normal page open, but
	 * mIsBackgroundSet lets it work only once until removeBackground.
	 */
	private void createBackground() {
		if (mIsBackgroundSet == false) {
			mIsBackgroundSet = true;
			
			setBackgroundColor(mModel.m.background);

			int size = mEnv.width > mEnv.height ? mEnv.width : mEnv.height;
			
			// An earlier loader is destroyed before the new one is created, so two loaders do not
			// set the background.
			if (mBGImageLoader != null) {
				mBGImageLoader.destroy();
			}
			
			if (mModel.m.picture != null) {
				ScreenPicture picture = new ScreenPicture(mModel.m.picture, size, size);
				mBGImageLoader = new ImageLoader(picture, 0, 0);
	
				mBGImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {
					@Override
					public void onUpdate(BitmapDrawable bitmapDrawable) {
						// The loaded drawable replaces the plain background colour set above.
						MagPageViewContainer.this.setBackground(bitmapDrawable);
					}
				});
				mBGImageLoader.inOriginalThread();
				mBGImageLoader.run();
			}
		}
	}
	
	/**
	 * Drops the background picture and its loader, makes the background transparent and clears
	 * mIsBackgroundSet, so the next opened page sets the template background again.
	 */
	private void removeBackground() {
		if (mBGImageLoader != null) {
			setBackground(null);
			mBGImageLoader.destroy();
			mBGImageLoader = null;
		}
		setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
		mIsBackgroundSet = false;
	}

	/**
	 * Top-most page container: the page dialog when one is open, else the normal page, else this
	 * view.
	 */
	private ViewGroup getTopViewGroup() {
		if (mMagDialogs.pageDialog != null)
			return mMagDialogs.pageDialog;

		if (mNormalPageContainer != null)
			return mNormalPageContainer;

		return this;
	}

	/**
	 * Container in which panels, flippers, check boxes and fields are searched: the interstitial's
	 * view while it is shown, otherwise this whole view. getView returns null when the
	 * interstitial is not shown, which falls back to this.
	 */
	private ViewGroup getContainer() {
		ViewGroup container = mInterstitialPageDialog != null ? mInterstitialPageDialog.getView() : null;
		return container == null ? this : container;
	}

	/**
	 * Passes pause down to the page containers through ContainerUtils.
	 */
	public void pause() {
		ContainerUtils.pause(this);
	}

	/**
	 * Passes resume down to the page containers through ContainerUtils.
	 */
	public void resume() {
		ContainerUtils.resume(this);
	}
	
	/**
	 * True while something needs the app to keep running: a displayed shipment method field (an
	 * opened cart), playing media, a portal upload, or active editable user fields.
	 */
	public boolean shouldStayAlive() {
		return isCartOpened() || MediaGlobal.isPlaying() 
				|| MediaManager.IS_PLAYING 
				|| Portal.getInstance().isUploadInProgress() 
				|| ContainerUtils.areActiveEditableUserFields(this);
	}

	/**
	 * Rebuilds the view after a size or orientation change. App dialogs, the interstitial, a
	 * pending timeout close, the page dialogs, precreated pages and the image viewer are dropped
	 * first. A video player page is only resized in place; otherwise every container is deleted
	 * and the page is rebuilt as the e-book, as the parked orientation-lock request, or through
	 * recreateAll, which also reopens the dialog that was open.
	 */
	public void resize() {
		LogSystem.d("resize");

		if (mCurrentDialog != null) {
			mCurrentDialog.cancel();
			mCurrentDialog = null;
		}

		if (mInterstitialPageDialog != null) {
			mInterstitialPageDialog.cancel(true);
			mInterstitialPageDialog = null;
		}
		mHandler.removeMessages(CLOSE_PAGE);
		
		// closeDialogs returns the page dialog's stack item, which recreateAll uses to reopen that
		// dialog after the page is rebuilt.
		MainPageStackItem dialogStackItem = closeDialogs(true);
		deletePrecreatedPages();
		cancelImageViewer();
		
		// The e-book text area depends on the screen size, so the next book load measures it
		// again.
		mEpubRect = null;

		if (isVideoPlayerPageOpened()) {
			// The video page's stack item takes the new group and orientation so later lookups for
			// it match the rotated screen.
			mPageStack.getCurrentPage().group = mEnv.group;
			mPageStack.getCurrentPage().orientation = mEnv.orientation;

			mNormalPageContainer.resizeVideoPlayerPage();
		} else {
			// Every container is deleted before removeAllViews, then the current normal page
			// reference is dropped so nothing points at a removed view.
			ContainerUtils.delete(this);

			mNormalPageContainer = null;

			removeAllViews();

			// Media is recreated after the old views are removed.
			MediaManager.getInstance().recreateMedia();

			// An open book is reloaded at the new size, keeping no dialogs; a parked rotation
			// request is opened next; otherwise the stack's current page is rebuilt.
			if (mEpubBook != null) {
				updateBook(false);
			} else if (mResizeBody != null && mResizeStackItem != null) {
				openPageNormal(mResizeBody, mResizeStackItem);
			} else {
				recreateAll(dialogStackItem, null);
			}
		}

		// The parked request is consumed once, whichever branch ran.
		mResizeBody = null;
		mResizeStackItem = null;
	}

	/**
	 * Final teardown: cancels dialogs and the interstitial, drops the pending timeout close, tells
	 * the external managers the application closes, removes the background, image viewer,
	 * precreated pages and containers, clears both opening flags, and removes the listeners
	 * registered in the constructor before stopping media and the current playlist.
	 */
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

	/**
	 * Set while a page transition runs; openPage drops every request until it is false again.
	 */
	public void setPageOpening(boolean opening) {
		mIsPageOpening = opening;
	}

	/**
	 * Opens the magazine page with this number as the first page of a session. Once it is shown,
	 * one follow-up runs: the offline message when in offline mode, then either the push command,
	 * or the old-version warning, or an interstitial page chosen for launch, in that order of
	 * priority.
	 */
	public void openFirstPage(int pageNumber, String pushCommand, boolean afterRefresh) {
		LogSystem.d("Open first page " + pushCommand);

		// The page number is mapped to an id for the current group and orientation.
		int pageId = mModel.findMagazinePageByNumber(pageNumber, mEnv.group, mEnv.orientation);
		OpenPageBody body = OpenPageBody.newBuilder(pageId).build();
		body.isFirstPage = true;
		body.pushCommand = pushCommand;
		body.afterRefresh = afterRefresh;

		// The warning applies when the template names a warnVersion and the running app's version,
		// converted to an int the same way, is lower.
		boolean showOldVersion = mModel.m.warnVersion != null && DeviceUtils.sIntVersion < DeviceUtils.appVersion2Int(mModel.m.warnVersion);

		// Interstitial chosen for launch on this page; a notification article is scheduled as a
		// device notification and no interstitial is shown for it.
		Interstitials.Interstitial interstitial = mModel.getInterstitials().onLaunch(pageId);

		if (interstitial != null && interstitial.notificationArticle != null) {
			handleNotificationArticle(interstitial.notificationArticle);
			interstitial = null;
		}

		// pageId is reused from here on to hold the interstitial page to open after the first
		// page; 0 means none.
		pageId = 0;
		// Value passed to showInterstitial: waitForAd times 1000 on the first launch, e.g. 3 gives
		// 3000, and 0 for later calls such as an open after refresh.
		int time = mIsFirstLaunch ? mModel.m.waitForAd * 1000 : 0;

		// An ad interstitial is shown at once. An interstitial page is queued only when there is
		// no push command and no old-version warning, because those take the follow-up slot after
		// the first page.
		if (interstitial != null) {
			if (interstitial.adStyle != null)
				showInterstitial(interstitial.adStyle, time);
			else
				if (pushCommand == null && !showOldVersion && interstitial.pageId > 0) {
					pageId = interstitial.pageId;

					Page page = mModel.findPageById(pageId, mEnv.group, mEnv.orientation);

					// A dialog interstitial asks the manager to keep it above the splash screen.
					if (page != null && page.isDialog())
						mManager.showAboveSplashScreen();
				}
		}

		String article = null;

		// A push command whose plug-in is GMPlugInCharltonLink carries its own article; only when
		// no such article is found is the flavour's web view created ahead of the first page.
		if (pushCommand != null) {
			CmdData cmdData = CmdData.create(pushCommand, null);
			if (cmdData != null && cmdData.plugIn != null && cmdData.plugIn instanceof GMPlugInCharltonLink)
				article = cmdData.article;
		}

		if (article == null)
			Sport1WebView.createSport1WebViewIfNeeded(this);

		final boolean showOldVersionDialog = showOldVersion;
		final int adPageIdFinal = pageId;

		// Runs after the first page's open animation. mIsFirstCmdPage makes pages opened by the
		// push command count as first pages, so launch interstitials and onApplicationOpen treat
		// them as the launch page.
		body.listener = new CompleteListener() {
			@Override
			public void complete() {
				LogSystem.d("first page is shown");

				if (NewManager.OFFLINE_MODE)
					openMessageBox(AppMessage.DOWNLOAD_OFFLINE, null);
				if (pushCommand != null) {
					mIsFirstCmdPage = true;
					handleCommandUrl(pushCommand, null);
					mIsFirstCmdPage = false;
				} else
					if (showOldVersionDialog)
						openMessageBox(AppMessage.VERSION_OLD, null);
					else
						if (adPageIdFinal > 0)
							openPage(OpenPageBody.newBuilder(adPageIdFinal).setInterstital().build());

				// Cleared after the follow-up, so only the very first open passes the waitForAd
				// value.
				mIsFirstLaunch = false;
			}
		};

		openPage(body);
	}

	/**
	 * Opens a page by id with an optional article and no completion listener.
	 */
	public void openPage(int id, String article) {
		openPage(id, article, null);
	}

	/**
	 * A non-null article replaces the base article and clears the collection, so a type-0 page
	 * then falls back to its default collection in openPage.
	 */
	public void openPage(int id, String article, CompleteListener listener) {
		OpenPageBody.Builder builder = OpenPageBody.newBuilder(id);

		if (article != null) {
			builder.updateArticle(article).updateCollection(null);
		}
 
		builder.setListener(listener);

		openPage(builder.build());
	}

	/**
	 * Shows the message box and stores confirmRunnable for the CONFIRM command. When the template
	 * defines no such message, the action runs at once, so only the confirmation is skipped, never
	 * the action itself.
	 */
	public void openConfirmMessageBox(AppMessage appMessage, String lastError, Runnable confirmRunnable) {
		if (openMessageBox(appMessage, lastError))
			mConfirmRunnable = confirmRunnable;
		else
			if (confirmRunnable != null)
				confirmRunnable.run();
	}

	/**
	 * Opens the template's page for an AppMessage when its data article exists and its tag 12 has
	 * a value, and returns true; otherwise it returns false so callers such as
	 * openConfirmMessageBox can fall back.
	 */
	public boolean openMessageBox(AppMessage type, String lastError) {
		Data data = mModel.getDataByBaseId(type.msgId);
		if (data != null && data.getTagValue(12) != null) {
			LogSystem.d("Open a message box " + type.msgId);
			// The LAST_ERROR field carries lastError into the message text and is cleared when
			// there is none, so an older error does not appear in a new message.
			if (lastError == null)
				FieldManager.getInstance().getField(FieldName.LAST_ERROR).clear();
			else
				FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, lastError);

			// A shown message box is closed before the new one opens.
			mMagDialogs.cancelMessageBox(true);
			// setMessageBox is passed true only for PORTAL_START, and the message's data id
			// becomes the page's article.
			openPage(OpenPageBody.newBuilder(getAppMessagePageId(type)).setMessageBox(type == AppMessage.PORTAL_START).updateArticle(data.id).build());
			return true;
		} 

		return false;
	}

	/**
	 * Picks the page for a message from its type: 2 gives the OK/Cancel page, 0 the OK page, any
	 * other type the flash page. When the message data's tag 16 holds a number, that number is
	 * looked up as a magazine page number instead, and if no page has that number it is used
	 * directly as a page id; e.g. tag 16 "7" with no page numbered 7 gives id 7, and an unparsable
	 * value keeps the type's page.
	 */
	private int getAppMessagePageId(AppMessage type) {
		int id;
		
		if (type.type == 2) id = mModel.m.messageOkCancelPage;
		else if (type.type == 0) id = mModel.m.messageOkPage;
		else id = mModel.m.messageFlashPage;
		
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

	/**
	 * Central entry for opening any page. Requests are dropped while a transition or an image
	 * viewer load runs, or when the id has no page in the current group and orientation. A pending
	 * timeout close and an interstitial are cancelled first; then pages of type above 2 open as
	 * pop pages, type 2 as an interstitial or a dialog, and any other type as the new normal page.
	 */
	public void openPage(OpenPageBody body) {
		if (mIsPageOpening || mIsImageViewerOpening)
			return;

		// A page opened by the launch push command counts as a first page.
		if (mIsFirstCmdPage)
			body.isFirstPage = true;

		// In the AIR_DOCTOR flavour a plain open of the category page, with no listener of its
		// own, shows a tip after opening when the manager has a location.
		if (BuildFlavor.AIR_DOCTOR.isCurrent()) {
			if (body.pageId == AirDrConstants.PAGE_CATEGORY && body.type == OpenPageBody.OPEN && body.listener == null) {
				final AirDoctorManager am = (AirDoctorManager) ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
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

		mHandler.removeMessages(CLOSE_PAGE);

		if (mInterstitialPageDialog != null) {
			mInterstitialPageDialog.cancel(true);
			mInterstitialPageDialog = null;
		}
		
			// The resolved page is stored on the request for all later stages.
			body.setPage(page);

			// Pop pages open inside the current normal page container.
			if (page.m.type > 2)
				mNormalPageContainer.openPopPage(body);
			else if (page.m.type == 2) {
				// Interstitial requests get their own dialog; a later openPage, back, or drag end
				// cancels it.
				if (body.isInterstitial) {
					mInterstitialPageDialog = new InterstitialPageDialog();
					mInterstitialPageDialog.load(body);
				} else
					if (mNormalPageContainer != null) {
						if (body.messageBox) {
							page.b.isMessageBox = true;
						} else
							if (body.type != OpenPageBody.RECREATE) {
								GMPlugIn plugIn = ExternalManagers.getPlugIn(GMPlugInRandomArticles.class);
								if (plugIn != null)
									((GMPlugInRandomArticles) plugIn).clearCache(page.m.id);
							}

						openPageDialog(body);
					}
			} else {
				((ExternalCollectionsManager) ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS)).cancelDownloading();

				// On OPEN and CLOSE, but not RECREATE, fields marked for clearing are reset and
				// every random-article cache is dropped.
				if (body.type != OpenPageBody.RECREATE) {
					FieldManager.getInstance().clearOnPageOpen();

					GMPlugIn plugIn = ExternalManagers.getPlugIn(GMPlugInRandomArticles.class);
					if (plugIn != null) // Random articles are shown once on each magazine page opening
						((GMPlugInRandomArticles) plugIn).clearCache();
				}

				// stayDialog keeps an open dialog above the new page, as when an e-book settings
				// change reopens the book page under its dialog.
				if (!body.stayDialog)
					closeDialogs(false);

				// Type-0 pages fill in defaults: the collection from defCollection, and for
				// duplicateOnScroll pages the article from defArticleId or, failing that, the
				// first article of the default collection.
				if (page.m.type == 0) {
					if (body.baseCollection == null)
						body.baseCollection = page.m.defCollection;
	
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

	/**
	 * Closes the page recorded as clicked by the last tap.
	 */
	public void closeClickedPage() {
		closePageById(mEnv.clickedPageId);
	}
	
	/**
	 * Closes the page with this id wherever it is shown: the interstitial, the dialogs, the
	 * current floating page (by going back one entry) or a pop page. Returns true when handled.
	 * The root page is not closed but reports true, and MagDialogs.closeById reports true whenever
	 * any dialog exists, even one with another id, which ends the search there.
	 */
	private boolean closePageById(int pageId) {
		if (mInterstitialPageDialog != null && mInterstitialPageDialog.isShow() && mInterstitialPageDialog.getPageId() == pageId) {
			mInterstitialPageDialog.cancel(false);
			mInterstitialPageDialog = null;

			return true;
		}

		if (mMagDialogs.closeById(pageId))
			return true;

		if (pageId == mPageStack.getRootPageId())
			return true;

		// A non-root current page is closed by returning to the previous stack entry.
		if (pageId == mPageStack.getCurrentPageId()) {
			backFloatingPage(null);
			return true;
		}

		return mNormalPageContainer.closePopPageById(pageId, true);
	}
	
	/**
	 * 1 reopens the root page with its article and collection, 2 closes the dialogs, 3 to 6 close
	 * pop pages of that type with animation; other values do nothing.
	 */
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
	
	/**
	 * Handler on the constructing thread's Looper for delayed messages. CLOSE_PAGE runs backPage;
	 * AUTO_HIDE_PANEL runs the Runnable in obj, or repeats the wait of AUTO_HIDE_PANEL_TIMEOUT ms
	 * while the progress seek bar is sliding, so the panel does not hide in the middle of a slide.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case CLOSE_PAGE:
					backPage();
				break;
			case AUTO_HIDE_PANEL:
				if (ProgressView.sIsSeekBarSliding)
					mHandler.sendMessageDelayed(mHandler.obtainMessage(AUTO_HIDE_PANEL, msg.obj), AUTO_HIDE_PANEL_TIMEOUT);
				else
					((Runnable) msg.obj).run();
				break;
			default:
				// Unknown messages return false so the Handler can process them further.
				return false;
			}

			return true;
		}
	});

	/**
	 * Back navigation, trying in order: a shown interstitial, the message box or page dialog,
	 * cover pop pages, under pop pages, the previous stack page, page number 1 when the root page
	 * is another page, and finally leaving the app. Leaving asks for confirmation through
	 * EXIT_APP, except in the AIR_DOCTOR flavour with active appointments, which exits at once.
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

		// From a root page other than number 1, back goes to page 1 first, e.g. root page 5 goes
		// to page 1 and the next back asks to exit; error templates skip this step.
		if (mPageStack.isRootPageOpened() && mPageStack.getCurrentPage() != null && mPageStack.getCurrentPage().page.m.number != 1 && !mModel.isErrorTemplate) {
			openPage(OpenPageBody.newBuilder(mModel.findMagazinePageByNumber(1, mEnv.group, mEnv.orientation)).build());
			return;
		}

		if (BuildFlavor.AIR_DOCTOR.isCurrent() && ((AirDoctorManager) ExternalManagers.get(ExternalManagers.AIR_DOCTOR)).getActiveAppointmentsCount() > 0) {
			mManager.getContext().exitApp();
		} else {
			// If the template defines no EXIT_APP message, openConfirmMessageBox runs the exit
			// immediately.
			openConfirmMessageBox(AppMessage.EXIT_APP, null, new Runnable() {
				@Override
				public void run() {
					mManager.getContext().exitApp();
				}
			});
		}
	}

	/**
	 * Goes back one stack entry by opening the penultimate page with type CLOSE; the listener runs
	 * after it is shown. Returns false at the root, where there is no penultimate id.
	 */
	public boolean backFloatingPage(CompleteListener listener) {
		int id = mPageStack.getPenultPageId();
		if (id != -1) {
			openPage(OpenPageBody.newBuilder(id).setType(OpenPageBody.CLOSE).setListener(listener).build());
			return true;
		}

		return false;
	}

	/**
	 * Public rebuild: closes dialogs and clears both opening flags so openPage does not drop the
	 * rebuild, then rebuilds the current page and reopens the dialog that was closed.
	 */
	public void recreateAll(CompleteListener listener) {
		MainPageStackItem dialogStackItem = closeDialogs(true);

		setPageOpening(false);
		mIsImageViewerOpening = false;

		recreateAll(dialogStackItem, listener);
	}
    
    
    
    

    
    
    
    

    

    
    

    /**
     * Rebuilds the stack's current page with type RECREATE, keeping its article and collection. A
     * dialog closed for the rebuild is reopened after the page is shown, with its own stack item
     * updated first, and the caller's listener then runs after the dialog; without a dialog the
     * listener runs after the page. Nothing happens when the stack has no current page.
     */
    private void recreateAll(final MainPageStackItem dialogStackItem, final CompleteListener listener) {
        LogSystem.d("recreateAll");
        setPageOpening(false);
        mIsImageViewerOpening = false;
        // Neighbour pages were built for the old state, so they are dropped before the rebuild.
        deletePrecreatedPages();
        MainPageStackItem currentItem = mPageStack.getCurrentPage();
        if(currentItem != null) {
            OpenPageBody.Builder builder = OpenPageBody.newBuilder(currentItem.pageId)
                    .setType(OpenPageBody.RECREATE).updateArticle(currentItem.article).updateCollection(currentItem.collection);
            if(dialogStackItem != null) {
                dialogStackItem.updateEnv();
                builder.setListener(new CompleteListener() {
                    @Override
                    public void complete() {
                        OpenPageBody openBody = OpenPageBody.newBuilder(dialogStackItem.pageId)
                                .setStackItem(dialogStackItem).setListener(listener).build();
                        openPage(openBody);
                    }
                });
            } else if(listener != null) {
                builder.setListener(listener);
            }
            OpenPageBody openBody = builder.build();
            openPage(openBody);
        }
    }

    /**
     * Rebuilds the open dialog and the normal page in the background, after changes such as cart
     * contents, preferences or purchases that any shown page may display.
     */
    public void refreshAll() {
        mMagDialogs.recreateOpenedDialog();
        if(mNormalPageContainer != null) {
            mNormalPageContainer.recreate(TaskRunMode.BG);
        }
    }

    /**
     * Rebuilds only the normal page, in the given run mode; nothing happens before the first page
     * exists.
     */
    public void refreshNormalPage(TaskRunMode mode) {
        if(mNormalPageContainer != null) {
            mNormalPageContainer.recreate(mode);
        }
    }

    /**
     * Background rebuild of the normal page.
     */
    public void refreshNormalPage() {
        refreshNormalPage(TaskRunMode.BG);
    }

    /**
     * Rebuilds only the main page of the normal container, leaving its pop pages as they are.
     */
    public void refreshNormalMainPage() {
        if(mNormalPageContainer != null) {
            mNormalPageContainer.recreateMainPage();
        }
    }

    /**
     * Rebuilds the page dialog if one is open.
     */
    public void refreshDialogPage() {
        mMagDialogs.recreateOpenedDialog();
    }

    /**
     * Rebuilds the page dialog when one is open, otherwise the normal page; never both.
     */
    public void refreshOpenedPage() {
        if(!mMagDialogs.recreateOpenedDialog()) {
            refreshNormalPage();
        }
    }

    /**
     * Closes the message box and page dialog; stackEvent is passed on as the fast flag. Returns
     * the closed page dialog's stack item, or null when none was open.
     */
    public MainPageStackItem closeDialogs(boolean stackEvent) {
        return mMagDialogs.closeAll(stackEvent);
    }

    /**
     * Closes a pop page by id without animation.
     */
    public void closePopPage(int id) {
        if(mNormalPageContainer != null) {
            mNormalPageContainer.closePopPageById(id, false);
        }
    }

    /**
     * Shows or hides a matching show/hide panel in place, following the hiddenPanels state, and
     * reports focus reason 6. With no such panel it rebuilds the open dialog, or, when none is
     * open, that panel in the normal page. The orientation parameter receives the panel id at
     * every call in this class.
     */
    private void recreatePanel(int orientation, String article, String collection, TaskRunMode mode) {
        SimplePanelContainerView panel = ContainerUtils.findShowHidePanel(getContainer(), orientation, article);
        if(panel != null) {
            if(mModel.hiddenPanels.isHidden(orientation, article, collection)) {
                panel.hide();
            } else {
                panel.show();
            }
            dynamicFocusChanged(6);
        } else if(!mMagDialogs.recreateOpenedDialog()) {
            mNormalPageContainer.recreatePanel(orientation, mode);
        }
    }

    
    

    /**
     * First stage of opening a normal page. Without a stack item, the request is pushed onto the
     * stack after SiblingPages checks it against the current page; a null item from the stack ends
     * the open. The page's orientation lock is applied, and when the screen must rotate first the
     * request is parked for resize. A plain OPEN then reuses a matching precreated page; otherwise
     * a CalcPage build starts in the background.
     */
    private void openPageNormal(final OpenPageBody body, MainPageStackItem stackItem) {
        if(stackItem == null) {
            MainPageStackItem current = mPageStack.getCurrentPage();
            final String errorText = current != null ? SiblingPages.checkOpenPage(mModel, current, body) : null;
            stackItem = mPageStack.processNormalPage(body, true, errorText);
            if(stackItem == null) return;
            stackItem.internetLink = body.htmlLink;

            // requested screen orientation, and whether the current one has to change first
            int lockDisplay = body.page.m.lockDisplay;
            int orientation = 0;
            boolean resize = false;
            // lockDisplay 0 requests orientation 4 and opens at once; 2 requests 0 and waits for
            // rotation if the current orientation is 1; 1 requests 1 and waits if it is 2.
            // Example: lockDisplay 1 while mEnv.orientation is 2 parks the request until resize.
            if(lockDisplay == 0) {
                orientation = 4;
            } else if(lockDisplay == 2) {
                resize = mEnv.orientation == 1;
            } else if(lockDisplay == 1) {
                orientation = 1;
                resize = mEnv.orientation == 2;
            }
            mManager.getContext().setOrientation(orientation);
            if(resize) {
                mResizeBody = body;
                mResizeStackItem = stackItem;
                LogSystem.d("Request for orientation change");
                return;
            }
        }
        // The page's status bar setting applies before the page appears.
        mManager.setStatusBar(body.page.m.statusBar);
        PrecreatedPage existingPage = null;
        // Only OPEN requests reuse a precreated page; CLOSE and RECREATE build anew.
        if(body.type == OpenPageBody.OPEN) {
            existingPage = findPrecreatedPage(stackItem);
            if(existingPage != null) {
                mPrecreatedPages.remove(existingPage);
            }
        }
        if(existingPage != null) {
            // The precreated page's own stack item, built ahead of time, replaces the item just
            // pushed.
            mPageStack.replaceTheLast(existingPage.stackItem);
            final PrecreatedPage precreatedPageFinal = existingPage;
            // Its images load before it is scrolled into view and animated in; no waiting dialog
            // is shown for this path.
            existingPage.pageContainer.loadImages(new CompleteListener() {
                @Override
                public void complete() {
                    precreatedPageFinal.show();
                    openPageNormal(precreatedPageFinal);
                }
            });
            return;
        }

        // The waiting dialog stays until the open animation of the second stage ends.
        mManager.showWaitingDialog(body.page.m.hourGlass ? TaskRunMode.HOUR_GLASS : TaskRunMode.FRONT);
        // This counter is shared with openPageDialog, so a later page or dialog build also stops
        // this build from being shown; e.g. three quick taps start three builds and only the third
        // opens.
        ++mCreateCounter;
        final CalcPage calcPage = new CalcPage(stackItem);
        calcPage.setHtmlLink(stackItem.internetLink);
        final BackgroundThread calcThread = new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                calcPage.calcNormalPage();
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                --mCreateCounter;
                if(mCreateCounter > 0) return;
                // The build's result is shown only when no newer build is still running.
                openPageNormal(calcPage, body);
            }
        });
        // The calculation starts once the caller's work on the main thread is done, so a scroll
        // position that it saves for the page right after opening it is read by the build.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Starts the background calculation; its listener runs the second stage.
                calcThread.start(true);
            }
        });
    }

    /**
     * Second stage: creates the container from the finished calculation, loads its images, adds it
     * above the old container and runs the paging animation. When the animation ends the old
     * container is deleted and removed, the new one becomes current, the waiting dialog closes and
     * onNormalPageOpened runs.
     */
    private void openPageNormal(final CalcPage calcPage, final OpenPageBody body) {
        setPageOpening(true);
        if(body.type != OpenPageBody.RECREATE) {
            // Media is told the page is left, with whether the new page has video output; a
            // RECREATE stays on the same page and skips this.
            MediaManager.getInstance().onPageLeaved(calcPage.resultData.hasVideoOutput);
        }
        final NormalPageContainer nextPageContainer = new NormalPageContainer(mContext, this, calcPage);
        nextPageContainer.create();
        // An OPEN with clearFields empties RECORD_ID and, when the page marks fields to clear on
        // open, those fields too, before images load.
        if(body.type == OpenPageBody.OPEN && body.clearFields) {
            FieldManager.getInstance().getCommonField(FieldName.RECORD_ID).clear();
            if(calcPage.resultData.hasFieldClearOnOpen) {
                ContainerUtils.clearFieldsOnPageOpen(nextPageContainer);
            }
        }
        nextPageContainer.loadImages(new CompleteListener() {
            @Override
            public void complete() {
                // addView puts the new page above every child, including dialogs, so the dialogs
                // are brought back to the front right after.
                addView(nextPageContainer);
                mMagDialogs.bringToFront();
                if(mNormalPageContainer != null) {
                    // Hidden pop pages of the old page are removed before the animation starts.
                    mNormalPageContainer.removeInvisiblePopPages();
                }
                startPagingAnimation(nextPageContainer, mNormalPageContainer, body, new CompleteListener() {
                    @Override
                    public void complete() {
                        if(mNormalPageContainer != null) {
                            mNormalPageContainer.delete();
                            removeView(mNormalPageContainer);
                        }
                        mNormalPageContainer = nextPageContainer;
                        mMagDialogs.bringToFront();
                        mManager.closeWaitingDialog();
                        setPageOpening(false);
                        onNormalPageOpened(body);
                    }
                });
            }
        });
    }

    /**
     * The animation direction and speed come from the request, and CLOSE requests animate as going
     * back.
     */
    private void startPagingAnimation(NormalPageContainer nextPageContainer, NormalPageContainer currentPageContainer,
            OpenPageBody body, CompleteListener listener) {
        PageAnimationLauncher.startPagingAnimation(this, nextPageContainer, currentPageContainer, body.isSliding, body.slideDirection,
                body.page.getAnimationSpeed(), body.type == OpenPageBody.CLOSE, listener);
    }

    /**
     * Shows an already built neighbour page with the usual animation. No build or waiting dialog
     * is involved; the caller has loaded its images.
     */
    private void openPageNormal(final PrecreatedPage precreatedPage) {
        setPageOpening(true);
        final NormalPageContainer nextPageContainer = precreatedPage.pageContainer;
        if(mNormalPageContainer != null) {
            mNormalPageContainer.removeInvisiblePopPages();
        }
        startPagingAnimation(precreatedPage.pageContainer, mNormalPageContainer, precreatedPage.body, new CompleteListener() {
            @Override
            public void complete() {
                if(mNormalPageContainer != null) {
                    mNormalPageContainer.delete();
                    removeView(mNormalPageContainer);
                }
                mNormalPageContainer = nextPageContainer;
                setPageOpening(false);
                onNormalPageOpened(precreatedPage.body);
            }
        });
    }

    /**
     * Runs once a normal page is current. It resets the animation speed, notifies the manager,
     * sets the background once, drops the playlist unless the page was only rebuilt, refreshes the
     * precreated neighbours, schedules the page's timeout close, gives the page focus, ends any
     * page drag, counts interstitials for OPEN and notes page changes for CLOSE, and then runs the
     * request's listener and, for the first page, the launch hooks.
     */
    private void onNormalPageOpened(OpenPageBody body) {
        MainPageStackItem stackItem = mPageStack.getCurrentPage();

        mEnv.pageAnimationSpeed = -1;

        mManager.onMagPageOpened();
        createBackground();

        LogSystem.d("On page showed " + stackItem.pageId + " " + body.baseArticle + " " + body.baseCollection);

        if(body.type != OpenPageBody.RECREATE) {
            MediaGlobal.destroyCurrentPlaylist();
        }

        // Neighbours are precreated again except when the page was pre-built with
        // needUpdateSiblingPages set.
        if(!stackItem.isPreBuild() || !stackItem.preBuild.needUpdateSiblingPages) {
            List<OpenPageBody> precreatedPages = mNormalPageContainer.getSiblingPages().getAllPages();
            updatePrecreatePages(precreatedPages);
        }

        // A timeout of 10 posts CLOSE_PAGE (the literal 5) after 10000 ms, which calls backPage;
        // an older pending close is removed first.
        if(stackItem.page.m.timeout > 0) {
            mHandler.removeMessages(5);
            mHandler.sendEmptyMessageDelayed(5, stackItem.page.m.timeout * 1000);
        }

        mNormalPageContainer.onFocusObtained(body.type == OpenPageBody.OPEN);
        // A finished open ends any page drag.
        mPageScroller = null;

        if(body.type == OpenPageBody.OPEN) {
            // The book records which of its pages is now shown.
            if(mEpubBook != null) mEpubBook.onBookPageOpened(stackItem.article);
            onPageArrived(body.page, stackItem.collection, body.isFirstPage);
        } else if(body.type == OpenPageBody.CLOSE) {
            // Returning to a page tells the interstitial counting that the page changed, without
            // counting a click.
            mModel.getInterstitials().onPageChanged(body.pageId);
        }

        if(body.listener != null) {
            body.listener.complete();
        }
        // Only the first OPEN reports the application open to external managers, passing the
        // refresh flag and the push command.
        if(body.type == OpenPageBody.OPEN && body.isFirstPage) {
            ExternalManagers.onApplicationOpen(body.afterRefresh, body.pushCommand);
        }
    }

    /**
     * Dialog pages count as an arrival for interstitials, without a collection and never as a
     * first page.
     */
    private void onDialogPageOpened(Page page) {
        onPageArrived(page, null, false);
    }

    /**
     * Leaving a dialog tells media the page was left, with no video output.
     */
    private void onDialogPageClosed(Page page) {
        MediaManager.getInstance().onPageLeaved(false);
    }

    /**
     * Counts a page arrival toward interstitials unless this is the first page. The interstitial
     * returned is handled as a notification article, an ad, or a dialog page of type 2, tried in
     * that order; a page of another type is ignored.
     */
    private void onPageArrived(Page page, String activeArticle, boolean isFirstPage) {
        mCurrentClickedPage = null;
        if(!isFirstPage) {
            Interstitials.Interstitial interstitial = mModel.getInterstitials().newClick(page.m.id, activeArticle);
            if(interstitial != null) {
                if(interstitial.notificationArticle != null) {
                    handleNotificationArticle(interstitial.notificationArticle);
                } else if(interstitial.adStyle != null) {
                    showInterstitial(interstitial.adStyle, 0);
                } else if(interstitial.pageId > 0) {
                    Page interstitialPage = mModel.findPageById(interstitial.pageId, mEnv.group, mEnv.orientation);
                    if(interstitialPage != null && interstitialPage.m.type == 2) {
                        OpenPageBody body = OpenPageBody.newBuilder(interstitial.pageId)
                                .setInterstital().build();
                        openPage(body);
                    }
                }
            }
        }
    }

    /**
     * Syncs the precreated pages with the new sibling list. Entries that match are kept, missing
     * ones start building, and the rest are deleted; a current page without cachePages deletes
     * all. Matching ignores whether a build has finished, so a page still building is kept.
     */
    public void updatePrecreatePages(List<OpenPageBody> list) {
        if(!mPageStack.getCurrentPage().page.m.cachePages) {
            deletePrecreatedPages();
            return;
        }
        List<PrecreatedPage> newPrecreated = new ArrayList<PrecreatedPage>();
        for(OpenPageBody body : list) {
            PrecreatedPage precreatedPage = findPrecreatedPage(body, false /* checkContainer */);
            if(precreatedPage != null) {
                // A kept entry is taken out of the old list first, so deletePrecreatedPages below
                // does not delete it.
                mPrecreatedPages.remove(precreatedPage);
            } else {
                precreatedPage = new PrecreatedPage(body);
            }
            newPrecreated.add(precreatedPage);
        }
        deletePrecreatedPages();
        mPrecreatedPages.addAll(newPrecreated);
    }

    /**
     * Match by page id, article and collection; only an entry whose container finished building
     * counts.
     */
    private PrecreatedPage findPrecreatedPage(MainPageStackItem stackItem) {
        for(PrecreatedPage page : mPrecreatedPages) {
            if(stackItem.pageId == page.stackItem.pageId &&
                    TextUtils.equals(stackItem.article, page.stackItem.article) &&
                    TextUtils.equals(stackItem.collection, page.stackItem.collection) &&
                    page.pageContainer != null) {
                return page;
            }
        }
        return null;
    }

    /**
     * Same match by the request's base article and collection; checkContainer also requires a
     * finished container.
     */
    private PrecreatedPage findPrecreatedPage(OpenPageBody body, boolean checkContainer) {
        for(PrecreatedPage page : mPrecreatedPages) {
            if(body.pageId == page.stackItem.pageId &&
                    TextUtils.equals(body.baseArticle, page.stackItem.article) &&
                    TextUtils.equals(body.baseCollection, page.stackItem.collection) &&
                    (!checkContainer || page.pageContainer != null)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Marks each entry cancelled so builds in flight add nothing, removes built containers, then
     * empties the list.
     */
    private void deletePrecreatedPages() {
        for(PrecreatedPage precreatedPage : mPrecreatedPages) {
            precreatedPage.delete();
        }
        mPrecreatedPages.clear();
    }

    

    /**
     * First stage of opening a dialog. A message box keeps any page dialog and builds from a fresh
     * stack item unless the request carries one. Other dialogs close the open ones, show the
     * waiting dialog, join the mCreateCounter sequence and enter the page stack. The page is then
     * calculated in the background and passed to the second stage.
     */
    private void openPageDialog(final OpenPageBody body) {
        final boolean isMessageBox = body.page.isMessageBox();
        MainPageStackItem stackItem = body.stackItem;
        if(isMessageBox) {
            mMagDialogs.cancelMessageBox(true);
            if(body.stackItem == null) {
                stackItem = new MainPageStackItem(body.page, mEnv, mModel);
                stackItem.article = body.baseArticle;
                stackItem.collection = body.baseCollection;
            }
        } else {
            closeDialogs(true);
            mManager.showWaitingDialog(body.page.m.hourGlass ? TaskRunMode.HOUR_GLASS : TaskRunMode.FRONT);
            ++mCreateCounter;
            if(body.stackItem == null) {
                stackItem = mPageStack.onDialogOpened(body);
            } else {
                mPageStack.onDialogOpened(stackItem);
            }
            LogSystem.d("Open a dialog page " + stackItem.pageId + " " + body.baseArticle + " " + body.baseCollection);
        }
        final CalcPage calcPage = new CalcPage(stackItem);
        new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                calcPage.calcDialogPage();
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                // Message boxes skip the counter, so they neither wait for nor stop page builds.
                if(!isMessageBox) {
                    --mCreateCounter;
                    if(mCreateCounter > 0) return;
                    // Focus reason 3 is reported before the new dialog is built.
                    dynamicFocusChanged(3);
                }
                openPageDialog(calcPage, body, isMessageBox);
            }
        }).start(true);
    }

    /**
     * Second stage: creates the dialog container, clears fields as for normal pages, loads images
     * and hands it to MagDialogs. Only page dialogs set mIsPageOpening; openDialog clears it after
     * the open animation.
     */
    private void openPageDialog(final CalcPage calcPage, final OpenPageBody body, final boolean isMessageBox) {
        if(!isMessageBox) {
            setPageOpening(true);
        }

        final DialogPageContainer dialog = new DialogPageContainer(mContext, this, calcPage);
        dialog.create();

        if(body.type == OpenPageBody.OPEN && body.clearFields) {
            FieldManager.getInstance().getCommonField(FieldName.RECORD_ID).clear();
            if(calcPage.resultData.hasFieldClearOnOpen) {
                ContainerUtils.clearFieldsOnPageOpen(dialog);
            }
        }

        dialog.loadImages(new CompleteListener() {
            @Override
            public void complete() {
                // showMessageAlways suppresses the automatic timeout close.
                mMagDialogs.openDialog(dialog, isMessageBox, body.showMessageAlways);
            }
        });
    }

    

    /**
     * Tracks the dialog so resize and destroy can cancel it; the cancel listener set here forgets
     * it again.
     */
    public void showAppDialog(Dialog dialog) {
        mCurrentDialog = dialog;
        mCurrentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mCurrentDialog = null;
            }
        });
        mCurrentDialog.show();
    }

    
    

    /**
     * Asks the manager to show an ad interstitial; the second argument is forwarded as
     * closeButtonDisableType.
     */
    private void showInterstitial(AdStyle adStyle, int closeButtonDisableType) {
        mManager.showInterstitial(adStyle.id, adStyle.adId, closeButtonDisableType);
    }

    /**
     * Opens the neighbour page in the pageZone direction with the given animation type. When the
     * neighbour first needs more articles from an external collection, they are fetched under a
     * dim waiting dialog and this method calls itself again with the same arguments once the fetch
     * finishes; pageZone 1 is passed to loadMoreArticles as true.
     */
    private void scrollToSiblingPage(final int pageZone, final int animationType) {
        MainPageStackItem stackItem = mPageStack.getCurrentPage();
        if(stackItem == null) return;
        final SiblingPages.DirectionSiblingPages siblingPage = SiblingPages.getPage(mModel, stackItem, pageZone, animationType);
        if(siblingPage.getCollectionToLoad() != null) {
            mManager.showWaitingDialog(TaskRunMode.DIM);
            ExternalCollectionsManager extManager = (ExternalCollectionsManager) ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS);
            extManager.loadMoreArticles(siblingPage.getCollectionToLoad(), pageZone == 1, new FetchListener() {
                @Override
                public void onFetchFinished(FetchResult result) {
                    mManager.closeWaitingDialog();
                    scrollToSiblingPage(pageZone, animationType);
                }
            });
        } else if(siblingPage.getPage() != null) {
            openPage(siblingPage.getPage());
        }
    }

    /**
     * Switching to another page group rebuilds everything and returns true; the same group returns
     * false and does nothing.
     */
    private boolean switchPageGroup(int group) {
        if(mEnv.group == group) return false;
        mEnv.group = group;
        recreateAll(null);
        return true;
    }

    /**
     * Swaps an article shown in a panel of the current page and rebuilds the main page only when
     * the stack item reports a change; panel -1 or a null new article do nothing.
     */
    private void replaceArticle(int panel, String oldArticle, String newArticle) {
        if(panel == -1 || newArticle == null) {
            return ;
        }
        if(mPageStack.getCurrentPage().replacePanelArticle(panel, oldArticle, newArticle)) {
            mNormalPageContainer.recreateMainPage();
        }
    }

    /**
     * Collects the picture hashes of an article's images, downloads their large versions, decodes
     * them in the background at screen size and shows the viewer at the touched picture.
     * mIsImageViewerOpening is set for the whole load; cancelImageViewer or resetImageViewer clear
     * it, and the final callback then shows nothing.
     */
    private void openImageViewer(final String baseAddress, final String calledBy) {
        // LinkedHashSet keeps the template order and drops repeated hashes, so the viewer order is
        // stable.
        final Set<String> imageUrls = new LinkedHashSet<String>();
        Set<String> filteredImages = mModel.findImagesForArticle(baseAddress);
        // The data holds picture tokens; the pictures are found and loaded by their hash.
        for (String token : filteredImages) {
            Picture picture = Picture.create(token);
            if (picture != null) {
                imageUrls.add(picture.hash);
            }
        }
        // Picture that was touched; its hash selects the starting item.
        final Picture calledPicture = Picture.create(calledBy);
        mIsImageViewerOpening = true;
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // One-element array so the background task can hand the start index to the
                // completion listener.
                final int[] index = {0};
                final List<ImageViewer.Item> items = new ArrayList<ImageViewer.Item>();
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        int i = 0;
                        for(String url : imageUrls) {
                            BitmapLoader loader = mManager.findLargePicture(url);
                            if(loader != null) {
                                Bitmap bitmap = loader.getBitmap(mEnv.width, mEnv.height, 0, 0);
                                if(bitmap != null) {
                                    ImageViewer.Item item = new ImageViewer.Item();
                                    item.drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                                    item.maxW = bitmap.getWidth();
                                    item.maxH = bitmap.getHeight();
                                    items.add(item);
                                    // The index counts only decoded images, e.g. hashes A, B, C
                                    // where B fails to decode and C was touched gives index 1.
                                    if(calledPicture != null && calledPicture.hash.equals(url)) {
                                        index[0] = i;
                                    }
                                    ++i;
                                }
                            }
                        }
                    }
                };
                CompleteListener onCompleteListener = new CompleteListener() {
                    @Override
                    public void complete() {
                        // A load cancelled meanwhile has cleared the flag, so its results are
                        // dropped here.
                        if(!mIsImageViewerOpening) return;
                        mIsImageViewerOpening = false;
                        mManager.closeWaitingDialog();
                        if(items.size() > 0) {
                            mImageViewer = new ImageViewer(mContext, items, index[0]);
                            mImageViewer.show();
                            mImageViewer.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Forgetting the viewer on cancel lets cancelImageViewer skip
                                    // it later.
                                    mImageViewer = null;
                                }
                            });
                        }
                    }
                };
                mManager.performInBackground(task, onCompleteListener);
            }
        };

        mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
        mManager.loadZoomPictures(imageUrls, new ImagesDownloader.DownloadFinishListener() {
            @Override
            public void onFinished(int errorCode) {
                // On a download error the waiting dialog is closed and no viewer opens. The
                // opening flag is cleared.
                if(errorCode != 0) {
                    mIsImageViewerOpening = false;
                    mManager.closeWaitingDialog();
                } else {
                    run.run();
                }
            }
        });
    }

    /**
     * Stops a viewer that is still loading, or force-closes one that is shown.
     */
    private void cancelImageViewer() {
        if(mIsImageViewerOpening) {
            mIsImageViewerOpening = false;
            mManager.stopPicturesDownloading();
            mManager.closeWaitingDialog();
        } else if(mImageViewer != null) {
            mImageViewer.forceCancel();
            mImageViewer = null;
        }
    }
	
	
	
	
	
	
	
	
	
	
	
	
	

	/**
	 * Stops only a viewer that is still loading, and returns true so the back press ends there; a
	 * shown viewer is not touched.
	 */
	public boolean resetImageViewer() {
		if (mIsImageViewerOpening) {
			mIsImageViewerOpening = false;
			mManager.stopPicturesDownloading();
			mManager.closeWaitingDialog();
			return true;
		}
		return false;
	}

	/**
	 * Decides which element takes a drag that starts on a touch node and returns true when one
	 * does. Open/close nodes drag a dialog or the interstitial; scroll panel nodes drag a flipper.
	 * Other nodes are refused while a modal dialog is open; drag-page nodes try the normal page
	 * and then their scroll page node, scroll page nodes drag a precreated neighbour through a
	 * PageScroller, and zoom panel nodes go to the normal page.
	 */
	public boolean onDragStart(TouchNode node, int direction) {
		if (node instanceof TouchNodeOpenClose) {
			int id = ((TouchNodeOpenClose)node).id;
			if (mMagDialogs.onDragStart(id)) {
				return true;
			}
			return mInterstitialPageDialog != null && mInterstitialPageDialog.onDragStart(id);
		}

		if (node instanceof TouchNodeScrollPanel) {
			TouchNodeScrollPanel tnScrollPanel = (TouchNodeScrollPanel)node;

			FlipperContainerView flipperView = ContainerUtils.findFlipper(getContainer(), node, tnScrollPanel.panelId,
					tnScrollPanel.panelArticle);
			if (flipperView != null) {
				int d = flipperView.onDragStart(direction, -1);
				if (d >= 0) {
					// A result of 0 or more means the flipper accepted; it then receives the rest
					// of the drag.
					mDraggedFlipper = flipperView;
					return true;
				} else if (d == -2 && tnScrollPanel.tnScrollPage != null) {
					// A flipper result of -2 turns the page instead, passing speed 21, just above
					// the minimum of 20 in handleFlingTouchNode.
					handleFlingTouchNode(tnScrollPanel.tnScrollPage, direction, 21);
				}
			}
			return false;
		}

		if (mMagDialogs.areModalDialogsOpened()) {
			return false;
		}

		if (node instanceof TouchNodeDragPage) {
			TouchNodeDragPage tnDragPage = (TouchNodeDragPage)node;
			if (mNormalPageContainer.onDragStart(tnDragPage, direction)) {
				return true;
			}
			if (tnDragPage.tnScrollPage == null) {
				return false;
			}
			// A drag the normal page refuses continues as the node's scroll page drag.
			node = tnDragPage.tnScrollPage;
		}

		if (node instanceof TouchNodeScrollPage) {
			// Page drags are refused while one is running, while under pop pages are open, or
			// while the e-book context menu is open.
			if (mPageScroller != null) {
				return false;
			}

			if (mPageStack.getCurrentPage().hasOpenedUnderPopPages()) {
				return false;
			}

			if (mEpubBook != null && mEpubBook.isContextMenuOpened())
				return false;

			// Paging animation 7 makes the scroller move only the current page (spring mode).
			boolean spring = mNormalPageContainer.getPage().getPagingAnimation() == 7;
			OpenPageBody body = null;
			int d = 0;

			// Direction 0 brings the right neighbour with side 2; direction 1 the left one with
			// side 0.
			if (direction == 0) { // move to right page
				body = mNormalPageContainer.getSiblingPages().getRightPage();
				d = 2;
			} else if (direction == 1) { // move to left page
				body = mNormalPageContainer.getSiblingPages().getLeftPage();
				d = 0;
			}

			if (body != null && !body.disablePaging) {
				// Only a neighbour whose container finished building can be dragged; otherwise the
				// drag is refused.
				PrecreatedPage page = findPrecreatedPage(body, true);
				if (page != null) {
					// Dialogs close fast before the two pages start moving.
					closeDialogs(true);
					mPageScroller = new PageScroller(page, d, spring);
					mPageScroller.onDragStart();
					return true;
				}
			}
			return false;
		}

		if (node instanceof TouchNodeZoomPanel) {
			return mNormalPageContainer.onDragStart((TouchNodeZoomPanel)node);
		}
		return false;
	}

	/**
	 * Moves whichever element took the drag, trying the interstitial, the page scroller, the
	 * flipper and the dialogs in that order, with the normal page as the fallback.
	 */
	public void onDrag(int dx, int dy) {
		if (mInterstitialPageDialog != null && mInterstitialPageDialog.onDrag(dx, dy)) {
			return;
		}
		if (mPageScroller != null) {
			mPageScroller.onDrag(dx);
		} else if (mDraggedFlipper != null) {
			mDraggedFlipper.onDrag(dx, dy);
		} else if (!mMagDialogs.onDrag(dx, dy)) {
			mNormalPageContainer.onDrag(dx, dy);
		}
	}

	/**
	 * Ends the drag on the same element. The flipper reference is cleared here; the page scroller
	 * clears itself when its animation finishes.
	 */
	public void onDragEnd(float vx, float vy) {
		if (mInterstitialPageDialog != null && mInterstitialPageDialog.onDragEnd()) {
			return;
		}
		if (mPageScroller != null) {
			mPageScroller.onDragEnd(vx, vy);
		} else if (mDraggedFlipper != null){
			mDraggedFlipper.onDragEnd();
			mDraggedFlipper = null;
		} else if (!mMagDialogs.onDragEnd()) {
			mNormalPageContainer.onDragEnd();
		}
	}

	/**
	 * Builds a share from the node's command. The article falls back to the current page's article
	 * and then its default, the collection likewise; text, subject and recipient come from
	 * template messages and the article's published URL. Screenshot commands share a bitmap of a
	 * panel or of an article picture instead of text, and a missing target app shows the task's
	 * message.
	 */
	private void handleShareNode(TouchNodeShare node) {
		String article = node.article;
		if (article == null) {
			article = mPageStack.getCurrentPage().article;
			if (article == null) {
				article = mPageStack.getCurrentPage().page.m.defArticleId;
			}
		}

		String collection = mPageStack.getCurrentPage().collection;
		if (collection == null) {
			collection = mPageStack.getCurrentPage().page.m.defCollection;
		}

		String url = mModel.publishGetURL(article);
		String subject = null;
		String text = url;
		String to = null;
		boolean formatToHtml = true;
		boolean screenshot = false;
		// share target type: 0 e-mail, 1 Facebook, 2 Twitter, 3 WhatsApp, 5 Instagram, 6 gallery
		int type = 4;
		// Picture tag read for article screenshots unless the node names another tag.
		int defaultPicTagId = 5;
		switch(node.command) {
			// SHARE puts shareMsg and the URL on separate lines, e.g. "Read this" and URL U give
			// "Read this\nU"; an empty shareMsg shares the URL alone.
			case SHARE:
				text = mModel.m.shareMsg;
				if (TextUtils.isEmpty(text)) {
					text = url;
					break;
				}
				if (!TextUtils.isEmpty(url)) {
					text += "\n" + url;
				}
				break;
			// An empty shareMsgApp keeps the article URL as text.
			case SHARE_APP:
				String shareMsgApp = mModel.m.shareMsgApp;
				if (!TextUtils.isEmpty(shareMsgApp)) {
					text = shareMsgApp;
				}
				subject = mModel.m.publisherUrl;
				break;
			case SHARE_SCREENSHOT:
				text = null;
				screenshot = true;
				break;
			case SHARE_LAST_URL:
				text = ContainerUtils.getWebUrl(mNormalPageContainer);
				break;
			case SEND_EMAIL:
				text = mModel.m.emailMsg;
				subject = mModel.m.emailSubject;
				type = 0;
				break;
			case SHARE_APP_EMAIL:
				subject = mModel.m.emailSubjectApp;
				text = mModel.m.emailMsgApp;
				type = 0;
				break;
			case SHARE_SCREENSHOT_EMAIL:
				text = null;
				screenshot = true;
				type = 0;
				break;
			case SEND_SUPPORT_EMAIL:
				text = mModel.m.supportMessage;
				subject = mModel.m.supportSubject;
				type = 0;
				to = mModel.m.supportEmail;
				break;
			case FACEBOOK:
				text = mModel.m.facebookMsg;
				subject = url;
				type = 1;
				break;
			case SHARE_APP_FACEBOOK:
				text = mModel.m.facebookMsgApp;
				subject = mModel.m.publisherUrl;
				type = 1;
				break;
			case SHARE_SCREENSHOT_FACEBOOK:
				text = null;
				screenshot = true;
				type = 1;
				break;
			case TWITTER:
				text = mModel.m.twitterMsg;
				subject = url;
				type = 2;
				break;
			case SHARE_APP_TWITTER:
				text = mModel.m.twitterMsgApp;
				subject = mModel.m.publisherUrl;
				type = 2;
				break;
			case SHARE_SCREENSHOT_TWITTER:
				text = null;
				screenshot = true;
				type = 2;
				break;
			case SHARE_SCREENSHOT_INSTAGRAM:
				text = null;
				screenshot = true;
				type = 5;
				break;
			case SHARE_SCREENSHOT_GALLERY:
				text = null;
				screenshot = true;
				type = 6;
				break;
			case WHATSAPP:
				text = mModel.m.whatsAppMsg;
				type = 3;
				break;
			case SHARE_APP_WHATSAPP:
				text = mModel.m.whatsAppMsgApp;
				subject = mModel.m.publisherUrl;
				type = 3;
				break;
			// Unknown commands get type -1 and no text; when ShareTask.create returns null for a
			// type, nothing happens.
			default:
				text = null;
				type = -1;
				break;
		}

		final ShareTask task = ShareTask.create(mContext, type	);
		if (task != null) {
			// When the target app is missing, the task's AppMessage is shown instead, if it has
			// one.
			if (task.checkApplication()) {
				if (screenshot) {
					String msg = mModel.formatStringWithFields(node.screenshotMsg, article, collection, false);
					Bitmap bitmap = null;
					// A panel id above 0 screenshots that panel. Otherwise the node's article
					// picture from tag tagId (5 by default) is decoded from the cached large file,
					// or the small file when no large one exists.
					if (node.panelId > 0) {
						SimplePanelContainerView panelView = ContainerUtils.findPanel(getContainer(), node.panelId);
						if (panelView != null) {
							bitmap = panelView.takeScreenshot();
						}
					} else if (node.article != null) {
						Data data = mModel.getData(node.article);
						if (data != null) {
							if (node.tagId > 0) {
								defaultPicTagId = node.tagId;
							}
							String token = data.getTagValue(defaultPicTagId);
							Picture pic = Picture.create(token);
							if (pic != null) {
								BitmapLoader loader = mManager.findLargePicture(pic.hash);
								if (loader == null) {
									loader = mManager.findSmallPicture(pic.hash);
								}
								if (loader != null) {
									bitmap = BitmapFactory.decodeFile(loader.getFile().getPath());
								}
							}
						}
					}
					if (bitmap != null) {
						// Type 6 first asks through SCREENSHOT_WILL_SAVE and reports
						// SCREENSHOT_SAVED when saving succeeds; it passes the raw screenshotMsg,
						// while other types pass the formatted message.
						if (type == 6) {
							final Bitmap finalBitmap = bitmap;
							openConfirmMessageBox(AppMessage.SCREENSHOT_WILL_SAVE, null, new Runnable() {
								@Override
								public void run() {
									if (task.shareScreenshot(finalBitmap, node.screenshotMsg)) {
										openMessageBox(AppMessage.SCREENSHOT_SAVED, null);
									}
								}
							});
						} else {
							task.shareScreenshot(bitmap, msg);
						}
					}
				} else {
					// Text is formatted as HTML only for e-mail, type 0.
					task.shareMessage(
							mModel.formatStringWithFields(text, article, collection, type == 0 && formatToHtml),
							mModel.formatStringWithFields(subject, article, collection, false),
							mModel.formatStringWithFields(to, article, collection, false)
					);
				}
				return;
			}

			AppMessage message = task.getAppMessage();
			if (message != null) {
				openMessageBox(message, null);
			}
		}
	}

	/**
	 * Starts a pick for a node and remembers the node until its result arrives. Type 0 picks a
	 * photo when the field is empty, or holds an http URL whose large picture is not cached;
	 * otherwise it asks through PHOTO_CLEAR to clear the current photo. Type 1 takes media with
	 * false, 3 a place, 4 a date or expiration picker; other types do nothing.
	 */
	private void handlePickNode(TouchNodePick node) {
		mPickedNode = node;
		boolean photoMedia = false;

		switch (node.type) {
			case 0:
				String uriStr = node.field.getString();
				if (uriStr != null) {
					// For an http value the picture cache decides, e.g. a cached picture asks to
					// clear it while an uncached one opens storage again.
					if (uriStr.startsWith("http")) {
						String token = Picture.createUrlToken(uriStr);
						Picture pic = Picture.create(token);
						BitmapLoader loader = mManager.findLargePicture(pic.hash);
						if (loader == null) {
							photoMedia = true;
						}
					} else {
						photoMedia = StringUtils.isEmpty(uriStr);
					}
				} else {
					photoMedia = StringUtils.isEmpty(uriStr);
				}
				if (photoMedia) {
					mManager.takeMediaFromStorage(true);
				} else {
					openConfirmMessageBox(AppMessage.PHOTO_CLEAR, null, new Runnable() {
						@Override
						public void run() {
							// Clearing the photo rebuilds every shown page so none keeps the old
							// picture.
							node.field.clear();
							refreshAll();
						}
					});
				}
				break;
			case 1:
				mManager.takeMediaFromStorage(false);
				break;
			case 3:
				mManager.takePlace();
				break;
			case 4:
				// Type-4 nodes carry a FieldPicker; DATE opens the birthday dialog, any other
				// picker type the expiration dialog.
				FieldPicker picker = (FieldPicker)node.field;
				if (picker.pickerType == FieldPickerType.DATE) {
					showDatePickerDialog(picker);
				} else {
					showExpirationPickerDialog(picker);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Stores the picked day as milliseconds-since-epoch text. Only year, month and day are set on
	 * the current time, so the time of day is the time of picking. The field views are then
	 * updated and the pick's click is reported.
	 */
	public void showDatePickerDialog(FieldPicker picker) {
		BirthdayPickerDialog dialog = new BirthdayPickerDialog(mContext, new BirthdayPickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				String value = String.valueOf(calendar.getTimeInMillis());
				picker.setValue(value);
				updateFields(picker);
				if (mPickedNode != null) {
					ExternalManagers.onClick(mPickedNode);
					mPickedNode = null;
				}
			}
		}, picker.getDate());
		showAppDialog(dialog);
	}

	/**
	 * Writes the picked year and month into the picker field, updates its views and reports the
	 * pick's click.
	 */
	public void showExpirationPickerDialog(FieldPicker picker) {
		ExpirationPickerDialog dialog = new ExpirationPickerDialog(mContext, picker.getExpiration(), new ExpirationPickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(int year, int monthOfYear) {
				picker.setExpiration(year, monthOfYear);
				updateFields(picker);
				if (mPickedNode != null) {
					ExternalManagers.onClick(mPickedNode);
					mPickedNode = null;
				}
			}
		});
		showAppDialog(dialog);
	}

	/**
	 * Acts only on the web view of the normal page. Without one, the browser commands do nothing
	 * except BROWSER_PAGE_BACK, which then goes back a page.
	 */
	private void handleBrowserCommand(Command command) {
		ViewWeb web = ContainerUtils.findWebView(mNormalPageContainer);
		MyWebView myWeb = null;
		if (web != null) {
			myWeb = web.getWeb();
		}
		switch(command) {
			case BROWSER_NEXT:
				if (myWeb != null) {
					myWeb.goForward();
				}
				break;
			case BROWSER_PREV:
				if (myWeb != null) {
					myWeb.goBack();
				}
				break;
			case BROWSER_REFRESH:
				if (myWeb != null) {
					myWeb.reload();
				}
				break;
			case BROWSER_PAGE_BACK:
				// Back through the web history while possible, then page back.
				if (myWeb != null && myWeb.canGoBack()) {
					myWeb.goBack();
				} else {
					backPage();
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Checks the product's SKU, adds it with the quantity from ADD_QUANTITY, opens the target
	 * page, rebuilds, and shows CART_ADDED. An SKU error shows its AppMessage with errorExtra as
	 * LAST_ERROR and adds nothing.
	 */
	private void addToCart(TouchNodeAddToCart node) {
		Cart cart = Cart.getInstance();
		Data.SkuResponse response = node.data.getSku();
		if (response.errorMessage == null) {
			// The quantity is read from the shared ADD_QUANTITY field, which must hold an Integer;
			// the target page is opened once the product is in, so it is built with the new line.
			int quantity = (Integer)FieldManager.getInstance()
					.getCommonField(FieldName.ADD_QUANTITY).getValue();
			cart.addProduct(node.data, response.summary, response.value, quantity);
			openPage(OpenPageBody.newBuilder(node.pageId).build());
			refreshAll();
			openMessageBox(AppMessage.CART_ADDED, null);
		} else {
			openMessageBox(response.errorMessage, response.errorExtra);
		}
	}

	/**
	 * Runs each ";"-separated command in order against the same article, e.g. "a;b" handles a and
	 * then b.
	 */
	public void handleCommandsSequence(String commands, String article) {
		String[] array = commands.split(";");
		for(String command : array) {
			handleCommandUrl(command, article);
		}
	}

	/**
	 * Parses a command URL and turns it into a touch node. Plug-in commands become a
	 * TouchNodePlugin; a command naming an article whose id is not known yet downloads it under an
	 * hourglass and builds the node with the resolved id; others build the node at once. Nothing
	 * happens for unparsable commands or when no node can be built.
	 */
	public void handleCommandUrl(String cmd, String article) {
		final CmdData cmdData = CmdData.create(cmd, article);
		if (cmdData == null || cmdData.command == null) {
			return;
		}
		// convert receives the template and the current page's article before the command is used.
		cmdData.convert(mModel, mPageStack.getCurrentPage().article);
		if (cmdData.plugIn != null && cmdData.command == Command.PLUGIN) {
			TouchNode node =
					new TouchNodePlugin(new Rect(), 1, 0, cmdData.plugIn, null, cmdData.articleId, cmdData.link);
			handleTouchNode(node);
		} else if (cmdData.article != null && cmdData.articleId == null) {
			mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
			mModel.downloadArticle(cmdData.article, new CompleteListener() {
				@Override
				public void complete() {
					mManager.closeWaitingDialog();
					String id = mModel.getArticleIdByBaseId(cmdData.article);
					if (id != null)  {
						TouchNode newNode = PageUITree.createCommandTouchNode(cmdData.command, cmdData.link,
								id, cmdData.pageNumber, mModel);
						if (newNode != null) {
							handleTouchNode(newNode);
						}
					}
				}
			});
		} else {
			TouchNode newNode = PageUITree.createCommandTouchNode(cmdData.command, cmdData.link,
					cmdData.articleId, cmdData.pageNumber, mModel);
			if (newNode != null) {
				handleTouchNode(newNode);
			}
		}
	}

	/**
	 * Flings with speed below 20 are ignored. A scroll page node turns the page; an open/close
	 * node closes its page only for a page (what 0) close action (1) whose fling direction equals
	 * this direction.
	 */
	public void handleFlingTouchNode(TouchNode node, int direction, int speed) {
		if (speed < 20) {
			return;
		}
		if (node instanceof TouchNodeScrollPage) {
			scrollPage(direction);
		} else if(node instanceof TouchNodeOpenClose) {
			TouchNodeOpenClose nodeOpenClose = (TouchNodeOpenClose)node;
			if (nodeOpenClose.what == 0 &&
				nodeOpenClose.action == 1 && nodeOpenClose.fling == direction) {
				closePageById(nodeOpenClose.id);
			}
		}
	}

	/**
	 * Direction 0 takes the right neighbour, 1 the left. When that neighbour first needs more
	 * articles, they load and scrollToSiblingPage runs with animation 15; its zone is 1 for the
	 * right side in left-to-right templates and for the left side otherwise. A ready neighbour
	 * opens unless paging is disabled or the siblings scroll by drag.
	 */
	private void scrollPage(int direction) {
		OpenPageBody body = null;
		String collection = null;
		int fling = -1;
		if (direction == 0) {
			body = mNormalPageContainer.getSiblingPages().getRightPage();
			collection = mNormalPageContainer.getSiblingPages().getRightCollectionToLoad();
			fling = mModel.m.isLeftToRight ? 1 : 0;
		} else if(direction == 1) {
			body = mNormalPageContainer.getSiblingPages().getLeftPage();
			collection = mNormalPageContainer.getSiblingPages().getLeftCollectionToLoad();
			fling = !mModel.m.isLeftToRight ? 1 : 0;
		}
		if (collection != null) {
			mManager.showWaitingDialog(TaskRunMode.DIM);
			final int scrollDirection = fling;
			((ExternalCollectionsManager)ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS)).loadMoreArticles(collection, fling == 1, new FetchListener() {
				@Override
				public void onFetchFinished(FetchResult result) {
					mManager.closeWaitingDialog();
					scrollToSiblingPage(scrollDirection, 15);
				}
			});
		} else if (body != null) {
			if (body.disablePaging || mNormalPageContainer.getSiblingPages().scrollByDrag) {
				return;
			}
			openPage(body);
		}
	}

	/**
	 * Uses this view as both the clicked view and the clicked page container.
	 */
	public void handleTouchNode(TouchNode node) {
		handleTouchNode(node, this, this);
	}


	/**
	 * Uses the touch point and area last stored in the environment.
	 */
	public void handleTouchNode(TouchNode node, View view, ViewGroup container) {
		handleTouchNode(node, mEnv.touchPoint, mEnv.touchArea, view, container);
	}

    
    
    
    
    
    
    
    

    
    
    
    

    

    /**
     * Handle touch for touch node.
     * It can contain media, shares, hyperlinks, epub, articles and other features.
     */
    public void handleTouchNode(final TouchNode node, Point touchPoint, Rect touchArea, View clickedView, ViewGroup clickedPageContainer) {
        // No touch node is handled while a VAST ad is open.
        if(MediaManager.getInstance().isVastOpened()) {
            return;
        }
        // Events 1 and 256 run the node's action; other events only let image nodes with bit 2 or
        // 4 open the viewer at the end.
        if (node.event == 1 || node.event == 256) {
            // remember where the touch happened
            mEnv.touchPoint = touchPoint;
            // The touch area, article and cleared animation speed are left in the environment for
            // the page opened next.
            mEnv.touchArea = touchArea;
            mEnv.pageAnimationSpeed = -1;
            mEnv.clickedArticleId = node.articleId;
            mCurrentClickedPageContainer = clickedPageContainer;
            mCurrentClickedView = clickedView;

            // search clicked page
            if (node.fromPage == null) {
                // The node's page falls back to the last clicked page and then to the current
                // stack page; it becomes the clicked page for closeClickedPage and checkFields.
                node.fromPage = mCurrentClickedPage;
            }
            if (node.fromPage == null) {
                node.fromPage = mPageStack.getCurrentPage().page;
            }
            mCurrentClickedPage = node.fromPage;
            mEnv.clickedPageId = node.fromPage.m.id;

            // Nodes that track their click themselves skip the generic analytics event.
            if (node.analyticsClick != null && !node.overrideAnalyticsClick()) {
                trackEvent(node.analyticsClick, node.articleId);
            }
            if (node.soundTap != null) {
                playSound(node.soundTap);
            }

            // Number nodes jump a flipper to a page; with linkToAnotherPage set, dialogs also
            // close.
            if (node instanceof TouchNodeScrollPanelNumber) {
                TouchNodeScrollPanelNumber number = (TouchNodeScrollPanelNumber) node;
                FlipperContainerView view = ContainerUtils.findFlipper(getContainer(), node, number.panelId, number.panelArticle);
                if (view != null) {
                    view.displayPageByNumber(number.number);
                    if(number.linkToAnotherPage) {
                        closeDialogs(false);
                    }
                }
            } else if (node instanceof TouchNodeScrollPanelDirection) {
                // Direction nodes fling a flipper or, with none found, simulate a touch on the
                // scroll panel with that id.
                TouchNodeScrollPanelDirection direction = (TouchNodeScrollPanelDirection) node;
                FlipperContainerView view = ContainerUtils.findFlipper(getContainer(), node, direction.panelId, direction.panelArticle);
                if (view != null) {
                    view.fling(direction.direction);
                } else {
                    ScrollContainerView scrollView = ContainerUtils.findScroll(getContainer(), direction.panelId);
                    if(scrollView != null) {
                        scrollView.simulateTouch(direction.direction);
                    }
                }
            } else if (node instanceof TouchNodeOpenClose) {
                final TouchNodeOpenClose pNode = (TouchNodeOpenClose) node;
                switch (pNode.what) {
                    case 0: // page
                        switch (pNode.action) {
                            case 0: // open
                                // An id with no page in the current group and orientation ends the
                                // handling, including the ExternalManagers.onClick report.
                                final Page page = mModel.findPageById(pNode.id, mEnv.group, mEnv.orientation);
                                if (page == null) {
                                    return;
                                }
                                OpenPageBody.Builder builder = OpenPageBody.newBuilder(pNode.id);

                                StackItem currentPage = mPageStack.getCurrentPage();
                                // A plain normal page (type 0 without duplicateOnScroll) that is
                                // already current is not reopened; under pop pages and dialogs are
                                // hidden instead.
                                if (page.m.type == 0 && !page.m.duplicateOnScroll) {
                                    if (currentPage.pageId == pNode.id) {
                                        mNormalPageContainer.hideUnderPopPages();
                                        closeDialogs(false);
                                        return;
                                    }
                                } else {
                                    // A new article without a collection takes that article's
                                    // first collection.
                                    if (pNode.newId != null && pNode.newCollection == null) {
                                        pNode.newCollection = mModel.getFirstCollection(pNode.newId);
                                    }
                                    // Opening a non-combo dialog, or a pop page of another type,
                                    // from an under pop page first hides the under pop pages.
                                    if (mCurrentClickedPage != null && mCurrentClickedPage.isUnderPopPage() &&
                                            (page.isDialog() && !page.b.isComboBox || page.isPopPage() && page.m.type != mCurrentClickedPage.m.type)) {
                                        mNormalPageContainer.hideUnderPopPages();
                                    }
                                    // Pop pages open here with the new article and collection and
                                    // skip the rest.
                                    if (page.isPopPage()) {
                                        builder.updateArticle(pNode.newId).updateCollection(pNode.newCollection);
                                        mEnv.pageAnimationSpeed = pNode.animationSpeed;
                                        openPage(builder.build());
                                        return;
                                    }
                                }
                                // Reopening the current type-1 page, or any duplicateOnScroll
                                // type-0 page, with the same article and collection only hides
                                // layers and closes dialogs.
                                if (currentPage.pageId == pNode.id && page.m.type == 1
                                        || page.m.type == 0 && page.m.duplicateOnScroll) {
                                    boolean sameArticle = TextUtils.equals(currentPage.article, pNode.newId);
                                    boolean sameCollection = TextUtils.equals(currentPage.collection, pNode.newCollection);
                                    if (sameArticle && sameCollection) {
                                        mNormalPageContainer.hideUnderPopPages();
                                        closeDialogs(true);
                                        return;
                                    }
                                    if(currentPage.article != null && pNode.newId != null && !currentPage.article.equals(pNode.newId)
                                            && currentPage.collection != null && pNode.newCollection != null && currentPage.collection.equals(pNode.newCollection)) {
                                        // Within one collection the slide direction follows
                                        // article order: isLess true gives 0 in left-to-right
                                        // templates and 1 otherwise, false the reverse. Other
                                        // cases slide with 1.
                                        boolean isLess = mModel.getArticleOrder(currentPage.article, pNode.newId, currentPage.collection);
                                        int slideDirection = isLess ? (mModel.m.isLeftToRight ? 0 : 1)
                                                : (mModel.m.isLeftToRight ? 1 : 0);
                                        builder.setSlideDirection(slideDirection);
                                    }
                                    else {
                                        builder.setSlideDirection(1);
                                    }
                                }
                                // updateBaseValues writes the article (skipped for plain type-0
                                // pages) and the collection into the request; forgetCollection
                                // takes the new article's first collection instead of the node's.
                                if (pNode.updateBaseValues) {
                                    if (page.m.type != 0 || page.m.duplicateOnScroll) {
                                        builder.updateArticle(pNode.newId);
                                    }
                                    String collection;
                                    if (pNode.forgetCollection) {
                                        collection = pNode.newId != null ? mModel.getFirstCollection(pNode.newId) : null;
                                    } else {
                                        collection = pNode.newCollection;
                                    }
                                    builder.updateCollection(collection);
                                }
                                mEnv.pageAnimationSpeed = pNode.animationSpeed;
                                openPage(builder.build());
                                break;
                            case 1: // close
                                // Close by id, else by page type, else the page that is opened
                                // now.
                                mEnv.pageAnimationSpeed = pNode.animationSpeed;
                                if (pNode.id != -1) {
                                    closePageById(pNode.id);
                                } else if (pNode.pageType > 0) {
                                    closePageByType(pNode.pageType);
                                } else {
                                    closePageById(mPageStack.getOpenedPageId());
                                }
                                break;
                            case 2: // toggle
                                // Toggle: closePageById returns true when it handled the id, which
                                // ends here; otherwise the page opens with the new article.
                                if (closePageById(pNode.id)) {
                                    break;
                                }
                                mEnv.pageAnimationSpeed = pNode.animationSpeed;
                                builder = OpenPageBody.newBuilder(pNode.id);
                                builder.updateArticle(pNode.newId);
                                openPage(builder.build());
                                break;
                        }
                        break;
                    case 1: // panel
                        // Panel commands need an id; -1 does nothing.
                        if (pNode.id != -1) {
                            // cancel a pending automatic hide
                            mHandler.removeMessages(6);

                            switch (pNode.action) {
                                case 0: {
                                    // The panel is redrawn only when show reports true.
                                    if (mModel.hiddenPanels.show(pNode.id, pNode.article, pNode.collection)) {
                                        recreatePanel(pNode.id, pNode.article, pNode.collection, TaskRunMode.HOUR_GLASS);
                                        if (pNode.hideAutomatically) {
                                            // The container is captured so the delayed hide skips
                                            // the redraw when another normal page has opened in
                                            // the meantime.
                                            final NormalPageContainer pageContainer = mNormalPageContainer;
                                            // hide the panel again after three seconds
                                            Message mgs = mHandler.obtainMessage(6, new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mModel.hiddenPanels.hide(pNode.id, pNode.article, pNode.collection) && pageContainer == mNormalPageContainer) {
                                                        recreatePanel(pNode.id, pNode.article, pNode.collection, TaskRunMode.FRONT);
                                                    }
                                                }
                                            });
                                            // Same 3000 ms as AUTO_HIDE_PANEL_TIMEOUT; the handler
                                            // repeats the wait while the seek bar slides.
                                            mHandler.sendMessageDelayed(mgs, 3000L);
                                        }
                                    }
                                }
                                break;
                                case 1: {
                                    // The panel is redrawn only when hide reports true.
                                    if (mModel.hiddenPanels.hide(pNode.id, pNode.article, pNode.collection)) {
                                        recreatePanel(pNode.id, pNode.article, pNode.collection, TaskRunMode.FRONT);
                                    }
                                }
                                break;
                                case 2: {
                                    // Toggle flips the hidden state and redraws in either case.
                                    if (mModel.hiddenPanels.isHidden(pNode.id, pNode.article, pNode.collection)) {
                                        mModel.hiddenPanels.show(pNode.id, pNode.article, pNode.collection);
                                    } else {
                                        mModel.hiddenPanels.hide(pNode.id, pNode.article, pNode.collection);
                                    }
                                    recreatePanel(pNode.id, pNode.article, pNode.collection, TaskRunMode.FRONT);
                                }
                                break;
                            }
                        }
                        break;
                }
            } else if (node instanceof TouchNodeHyperlink) {
                TouchNodeHyperlink hyperlink = (TouchNodeHyperlink) node;
                if (hyperlink.link != null) {
                    Uri uri = Uri.parse(hyperlink.link);
                    if (uri.getScheme() == null) {
                        hyperlink.link = "http://" + hyperlink.link;
                    } else if (Utils.belongToScheme(uri, "cmd") && hyperlink.articleId != null) {
                        if(uri.getPath().equals("")) {
                            String baseId = mModel.getArticleBaseId(hyperlink.articleId);
                            if(baseId != null) {
                                hyperlink.link += "/" + baseId;
                            }
                        }
                    }
                }
                // The node's externalBrowser value is passed as the open mode and linkedPage as
                // the fallback internet page.
                openHyperlink(hyperlink.link, hyperlink.externalBrowser, hyperlink.linkedPage, hyperlink.articleId);
            } else if (node instanceof TouchNodePageGroup) {
                switchPageGroup(((TouchNodePageGroup)node).group);
            } else if (node instanceof TouchNodeReplaceArticle) {
                TouchNodeReplaceArticle article = (TouchNodeReplaceArticle) node;
                replaceArticle(article.panelId, article.panelArticle, article.article);
            } else if (node instanceof TouchNodeOpenPage) {
                TouchNodeOpenPage page = (TouchNodeOpenPage) node;
                // The magazine page number is mapped to an id for the current group and
                // orientation.
                OpenPageBody.Builder builder = OpenPageBody.newBuilder(mModel.findMagazinePageByNumber(page.pageNumber, mEnv.group, mEnv.orientation));
                openPage(builder.build());
            } else if (node instanceof TouchNodeEdition) {
                TouchNodeEdition edition = (TouchNodeEdition) node;
                if (edition.url != null) {
                    // Action 0 opens the edition, 1 archives it, 2 downloads it and marks the node
                    // inactive; other values do nothing.
                    switch (edition.action) {
                        case 0:
                            mManager.openTemplate(edition.url, false);
                            break;
                        case 1:
                            mManager.archiveTemplate(edition.url);
                            break;
                        case 2:
                            edition.active = false;
                            mManager.downloadTemplate(edition.url);
                            break;
                    }
                }
            } else if (node instanceof TouchNodeEpub) {
                TouchNodeEpub epub = (TouchNodeEpub) node;
                if (epub.url != null) {
                    // Action 0 opens the book with the node's link as bookNumber and articleId as
                    // search, 1 archives it, 2 downloads it and marks the node inactive.
                    switch (epub.action) {
                        case 0:
                            openEpub(epub.url, epub.link, epub.articleId);
                            break;
                        case 1:
                            mManager.archiveEpub(epub.url);
                            break;
                        case 2:
                            epub.active = false;
                            mManager.downloadEpub(epub.url);
                            break;
                    }
                }
            } else if (node instanceof TouchNodeBuyRemote) {
                final TouchNodeBuyRemote pNode = (TouchNodeBuyRemote) node;

                boolean runContinue = true;
                // A plug-in whose purchaseProduct returns true handles the purchase itself, so the
                // portal purchase is skipped.
                if(pNode.plugin != null) {
                    runContinue = !pNode.plugin.purchaseProduct(pNode.sku);
                }
                if(runContinue) {
                    Portal.getInstance().purchaseProduct(pNode.sku, new Portal.ActionListener() {
                        @Override
                        public void onFinished(boolean success) {
                            // After a successful purchase the click is tracked, dialogs close, the
                            // page rebuilds and the link page opens when it is above 0.
                            if (success) {
                                trackEvent(node.analyticsClick, node.articleId);
                                closeDialogs(false);
                                refreshNormalPage();
                                if (pNode.link > 0) {
                                    openPage(pNode.link, null);
                                }
                            }
                        }
                    });
                }
            } else if (node instanceof TouchNodeImage) {
                TouchNodeImage image = (TouchNodeImage)node;
                // Tapping an image opens the viewer on that image's article, starting at the
                // tapped picture.
                openImageViewer(image.id, image.hash);
            } else if (node instanceof TouchNodeShare) {
                handleShareNode((TouchNodeShare) node);
            } else if (node instanceof TouchNodeAddToCart) {
                addToCart((TouchNodeAddToCart) node);
            } else if (node instanceof TouchNodeCheckout) {
                // no action of its own; only reported through ExternalManagers.onClick below
            } else if (node instanceof TouchNodeComboBox) {
                final ICombo combo = ((TouchNodeComboBox) node).combo;
                // A combo with one value or fewer opens no dialog.
                if (combo.getValuesSet() != null && combo.getValuesSet().size() > 1) {
                    List<ComboBoxDialog.ComboItem> items = new ArrayList<ComboBoxDialog.ComboItem>();
                    for (FieldComboItem item : combo.getValuesSet()) {
                        items.add(new ComboBoxDialog.ComboItem(item.name, item));
                    }
                    ComboBoxDialog dialog = new ComboBoxDialog(mContext, null, items, new ComboBoxDialog.OnValueSelectListener() {
                        @Override
                        public void onSelect(Object obj) {
                            // Reference comparison: choosing the item already selected changes
                            // nothing.
                            if (combo.getValue() != obj) {
                                combo.setValue((FieldComboItem) obj);
                                if (combo instanceof FieldBase) {
                                    updateFields((FieldBase) combo);
                                } else {
                                    updateAllFields();
                                }
                            }
                        }
                    });
                    showAppDialog(dialog);
                }
            } else if(node instanceof TouchNodePick) {
                handlePickNode((TouchNodePick) node);
                // Pick nodes return here, so ExternalManagers.onClick runs only when the pick
                // result arrives.
                return;
            } else if(node instanceof TouchNodeSearch) {
                performSearch((TouchNodeSearch)node);
            } else if(node instanceof TouchNodeSelectPageComboBox) {
                TouchNodeSelectPageComboBox cmb = (TouchNodeSelectPageComboBox) node;
                // The page dialog closes first; everything is rebuilt afterwards only if
                // setPageComboBoxValue returned true.
                final boolean success = mModel.setPageComboBoxValue(cmb.level, cmb.articleId);
                mMagDialogs.cancelPageDialog(false, new CompleteListener() {
                    @Override
                    public void complete() {
                        if (success) {
                            refreshAll();
                        }
                    }
                });
            } else if(node instanceof TouchNodeCheckBox) {
                TouchNodeCheckBox checkBox = (TouchNodeCheckBox) node;
                // The old state is read before the group reset, so the box toggles relative to its
                // state before the reset.
                boolean oldState = checkBox.field.isChecked();
                if (checkBox.group != 0) {
                    ContainerUtils.resetCheckboxes(getContainer(), checkBox.group);
                }
                checkBox.field.setChecked(!oldState);
                dynamicFocusChanged(9);
                ExternalManagers.onCheckBoxChange(checkBox.field);
            } else if(node instanceof TouchNodeRadioButton) {
                TouchNodeRadioButton radioBtn = (TouchNodeRadioButton) node;
                // The radio field selects this button's group value.
                radioBtn.field.select(radioBtn.group);
                dynamicFocusChanged(14);
            }
            else if(node instanceof TouchNodePlayVideo) {
                ContainerUtils.playVideo(getContainer(), ((TouchNodePlayVideo)node).uiNodeVideo);
            }
            else if(node instanceof TouchNodePlugin) {
                TouchNodePlugin pluginNode = (TouchNodePlugin)node;
                // The plug-in gets the node's article, parameter and link.
                pluginNode.plugin.action(pluginNode.articleId, pluginNode.pluginParameter, pluginNode.link);
            } else if(node instanceof TouchNodeMediaPlay) {
                // playMedia returns an error message or null; onPlayMedia goes back a page and
                // shows a returned message.
                onPlayMedia(MediaManager.getInstance().playMedia((TouchNodeMediaPlay) node, mPageStack.getCurrentPage().collection));
            } else if(node instanceof TouchNodeCommand) {
                final TouchNodeCommand pNode = (TouchNodeCommand) node;
                if (pNode.command == null) {
                    return;
                }
                switch (pNode.command) {
                    case BROWSER_NEXT:
                    case BROWSER_PREV:
                    case BROWSER_REFRESH:
                    case BROWSER_PAGE_BACK:
                        handleBrowserCommand(pNode.command);
                        break;
                    case SCROLL_PAGE_LEFT:
                        // Left and right map to zone 1 or 0 by reading direction with animation
                        // 15, e.g. SCROLL_PAGE_RIGHT in a left-to-right template uses zone 1.
                        scrollToSiblingPage(!mModel.m.isLeftToRight ? 1 : 0, 15);
                        break;

                    case SCROLL_PAGE_RIGHT:
                        scrollToSiblingPage(mModel.m.isLeftToRight ? 1 : 0, 15);
                        break;
                    case BACK_PAGE:
                        backPage();
                        break;
                    case GET_LATEST_EDITION:
                        mManager.updateCurrentTemplate();
                        break;
                    case NEXT_ARTICLE:
                        // Article commands use zones 1 and 0 with animation 9; collection article
                        // commands further down use animation 4.
                        scrollToSiblingPage(1, 9);
                        break;
                    case PREV_ARTICLE:
                        scrollToSiblingPage(0, 9);
                        break;
                    case CLEAR_FIELD: {
                        // data holds the field to clear.
                        FieldBase field = (FieldBase)pNode.data;
                        field.clear();
                        updateFields(field);
                        break;
                    }
                    case DONT_SHOW_PAGE: {
                        // data holds the page id; after it is stored as not to be shown again,
                        // dialogs and the interstitial close.
                        int pageId = (Integer) pNode.data;
                        Preferences.getInstance().dontShowPage(pageId);
                        closeDialogs(false);
                        if(mInterstitialPageDialog != null) {
                            mInterstitialPageDialog.cancel(false);
                            mInterstitialPageDialog = null;
                        }
                        break;
                    }

                    case CONFIRM:
                        // The message box closes and the stored action runs once.
                        mMagDialogs.cancelMessageBox(false);
                        if(mConfirmRunnable != null) {
                            Runnable r = mConfirmRunnable;
                            mConfirmRunnable = null;
                            r.run();
                        }
                        break;
                    case LOGIN: {
                        // An optional article gives the start level for field checking in
                        // plugInParameter, with 0 when it does not parse.
                        Article article = pNode.data != null ? (Article) pNode.data : null;
                        if (article != null) {
                            ArticleModel articleModel = article.m;
                            int level = ParseUtils.parseInteger(articleModel.plugInParameter, 0);
                            portalLogin(level, null);
                        } else {
                            portalLogin(0, null);
                        }
                        break;
                    }
                    case LOGOUT: {
                        openConfirmMessageBox(AppMessage.PORTAL_LOGOUT, null, new Runnable() {
                            @Override
                            public void run() {
                                portalLogout(null);
                            }
                        });
                        break;
                    }
                    case REGISTER_USER: {
                        // The article's link is the page opened after registering and
                        // plugInParameter the start level; without an article these are -1 and 0.
                        Article article = pNode.data != null ? (Article)pNode.data : null;
                        if (article != null) {
                            int formId = ParseUtils.parseInteger(article.m.plugInParameter, 0);
                            portalRegister(article.link, formId, null);
                        } else {
                            portalRegister(-1, 0, null);
                        }
                        break;
                    }
                    case UPDATE_USER: {
                        // With both new and confirm password fields shown, the password is
                        // changed: fields are checked, a shown old password must equal the stored
                        // PASSWORD value, and the new password must be non-empty and equal its
                        // confirmation. Otherwise the user profile is updated.
                        if (isFieldVisible(FieldName.NEW_PASSWORD) && isFieldVisible(FieldName.CONFIRM_PASSWORD)) {
                            if (!checkFields(0)) {
                                return;
                            }
                            String passwordHash = FieldManager.getInstance().getCommonField(FieldName.PASSWORD).getString();
                            if (isFieldVisible(FieldName.OLD_PASSWORD)) {
                                String oldPassword = FieldManager.getInstance().getCommonField(FieldName.OLD_PASSWORD).getString();
                                if (!TextUtils.equals(passwordHash, oldPassword)) {
                                    openMessageBox(AppMessage.PORTAL_OLD_PASSWORD, null);
                                    return;
                                }
                            }
                            String newPassword = FieldManager.getInstance().getCommonField(FieldName.NEW_PASSWORD).getString();
                            String newConfirmPassword = FieldManager.getInstance().getCommonField(FieldName.CONFIRM_PASSWORD).getString();
                            if (TextUtils.isEmpty(newPassword) || !TextUtils.equals(newPassword, newConfirmPassword)) {
                                openMessageBox(AppMessage.PORTAL_MISMATCH, null);
                                return;
                            }
                            Portal.getInstance().updateUserPassword(true, null);
                        } else {
                            portalUpdate(0, null);
                        }
                        break;
                    }
                    case UPLOAD_FORM: {
                        // The article's text is the upload title, its link the page opened
                        // afterwards and plugInParameter the start level.
                        Article article = pNode.data != null ? (Article)pNode.data : null;
                        if (article != null) {
                            int formId = ParseUtils.parseInteger(article.m.plugInParameter, 0);
                            ArticleBuild build = article.b;
                            portalUpload(build.text, article.link, formId);
                        } else {
                            portalUpload(null, -1, 0);
                        }
                        break;
                    }
                    case FACEBOOK_LOGIN:
                        // The Facebook login runs against the manager's activity context.
                        GaiaApp.module().getFacebook().customLogin(mManager.getContext());
                        break;
                    case FACEBOOK_LOGOUT:
                        openConfirmMessageBox(AppMessage.PORTAL_LOGOUT, null, new Runnable() {
                            @Override
                            public void run() {
                                GaiaApp.module().getFacebook().customLogout();
                            }
                        });
                        break;
                    case TOGGLE_GROUPS: {
                        // The next page group for the current page is asked from the template; the
                        // same group does nothing.
                        switchPageGroup(mModel.getNextPageGroup(mPageStack.getCurrentPageId(), mEnv.group));
                        break;
                    } case ADD_TO_FAVOURITES: {
                        // data is the article key; the item is added only when the data exists and
                        // addItem returns true, and the main page rebuilds only if it lists
                        // favourites.
                        Data data = mModel.getData((String)pNode.data);
                        if (data != null && mModel.getFavorites().addItem(data)) {
                            openMessageBox(AppMessage.FAVORITES_ADDED, null);
                            if (mNormalPageContainer.getPage().m.hasFavorites) {
                                refreshNormalMainPage();
                            }
                        }
                        break;
                    } case TOGGLE_FAVOURITES: {
                        // Toggle: an existing favourite is removed after FAVORITES_REMOVE is
                        // confirmed, otherwise the article is added at once.
                        Data data = mModel.getData((String)pNode.data);
                        if (data != null) {
                            final FavoriteItem item = mModel.getFavorites().getItem(data.id);
                            if (item != null) {
                                openConfirmMessageBox(AppMessage.FAVORITES_REMOVE, null, new Runnable() {
                                    @Override
                                    public void run() {
                                        mModel.getFavorites().removeItem(item);
                                        openMessageBox(AppMessage.FAVORITES_REMOVED, null);
                                        dynamicFocusChanged(0);
                                        if (mNormalPageContainer.getPage().m.hasFavorites) {
                                            refreshNormalMainPage();
                                        }
                                    }
                                });
                            } else {
                                mModel.getFavorites().addItem(new FavoriteItem(data));
                                openMessageBox(AppMessage.FAVORITES_ADDED, null);
                                dynamicFocusChanged(0);
                                if (mNormalPageContainer.getPage().m.hasFavorites) {
                                    refreshNormalMainPage();
                                }
                            }
                        }
                        break;
                    }
                    case REMOVE_FROM_CART:
                        // data is the product key; only a removal that succeeds refreshes the
                        // fields and pages and shows CART_DELETED.
                        if (Cart.getInstance().removeProduct((String) pNode.data)) {
                            updateAllFields();
                            refreshAll();
                            openMessageBox(AppMessage.CART_DELETED, null);
                        }
                        break;
                    case NEX_COL_ARTICLE:
                        scrollToSiblingPage(1, 4);
                        break;
                    case PREV_COL_ARTICLE:
                        scrollToSiblingPage(0, 4);
                        break;
                    case REMOVE_TO_FAVOURITES:
                        openConfirmMessageBox(AppMessage.FAVORITES_REMOVE, null, new Runnable() {
                            @Override
                            public void run() {
                                if (mModel.getFavorites().removeItem((String)pNode.data)) {
                                    openMessageBox(AppMessage.FAVORITES_REMOVED, null);
                                    if (mNormalPageContainer.getPage().m.hasFavorites) {
                                        refreshNormalMainPage();
                                    }
                                }
                            }
                        });
                        break;
                    case CLEAR_SEARCH: {
                        // Only a non-empty search text is cleared.
                        String search = FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString();
                        if (search != null && search.length() > 0) {
                            FieldManager.getInstance().setFieldValue(FieldName.SEARCH, null);
                            mModel.clearSearch();
                            updateFields(FieldName.SEARCH);
                            refreshNormalMainPage();
                        }
                        break;
                    } case HEBREW: {
                        // The preference is flipped and every shown page rebuilt.
                        boolean hebrew = Preferences.getInstance().isHebrew();
                        Preferences.getInstance().setHebrew(!hebrew);
                        refreshAll();
                        break;
                    } case RESTORE_PURCHASES:
                        Billing.getInstance().refreshFromServer();
                        break;
                    case PDF_FIT_WIDTH:
                        ContainerUtils.fitPdfByWidth(mNormalPageContainer);
                        break;
                    case PDF_FIT_PAGE:
                        ContainerUtils.fitPdfByPage(mNormalPageContainer);
                        break;
                    case MANAGE_PUSHES: {
                        // Push notifications flip to the opposite state and the message names the
                        // new state.
                        boolean enable = !PushWooshManager.arePushesEnabled();
                        PushWooshManager.enablePushes(enable);
                        dynamicFocusChanged(2);
                        openMessageBox((enable ? AppMessage.NOTIFICATION_ON : AppMessage.NOTIFICATION_OFF), null);
                    } break;
                    case FILTER_COMBO_BOX: {
                        // data names the filter; pages rebuild only when applying it returns true.
                        if(mModel.applyComboBoxFilter((String) pNode.data)) {
                            refreshAll();
                        }
                    } break;
                    case PLAY_STOP: {
                        MediaManager.getInstance().stopMedia();
                        break;
                    }
                    case PLAY_NEXT: {
                        MediaManager.getInstance().playNextMedia(true);
                        break;
                    }
                    case PLAY_PREV: {
                        MediaManager.getInstance().playPrevMedia(true);
                        break;
                    }
                    case INCREASE_FONT:
                    case DECREASE_FONT: {
                        // data holds a page id, where 0 or less means the current page. When the
                        // zoom changed, the dialog rebuilds if the id is the dialog page, else the
                        // normal page.
                        int id = (Integer)pNode.data;
                        if(id <= 0) {
                            id = mPageStack.getCurrentPageId();
                        }
                        boolean result = pNode.command == Command.INCREASE_FONT ? mEnv.increaseZoom(id) : mEnv.decreaseZoom(id);
                        if(result) {
                            if(id == mPageStack.getDialogPageId()) {
                                mMagDialogs.recreateOpenedDialog();
                            } else {
                                refreshNormalPage();
                            }
                        }
                        break;
                    }
                    case DOWNLOAD_MEDIA: {
                        if(pNode.articleId != null) {
                            // data is an Integer passed to download with the article.
                            MediaManager.getInstance().download(pNode.articleId, (Integer) pNode.data);
                        }
                        break;
                    }
                    case DELETE_DOWNLOADED_MEDIA: {
                        if(pNode.articleId != null) {
                            openConfirmMessageBox(AppMessage.DOWNLOAD_REMOVE, null, new Runnable() {
                                @Override
                                public void run() {
                                    closeDialogs(false);
                                    MediaManager.getInstance().deleteDownloaded(pNode.articleId);
                                }
                            });
                        }
                        break;
                    }
                    case DOWNLOAD_SHUFFLE: {
                        MediaManager.getInstance().shuffle();
                        break;
                    }
                    case SELECT_ARTICLE: {
                        selectArticle(pNode.articleId);
                        break;
                    }
                    case CREATE_CONTACT: {
                        // Contact values come from the article's tags, with mEnv.hrefText as the
                        // phone when the article has none.
                        Data data = mModel.getData(pNode.articleId);
                        String firstName = data != null ? data.getTagValue(3) : null;
                        String lastName = data != null ? data.getTagValue(4) : null;
                        String companyName = data != null ? data.getTagValue(10) : null;
                        String phone = data != null ? data.getTagValue(9) : null;
                        if(phone == null) {
                            phone = mEnv.hrefText;
                        }
                        String email = data != null ? data.getTagValue(1) : null;
                        DeviceUtils.createContact(mContext, firstName, lastName, companyName, phone, email, null);
                        break;
                    }
                    case JUMP_TO_PAGE: {
                        // Tag 1 of the article holds the book page number opened in the book.
                        if(mEpubBook != null) {
                            Data data = mModel.getData(pNode.articleId);
                            if(data != null) {
                                openEpubPage(Integer.parseInt(data.getTagValue(1)), false);
                            }
                        }
                        break;
                    }
                    case TOGGLE_BOOKMARK: {
                        if(mEpubBook != null) {
                            mEpubBook.toggleToBookmarks(pNode.articleId);
                            dynamicFocusChanged(11);
                        }
                        break;
                    }
                    case SWITCH_BETWEEN_DAY_AND_NIGHT: {
                        if(mEpubBook != null) {
                            // data is the new group; group 2 is stored as night mode, then the
                            // book settings update and everything rebuilds.
                            int group = (Integer)pNode.data;
                            if(mEnv.group != group) {
                                mEnv.group = group;
                                Preferences.getInstance().setEpubNight(mEnv.group == 2);
                                mEpubBook.updateSettings();
                                recreateAll(null);
                            }
                        }
                        break;
                    }
                    case SELECT_FONT: {
                        if(mEpubBook != null) {
                            String fontName = (String)pNode.data;
                            // A changed font reloads the book with dialogs kept and rebuilds the
                            // open dialog.
                            if(!fontName.equals(Preferences.getInstance().getFontName())) {
                                Preferences.getInstance().setFontName(fontName);
                                updateBook(true);
                                mMagDialogs.recreateOpenedDialog();
                            }
                        }
                        break;
                    }
                    case SELECT_ANIMATION: {
                        String animationName = (String)pNode.data;
                        // A new page animation rebuilds everything without dialogs.
                        Preferences.getInstance().selectAnimation(animationName);
                        dynamicFocusChanged(12);
                        closeDialogs(false);
                        recreateAll(null);
                        break;
                    } case SET_EPUB_NOTE: {
                        if(mEpubBook != null) {
                            closeDialogs(false);
                            // The NOTES field text becomes the book's note after the dialog
                            // closes.
                            String note = FieldManager.getInstance().getCommonField(FieldName.NOTES).getString();
                            mEpubBook.setNotes(note);
                        }
                        break;
                    } case SEARCH_EPUB: {
                        String search = FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString();
                        if(mEpubBook != null) {
                            // Search results show in the open dialog, or in the main page when
                            // there is none.
                            mEpubBook.search(search, new CompleteListener() {
                                @Override
                                public void complete() {
                                    if(!mMagDialogs.recreateOpenedDialog()) {
                                        refreshNormalMainPage();
                                    }
                                }
                            });
                        }
                        break;
                    } case EPUB_DECREASE_FONT:
                        case EPUB_INCREASE_FONT: {
                        if(mEpubBook != null) {
                            // The book reports whether the font change needs a reload.
                            boolean reloadPage = pNode.command == Command.EPUB_INCREASE_FONT ?  mEpubBook.increaseFont() : mEpubBook.decreaseFont();
                            if(reloadPage) {
                                updateBook(true);
                                mMagDialogs.recreateOpenedDialog();
                            }
                        }
                        break;
                    } case EDITION_QUICK_REFRESH: {
                        mManager.quickUpdateTemplate();
                        break;
                    } case INCREMENT_QUANTITY: {
                        // data is the product key; fields and pages rebuild only when the quantity
                        // changed.
                        if(Cart.getInstance().incrementProductQuantity((String)pNode.data)) {
                            updateAllFields();
                            refreshAll();
                        }
                        break;
                    }
                    case DECREMENT_QUANTITY: {
                        if(Cart.getInstance().decrementProductQuantity((String)pNode.data)) {
                            updateAllFields();
                            refreshAll();
                        }
                        break;
                    }
                    case INCREMENT_ADD_QUANTITY: {
                        // ADD_QUANTITY holds an Integer; it grows without an upper bound here,
                        // while the decrement below stops at 0, e.g. 1 goes to 0 and stays 0.
                        FieldCommon field = FieldManager.getInstance().getCommonField(FieldName.ADD_QUANTITY);
                        int count = (Integer)field.getValue() + 1;
                        field.setValue(Integer.valueOf(count));
                        refreshOpenedPage();
                        break;
                    }
                    case DECREMENT_ADD_QUANTITY: {
                        FieldCommon field = FieldManager.getInstance().getCommonField(FieldName.ADD_QUANTITY);
                        int count = (Integer)field.getValue();
                        if(count > 0) {
                            count--;
                            field.setValue(Integer.valueOf(count));
                            refreshOpenedPage();
                        }
                        break;
                    }
                    case CART_CLEAR: {
                        // An empty cart asks nothing; otherwise clearing waits for CART_CLEAR to
                        // be confirmed.
                        if(!Cart.getInstance().isEmpty()) {
                            openConfirmMessageBox(AppMessage.CART_CLEAR, null, new Runnable() {
                                @Override
                                public void run() {
                                    Cart.getInstance().clearProducts();
                                    updateAllFields();
                                    refreshAll();
                                }
                            });
                        }
                        break;
                    }
                    case PLAYER_SEEK_TO_START: {
                        MediaManager.getInstance().seekToStart();
                        break;
                    }
                    case LOCAL_CURRENCY: {
                        boolean localCurrency = Preferences.getInstance().isLocalCurrency();
                        Preferences.getInstance().setLocalCurrency(!localCurrency);
                        refreshAll();
                        break;
                    }
                    case NAVIGATE_NATIVE: {
                        // NAVIGATE_NATIVE opens the location with the device navigator only;
                        // NAVIGATE_CUSTOM also passes the chosen navigation service.
                        openNavigator(pNode.articleId, false);
                        break;
                    }
                    case NAVIGATE_CUSTOM: {
                        openNavigator(pNode.articleId, true);
                        break;
                    }
                }
            }

            // Every tap that reached this point is reported to external managers; branches that
            // returned early, such as pick nodes, report elsewhere or not at all.
            ExternalManagers.onClick(node);
        } else if((node.event & 6) != 0 && node instanceof TouchNodeImage) {
            TouchNodeImage image = (TouchNodeImage)node;
            openImageViewer(image.id, image.hash);
        }
    }

	
    
	
	
	
	
	
	

    
    
    
    

	/**
	 * Field check with no flags.
	 */
	public boolean checkFields(int startLevel) {
		return checkFields(startLevel, 0);
	}

	/**
	 * Checks the fields of the clicked page container or, when startLevel is not 0, of the current
	 * view in the flipper found that many levels up from the clicked view. Flag bit 4 clear passes
	 * true as the first option and bit 2 set passes true as the second. Names of failing fields
	 * are joined with ", " into LAST_ERROR for CART_FILL, e.g. Name and Email give "Name, Email",
	 * and false is returned.
	 */
	public boolean checkFields(int startLevel, int flags) {
		ViewGroup container = mCurrentClickedPageContainer;
		if (startLevel != 0) {
			FlipperContainerView flipperContainer = ContainerUtils.findFlipperUp(mCurrentClickedView, startLevel);
			if (flipperContainer != null) {
				View v = flipperContainer.getCurrentView();
				if (v != null && v instanceof ViewGroup) {
					container = (ViewGroup) v;
				}
			}
		}
		List <String> fieldsList = new ArrayList<>();
		ContainerUtils.checkFields(container, (flags & 4) == 0, (flags & 2) > 0, fieldsList);
		if (fieldsList.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < fieldsList.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(fieldsList.get(i));
			}
			openMessageBox(AppMessage.CART_FILL, sb.toString());
			return false;
		}
		return true;
	}

	/**
	 * Checks fields, then uploads the clicked container's upload fields plus the selection fields
	 * and RECORD_ID, with the title formatted against the current article and collection. On
	 * success dialogs close, the DO_GOOD manager's cache is cleared if that manager exists, the
	 * container's fields clear, the page rebuilds and pageId opens unless it is -1.
	 */
	public void portalUpload(CharSequence title, int pageId, int startLevel) {
		if (!checkFields(startLevel)) {
			return;
        }
		// The container is captured now because later taps replace mCurrentClickedPageContainer
		// before the upload finishes.
		final ViewGroup container = mCurrentClickedPageContainer;
		List fieldsList = new ArrayList<>();
		ContainerUtils.prepareUpload(container, fieldsList);
		fieldsList.addAll(FieldManager.getInstance().getSelectionFields());
		fieldsList.add(FieldManager.getInstance().getField(FieldName.RECORD_ID));

		final int finalPageId = pageId;
		String updatedTitle = null;
		if (title != null) {
			String article = mPageStack.getCurrentPage().article;
			String collection = mPageStack.getCurrentPage().collection;
			updatedTitle = mModel.formatStringWithFields(title.toString(), article, collection, false);
		}
		Portal.getInstance().upload(updatedTitle, fieldsList, new Portal.ActionListener() {
			@Override
			public void onFinished(boolean success) {
				if (success) {
					closeDialogs(false);
					BaseDataManager dataManager = ExternalManagers.get(ExternalManagers.DO_GOOD, false);
					if (dataManager != null) {
						dataManager.clearCache();
					}
					ContainerUtils.clearFieldsOnUpload(container);
					refreshNormalPage();
					if (finalPageId != -1) {
						openPage(finalPageId, null);
					}
				}
			}
		});
	}

	/**
	 * Both user name and password must be non-empty; otherwise PORTAL_PASSWORD is shown and no
	 * login is sent.
	 */
	public void portalLogin(int startLevel, Portal.ActionListener listener) {
		if (!checkFields(startLevel)) {
			return;
        }
		String userName = FieldManager.getInstance().getCommonField(FieldName.USER_NAME).getString();
		String password = FieldManager.getInstance().getCommonField(FieldName.PASSWORD).getString();
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			openMessageBox(AppMessage.PORTAL_PASSWORD, null);
			return;
		}
		Portal.getInstance().login(listener);
	}

	/**
	 * Checks fields and sends the profile update.
	 */
	public void portalUpdate(int startLevel, Portal.ActionListener listener) {
		if (!checkFields(startLevel)) {
			return;
        }
		Portal.getInstance().updateUser(true, listener);
	}

	/**
	 * Logs out through the portal with the caller's listener.
	 */
	public void portalLogout(Portal.ActionListener listener) {
		Portal.getInstance().logout(listener);
	}

	/**
	 * Checks fields, requires user name and password and, when a confirm field is shown, an equal
	 * confirmation. A caller's listener receives the result alone; without one, success closes
	 * dialogs and opens pageId when it is above 0.
	 */
	public void portalRegister(final int pageId, int startLevel, final Portal.ActionListener listener) {
		if (!checkFields(startLevel)) {
			return;
        }
		String userName = FieldManager.getInstance().getCommonField(FieldName.USER_NAME).getString();
		String password = FieldManager.getInstance().getCommonField(FieldName.PASSWORD).getString();
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			openMessageBox(AppMessage.PORTAL_PASSWORD, null);
			return;
		}

		if (isFieldVisible(FieldName.CONFIRM_PASSWORD)) {
			String confirmPassword = FieldManager.getInstance().getCommonField(FieldName.CONFIRM_PASSWORD).getString();
			if (TextUtils.isEmpty(password) || !TextUtils.equals(password, confirmPassword)) {
				openMessageBox(AppMessage.PORTAL_MISMATCH, null);
				return;
			}
		}

		Portal.getInstance().register(new Portal.ActionListener() {
			@Override
			public void onFinished(boolean success) {
				if (listener != null) {
					listener.onFinished(success);
				} else if (success) {
					closeDialogs(false);
					if (pageId > 0) {
						openPage(pageId, null);
                    }
				}
			}
		});
	}

	/**
	 * Focus reason 10 and a field update follow only when the template reports the selection
	 * changed.
	 */
	public void selectArticle(String selectedRecord) {
		if (mModel.selectArticle(selectedRecord)) {
			dynamicFocusChanged(10);
			updateAllFields();
		}
	}

	/**
	 * Opens a link in mode 0 with no fallback page and the current article.
	 */
	public boolean openHyperlink(String link) {
		return openHyperlink(link, 0);
	}

	public boolean openHyperlink(String link, int openMode) {
        return openHyperlink(link, openMode, -1, null);
    }

	/**
	 * Decides how a link opens and returns false when the caller should show it itself: a null or
	 * unparsable link, a urlForWebView prefix, openMode 2 for a plain link, or an internet page
	 * that already shows it. Configured replacements apply first, then browser prefixes, then
	 * field formatting; typed links go to calls, the browser, templates, video, apps or commands,
	 * and plain links to the internet page.
	 */
	public boolean openHyperlink(String link, int openMode, int altInternetPage, String article) {
		if (link == null) {
			return false;
		}

		// apply the configured URL replacements
		for (String match : mModel.m.urlReplacements.keySet()) {
			// Each replacement applies to the result of the previous ones.
			if (link.contains(match)) {
				String replacement = mModel.m.urlReplacements.get(match);
				link = link.replace(match, replacement);
			}
		}

		// check whether should open in webView
		if (mModel.m.urlForWebView != null) {
			for (String s: mModel.m.urlForWebView) {
				// Web view prefixes are checked before browser prefixes, so a link matching both
				// stays in the web view.
				if (link.startsWith(s)) {
					return false;
				}
			}
		}

		// check whether should open in browser - do it before formatting
		if (mModel.m.urlForBrowser != null) {
			for (String s: mModel.m.urlForBrowser) {
				if (link.startsWith(s)) {
					mManager.getContext().openBrowser(link);
					return true;
				}
			}
		}

        // The article defaults to the current page's; the collection always comes from the current
        // page.
        if (article == null) {
    		article = mPageStack.getCurrentPage().article;
        }
		String collection = mPageStack.getCurrentPage().collection;
		String formattedLink = mModel.formatStringWithFields(link, article, collection, false);
		UrlLink parsedLink = UrlLink.create(formattedLink);
		if (parsedLink == null) {
			return false;
        }
		// Type 1 calls the number, 2 opens the browser with the fallback page when that fails, 6
		// opens a template, 3 and 4 the browser, 5 a video, 7 an app by package with the same
		// fallback, 8 runs the link as a command.
		switch (parsedLink.getType()) {
			case 1:
	    		mManager.getContext().call(parsedLink.getUrl());
	    		return true;
			case 2:
				boolean opened = mManager.getContext().openBrowser(parsedLink.getUrl());
				if (!opened && altInternetPage != -1) {
					OpenPageBody openBody = OpenPageBody.newBuilder(altInternetPage).build();
					openPage(openBody);
				}
				return true;
			case 6:
				// Opening a template from a link turns debug borders off.
				Config.DEBUG_BORDERS = false;
				TemplateUrl templateUrl = TemplateUrl.fromHtmlLink(parsedLink.getUrl());
				mManager.openTemplate(templateUrl, true);
				return true;
			case 3:
			case 4:
	    		mManager.getContext().openBrowser(parsedLink.getUrl());
	    		return true;
			case 5:
				// Video opens in the configured player page when there is one and an article;
				// otherwise in the video activity.
				if (mModel.m.videoPlayerPage > 0 && article != null) {
					MediaManager.getInstance().stopMedia();
					OpenPageBody openBody = OpenPageBody
							.newBuilder(mModel.m.videoPlayerPage)
							.updateArticle(article)
							.setHtmlLink(parsedLink.getUrl())
							.build();
					openPage(openBody);
				} else {
					mManager.startVideoActivity(parsedLink.getUri(), null, true, false);
				}
				return true;
			case 7:
				boolean openedApp = mManager.getContext().openAppByPackage(parsedLink.getUri().getHost());
				if (!openedApp && altInternetPage != -1) {
					OpenPageBody openBody = OpenPageBody.newBuilder(altInternetPage).build();
					openPage(openBody);
				}
				return true;
			case 8:
				handleCommandUrl(parsedLink.getUrl(), article);
				return true;
		}

		if (openMode == 2) {
			return false;
		}

		// Plain links use altInternetPage, else the template's internetPage; id 0 or a non-zero
		// mode opens the external browser. Example: alt -1, internetPage 12 and mode 0 open page
		// 12 with the link.
		int internetPageId = altInternetPage;
		if (internetPageId <= 0) {
    		internetPageId = mModel.m.internetPage;
        }
		if (internetPageId == 0 || openMode != 0) {
			mManager.getContext().openBrowser(parsedLink.getUrl());
			return true;
		}
		MainPageStackItem topItem = mPageStack.getCurrentPage();
		// Already on the internet page: under pop pages hide and only a different link rebuilds
		// the page.
		if (topItem.pageId == internetPageId) {
			mNormalPageContainer.hideUnderPopPages();
			if (!TextUtils.equals(topItem.internetLink, parsedLink.getUrl())) {
				topItem.internetLink = parsedLink.getUrl();
				mNormalPageContainer.recreateMainPage();
			}
			return false;
		}
		Page page = mModel.findPageById(internetPageId, mEnv.group, mEnv.orientation);
		if (page != null) {
			OpenPageBody openBody = OpenPageBody.newBuilder(internetPageId).setHtmlLink(parsedLink.getUrl()).build();
			openPage(openBody);
		}
		return true;
	}

	/**
	 * Toggles the first pop page of the current page whose popMethod is 2, closing it when shown
	 * and opening it otherwise; returns true in both cases and false when there is none.
	 */
	public boolean onMenuPressed() {
		if (mNormalPageContainer != null) {
			for (Integer pageId : mNormalPageContainer.getPage().m.getPopPages(mEnv.orientation)) {
				Page page = mModel.findPageById(pageId, mEnv.group, mEnv.orientation);
				if (page != null && page.m.popMethod == 2) {
					if (!mNormalPageContainer.closePopPageById(pageId, false)) {
						OpenPageBody body = OpenPageBody.newBuilder(pageId).build();
						openPage(body);
                    }
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs a search from the SEARCH field. An empty text clears an existing search and shows the
	 * main page without search layers. Server searches run ServerSearch in the background; local
	 * ones search the template entries within the first listed collection. Results then show in
	 * place when the node has no target page (-1) or it is current, otherwise that page opens.
	 */
	public void performSearch(final TouchNodeSearch node) {
		final String searchString = StringUtils.trimString(FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString());

		if (searchString == null || searchString.length() == 0) {
			if (!mModel.getSearch().isEmpty()) {
				mModel.clearSearch();
				mNormalPageContainer.hideUnderPopPages();
				mNormalPageContainer.hidePopPages(node.sourcePageId);
				mNormalPageContainer.recreateMainPage();
			}
			return;
		}

		final Runnable onFinishRunnable = new Runnable() {
			@Override
			public void run() {
				if (node.link == -1 || mPageStack.getCurrentPageId() == node.link) {
					mMagDialogs.closeAll(false);
					mNormalPageContainer.hideUnderPopPages();
					mNormalPageContainer.hidePopPages(node.sourcePageId);
					mNormalPageContainer.recreateMainPage();
				} else {
					OpenPageBody body = OpenPageBody.newBuilder(node.link).build();
					openPage(body);
				}
			}
		};

		if (node.isServer) {
			final ServerSearch task = new ServerSearch(searchString, !node.subString, node.collections, node.skipCollections, node.pluginParameter);
			mManager.showWaitingDialog(TaskRunMode.DIM);
			mManager.performInBackground(new Runnable() {
				@Override
				public void run() {
					task.startSearch();
				}
			}, new CompleteListener() {
				@Override
				public void complete() {
					mManager.closeWaitingDialog();
					if (task.getResult() != null) {
						mModel.clearSearch();
						mModel.addToSearch(task.getResult());
						onFinishRunnable.run();
					} else {
						// A null server result shows SEARCH_EMPTY and leaves the earlier results.
						openMessageBox(AppMessage.SEARCH_EMPTY, null);
					}
				}
			});
		} else {
			final String[] entries = mModel.getSearchEntries();
			// Without search entries a local search does nothing.
			if (entries != null) {
				mManager.showWaitingDialog(TaskRunMode.DIM);
				mManager.performInBackground(new Runnable() {
					@Override
					public void run() {
						mModel.clearSearch();
						String collection = (node.collections != null && node.collections.size() > 0) ? node.collections.get(0) : null;
						Set<String> result = mModel.searchFor(entries, collection, node.subString);
						if (result != null) {
							mModel.addToSearch(result);
						}
					}
				}, new CompleteListener() {
					@Override
					public void complete() {
						mManager.closeWaitingDialog();
						onFinishRunnable.run();
					}
				});
			}
		}
	}

	/**
	 * Clears the search of whichever owner is active: the AIR_DOCTOR search plug-in, the open
	 * book, or the template, and rebuilds the page that shows it.
	 */
	public void clearSearch() {
		if (BuildFlavor.AIR_DOCTOR.isCurrent()) {
			ExternalManagers.getPlugIn(GMPlugInAirDoctorSearch.class, true).clearSearch();
			refreshNormalMainPage();
		} else if (mEpubBook != null) {
			mEpubBook.clearSearch();
			refreshDialogPage();
		} else {
            mModel.clearSearch();
            refreshNormalMainPage();
        }
	}

    

    /**
     * Result of the pick started in handlePickNode: stores the URI text, or null to clear, updates
     * views only when the value changed, reports the click and forgets the node. Ignored when no
     * pick is pending.
     */
    public void setPhotoVideo(Uri rawUri) {
        if (mPickedNode == null) {
            return;
        }

        FieldCommon field = mPickedNode.field;
        if (!TextUtils.equals(field.getString(), (rawUri != null) ? rawUri.toString() : null)) {
            field.setValue((rawUri != null) ? rawUri.toString() : null);
            updateFields(field);
        }
        ExternalManagers.onClick(mPickedNode);
        mPickedNode = null;
    }

	public void setPlace(Place place) {
		if (mPickedNode == null) {
			return;
		}

		// Address and "latitude;longitude" text go to the multi fields at the picked field's
		// index, e.g. 52.5 and 13.4 give "52.5;13.4".
		String streetAddress = place.getAddress().toString();
		int index = ((FieldCommonMulti) mPickedNode.field).getNumber();
		FieldManager.getInstance().getCommonMultiField(FieldName.ADDRESS_MULTI, index).setValue(streetAddress);

		String location = place.getLatLng().latitude + ";" + place.getLatLng().longitude;
		FieldManager.getInstance().getCommonMultiField(FieldName.LOCATION_MULTI, index).setValue(location);

		updateAllFields();
		ExternalManagers.onClick(mPickedNode);
		mPickedNode = null;
	}

	/**
	 * Updates the named fields in the current container, or all fields for null, then redraws.
	 */
	private void updateUserFields(String fieldNames) {
		ContainerUtils.updateUserFields(getContainer(), fieldNames);
		invalidate();
    }

	public void updateFields(FieldName field) {
		updateUserFields(field.key);
	}

	public void updateFields(FieldBase field) {
		updateUserFields(field.name);
	}

	public void updateAllFields() {
		updateUserFields(null);
	}

    /**
     * A displayed shipment method field counts as an opened cart.
     */
    public boolean isCartOpened() {
        return isFieldDisplayed(FieldName.SHIPMENT_METHOD);
    }

	/**
	 * The article defaults to the opened page's; the collection always comes from the opened page.
	 */
	public void trackEvent(AnalyticsEventInfo event, String article) {
		String eventArticle = article;
		if (eventArticle == null) {
			eventArticle = mPageStack.getOpenedPage().article;
		}
		String collection = mPageStack.getOpenedPage().collection;
		mManager.trackEvent(event, eventArticle, collection);
	}

	/**
	 * Tracks the page's analytics screen with its article and collection.
	 */
	public void trackPage(StackItem stackItem) {
		mManager.trackScreen(stackItem.page.m.analyticsScreen, stackItem.article, stackItem.collection);
	}

	/**
	 * The page dialog, when shown, takes the keyboard change instead of the normal page.
	 */
	public void onKeyboardAppeared(int keyboardTop, int rootViewBottom) {
		if (mMagDialogs.pageDialog != null) {
			mMagDialogs.pageDialog.onKeyboardAppeared(keyboardTop, rootViewBottom);
		} else if (mNormalPageContainer != null) {
			mNormalPageContainer.onKeyboardAppeared(keyboardTop, rootViewBottom);
		}
	}

	// Listeners

    @Override
    public void onPortalUpdated() {
    	// Portal data changed: dialogs close and the normal page rebuilds.
    	LogSystem.d("onPortalUpdated");
		closeDialogs(false);
		refreshNormalPage();
	}

    @Override
    public void onPortalChanged() {
    	// Login state changes are passed to the external managers.
    	LogSystem.d("onPortalChanged");
    	ExternalManagers.onPortalLoginChange();
	}

    @Override
	public void onPortalMessage(AppMessage message) {
		// A null message closes the shown message box.
		if (message != null) {
			openMessageBox(message, null);
		} else {
			mMagDialogs.cancelMessageBox(false);
		}
	}

    /**
     * Portal field changes refresh every field view.
     */
    @Override
	public void onPortalFieldsChanged() {
		updateAllFields();
	}

	@Override
	public void onSessionChanged(String currentId, Profile currentProfile) {
		// A Facebook profile change clears the CHARLTON data manager's cache, if it exists, then
		// closes dialogs and rebuilds the page.
		LogSystem.d("On Facebook profile changed: " + currentId);
		BaseDataManager dataManager = ExternalManagers.get(ExternalManagers.CHARLTON, false);
		if (dataManager != null) {
			dataManager.clearCache();
		}
		closeDialogs(false);
		refreshNormalPage();
	}

	// Media

	@Override
	public void onPlayItemChanged() {
		// Only pages that show a media play item are rebuilt.
		Page magDialogPage = mMagDialogs.getCurrentPage();
		if (magDialogPage != null && magDialogPage.m.hasMediaPlayItem) {
			mMagDialogs.recreateOpenedDialog();
		}
		if (mNormalPageContainer != null && mNormalPageContainer.getPage().m.hasMediaPlayItem) {
			refreshNormalPage();
		}
	}

	@Override
	public void updatePlayPauseButton() {
		// The play/pause state reaches views as focus reason 7.
		dynamicFocusChanged(7);
	}

	@Override
	public void onMediaDownloadsChanged() {
		// A page listing downloads is rebuilt; others only get focus reason 8.
		if (mNormalPageContainer.getPage().m.hasMediaDownloads) {
			refreshNormalMainPage();
		} else {
			dynamicFocusChanged(8);
		}
	}

	@Override
	public void onMediaPlayCompletion() {
		// When playback ends on the video player page, the app returns to the previous page.
		if (isVideoPlayerPageOpened()) {
			backFloatingPage(null);
		}
	}

	@Override
	public void addMediaAdContainer(View container) {
		// Ad containers fill the whole view and lie above the pages.
		MagPageViewContainer.this.addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void removeMediaAdContainer(View container) {
		removeView(container);
	}

	@Override
	public void openSiblingMediaPage(boolean next) {
		// Opens the next or previous ready article on the same page and collection; nothing
		// happens at either end or without a current article.
		MainPageStackItem topPage = mPageStack.getCurrentPage();
		if (topPage != null && topPage.article != null) {
			String newArticle;
			if (next) {
				newArticle = mModel.findNextReadyArticle(topPage.article, true);
			} else {
				newArticle = mModel.findPrevReadyArticle(topPage.article, true);
			}
			if (newArticle != null) {
				OpenPageBody pageBody = OpenPageBody
					.newBuilder(topPage.pageId)
					.updateArticle(newArticle)
					.updateCollection(topPage.collection)
					.build();
				openPage(pageBody);
			}
		}
	}

    /**
     * Container that has focus: the page dialog when one is open, else the normal page.
     */
    public SimplePageContainer getOpenedContainer() {
		return mMagDialogs.pageDialog != null ? mMagDialogs.pageDialog : mNormalPageContainer;
    }

	/**
	 * The sound file URL is read from tag 7 of the data article; a missing article or URL plays
	 * nothing.
	 */
	private void playSound(String data) {
		Data dataModel = mModel.getData(data);
		if (dataModel != null) {
			FileUrl fileUrl = FileUrl.create(dataModel.getTagValue(7));
			if (fileUrl != null) {
				mManager.playSound(fileUrl);
			}
		}
	}

	public EpubBook getEpubBook() {
		return mEpubBook;
	}

    /**
     * Opens an e-book. The same book already loaded just opens its current page; another loaded
     * book is destroyed first. The group follows night mode (2) or day (1). EPUB_OPEN shows while
     * loading and its page timeout times 1000 is passed to load; the book becomes mEpubBook only
     * when its first page has loaded, and updates rebuild the page unless the seek bar is being
     * dragged.
     */
    private void openEpub(EpubUrl epubFile, int bookNumber, String search) {
		mEpubSeekBarTracking = false;
		mNeedRefreshAfterEpubSeekBar = false;
		mEnv.group = Preferences.getInstance().isEpubNight() ? 2 : 1;
		if (mEpubBook != null) {
			if (mEpubBook.getName().equals(epubFile.name)) {
				openEpubPage(mEpubBook.getCurrentBookNumber(), false);
				return;
			}
			mEpubBook.destroy();
			mEpubBook = null;
		}
		// The book file comes from the manager's current template.
		File file = mManager.getTemplate().getFile(epubFile.name);

		final EpubBook book = new EpubBook(file, this, mModel, search);
		book.setTemplatePageId(bookNumber);

		openMessageBox(AppMessage.EPUB_OPEN, null);
    	final int timeout;
    	int epubOpenPageId = getAppMessagePageId(AppMessage.EPUB_OPEN);
		Page epubOpenPage = mModel.findPageById(epubOpenPageId, mEnv.group, mEnv.orientation);
		// The timeout is read from the EPUB_OPEN message page in the current group and
		// orientation.
		timeout = epubOpenPage.m.timeout * 1000;
		mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);

		final EpubBook.LoadListener loadListener = new EpubBook.LoadListener() {
			@Override
			public void onFirstPageLoaded() {
				mManager.closeWaitingDialog();
				mEpubBook = book;
				openEpubPage(mEpubBook.getCurrentBookNumber(), false);
			}

			@Override
			public void onError(String message) {
				// On error the book is destroyed and never stored.
				book.destroy();
				mManager.closeWaitingDialog();
			}

			@Override
			public void onUpdated() {
				if (mEpubSeekBarTracking) {
					mNeedRefreshAfterEpubSeekBar = true;
				} else {
					refreshNormalPage();
				}
			}
		};

    	// The text area is measured once from the template page and reused for later loads until
    	// resize clears it.
    	if (mEpubRect != null) {
    		book.load(mEpubRect, timeout, loadListener);
    	} else {
    		updateEpubRect(bookNumber, new CompleteListener() {
				@Override
				public void complete() {
					book.load(mEpubRect, timeout, loadListener);
				}
    		});
    	}
    }

    //---------------------------------------------------------
    // Structure
    //---------------------------------------------------------
    private class InterstitialPageDialog {
        /**
         * Interstitial page in a full-screen Dialog. load builds it in the background, waits for
         * missing pictures and web content, and onLoaded shows it unless it was cancelled or the
         * keyboard is open. cancel may run at any stage; mIsCanceled makes later callbacks stop.
         */
        private DialogPageContainer mDialogView;
        private Dialog mDialog;
        private int mPageId;
        private boolean mIsShow;
        private boolean mIsCanceled;
        /**
         * Loads still outstanding: 1 for the page's own images or web page plus one per missing
         * picture. Example: two missing pictures start it at 3, and onLoaded continues when both
         * pictures and the page images have arrived.
         */
        private int mWaitingDataCounter;

        /**
         * Listeners registered for missing pictures, kept so cancel can unregister them from
         * NewManager.
         */
        private List<ImagesDownloader.ImageUpdateListener> mImageListeners =
                new ArrayList<ImagesDownloader.ImageUpdateListener>();

        void load(OpenPageBody body) {
            mPageId = body.pageId;

            // A fresh stack item is built, so the interstitial never enters the page stack.
            MainPageStackItem item = new MainPageStackItem(body.page, mEnv, mModel);
            CalcPage calcPage = new CalcPage(item);

            BackgroundThread bt = new BackgroundThread(new Runnable() {
                @Override
                public void run() {
                    calcPage.calcDialogPage();
                }
            }, new CompleteListener() {
                @Override
                public void complete() {
                    // Cancelled during the calculation: nothing is built.
                    if (mIsCanceled) return;

                    final DialogPageContainer nextDialog =
                            new DialogPageContainer(mContext, MagPageViewContainer.this, calcPage);

                    mWaitingDataCounter = 1;

                    // Wait for pictures that are not downloaded yet
                    for (LoadPicture pic : calcPage.resultData.getPicturesList()) {
                        // Only pictures missing in both sizes are waited for.
                        if ((mManager.findLargePicture(pic.hash) == null)
                                &&(mManager.findSmallPicture(pic.hash) == null)) {
                            ImagesDownloader.ImageUpdateListener l = new ImagesDownloader.ImageUpdateListener() {
                                @Override
                                public void onImageUpdated(File image, boolean isSmall) {
                                    mWaitingDataCounter--;
                                    onLoaded(nextDialog);
                                }
                            };
                            mWaitingDataCounter++;
                            mImageListeners.add(l);
                            NewManager.getInstance().addImageUpdateListener(pic.hash, l);
                        }
                    }

                    // A web page counts as loaded only after the page has loaded and its images
                    // have followed.
                    if (calcPage.hasWebView) { // Load page in WebView
                        nextDialog.setWebPageLoadListener(new SimplePageContainer.WebPageLoadListener() {
                            @Override
                            public void onWebPageLoaded() {
                                nextDialog.loadImages(new CompleteListener() {
                                    @Override
                                    public void complete() {
                                        mWaitingDataCounter--;
                                        onLoaded(nextDialog);
                                    }
                                });
                            }
                        });
                        nextDialog.create();
                    } else { // Resident content
                        nextDialog.create();
                        // Load images
                        nextDialog.loadImages(new CompleteListener() {
                            @Override
                            public void complete() {
                                mWaitingDataCounter--;
                                onLoaded(nextDialog);
                            }
                        });
                    }
                }
            });
            bt.start(true);
        }

        private void onLoaded(final DialogPageContainer nextDialog) {
            // Continues only when every counted load has arrived.
            if (mWaitingDataCounter != 0) return;

            // Cancelled while loading: the built view is deleted and the splash screen released.
            if (mIsCanceled) {
                // Page load was canceled
                mManager.removeAboveSplashScreen();
                nextDialog.delete();
            } else if (mManager.isKeyboardOpened()) {
                // Keyboard is opened
                mManager.removeAboveSplashScreen();
                // With the keyboard open the interstitial is dropped rather than shown.
                nextDialog.delete();
                cancel(true);
            } else {
                mDialogView = nextDialog;

                CompleteListener l = new CompleteListener() {
                    @Override
                    public void complete() {
                        // Schedule the timeout message
                        if (nextDialog.getPage().m.timeout > 0) {
                            mHandler.removeMessages(5);
                            mHandler.sendEmptyMessageDelayed(5,
                                    InterstitialPageDialog.this.
                                    mDialogView.getPage().m.timeout * 1000);
                        }

                        mManager.removeAboveSplashScreen();
                    }
                };
                // Opened without animation; the listener schedules the timeout close and releases
                // the splash screen.
                mDialogView.open(false, l);
                mIsShow = true;

                // Back inside the dialog cancels the interstitial without animation.
                mDialog = new Dialog(mContext, R.style.FullScreenDialog) {
                    @Override
                    public void onBackPressed(){
                        InterstitialPageDialog.this.cancel(false);
                    }
                };
                mDialog.setContentView(mDialogView.getViewToAttach());
                DeviceUtils.setWindowStatusBar(mDialog.getWindow(),
                        Preferences.getInstance().getStatusBar());
                // ColorDrawable(0) is transparent, so only the page content shows.
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                mDialog.show();
            }
        }

        /**
         * Marks the interstitial cancelled and reports it closed; a shown view is animated out and
         * deleted, then picture listeners are removed and the Dialog cancelled.
         */
        void cancel(boolean animate) {
            mIsCanceled = true;
            mModel.getInterstitials().onInterstitialClosed(mPageId);

            if (mDialogView != null) {
                // The timeout close belongs to this interstitial, so it is removed with it.
                mHandler.removeMessages(5);
                final DialogPageContainer dialogView = mDialogView;
                mDialogView = null;
                dialogView.cancel(animate, new CompleteListener() {
                    @Override
                    public void complete() {
                        dialogView.delete();
                        cancelDialog();
                    }
                });
            } else {
                cancelDialog();
            }
        }

        /**
         * Removes the picture listeners and cancels the Dialog if one was created.
         */
        private void cancelDialog() {
            for (ImagesDownloader.ImageUpdateListener imageUpdateListener : mImageListeners) {
                NewManager.getInstance().removeImageUpdateListener(imageUpdateListener);
            }
            mImageListeners.clear();

            if (mDialog != null) {
                mDialog.cancel();
            }
        }

        /**
         * Shown and not cancelled.
         */
        boolean isShow() {
            return mIsShow && !mIsCanceled;
        }

        /**
         * Reads the id from the shown view; callers check isShow or mDialogView first.
         */
        int getPageId() {
            return mDialogView.getPage().m.id;
        }

        /**
         * Accepts a drag only for its own page id, and stops the timeout close while dragged.
         */
        boolean onDragStart(int id) {
            if ((mDialogView == null) || (getPageId() != id)) return false;

            mHandler.removeMessages(5);
            mDialogView.onDragStart();

            return true;
        }

        /**
         * Moves the view while it is being dragged.
         */
        boolean onDrag(int dX, int dY) {
            if ((mDialogView == null) || (!mDialogView.isDragged())) return false;

            mDialogView.onDrag(dX, dY);
            return true;
        }

        /**
         * When the view's drag end completes, the interstitial is cancelled and forgotten.
         */
        boolean onDragEnd() {
            if ((mDialogView == null) || (!mDialogView.isDragged())) return false;

            mDialogView.onDragEnd(new CompleteListener() {
                @Override
                public void complete() {
                    cancel(true);
                    mInterstitialPageDialog = null;
                }
            });
            return true;
        }

        /**
         * Null when the interstitial is not shown, so getContainer falls back to the main view.
         */
        public ViewGroup getView() {
            return isShow() ? mDialogView : null;
        }
    }

    //---------------------------------------------------------
    // Structure
    //---------------------------------------------------------
    class MagDialogs {
        /**
         * Page dialog and message box, which can be open together; bringToFront keeps the message
         * box above the dialog.
         */
        DialogPageContainer pageDialog;
        DialogPageContainer messageBox;

        public Page getCurrentPage() {
            if (pageDialog != null) {
                return pageDialog.getPage();
            }

            return null;
        }

        // Return dialog page stack item if it was closed
        MainPageStackItem closeAll(boolean fast) {
            // A message box closes fast when a page dialog closes with it.
            MainPageStackItem pageItem = null;

            if (messageBox != null) {
                cancelMessageBox(fast || (pageDialog != null));
            }

            if (pageDialog != null) {
                pageItem = pageDialog.getStackItem();
                cancelPageDialog(fast);
            }

            return pageItem;
        }

        /**
         * Returns true whenever a message box or page dialog exists, even when the ids differ and
         * nothing closes; only a matching one is cancelled.
         */
        boolean closeById(int pageId) {
            if (messageBox != null) {
                if (messageBox.getPage().m.id == pageId) {
                    cancelMessageBox(false);
                }

                return true;
            }

            if (pageDialog != null) {
                if (pageDialog.getPage().m.id == pageId) {
                    cancelPageDialog(false);
                }

                return true;
            }

            return false;
        }

        /**
         * Back closes the message box first, then the page dialog.
         */
        boolean backPage() {
            if (messageBox != null) {
                cancelMessageBox(false);

                return true;
            } else if (pageDialog != null) {
                cancelPageDialog(false);

                return true;
            }

            return false;
        }

        /**
         * Rebuilds the page dialog in the background and returns true, or false when none is open.
         */
        boolean recreateOpenedDialog() {
            if (pageDialog != null) {
                pageDialog.recreate(TaskRunMode.BG);
                return true;
            }

            return false;
        }

        /**
         * The message box goes last so it ends above the page dialog.
         */
        void bringToFront() {
            if (pageDialog != null) {
                pageDialog.getViewToAttach().bringToFront();
            }
            if (messageBox != null) {
                messageBox.getViewToAttach().bringToFront();
            }
        }

        /**
         * Accepts a drag on the dialog with this page id, page dialog first, and stops the timeout
         * close meanwhile.
         */
        boolean onDragStart(int pageId) {
            if ((pageDialog != null) && (pageDialog.getPage().m.id == pageId)) {
                mHandler.removeMessages(5);
                pageDialog.onDragStart();

                return true;
            } else if ((messageBox != null) && (messageBox.getPage().m.id == pageId)) {
                mHandler.removeMessages(5);
                messageBox.onDragStart();

                return true;
            }

            return false;
        }

        /**
         * Moves whichever dialog is being dragged.
         */
        public boolean onDrag(int dX, int dY) {
            if ((pageDialog != null) && (pageDialog.isDragged())) {
                pageDialog.onDrag(dX, dY);
                return true;
            } else if ((messageBox != null) && (messageBox.isDragged())) {
                messageBox.onDrag(dX, dY);
                return true;
            }

            return false;
        }

        /**
         * A drag end closes the dragged dialog fast once its drag animation completes.
         */
        public boolean onDragEnd() {
            if ((pageDialog != null) && (pageDialog.isDragged())) {
                pageDialog.onDragEnd(new CompleteListener() {
                    @Override
                    public void complete() {
                        cancelPageDialog(true);
                    }
                });

                return true;
            } else if ((messageBox != null) && (messageBox.isDragged())) {
                messageBox.onDragEnd(new CompleteListener() {
                    @Override
                    public void complete() {
                        cancelMessageBox(true);
                    }
                });

                return true;
            }

            return false;
        }

        /**
         * True when either open dialog is modal; page drags are refused then.
         */
        boolean areModalDialogsOpened() {
            return ((pageDialog != null) && (pageDialog.isModal())) ||
                ((messageBox != null) && (messageBox.isModal()));
        }

        /**
         * Stores the dialog in its slot, adds its view, blocks the normal page for modal dialogs
         * and animates it open. Afterwards page dialogs clear the opening state and waiting
         * dialog, the dialog gets focus, its timeout close is scheduled unless showMessageAlways,
         * and page dialogs count as an arrival.
         */
        void openDialog(final DialogPageContainer dialog, final boolean isMessageBox,
                final boolean showMessageAlways) {
            if (isMessageBox) {
                messageBox = dialog;
            } else {
                pageDialog = dialog;
            }

            addView(dialog.getViewToAttach());

            if (dialog.isModal()) {
                mNormalPageContainer.onDialog(true);
            }

            dialog.open(false, new CompleteListener() {
                @Override
                public void complete() {
                    mEnv.pageAnimationSpeed = -1;
                    if (!isMessageBox) {
                        setPageOpening(false);
                        mManager.closeWaitingDialog();
                    }
                    dialog.onFocusObtained(true);

                    // Close the dialog automatically after its timeout
                    if ((!showMessageAlways) && (dialog.getPage().m.timeout > 0)) {
                        // The delayed close checks that the dialog is still the one in its slot,
                        // so a dialog replaced in the meantime is not closed by it.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog == pageDialog) {
                                    cancelPageDialog(false);
                                } else if (dialog == messageBox) {
                                    cancelMessageBox(false);
                                }
                            }
                        }, dialog.getPage().m.timeout * 1000);
                    }

                    if (!isMessageBox) {
                        onDialogPageOpened(dialog.getPage());
                    }
                }
            });
        }

        void cancelPageDialog(boolean fast) {
            cancelPageDialog(fast, null);
        }

        /**
         * The listener runs even when no dialog is open.
         */
        void cancelPageDialog(boolean fast, final CompleteListener l) {
            if (pageDialog == null) {
                if (l != null) {
                    l.complete();
                }
                return;
            }

            // The stack entry, focus and slot update at once; the view is deleted and removed
            // after its closing animation.
            mHandler.removeMessages(5);
            mPageStack.onDialogClosed();

            final DialogPageContainer toDelete = pageDialog;
            pageDialog = null;

            dynamicFocusChanged(3);
            toDelete.cancel(fast, new CompleteListener() {
                @Override
                public void complete() {
                    // The dialog page is also reported closed for interstitial counting.
                    mModel.getInterstitials().onInterstitialClosed(toDelete.getPage().m.id);
                    mEnv.pageAnimationSpeed = -1;
                    toDelete.delete();
                    removeView(toDelete.getViewToAttach());

                    // The normal page gets onDialog(false) unless a modal message box remains.
                    if (((messageBox == null) || (!messageBox.isModal()))) {
                        mNormalPageContainer.onDialog(false);
                    }

                    onDialogPageClosed(toDelete.getPage());

                    if (l != null) l.complete();
                }
            });
        }

        /**
         * Closes the message box; its slot is cleared at once and the view removed after the
         * animation.
         */
        void cancelMessageBox(boolean fast) {
            if (messageBox != null) {
                mHandler.removeMessages(5);

                final DialogPageContainer toDelete = messageBox;
                messageBox = null;
                toDelete.cancel(fast, new CompleteListener() {
                    @Override
                    public void complete() {
                        mEnv.pageAnimationSpeed = -1;
                        toDelete.delete();
                        removeView(toDelete.getViewToAttach());

                        // The normal page gets onDialog(false) unless a modal page dialog remains.
                        if (((pageDialog == null) || (!pageDialog.isModal()))) {
                            mNormalPageContainer.onDialog(false);
                        }
                    }
                });
            }
        }
    }

    //------------------------------------------------
    // Implementation
    

    
    
    // Epub mode
    
    
    
    
    
    

    
    
    
    
    

    

    private void updateEpubRect(final int templatePageId, final CompleteListener l) {
        // Calculates the book's template page ahead of time to read its e-book rectangle, then
        // calls l with mEpubRect set.
        OpenPageBody body = OpenPageBody.newBuilder(templatePageId).build();
        body.page = mModel.findPageById(templatePageId, mEnv.group, mEnv.orientation);
        final MainPageStackItem item = mPageStack.precreatePage(body);
        final CalcPage calcPage = new CalcPage(item);
        new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                calcPage.calcNormalPage();
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                mEpubRect = calcPage.resultData.epubRect;
                l.complete();
            }
        }).start(true);
    }

    /**
     * Opens the book's template page with the book page's id as article in the e-book page
     * collection; if that page is already current, only under pop pages hide.
     */
    public void openEpubPage(int bookNumber, boolean stayDialog) {
        if (mEpubBook != null) {
            String newPageId = mEpubBook.getPageId(bookNumber);

            if ((newPageId != null) && (!newPageId.equals(mPageStack.getCurrentPage().article))) {
                openPage(OpenPageBody.newBuilder(mEpubBook.getTemplatePageId()).
                        updateArticle(newPageId).
                        updateCollection(EpubBook.COLLECTION_PAGE).stayDialog(stayDialog).
                        build());
            } else {
                mNormalPageContainer.hideUnderPopPages();
            }
        }
    }
    
    /**
     * Reloads the book after a style change. EPUB_STYLE shows when a page exists, the book resets,
     * then it loads with timeout 0 and reopens the current book page, keeping dialogs when
     * stayDialog is true.
     */
    private void updateBook(final boolean stayDialog) {
        if (mNormalPageContainer != null) {
            openMessageBox(AppMessage.EPUB_STYLE, null);
        }
        
        mEpubBook.reset();
        
        final int templatePageId = mEpubBook.getTemplatePageId();

        mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
        
        EpubBook.LoadListener loadListener = new EpubBook.LoadListener() {
            @Override
            public void onFirstPageLoaded() {
                mManager.closeWaitingDialog();
                openEpubPage(mEpubBook.getCurrentBookNumber(), stayDialog);
            }
            
            @Override
            public void onError(String error) {
                mManager.closeWaitingDialog();
            }
            
            @Override
            public void onUpdated() {
                refreshNormalPage();
            }
        };
        
        if (mEpubRect != null) {
            mEpubBook.load(mEpubRect, 0, loadListener);
        } else { // epubRect first time null
            updateEpubRect(templatePageId, new CompleteListener() {
                @Override
                public void complete() {
                    mEpubBook.load(mEpubRect, 0, loadListener);
                }
            });
        }
    }

    /**
     * Book updates are deferred from here until tracking stops.
     */
    public void onEpubSeekBarStartTracking() {
        mEpubSeekBarTracking = true;
    }
    
    /**
     * One deferred rebuild runs when the seek bar is released.
     */
    public void onEpubSeekBarStopTracking() {
        mEpubSeekBarTracking = false;
        if (mNeedRefreshAfterEpubSeekBar) {
            mNeedRefreshAfterEpubSeekBar = false;
            refreshNormalPage();
        }
    }
    
    /**
     * Book zoom while a book is open, otherwise the zoom of the current page.
     */
    public int getTextZoomNumber() {
        return (mEpubBook != null) ? mEpubBook.getTextZoomNumber() :
                mEnv.getTextZoomNumber(mPageStack.getCurrentPageId());
    }
    
    /**
     * A changed book zoom reloads the book and rebuilds the dialog; a changed page zoom rebuilds
     * the normal page.
     */
    public void setTextZoomNumber(int percentage) {
        if (mEpubBook != null) {
            if (mEpubBook.setTextZoomNumber(percentage)) {
                updateBook(true);
                mMagDialogs.recreateOpenedDialog();
            }
        } else if (mEnv.setTextZoomNumber(mPageStack.getCurrentPageId(), percentage)) {
            refreshNormalPage();
        }
    }

    /**
     * Schedules a device notification from the article's title, text and delay tags (3, 4 and 9),
     * with an unparsable delay giving 0 seconds.
     */
    private void handleNotificationArticle(String baseId) {
        Data article = mModel.getDataByBaseId(baseId);

        String title = article.getTagValue(3);
        String text = article.getTagValue(4);
        int seconds = ParseUtils.parseInteger(article.getTagValue(9), 0);

        LogSystem.d("Interstitial: show notifcation " + title + " in " + seconds + " seconds");
        NotificationUtils.showNotification(mContext, title, text, seconds);
    }

    /**
     * Both the stack and the shown container must be on the configured video player page, which
     * must be above 0.
     */
    public boolean isVideoPlayerPageOpened() {
        return (mNormalPageContainer != null) &&
                (mModel.m.videoPlayerPage > 0) &&
                (mPageStack.getCurrentPageId() == mModel.m.videoPlayerPage) &&
                (mNormalPageContainer.getPage().m.id == mModel.m.videoPlayerPage);
    }

    /**
     * Displayed and visible checks differ only in the last flag passed to isKeyFieldDisplayed.
     */
    public boolean isFieldDisplayed(FieldName fieldName) {
        return ContainerUtils.isKeyFieldDisplayed(getOpenedContainer(), fieldName.key, false);
    }

    public boolean isFieldVisible(FieldName fieldName) {
        return ContainerUtils.isKeyFieldDisplayed(getOpenedContainer(), fieldName.key, true);
    }
    
    /**
     * Coordinates come from tag 30 of the location article; an unparsable value opens nothing.
     * With useNavigator, the selected navigation service article supplies two more values for the
     * navigator.
     */
    private void openNavigator(String locationBaseId, boolean useNavigator) {
        Data data = mModel.getData(locationBaseId);
        
        if (data != null) {
            double[] latLonAlt = LocationUtils.convertCoordinates(
                    data.getTagValue(30));
            if (latLonAlt != null) {
                String who = null;
                String number = null;

                if (useNavigator) {
                    String active = FieldManager.getInstance().getSelectedArticle(
                            "!NavigationServices");
                    if (active != null) {
                        Data dataArticle = mModel.getDataByBaseId(active);
                        who = dataArticle.getTagValue(1);
                        number = dataArticle.getTagValue(16);
                    }
                }

                mManager.getContext().openNavigator(latLonAlt[0], latLonAlt[1], who, number);
            }
        }
    }

    //-------------------------------------------------------------------
    // Focus handling
    public void dynamicFocusChanged(int reason) {
        // The reason code reaches every view of the current container unchanged.
        ContainerUtils.dynamicFocusChanged(getContainer(), reason);
    }

    /**
     * A media error goes back one page first and shows its message once that page is open.
     */
    public void onPlayMedia(final AppMessage errorMessage) {
        if(errorMessage != null) {
            backFloatingPage(new CompleteListener() {
                @Override
                public void complete() {
                    openMessageBox(errorMessage, null);
                }
            });
        }
    }

    /**
     * Pinch gestures trigger no action here.
     */
    public void handleSpreadPinchNode(TouchNode nodeToTouch, boolean isNegative) {};
	
	
    
	
	
    
	
	
	/**
	 * Drags the current page and a precreated neighbour page together with their visible pop
	 * pages. On release it either completes the page change (groupReveal) or puts the neighbour
	 * away (hideNext); both end by clearing mPageScroller.
	 */
	private class PageScroller
	{
		/**
		 * DRAG_BOTH moves both pages, DRAG_CURRENT only the current page over the neighbour,
		 * DRAG_NEXT only the neighbour over the current page.
		 */
		private static final int DRAG_BOTH = 0;
		private static final int DRAG_CURRENT = 1;
		private static final int DRAG_NEXT = 2;

		private NormalPageContainer mCurrentPage;
		private List<BasePageContainerView> mCurrentDragPopPages = new ArrayList<BasePageContainerView>();
		private DragInfo mCurrentDragInfo;
		private int mDragMode;
		private NormalPageContainer mNextPage;
		private List<BasePageContainerView> mNextDragPopPages = new ArrayList<BasePageContainerView>();
		private DragInfo mNextDragInfo;
		private PrecreatedPage mPrecreatedPage;
		/**
		 * Side of the neighbour from onDragStart: 0 for the left neighbour, 2 for the right.
		 */
		private int mSide;
		
		/**
		 * A spring animation selects DRAG_CURRENT for either side; otherwise DRAG_BOTH is used.
		 */
		PageScroller(PrecreatedPage pre, int side, boolean holo)
		{
			mPrecreatedPage = pre;
			mSide = side;
			if (!holo)
				mDragMode = DRAG_BOTH;
			else if (side == 0)
				mDragMode = DRAG_CURRENT;
			else
				mDragMode = DRAG_CURRENT;
		    
			mCurrentPage = mNormalPageContainer;
			mNextPage = pre.pageContainer;
		}

		/**
		 * Scrolls the neighbour into view, starts its image loading, sorts the pop pages and sets
		 * the initial drag positions.
		 */
		void onDragStart()
		{
			// scroll the next page into view
			mPrecreatedPage.show();
			
			// load the next page's images
			mNextPage.loadImages(null);
			
			// make a list of visible pop pages that aren't duplicates
			List<BasePageContainerView> currentVis = new ArrayList<BasePageContainerView>();
			for (BasePageContainerView pv: mCurrentPage.getPopPageViews().values())
				if (pv.getVisibility() == View.VISIBLE)
					currentVis.add(pv);
	        List<BasePageContainerView> nextVis = mNextPage.getVisiblePopPages();
			// Pop pages shown on both pages stay put and only the others move; the neighbour's
			// copies are hidden so one copy shows. Example: current shows pops 3 and 4, next shows
			// 4 and 7, so 3 moves with current, 7 with next, and next's 4 is hidden.
			Set<Object> dups = new HashSet<Object>();
			for (BasePageContainerView pc: currentVis)
			{
				for (BasePageContainerView pv: nextVis)
				{
					if (pv.getPage().m.id == pc.getPage().m.id)
					{
						dups.add(pv.getPage().m.id);
						break;
					}
				}
			}
			for (BasePageContainerView pc: currentVis) 
			{
				if (!dups.contains(pc.getPage().m.id))
					mCurrentDragPopPages.add(pc);
			}
			for (BasePageContainerView pc: nextVis) 
			{
				if (!dups.contains(pc.getPage().m.id))
				{
					mNextDragPopPages.add(pc);
					pc.setVisibility(VISIBLE);
				}
				else
					pc.setVisibility(GONE);
			}
			
			// make sure the two pages are on top of everything but the dialog
			mCurrentPage.bringToFront();
			// Both pages are raised above the other children; the dialogs are raised again at the
			// end.
			mNextPage.bringToFront();

			// initialize drag info
			int dist = mEnv.width;
			// Each page travels one screen width.
			if (mDragMode == DRAG_NEXT)
			{
				mNextDragInfo = new DragInfo();
				mNextDragInfo.side = 0;
				mNextDragInfo.distance = dist;
				mNextPage.getPageView().dragToX(dist);
				mNextPage.getPageView().onDragStart();
				mCurrentPage.getPageView().setDragged(true);
			}
			else if (mDragMode == DRAG_CURRENT)
			{
				mCurrentPage.bringToFront();
				mCurrentDragInfo = new DragInfo();
				mCurrentDragInfo.side = mSide;
				mCurrentDragInfo.distance = dist;
				mCurrentPage.getPageView().onDragStart();
				mNextPage.getPageView().setDragged(true);
			}
			else
			{
				mCurrentPage.bringToFront();
				mCurrentDragInfo = new DragInfo();
				mCurrentDragInfo.side = mSide;
				mCurrentDragInfo.distance = dist;
				mCurrentPage.getPageView().onDragStart();
				mNextDragInfo = new DragInfo();
				mNextDragInfo.side = DragInfo.oppositeSide(mSide);
				mNextDragInfo.distance = dist;
				// In DRAG_BOTH the neighbour starts one width off-screen on its side: -width for
				// side 0, +width for side 2.
				mNextPage.getPageView().dragToX(mSide == 0 ? -dist : dist);
				mNextPage.getPageView().onDragStart();
				mCurrentPage.getPageView().setDragged(true);
				mNextPage.getPageView().setDragged(true);
			}
			
			// make sure the dialog is in front
			mMagDialogs.bringToFront();
		}
		
		void onDrag(int amount)
		{
			// calculate each drag page's drag position and move the contents of
			// already dragged pages
			if (mDragMode != DRAG_NEXT)
			{
				// Positions move by minus the drag amount and are clamped by checkValue; pop pages
				// follow only when the clamped position changed.
				int pos = mCurrentPage.getPageView().getDragX() - amount;
				int newPos = mCurrentDragInfo.checkValue(pos);
				if (newPos != mCurrentPage.getPageView().getDragX())
				{
					mCurrentPage.getPageView().dragToX(newPos);
					for (BasePageContainerView pv: mCurrentDragPopPages)
						pv.dragToX(newPos);
				}
			}
				
			if (mDragMode != DRAG_CURRENT)
			{
				int pos = mNextPage.getPageView().getDragX() - amount;
				int newPos = mNextDragInfo.checkValue(pos);
				if (newPos != mNextPage.getPageView().getDragX())
				{
					mNextPage.getPageView().dragToX(newPos);
					for (BasePageContainerView mv: mNextDragPopPages)
						mv.dragToX(newPos);
				}
			}

			invalidate();
		}
		
		void onDragEnd(final float velX, final float velY)
		{
			// the call back functions must be defined before they are passed on below
			CompleteListener groupReveal = new CompleteListener()
			{
				// Completes the page change on the UI thread: updates the stack, shows the
				// neighbour's pop pages, replaces the current container, runs onNormalPageOpened
				// and points the page dialog at the new page.
				public void complete()
				{
					// must be done by UI thread
					mNormalPageContainer.post(new Runnable()
					{
						@Override
						public void run()
						{
							// update the page stack
							mPageStack.processNormalPage(mPrecreatedPage.body, false, null);
							// The precreated stack item replaces the item just pushed, as in the
							// normal precreated open.
							mPageStack.replaceTheLast(mPrecreatedPage.stackItem);

							// show the next page's pop page content
							for (BasePageContainerView pv: mNextPage.getVisiblePopPages())
							{
								pv.setVisibility(VISIBLE);
								pv.loadDataImages();
							}
							
							NormalPageContainer pageContainer = mNormalPageContainer;
							pageContainer.delete();
				            removeView(pageContainer);
				            
							mNormalPageContainer = mNextPage;
							
							// Removed from the list so a later deletePrecreatedPages does not
							// delete the container now shown.
							mPrecreatedPages.remove(mPrecreatedPage);
							
				            // onNormalPageOpened also clears mPageScroller and refreshes the
				            // precreated neighbours.
				            onNormalPageOpened(mPrecreatedPage.body);
				            // point the page dialog's stack item at the new page
							if (mMagDialogs.pageDialog != null)
							{
								mMagDialogs.pageDialog.getStackItem().article = mPrecreatedPage.stackItem.article;
								mMagDialogs.pageDialog.getStackItem().collection = mPrecreatedPage.stackItem.collection;
			                	mMagDialogs.pageDialog.recreate(TaskRunMode.BG);
							}
				            
							onFinished();
						}
					});
				}
			};
			CompleteListener hideNext = new CompleteListener()
			{
				public void complete()
				{
					// the drag was cancelled, so put the next page away again
					mNextPage.unloadImages();
					mPrecreatedPage.hide();
					onFinished();
				}
			};

			// pass the fling velocity on to the drag infos
			if (mNextDragInfo != null)
			{
				// The release velocity goes to both drag infos so the end animation continues the
				// fling.
				mNextDragInfo.velocityX = velX;
				mNextDragInfo.velocityY = velY;
			}
			if (mCurrentDragInfo != null)
			{
				mCurrentDragInfo.velocityX = velX;
				mCurrentDragInfo.velocityY = velY;
			}
			
			if (mDragMode == DRAG_NEXT)
			{
				// When the current page is dragged, still visible means the change is abandoned
				// (hideNext); otherwise groupReveal completes it.
				boolean vis = mNextPage.getPageView().isVisibleOnDragEnd(mNextDragInfo);
				int duration = mNextPage.getPageView().getPage().getAnimationSpeed();
				mNextPage.getPageView().onDragEnd(mNextDragInfo, vis, duration, vis ? groupReveal : hideNext);
				for (BasePageContainerView pv: mNextDragPopPages)
					pv.onDragEnd(mNextDragInfo, vis, duration, null);
				mCurrentPage.getPageView().setDragged(false);
			}
			else if (mDragMode == DRAG_CURRENT)
			{
				boolean vis = mCurrentPage.getPageView().isVisibleOnDragEnd(mCurrentDragInfo);
				int duration = mCurrentPage.getPageView().getPage().getAnimationSpeed();
				mCurrentPage.getPageView().onDragEnd(mCurrentDragInfo, vis, duration, vis ? hideNext : groupReveal);
				for (BasePageContainerView pv: mCurrentDragPopPages)
					pv.onDragEnd(mCurrentDragInfo, vis, duration, null);
				mNextPage.getPageView().setDragged(false);
			}
			else
			{
				boolean vis = mCurrentPage.getPageView().isVisibleOnDragEnd(mCurrentDragInfo);
				int duration = mCurrentPage.getPageView().getPage().getAnimationSpeed();
				mCurrentPage.getPageView().onDragEnd(mCurrentDragInfo, vis, duration, vis ? hideNext : groupReveal);
				for (BasePageContainerView pv: mCurrentDragPopPages)
					pv.onDragEnd(mCurrentDragInfo, vis, duration, null);
				// The neighbour animates with the opposite visibility so both pages end
				// consistently.
				mNextPage.getPageView().onDragEnd(mNextDragInfo, !vis, duration, null);
				for (BasePageContainerView pv: mNextDragPopPages)
					pv.onDragEnd(mNextDragInfo, !vis, duration, null);
			}
		}
		
		void onFinished()
		{
			// Ends the drag so the next scroll page drag can start.
			mPageScroller = null;
		}
	}

	private class PrecreatedPage
	{
	    /**
	     * Container, request and stack item of a neighbour page built ahead of time; cancel stops
	     * a build still running from adding its container.
	     */
	    NormalPageContainer pageContainer;
	    OpenPageBody body;
	    MainPageStackItem stackItem;
	    boolean cancel;
	    
		/**
		 * Builds the neighbour's stack item as a pre-build and calculates it in the background;
		 * the container is created and added when the calculation ends, unless cancelled.
		 */
		PrecreatedPage(OpenPageBody body)
	    {
	        this.body = body;
			stackItem = mPageStack.precreatePage(body);
			stackItem.setPreBuild(true);

			// create new normal page view so it can start async loading of its pop pages
	        final CalcPage calcPage = new CalcPage(stackItem);
	        new BackgroundThread(new Runnable()
			{
				@Override
				public void run()
				{
	    	        calcPage.calcNormalPage();
				}
	        }, new CompleteListener()
			{
				@Override
				public void complete()
				{
					if (!cancel)
					{
		    	        // put all of the views in a frame layout container
						NormalPageContainer pc = new NormalPageContainer(mContext, MagPageViewContainer.this, calcPage);
		                // The container is added before create so it has a parent while it builds.
		                addView(pc);
						pc.create();
				        if (cancel)
						{
							// must do the following twice, here and after, in case there was a race condition
							pc.delete();
				            removeView(pc);
						}
						else
						{
							// we need to set this before we call hide, but we need it after delete (above)
							pageContainer = pc;
				        	// A finished neighbour is parked off-screen until a drag or paging
				        	// open shows it.
				        	hide();
						}
					}
				}
			}).start(true);
	    }

		/**
		 * Cancels a build in flight and removes a finished container.
		 */
		public void delete()
	    {
			cancel = true;
			if (pageContainer != null)
			{
				// must do this twice, here and above, in case there was a race condition
				pageContainer.delete();
		        removeView(pageContainer);
			}
	    }
	    
	    // show and hide the precreated page by scrolling its container into or out of view
	    
	    public void show()
	    {
			// Scrolls the content back into place, making the page visible.
			pageContainer.scrollTo(0, 0);
	    }
	    
	    public void hide()
	    {
			// Scrolls the content a full screen width and height away, so it is outside the
			// visible area while the view stays attached.
			pageContainer.scrollTo(mEnv.width, mEnv.height);
	    }
	}
}
