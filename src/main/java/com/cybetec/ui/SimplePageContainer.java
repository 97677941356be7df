/*
 * A frame layout that holds one main page view plus pop page views keyed by their stack items, and
 * drives their life cycle: create builds the views, loadImages and unloadImages manage their
 * images, and delete stops further updates. onFocusObtained reports analytics, starts external
 * data fetches and the auto-refresh chain. recreateMainPage recalculates the page on a background
 * thread and then pushes the result into the existing main view. Callbacks that finish after a
 * delay check mIsDeleted, and mShowFetchHourGlass records whether the fetch waiting dialog is
 * open. Nothing in this class assigns mPageView, so it must be set before any method that uses it
 * runs.
 */
package com.cybetec.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.cybetec.NewManager;
import com.cybetec.calc.AnalyticsViewEvent;
import com.cybetec.calc.CalcPage;
import com.cybetec.calc.CalcPageResultData;
import com.cybetec.calc.SiblingPages;
import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.page.Page;
import com.cybetec.services.data.AdsManager;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.thread.BackgroundThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container of {@link Page} which is added to {@link MagPageViewContainer}
 */
public abstract class SimplePageContainer extends FrameLayout {
    public interface WebPageLoadListener {
        void onWebPageLoaded();
    }

    /**
     * Set only by delete; every delayed callback checks it so a discarded container neither
     * touches its views nor keeps the auto-refresh chain running.
     */
    protected boolean mIsDeleted;
    protected Context mContext;
    protected MagPageViewContainer mMagContainer;
    protected MainPageStackItem mMainStackItem;
    protected BasePageContainerView mPageView;
    // Container for pop pages
    protected Map<StackItem, BasePageContainerView> mPopPageViews = new HashMap<StackItem, BasePageContainerView>();
    protected NewManager mManager;
    protected Environment mEnv;
    protected Template mModel;
    protected CalcPageResultData mBuildResultData;
    /**
     * Reused by recreateMainPage when sibling pages are not recalculated; replaced only after a
     * refresh that was asked to update them.
     */
    private SiblingPages mSiblingPages;  // sibling pages of mMainStackItem page but created for
    // configuration of mEnv
    WebPageLoadListener mWebPageLoadListener;
    private boolean mIsPdfFitWidth;
    private boolean mIsPdfFitPage;
    /**
     * True only while a waiting dialog opened by fetchExternalData is showing, so overlapping
     * fetches open at most one dialog and closeFetchHourGlass closes it once.
     */
    private boolean mShowFetchHourGlass;
    /**
     * Guards against starting a second auto-refresh chain when focus is obtained again.
     */
    private boolean mIsAutoRefreshing;

    public SimplePageContainer(Context context,
                               MagPageViewContainer magContainer,
                               CalcPage calcPage) {
        super(context);

        mContext = context;
        mMagContainer = magContainer;
        mMainStackItem = calcPage.mainStackItem;
        mManager = NewManager.getInstance();
        mEnv = Environment.getInstance();
        mModel = mMainStackItem.page.model;
        mBuildResultData = calcPage.resultData;
        mSiblingPages = calcPage.resultData.siblingPages;
    }

    /**
     * Gets parent view of the page container
     */
    public MagPageViewContainer getMagContainer() {
        return mMagContainer;
    }

    /**
     * Provide siblings pages calculated for this page container
     */
    public SiblingPages getSiblingPages() {
        return mSiblingPages;
    }

    /**
     * Provides the page of the current view
     */
    public Page getPage() {
        return mPageView.getPage();
    }

    /**
     * Returns current view of the page
     */
    public BasePageContainerView getPageView() {
        return mPageView;
    }

    /**
     * Returns map of pop pages which are placed within the page
     */
    public Map<StackItem, BasePageContainerView> getPopPageViews() {
        return mPopPageViews;
    }

    /**
     * Marks page as deleted. So it should not update anything after that moment.
     */
    public void delete() {
        mIsDeleted = true;
        mPageView.delete();
        for (BasePageContainerView pageView : mPopPageViews.values()) {
            pageView.delete();
        }
        // Closes a fetch dialog that is still open, since the fetch callback will no longer run
        // its normal close path for a deleted page.
        closeFetchHourGlass();
    }

    /**
     * Create all containers of the page
     */
    public void create() {
        mPageView.create();
        for (BasePageContainerView pageView : mPopPageViews.values()) {
            pageView.create();
        }
        // Pictures listed in the build result are requested only after every view has been
        // created.
        mManager.loadPictures(mBuildResultData.getPicturesList());
    }

