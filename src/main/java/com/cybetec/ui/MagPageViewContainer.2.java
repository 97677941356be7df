package com.cybetec.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.widget.FrameLayout;
import com.cybetec.NewManager;
import com.cybetec.calc.CalcPage;
import com.cybetec.calc.SiblingPages;
import com.cybetec.epub.EpubBook;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.media.MediaGlobal;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.AdStyle;
import com.cybetec.model.template.Interstitials;
import com.cybetec.model.template.page.Page;
import com.cybetec.network.download.ImagesDownloader;
import com.cybetec.services.FacebookManager;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.media.MediaListener;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.ui.container.SimplePanelContainerView;
import com.cybetec.ui.dialog.ImageViewer;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.image.BitmapLoader;
import com.cybetec.util.thread.BackgroundThread;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MagPageViewContainer extends FrameLayout implements
        Portal.UpdateListener, FacebookManager.FacebookListener, MediaListener {
    private Context mContext;
    private Environment mEnv;
    private Template mModel;
    private NewManager mManager = NewManager.getInstance();

    private NormalPageContainer mNormalPageContainer;
    private MagDialogs mMagDialogs = new MagDialogs();
    private MainPageStack mPageStack;
    private List<PrecreatedPage> mPrecreatedPages = new ArrayList<PrecreatedPage>();

    private Page mCurrentClickedPage;

    private EpubBook mEpubBook;
    private PageScroller mPageScroller;

    private void recreateAll(final MainPageStackItem dialogStackItem, final CompleteListener listener) {
        LogSystem.d("recreateAll");
        setPageOpening(false);
        mIsImageViewerOpening = false;
        deletePrecreatedPages();
        MainPageStackItem currentItem = mPageStack.getCurrentPage();
        if(currentItem != null) {
            OpenPageBody.Builder builder = OpenPageBody.newBuilder(currentItem.pageId)
                    .setType(2).updateArticle(currentItem.article).updateCollection(currentItem.collection);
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

    public void refreshAll() {
        mMagDialogs.recreateOpenedDialog();
        if(mNormalPageContainer != null) {
            mNormalPageContainer.recreate(TaskRunMode.BG);
        }
    }

    public void refreshNormalPage(TaskRunMode mode) {
        if(mNormalPageContainer != null) {
            mNormalPageContainer.recreate(mode);
        }
    }

    public void refreshNormalPage() {
        refreshNormalPage(TaskRunMode.BG);
    }

    public void refreshNormalMainPage() {
        if(mNormalPageContainer != null) {
            mNormalPageContainer.recreateMainPage();
        }
    }

    public void refreshDialogPage() {
        mMagDialogs.recreateOpenedDialog();
    }

    public void refreshOpenedPage() {
        if(!mMagDialogs.recreateOpenedDialog()) {
            refreshNormalPage();
        }
    }

    public MainPageStackItem closeDialogs(boolean stackEvent) {
        return mMagDialogs.closeAll(stackEvent);
    }

    public void closePopPage(int id) {
        if(mNormalPageContainer != null) {
            mNormalPageContainer.closePopPageById(id, false);
        }
    }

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

    private OpenPageBody mResizeBody;
    private MainPageStackItem mResizeStackItem;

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
            // A lockDisplay of 0 requests orientation 4 with no resize. A value of 2 keeps
            // orientation 0 and resizes only when the current orientation is 1. A value of 1
            // requests orientation 1 and resizes only when the current orientation is 2.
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
                // The open request is parked here while the orientation changes. Only the last
                // request is kept, so a second one overwrites the first.
                mResizeBody = body;
                mResizeStackItem = stackItem;
                LogSystem.d("Request for orientation change");
                return;
            }
        }
        mManager.setStatusBar(body.page.m.statusBar);
        PrecreatedPage existingPage = null;
        // Only type 0 opens look for a cached precreated page; types 1 and 2 always build a new
        // page. A match is removed from the cache so that a later deletePrecreatedPages cannot
        // delete the container that is now on screen.
        if(body.type == 0) {
            existingPage = findPrecreatedPage(stackItem);
            if(existingPage != null) {
                mPrecreatedPages.remove(existingPage);
            }
        }
        if(existingPage != null) {
            // The precreated page brings its own stack item, which replaces the one
            // processNormalPage just pushed so the stack describes the page actually shown.
            mPageStack.replaceTheLast(existingPage.stackItem);
            final PrecreatedPage precreatedPageFinal = existingPage;
            existingPage.pageContainer.loadImages(new CompleteListener() {
                @Override
                public void complete() {
                    precreatedPageFinal.show();
                    openPageNormal(precreatedPageFinal);
                }
            });
            return;
        }

        mManager.showWaitingDialog(body.page.m.hourGlass ? TaskRunMode.HOUR_GLASS : TaskRunMode.FRONT);
        // Every page creation increments this counter and every completion decrements it, so only
        // the newest request reaches openPageNormal. A result that finishes while another creation
        // is still pending is dropped.
        ++mCreateCounter;
        final CalcPage calcPage = new CalcPage(stackItem);
        calcPage.setHtmlLink(stackItem.internetLink);
        new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                calcPage.calcNormalPage();
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                --mCreateCounter;
                // A newer page or dialog request started while this one was calculating, so this
                // result is stale and is discarded.
                if(mCreateCounter > 0) return;
                openPageNormal(calcPage, body);
            }
        }).start(true);
    }

    private void openPageNormal(final CalcPage calcPage, final OpenPageBody body) {
        setPageOpening(true);
        // Type 2 is the recreate path used by recreateAll, so media on the current page is not
        // treated as left.
        if(body.type != 2) {
            MediaManager.getInstance().onPageLeaved(calcPage.resultData.hasVideoOutput);
        }
        final NormalPageContainer nextPageContainer = new NormalPageContainer(mContext, this, calcPage);
        nextPageContainer.create();
        // The record id and the page's fields are cleared only for a type 0 open that asks for it,
        // never when recreating or scrolling to a sibling.
        if(body.type == 0 && body.clearFields) {
            FieldManager.getInstance().getCommonField(FieldName.RECORD_ID).clear();
            if(calcPage.resultData.hasFieldClearOnOpen) {
                ContainerUtils.clearFieldsOnPageOpen(nextPageContainer);
            }
        }
        nextPageContainer.loadImages(new CompleteListener() {
            @Override
            public void complete() {
                // The new container is added on top of the old one before the animation. Dialogs
                // are then raised again so they stay above both normal pages.
                addView(nextPageContainer);
                mMagDialogs.bringToFront();
                if(mNormalPageContainer != null) {
                    mNormalPageContainer.removeInvisiblePopPages();
                }
                startPagingAnimation(nextPageContainer, mNormalPageContainer, body, new CompleteListener() {
                    @Override
                    public void complete() {
                        // The old container is deleted and removed only after the animation
                        // finishes, because the animation draws both pages at once.
                        if(mNormalPageContainer != null) {
                            mNormalPageContainer.delete();
                            removeView(mNormalPageContainer);
                        }
                        // From here on mNormalPageContainer refers to the new page;
                        // onNormalPageOpened relies on this being set first.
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

    private void startPagingAnimation(NormalPageContainer nextPageContainer, NormalPageContainer currentPageContainer,
            OpenPageBody body, CompleteListener listener) {
        PageAnimationLauncher.startPagingAnimation(this, nextPageContainer, currentPageContainer, body.isSliding, body.slideDirection,
                body.page.getAnimationSpeed(), body.type == 1, listener);
    }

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

    private void onNormalPageOpened(OpenPageBody body) {
        MainPageStackItem stackItem = mPageStack.getCurrentPage();

        // A value of -1 resets any one-off animation speed so it applies to a single transition
        // only.
        mEnv.pageAnimationSpeed = -1;

        mManager.onMagPageOpened();
        createBackground();

        LogSystem.d("On page showed " + stackItem.pageId + " " + body.baseArticle + " " + body.baseCollection);

        if(body.type != 2) {
            MediaGlobal.destroyCurrentPlaylist();
        }

        // Sibling pages are precreated unless a prebuilt stack item says they still need updating.
        if(!stackItem.isPreBuild() || !stackItem.preBuild.needUpdateSiblingPages) {
            List<OpenPageBody> precreatedPages = mNormalPageContainer.getSiblingPages().getAllPages();
            updatePrecreatePages(precreatedPages);
        }

        // The timeout is given in seconds and converted to milliseconds; for example, a timeout of
        // 3 posts message 5 after 3000 ms. Any pending timeout message is removed first so only
        // one timer runs.
        if(stackItem.page.m.timeout > 0) {
            mHandler.removeMessages(5);
            mHandler.sendEmptyMessageDelayed(5, stackItem.page.m.timeout * 1000);
        }

        mNormalPageContainer.onFocusObtained(body.type == 0);
        mPageScroller = null;

        if(body.type == 0) {
            if(mEpubBook != null) mEpubBook.onBookPageOpened(stackItem.article);
            onPageArrived(body.page, stackItem.collection, body.isFirstPage);
        } else if(body.type == 1) {
            mModel.getInterstitials().onPageChanged(body.pageId);
        }

        if(body.listener != null) {
            body.listener.complete();
        }
        // Application-open handling runs last, after the page's own listener, and only for the
        // first page opened.
        if(body.type == 0 && body.isFirstPage) {
            ExternalManagers.onApplicationOpen(body.afterRefresh, body.pushCommand);
        }
    }

    private void onDialogPageOpened(Page page) {
        onPageArrived(page, null, false);
    }

    private void onDialogPageClosed(Page page) {
        MediaManager.getInstance().onPageLeaved(false);
    }

    private void onPageArrived(Page page, String activeArticle, boolean isFirstPage) {
        mCurrentClickedPage = null;
        // The first page of the app never triggers an interstitial, so an interstitial cannot open
        // on launch.
        if(!isFirstPage) {
            Interstitials.Interstitial interstitial = mModel.getInterstitials().newClick(page.m.id, activeArticle);
            if(interstitial != null) {
                if(interstitial.notificationArticle != null) {
                    handleNotificationArticle(interstitial.notificationArticle);
                } else if(interstitial.adStyle != null) {
                    showInterstitial(interstitial.adStyle, 0);
                } else if(interstitial.pageId > 0) {
                    Page interstitialPage = mModel.findPageById(interstitial.pageId, mEnv.group, mEnv.orientation);
                    // An interstitial page is opened only if it exists for the current group and
                    // orientation and is of type 2; any other type is ignored.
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
     * The list is rebuilt so that already precreated pages matching a sibling are kept and reused.
     * Pages that are no longer siblings are deleted. The kept entries are taken out of
     * mPrecreatedPages before deletePrecreatedPages runs, so they survive the delete.
     */
    public void updatePrecreatePages(List<OpenPageBody> list) {
        if(!mPageStack.getCurrentPage().page.m.cachePages) {
            deletePrecreatedPages();
            return;
        }
        List<PrecreatedPage> newPrecreated = new ArrayList<PrecreatedPage>();
        for(OpenPageBody body : list) {
            // The container is not checked here, so an entry whose container is not built yet is
            // still reused instead of duplicated.
            PrecreatedPage precreatedPage = findPrecreatedPage(body, false /* checkContainer */);
            if(precreatedPage != null) {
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
     * An entry matches only on the same page id, article and collection, with a built container;
     * TextUtils.equals treats two nulls as equal.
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

    private void deletePrecreatedPages() {
        for(PrecreatedPage precreatedPage : mPrecreatedPages) {
            precreatedPage.delete();
        }
        mPrecreatedPages.clear();
    }

    private int mCreateCounter = 0;

    /**
     * Message boxes skip the creation counter, the waiting dialog and the page stack. They can
     * open on top of other dialogs without cancelling a pending page creation.
     */
    private void openPageDialog(final OpenPageBody body) {
        final boolean isMessageBox = body.page.isMessageBox();
        MainPageStackItem stackItem = body.stackItem;
        if(isMessageBox) {
            // Only one message box is shown at a time; any existing one is cancelled before the
            // new one is calculated.
            mMagDialogs.cancelMessageBox(true);
            if(body.stackItem == null) {
                stackItem = new MainPageStackItem(body.page, mEnv, mModel);
                stackItem.article = body.baseArticle;
                stackItem.collection = body.baseCollection;
            }
        } else {
            // A non-message dialog replaces all open dialogs and is pushed onto the page stack.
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
                if(!isMessageBox) {
                    --mCreateCounter;
                    // A newer page or dialog creation is pending, so this dialog is dropped and no
                    // dialog is shown.
                    if(mCreateCounter > 0) return;
                    dynamicFocusChanged(3);
                }
                openPageDialog(calcPage, body, isMessageBox);
            }
        }).start(true);
    }

    private void openPageDialog(final CalcPage calcPage, final OpenPageBody body, final boolean isMessageBox) {
        if(!isMessageBox) {
            setPageOpening(true);
        }

        final DialogPageContainer dialog = new DialogPageContainer(mContext, this, calcPage);
        dialog.create();

        if(body.type == 0 && body.clearFields) {
            FieldManager.getInstance().getCommonField(FieldName.RECORD_ID).clear();
            if(calcPage.resultData.hasFieldClearOnOpen) {
                ContainerUtils.clearFieldsOnPageOpen(dialog);
            }
        }

        dialog.loadImages(new CompleteListener() {
            @Override
            public void complete() {
                mMagDialogs.openDialog(dialog, isMessageBox, body.showMessageAlways);
            }
        });
    }

    private Dialog mCurrentDialog;

    public void showAppDialog(Dialog dialog) {
        mCurrentDialog = dialog;
        // The reference is cleared only on cancel, so a dialog dismissed in another way stays
        // referenced here.
        mCurrentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mCurrentDialog = null;
            }
        });
        mCurrentDialog.show();
    }

    private ImageViewer mImageViewer;
    private boolean mIsImageViewerOpening;

    private void showInterstitial(AdStyle adStyle, int closeButtonDisableType) {
        mManager.showInterstitial(adStyle.id, adStyle.adId, closeButtonDisableType);
    }

    private void scrollToSiblingPage(final int pageZone, final int animationType) {
        MainPageStackItem stackItem = mPageStack.getCurrentPage();
        if(stackItem == null) return;
        final SiblingPages.DirectionSiblingPages siblingPage = SiblingPages.getPage(mModel, stackItem, pageZone, animationType);
        // When the sibling lies beyond the loaded articles, more are fetched first and then the
        // same lookup is retried. This repeats until the page is found or nothing is left to load.
        if(siblingPage.getCollectionToLoad() != null) {
            mManager.showWaitingDialog(TaskRunMode.DIM);
            ExternalCollectionsManager extManager = (ExternalCollectionsManager) ExternalManagers.get(3);
            // The boolean argument is true only for page zone 1.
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

    private boolean switchPageGroup(int group) {
        // Switching to the group that is already active does nothing and returns false, so the
        // pages are not recreated.
        if(mEnv.group == group) return false;
        mEnv.group = group;
        recreateAll(null);
        return true;
    }

    private void replaceArticle(int panel, String oldArticle, String newArticle) {
        // A panel of -1 or a null new article means there is nothing to replace.
        if(panel == -1 || newArticle == null) {
            return ;
        }
        if(mPageStack.getCurrentPage().replacePanelArticle(panel, oldArticle, newArticle)) {
            mNormalPageContainer.recreateMainPage();
        }
    }

    private void openImageViewer(final String baseAddress, final String calledBy) {
        // A LinkedHashSet drops duplicate image URLs while keeping their order, so the viewer
        // order follows the article order.
        final Set<String> imageUrls = new LinkedHashSet<String>();
        List<String> filteredImages = mModel.findImagesForArticle(baseAddress);
        imageUrls.addAll(filteredImages);
        mIsImageViewerOpening = true;
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // The index is held in an array so the background task can set it. It defaults to
                // 0 when calledBy matches no loaded image.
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
                                    if(calledBy != null && calledBy.equals(url)) {
                                        index[0] = i;
                                    }
                                    // The counter advances only for decoded bitmaps, so the index
                                    // matches the position in items even when some images fail to
                                    // load.
                                    ++i;
                                }
                            }
                        }
                    }
                };
                CompleteListener onCompleteListener = new CompleteListener() {
                    @Override
                    public void complete() {
                        // If cancelImageViewer or recreateAll cleared the flag during loading, the
                        // viewer is not shown.
                        if(!mIsImageViewerOpening) return;
                        mIsImageViewerOpening = false;
                        mManager.closeWaitingDialog();
                        if(items.size() > 0) {
                            mImageViewer = new ImageViewer(mContext, items, index[0]);
                            mImageViewer.show();
                            mImageViewer.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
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
                // opening flag stays set.
                if(errorCode != 0) {
                    mManager.closeWaitingDialog();
                } else {
                    run.run();
                }
            }
        });
    }

    private void cancelImageViewer() {
        // While images are still loading, cancelling stops the download instead of closing a
        // viewer.
        if(mIsImageViewerOpening) {
            mIsImageViewerOpening = false;
            mManager.stopPicturesDownloading();
            mManager.closeWaitingDialog();
        } else if(mImageViewer != null) {
            mImageViewer.forceCancel();
            mImageViewer = null;
        }
    }
}
