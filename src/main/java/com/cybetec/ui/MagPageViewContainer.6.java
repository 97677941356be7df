package com.cybetec.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.calc.CalcPage;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.epub.EpubBook;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.AppMessage;
import com.cybetec.model.LoadPicture;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.page.Page;
import com.cybetec.module.application.Preferences;
import com.cybetec.network.download.ImagesDownloader;
import com.cybetec.services.FacebookManager;
import com.cybetec.services.media.MediaListener;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.NotificationUtils;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.device.LocationUtils;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.thread.BackgroundThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MagPageViewContainer extends FrameLayout implements 
Portal.UpdateListener, FacebookManager.FacebookListener, MediaListener {

    //---------------------------------------------------------
    // Structure
    //---------------------------------------------------------
    private class InterstitialPageDialog {
        private DialogPageContainer mDialogView;
        private Dialog mDialog;
        private int mPageId;
        private boolean mIsShow;
        private boolean mIsCanceled;
        private int mWaitingDataCounter;

        private List<ImagesDownloader.ImageUpdateListener> mImageListeners =
                new ArrayList<ImagesDownloader.ImageUpdateListener>();

        void load(OpenPageBody body) {
            mPageId = body.pageId;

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
                    // The calculation runs on a background thread, so the dialog may have been
                    // cancelled before it finished. In that case no container is built and no
                    // listeners are registered.
                    if (mIsCanceled) return;

                    final DialogPageContainer nextDialog =
                            new DialogPageContainer(mContext, MagPageViewContainer.this, calcPage);

                    // Starts at 1 so that no image callback can bring the count to zero and show
                    // the dialog before the image loop and the page-content load have both been
                    // registered; the content load owns this initial count.
                    mWaitingDataCounter = 1;

                    // Wait for pictures that are not downloaded yet
                    for (LoadPicture pic : calcPage.resultData.getPicturesList()) {
                        if ((mManager.findLargePicture(pic.hash) == null)
                                &&(mManager.findSmallPicture(pic.hash) == null)) {
                            ImagesDownloader.ImageUpdateListener l = new ImagesDownloader.ImageUpdateListener() {
                                @Override
                                public void onImageUpdated(File image, boolean isSmall) {
                                    // Each listener is registered for a single hash, so one update
                                    // per listener is expected. A repeated update for the same
                                    // hash would decrement the count twice.
                                    mWaitingDataCounter--;
                                    onLoaded(nextDialog);
                                }
                            };
                            // Each picture found in neither the large nor the small cache adds one
                            // to the count. With two such pictures the count becomes 3 and the
                            // dialog opens only after both images and the page content have
                            // reported.
                            mWaitingDataCounter++;
                            mImageListeners.add(l);
                            // The listener is also kept in mImageListeners so that cancelDialog
                            // can unregister it. Otherwise a late download would still decrement
                            // the count and call onLoaded on a dialog that has been dropped.
                            NewManager.getInstance().addImageUpdateListener(pic.hash, l);
                        }
                    }

                    // For WebView pages, images are loaded only after the web page reports it is
                    // loaded. Resident pages load images straight after create.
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
            // Returns until every pending picture and the content load have reported. Only the
            // callback that brings the count to zero goes on to show, or to discard, the dialog.
            if (mWaitingDataCounter != 0) return;

            // Cancellation can also happen while images are still downloading. The splash screen
            // is still removed so that it does not stay over the page.
            if (mIsCanceled) {
                // Page load was canceled
                mManager.removeAboveSplashScreen();
                nextDialog.delete();
            } else if (mManager.isKeyboardOpened()) {
                // Keyboard is opened
                mManager.removeAboveSplashScreen();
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
                mDialogView.open(false, l);
                mIsShow = true;

                // Back is routed through cancel(false) so that the model is told the interstitial
                // closed and the image listeners are removed before the window is cancelled.
                mDialog = new Dialog(mContext, R.style.FullScreenDialog) {
                    @Override
                    public void onBackPressed(){
                        InterstitialPageDialog.this.cancel(false);
                    }
                };
                mDialog.setContentView(mDialogView.getViewToAttach());
                DeviceUtils.setWindowStatusBar(mDialog.getWindow(),
                        Preferences.getInstance().getStatusBar());
                mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                mDialog.show();
            }
        }

        void cancel(boolean animate) {
            // Set first so that background completion and pending image callbacks see the
            // cancellation and discard their result.
            mIsCanceled = true;
            mModel.getInterstitials().onInterstitialClosed(mPageId);

            if (mDialogView != null) {
                // Stops a pending auto-close timer from firing after the dialog is gone.
                mHandler.removeMessages(5);
                final DialogPageContainer dialogView = mDialogView;
                // Cleared before the animated cancel so that drag calls and getView see no dialog
                // while the close animation runs.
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
         * Remains false while images are pending, and after any cancel.
         */
        boolean isShow() {
            return mIsShow && !mIsCanceled;
        }

        /**
         * Requires a non-null mDialogView. Callers such as onDragStart check that first.
         */
        int getPageId() {
            return mDialogView.getPage().m.id;
        }

        boolean onDragStart(int id) {
            if ((mDialogView == null) || (getPageId() != id)) return false;

            mHandler.removeMessages(5);
            mDialogView.onDragStart();

            return true;
        }

        boolean onDrag(int dX, int dY) {
            if ((mDialogView == null) || (!mDialogView.isDragged())) return false;

            mDialogView.onDrag(dX, dY);
            return true;
        }

        boolean onDragEnd() {
            if ((mDialogView == null) || (!mDialogView.isDragged())) return false;

            mDialogView.onDragEnd(new CompleteListener() {
                @Override
                public void complete() {
                    cancel(true);
                    // The owner drops this dialog once the drag-dismiss finishes, so it is not
                    // reused.
                    mInterstitialPageDialog = null;
                }
            });
            return true;
        }

        public ViewGroup getView() {
            return isShow() ? mDialogView : null;
        }
    }

    //---------------------------------------------------------
    // Structure
    //---------------------------------------------------------
    class MagDialogs {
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
         * Returns true whenever a dialog is open, even when the id matches neither one. Only a
         * matching dialog is closed, and the page dialog is not checked while a message box is
         * open.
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
         * Back closes the message box first, then the page dialog, one per call.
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

        boolean recreateOpenedDialog() {
            if (pageDialog != null) {
                pageDialog.recreate(TaskRunMode.BG);
                return true;
            }

            return false;
        }

        /**
         * The message box is raised last so that it stays above the page dialog.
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
         * Starting a drag cancels the auto-close timer so the dialog is not removed while the user
         * is dragging it.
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

        boolean areModalDialogsOpened() {
            return ((pageDialog != null) && (pageDialog.isModal())) ||
                ((messageBox != null) && (messageBox.isModal()));
        }

        /**
         * Opening replaces the reference in the matching slot. Any dialog already in that slot is
         * not cancelled here.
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
                    // -1 is written after every open and close animation, resetting the page
                    // animation speed for the next transition.
                    mEnv.pageAnimationSpeed = -1;
                    if (!isMessageBox) {
                        setPageOpening(false);
                        mManager.closeWaitingDialog();
                    }
                    dialog.onFocusObtained(true);

                    // Close the dialog automatically after its timeout
                    if ((!showMessageAlways) && (dialog.getPage().m.timeout > 0)) {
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

        void cancelPageDialog(boolean fast, final CompleteListener l) {
            if (pageDialog == null) {
                // With no page dialog the listener is still completed, so chained actions always
                // run.
                if (l != null) {
                    l.complete();
                }
                return;
            }

            mHandler.removeMessages(5);
            // The field is cleared before the cancel animation so that callers see no page dialog
            // while it runs.
            mPageStack.onDialogClosed();

            final DialogPageContainer toDelete = pageDialog;
            pageDialog = null;

            dynamicFocusChanged(3);
            toDelete.cancel(fast, new CompleteListener() {
                @Override
                public void complete() {
                    mModel.getInterstitials().onInterstitialClosed(toDelete.getPage().m.id);
                    mEnv.pageAnimationSpeed = -1;
                    toDelete.delete();
                    removeView(toDelete.getViewToAttach());

                    // The normal page leaves dialog mode only if no modal message box is still
                    // open. cancelMessageBox applies the same rule to the page dialog.
                    if (((messageBox == null) || (!messageBox.isModal()))) {
                        mNormalPageContainer.onDialog(false);
                    }

                    onDialogPageClosed(toDelete.getPage());

                    if (l != null) l.complete();
                }
            });
        }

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
    private NormalPageContainer mNormalPageContainer;

    private InterstitialPageDialog mInterstitialPageDialog;
    
    // Epub mode
    private EpubBook mEpubBook;
    private Rect mEpubRect;
    private boolean mEpubSeekBarTracking;
    private boolean mNeedRefreshAfterEpubSeekBar;
    
    private MagDialogs mMagDialogs = new MagDialogs();

    private Environment mEnv;
    private Context mContext;
    private MainPageStack mPageStack;
    
    private Template mModel;

    private NewManager mManager = NewManager.getInstance();

    private void updateEpubRect(final int templatePageId, final CompleteListener l) {
        OpenPageBody body = OpenPageBody.newBuilder(templatePageId).build();
        // The template page is calculated once as a normal page just to get the epub text
        // rectangle. updateBook then reuses the cached mEpubRect.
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

    public void openEpubPage(int bookNumber, boolean stayDialog) {
        if (mEpubBook != null) {
            String newPageId = mEpubBook.getPageId(bookNumber);

            // Opens a new page only when the book number maps to an article other than the current
            // one. Otherwise just the pop-up pages are hidden.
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
    
    private void updateBook(final boolean stayDialog) {
        if (mNormalPageContainer != null) {
            // The style message is shown only once the normal page container exists.
            openMessageBox(AppMessage.EPUB_STYLE, null);
        }
        
        mEpubBook.reset();
        
        final int templatePageId = mEpubBook.getTemplatePageId();

        // The waiting dialog is closed on first page load or on error. onUpdated leaves it
        // unchanged.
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
            // Loading starts at offset 0 on every call.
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

    public void onEpubSeekBarStartTracking() {
        mEpubSeekBarTracking = true;
    }
    
    public void onEpubSeekBarStopTracking() {
        mEpubSeekBarTracking = false;
        // A refresh requested while the seek bar was being dragged is deferred until tracking
        // stops, and runs once.
        if (mNeedRefreshAfterEpubSeekBar) {
            mNeedRefreshAfterEpubSeekBar = false;
            refreshNormalPage();
        }
    }
    
    public int getTextZoomNumber() {
        return (mEpubBook != null) ? mEpubBook.getTextZoomNumber() :
                mEnv.getTextZoomNumber(mPageStack.getCurrentPageId());
    }
    
    public void setTextZoomNumber(int percentage) {
        if (mEpubBook != null) {
            // The book is reloaded only when the zoom value actually changed. The open page dialog
            // is recreated so it uses the new text size too.
            if (mEpubBook.setTextZoomNumber(percentage)) {
                updateBook(true);
                mMagDialogs.recreateOpenedDialog();
            }
        } else if (mEnv.setTextZoomNumber(mPageStack.getCurrentPageId(), percentage)) {
            refreshNormalPage();
        }
    }

    private void handleNotificationArticle(String baseId) {
        Data article = mModel.getDataByBaseId(baseId);

        String title = article.getTagValue(3);
        String text = article.getTagValue(4);
        // A missing or unparsable delay falls back to 0 seconds.
        int seconds = ParseUtils.parseInteger(article.getTagValue(9), 0);

        LogSystem.d("Interstitial: show notifcation " + title + " in " + seconds + " seconds");
        NotificationUtils.showNotification(mContext, title, text, seconds);
    }

    public boolean isVideoPlayerPageOpened() {
        // True only when a video player page is configured (id above 0) and both the page stack
        // and the displayed container show that page.
        return (mNormalPageContainer != null) &&
                (mModel.m.videoPlayerPage > 0) &&
                (mPageStack.getCurrentPageId() == mModel.m.videoPlayerPage) &&
                (mNormalPageContainer.getPage().m.id == mModel.m.videoPlayerPage);
    }

    public boolean isFieldDisplayed(FieldName fieldName) {
        return ContainerUtils.isKeyFieldDisplayed(getOpenedContainer(), fieldName.key, false);
    }

    public boolean isFieldVisible(FieldName fieldName) {
        // Differs from isFieldDisplayed only in the last flag, which asks for visibility instead
        // of presence.
        return ContainerUtils.isKeyFieldDisplayed(getOpenedContainer(), fieldName.key, true);
    }
    
    private void openNavigator(String locationBaseId, boolean useNavigator) {
        Data data = mModel.getData(locationBaseId);
        
        if (data != null) {
            double[] latLonAlt = LocationUtils.convertCoordinates(
                    data.getTagValue(30));
            // Null coordinates mean no navigator is opened. Without a selected navigation service,
            // who and number stay null.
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
        ContainerUtils.dynamicFocusChanged(getContainer(), reason);
    }

    public void onPlayMedia(final AppMessage errorMessage) {
        // A null message means playback succeeded, and nothing is done. On error, the floating
        // page is closed before the message box opens.
        if(errorMessage != null) {
            backFloatingPage(new CompleteListener() {
                @Override
                public void complete() {
                    openMessageBox(errorMessage, null);
                }
            });
        }
    }

    public void handleSpreadPinchNode(TouchNode nodeToTouch, boolean isNegative) {};
}