    /**
     * Load images of mPageView and mPopPageViews
     */
    public void loadImages(final CompleteListener listener) {
        BackgroundThread thread = new BackgroundThread();
        CreationMonitor monitor = new CreationMonitor();
        monitor.setCompleteListener(new CompleteListener() {
            @Override
            public void complete() {
                if (listener != null) {
                    listener.complete();
                }
            }
        });
        // The extra count held across the loop, and released by the decrement after it, keeps the
        // monitor from reaching zero and firing the listener before every view has registered its
        // own listener.
        monitor.increment();
        mPageView.loadStaticImages(thread, monitor.createNewListener());
        for (BasePageContainerView pageView : mPopPageViews.values()) {
            pageView.loadStaticImages(thread, monitor.createNewListener());
        }
        monitor.decrement();

        // Started only after all static image tasks have been queued on it.
        thread.start(true);
        // Data images are not tied to the monitor, so the caller's listener can fire before they
        // finish.
        mPageView.loadDataImages(); // With this method you don't have to wait for completion
        for (BasePageContainerView pageView : mPopPageViews.values()) {
            pageView.loadDataImages();
        }
    }

    /**
     * Unload images in mPageView and mPopPageViews
     */
    public void unloadImages() {
        mPageView.unloadStaticImages();
        for (BasePageContainerView pageView : mPopPageViews.values()) {
            pageView.unloadStaticImages();
        }

        mPageView.unloadDataImages();
        for (BasePageContainerView pageView : mPopPageViews.values()) {
            pageView.unloadDataImages();
        }
    }

    /**
     * Notifies all views that value of linked panels was changed.
     */
    public void linkedPanelChanged(int panel, int column, int row, String panelId) {
        ContainerUtils.linkedPanelChanged(this, panel, column, row, panelId);
    }

    public void onKeyboardAppeared(int maxWidth, int maxHeight) {
        ContainerUtils.onKeyboardAppeared(mPageView, maxWidth, maxHeight);
    }

    public void setWebPageLoadListener(WebPageLoadListener listener) {
        mWebPageLoadListener = listener;
    }

    public void onWebPageLoaded() {
        if (mWebPageLoadListener != null) {
            mWebPageLoadListener.onWebPageLoaded();
        }
    }

    public boolean isPdfFitWidth() {
        return mIsPdfFitWidth;
    }

    public void setPdfFitWidth(boolean fitWidth) {
        mIsPdfFitWidth = fitWidth;
        ContainerUtils.dynamicFocusChanged(this, 4);
    }

    public boolean isPdfFitPage() {
        return mIsPdfFitPage;
    }

    public void setPdfFitPage(boolean fitPage) {
        mIsPdfFitPage = fitPage;
        ContainerUtils.dynamicFocusChanged(this, 5);
    }

    /**
     * When refresh requested,
     * recreate main page view base on new PageModel
     */
    public void recreate(TaskRunMode mode) {
        LogSystem.d("refresh page");
        recreateMainPage(mode, false);
    }

    /**
     * Create mPageView using CalcPage.
     * Unless mode is BG, a waiting dialog is shown before and
     * closed at the end of execution.
     */
    protected void recreateMainPage(final TaskRunMode mode,
                                    final boolean updateSiblingPages) {
        LogSystem.d("recreateMainPage");

        // A fresh calculation for the same stack item, flagged as a refresh.
        final CalcPage calcPage = new CalcPage(mMainStackItem);
        calcPage.setHtmlLink(mMainStackItem.internetLink);
        calcPage.setRefresh(true);
        // Without this, recalculation would produce new sibling pages; reusing the stored ones
        // keeps the neighbouring precreated pages unchanged.
        if (!updateSiblingPages) {
            calcPage.resultData.siblingPages = mSiblingPages;
        }

        // The recalculation runs on the background thread; the complete listener applies its
        // result to the views afterwards.
        BackgroundThread thread = new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                calcPage.recalcMainPage(mPageView.getPage(), updateSiblingPages);
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                // skip the update if this container has been deleted, closing the dialog that
                // the refresh opened
                if (mIsDeleted) {
                    if (mode != TaskRunMode.BG) {
                        mManager.closeWaitingDialog();
                    }
                    return;
                }
                // Pictures of the new result are requested before the main view is updated with
                // it.
                mManager.loadPictures(calcPage.resultData.getPicturesList());
                mPageView.updateChildView(calcPage.main.container, calcPage.main.page, new CompleteListener() {
                    @Override
                    public void complete() {
                        // skip the update if this container has been deleted, closing the
                        // dialog that the refresh opened
                        if (mIsDeleted) {
                            if (mode != TaskRunMode.BG) {
                                mManager.closeWaitingDialog();
                            }
                            return;
                        }
                        // The dialog is only opened for non-BG modes, so it is only closed for
                        // them.
                        if (mode != TaskRunMode.BG) {
                            mManager.closeWaitingDialog();
                        }
                        if (updateSiblingPages) {
                            mSiblingPages = calcPage.resultData.siblingPages;
                            mMagContainer.updatePrecreatePages(mSiblingPages.getAllPages());
                        }
                        trackAnalyticsEvents(mBuildResultData.analyticsViewEvents);
                        // Passed on so focus handling knows whether external data is still being
                        // fetched.
                        boolean hasRequests = calcPage.resultData.fetchRequests.size() > 0;
                        ContainerUtils.onFocusObtained(SimplePageContainer.this, true, hasRequests);
                        fetchExternalData(calcPage.resultData);
                    }
                });
            }
        });
        // Shown before the thread starts; both exit paths of the callbacks close it again.
        if (mode != TaskRunMode.BG) {
            mManager.showWaitingDialog(mode);
        }
        thread.start(true);
    }

    /**
     * Each tick refreshes silently in BG mode and then schedules the next one, so a refresh time
     * of 30000 gives a rebuild about every 30 seconds; the chain ends at the first tick after
     * delete.
     */
    private void autoRefresh(final int refreshIntervalMilliSeconds) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mIsDeleted) {
                    recreateMainPage(TaskRunMode.BG, false);
                    autoRefresh(refreshIntervalMilliSeconds);
                }
            }
        }, refreshIntervalMilliSeconds);
    }

    protected abstract boolean isInFocus();

    /**
     * Changes focus state of the page container and its views. If you activate page it automatically
     * starts to load external data.
     */
    public void onFocusObtained(boolean set) {
        boolean hasRequests = false;
        // A prebuilt page whose articles were removed is rebuilt in the background and returns
        // early, skipping tracking and fetching on this call; the rebuild's callback reports
        // analytics and fetches data itself. The prebuilt flag is cleared in both branches.
        if (mMainStackItem.isPreBuild()) {
            if (mMainStackItem.preBuild.wereArticlesRemoved) {
                recreateMainPage(TaskRunMode.BG, mMainStackItem.preBuild.needUpdateSiblingPages);
                mMainStackItem.setPreBuild(false);
                return;
            } else {
                mMainStackItem.setPreBuild(false);
            }
        }
        mMagContainer.trackPage(mMainStackItem);
        //Track pop-pages if they are visible
        for (StackItem stackItem : mPopPageViews.keySet()) {
            if (stackItem.visible) {
                mMagContainer.trackPage(stackItem);
            }
        }
        // The event list is emptied by trackAnalyticsEvents, so events of one build result are
        // reported only once even if focus is obtained repeatedly.
        trackAnalyticsEvents(mBuildResultData.analyticsViewEvents);
        hasRequests = mBuildResultData.fetchRequests.size() > 0;
        ContainerUtils.onFocusObtained(this, set, hasRequests);
        fetchExternalData(mBuildResultData);
        // The first focus gain starts the refresh chain while refreshTime is positive; later ones
        // leave it running.
        if (mPageView.getPage().m.refreshTime > 0 && !mIsAutoRefreshing) {
            mIsAutoRefreshing = true;
            autoRefresh(mPageView.getPage().m.refreshTime);
        }
        // For a product page the quantity field shows the cart quantity, or 1 when the product is
        // not in the cart, and the views showing that field are refreshed.
        if (mBuildResultData.sku != null) {
            int quantity = 1;
            ProductDataItem product = Cart.getInstance().getProduct(mBuildResultData.sku);
            if (product != null) {
                quantity = product.quantity;
            }
            FieldManager.getInstance().getCommonField(FieldName.ADD_QUANTITY).setValue(quantity);
            ContainerUtils.updateUserFields(mPageView, FieldName.ADD_QUANTITY.key);
        }
    }

    public void downloadCollection(String name) {
        List<FetchRequest> requests = new ArrayList<FetchRequest>();
        // A one-off collection download, run in DIM mode, which therefore goes through the waiting
        // dialog logic of fetchExternalData.
        requests.add(new FetchRequest(ExternalManagers.EXTERNAL_COLLECTIONS, ExternalCollectionsManager.FETCH_COLLECTIONS, TaskRunMode.DIM, name));
        fetchExternalData(requests);
    }

    /**
     * Collection and ad requests are appended to the result data's own request list, and that list
     * is emptied once dispatched, so calling this again with the same result data fetches only
     * what was added since.
     */
    private void fetchExternalData(CalcPageResultData resultData) {
        List<FetchRequest> requests = resultData.fetchRequests;
        if (resultData.collections != null && resultData.collections.size() > 0) {
            FetchRequest request = new FetchRequest(ExternalManagers.EXTERNAL_COLLECTIONS, ExternalCollectionsManager.FETCH_COLLECTIONS, resultData.collectionsRunMode, resultData.collections);
            request.showAlertOnError(true);
            requests.add(request);
        }
        if (resultData.ads != null && resultData.ads.size() > 0) {
            requests.add(new FetchRequest(ExternalManagers.ADS, AdsManager.FETCH_ADS, TaskRunMode.BG, resultData.ads));
        }
        fetchExternalData(requests);
    }

    /**
     * The dialog mode is the maximum of BG and every request's run mode, and an error alert is
     * shown if any one request asked for it; with no requests any open fetch dialog is simply
     * closed.
     */
    private void fetchExternalData(final List<FetchRequest> requests) {
        if (requests.size() > 0) {
            TaskRunMode mode = TaskRunMode.BG;
            boolean showAlert = false;
            for (FetchRequest request : requests) {
                mode = TaskRunMode.max(mode, request.runMode);
                showAlert |= request.showAlertOnError;
            }
            // A second fetch while the dialog is already open does not open another.
            if (!mShowFetchHourGlass && mode != TaskRunMode.BG) {
                mShowFetchHourGlass = true;
                mManager.showWaitingDialog(mode);
            }
            final boolean showAlertOnErrorFinal = showAlert;
            ExternalManagers.fetchData(requests, new FetchListener() {
                @Override
                public void onFetchFinished(FetchResult result) {
                    // An update result rebuilds the page in BG mode when it is in focus, without
                    // closing the dialog here; the rebuild ends in another fetchExternalData call,
                    // which closes it when nothing is left to fetch.
                    if (result.update) {
                        if (isInFocus()) {
                            recreate(TaskRunMode.BG);
                        }
                    } else {
                        closeFetchHourGlass();
                        ContainerUtils.onFocusObtained(SimplePageContainer.this, true, false);
                        if (result.error && showAlertOnErrorFinal) {
                            getMagContainer().openMessageBox(AppMessage.DOWNLOAD_FAILED, null);
                        }
                    }
                }
            });
            // Emptied after being handed to fetchData, so the same requests are not sent again by
            // a later call with the same list.
            requests.clear();
        } else {
            closeFetchHourGlass();
        }
    }

    /**
     * Each event is reported with its base article id, and the list is cleared so it is not
     * reported twice.
     */
    private void trackAnalyticsEvents(List<AnalyticsViewEvent> analyticsViewEvents) {
        for (AnalyticsViewEvent event : analyticsViewEvents) {
            mMagContainer.trackEvent(event.event, event.baseArticleId);
        }
        analyticsViewEvents.clear();
    }

    /**
     * Rebuild and redraw page of the video.
     */
    public void resizeVideoPlayerPage() {
        LogSystem.d("resizeVideoPlayerPage");

        // Recalculates the normal page in the background and updates only the video child view,
        // with no waiting dialog; nothing is applied if the container was deleted in the meantime.
        final CalcPage calcPage = new CalcPage(mMainStackItem);
        BackgroundThread thread = new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                calcPage.calcNormalPage();
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                // skip the update if this container has been deleted
                if (mIsDeleted) {
                    return;
                }
                mPageView.updateVideoChildView(calcPage.main.container, calcPage.main.page);
            }
        });
        thread.start(true);
    }

    /**
     * Safe to call repeatedly, since the dialog is closed only when this container opened it and
     * the flag is reset first.
     */
    private void closeFetchHourGlass() {
        if (mShowFetchHourGlass) {
            mShowFetchHourGlass = false;
            mManager.closeWaitingDialog();
        }
    }
}
