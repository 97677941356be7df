package com.cybetec.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.cybetec.NewManager;
import com.cybetec.billing.Billing;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeAddToCart;
import com.cybetec.calc.node.touch.TouchNodeBuyRemote;
import com.cybetec.calc.node.touch.TouchNodeCheckBox;
import com.cybetec.calc.node.touch.TouchNodeCheckout;
import com.cybetec.calc.node.touch.TouchNodeComboBox;
import com.cybetec.calc.node.touch.TouchNodeCommand;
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
import com.cybetec.calc.node.touch.TouchNodeScrollPanelDirection;
import com.cybetec.calc.node.touch.TouchNodeScrollPanelNumber;
import com.cybetec.calc.node.touch.TouchNodeSearch;
import com.cybetec.calc.node.touch.TouchNodeSelectPageComboBox;
import com.cybetec.calc.node.touch.TouchNodeShare;
import com.cybetec.cart.Cart;
import com.cybetec.epub.EpubBook;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.combo.FieldComboItem;
import com.cybetec.field.type.combo.ICombo;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.FavoriteItem;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.ArticleBuild;
import com.cybetec.model.template.article.ArticleModel;
import com.cybetec.model.template.page.Page;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.module.application.Preferences;
import com.cybetec.services.FacebookManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.media.MediaListener;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.services.push.PushWooshManager;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.container.scroll.ScrollContainerView;
import com.cybetec.ui.dialog.ComboBoxDialog;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.Utils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the magazine page views and turns touch-node events into actions: page and panel opening,
 * links, commerce, portal and media commands. It listens for portal updates, Facebook state and
 * media playback.
 */
public class MagPageViewContainer extends FrameLayout implements Portal.UpdateListener, FacebookManager.FacebookListener, MediaListener {

    private MagDialogs mMagDialogs = new MagDialogs();
    private NormalPageContainer mNormalPageContainer;
    private InterstitialPageDialog mInterstitialPageDialog;
    private Context mContext;
    private NewManager mManager = NewManager.getInstance();
    private MainPageStack mPageStack;
    private Template mModel;
    private Environment mEnv;

    private Page mCurrentClickedPage;
    private ViewGroup mCurrentClickedPageContainer;
    private View mCurrentClickedView;
    private EpubBook mEpubBook;

    private Runnable mConfirmRunnable;

    /**
     * Handle touch for touch node.
     * It can contain media, shares, hyperlinks, epub, articles and other features.
     */
    public void handleTouchNode(final TouchNode node, Point touchPoint, Rect touchArea, View clickedView, ViewGroup clickedPageContainer) {
        if(MediaManager.getInstance().isVastOpened()) {
            return;
        }
        // All the environment state set below is written before dispatch, so the handlers and the
        // page opening they trigger see the location and article of this touch.
        if (node.event == 1 || node.event == 256) {
            // remember where the touch happened
            mEnv.touchPoint = touchPoint;
            mEnv.touchArea = touchArea;
            // -1 resets the animation speed for this touch. The open and close branches below set
            // the node's own speed just before they open or close a page.
            mEnv.pageAnimationSpeed = -1;
            mEnv.clickedArticleId = node.articleId;
            mCurrentClickedPageContainer = clickedPageContainer;
            mCurrentClickedView = clickedView;

            // search clicked page
            if (node.fromPage == null) {
                node.fromPage = mCurrentClickedPage;
            }
            if (node.fromPage == null) {
                node.fromPage = mPageStack.getCurrentPage().page;
            }
            mCurrentClickedPage = node.fromPage;
            // This dereferences the resolved page, so the page stack must have a current page
            // whenever a node arrives without a known source page.
            mEnv.clickedPageId = node.fromPage.m.id;

            // Analytics are skipped when the node reports its own click. The purchase branch below
            // tracks the same event only after a successful purchase.
            if (node.analyticsClick != null && !node.overrideAnalyticsClick()) {
                trackEvent(node.analyticsClick, node.articleId);
            }
            if (node.soundTap != null) {
                playSound(node.soundTap);
            }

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
                                // The target page is looked up in the current group and
                                // orientation. An unknown id ends the touch early, before
                                // ExternalManagers.onClick is reached.
                                final Page page = mModel.findPageById(pNode.id, mEnv.group, mEnv.orientation);
                                if (page == null) {
                                    return;
                                }
                                OpenPageBody.Builder builder = OpenPageBody.newBuilder(pNode.id);

                                StackItem currentPage = mPageStack.getCurrentPage();
                                // A type-0 page that is not duplicated on scroll exists only once.
                                // Tapping a link to the page already shown just clears pop pages
                                // and dialogs instead of opening it again.
                                if (page.m.type == 0 && !page.m.duplicateOnScroll) {
                                    if (currentPage.pageId == pNode.id) {
                                        mNormalPageContainer.hideUnderPopPages();
                                        closeDialogs(false);
                                        return;
                                    }
                                } else {
                                    // When only an article is given, the article's first
                                    // collection is used, so the collection comparisons below have
                                    // a value.
                                    if (pNode.newId != null && pNode.newCollection == null) {
                                        pNode.newCollection = mModel.getFirstCollection(pNode.newId);
                                    }
                                    // Pop pages under the current one are cleared when the target
                                    // is a dialog that is not a combo box, or a pop page of a
                                    // different type than the clicked page. The && binds tighter
                                    // than the ||, so both cases need a clicked page that is under
                                    // a pop page.
                                    if (mCurrentClickedPage != null && mCurrentClickedPage.isUnderPopPage() &&
                                            (page.isDialog() && !page.b.isComboBox || page.isPopPage() && page.m.type != mCurrentClickedPage.m.type)) {
                                        mNormalPageContainer.hideUnderPopPages();
                                    }
                                    // Pop pages open at once with the requested article and
                                    // collection and skip the slide-direction and base-value logic
                                    // below.
                                    if (page.isPopPage()) {
                                        builder.updateArticle(pNode.newId).updateCollection(pNode.newCollection);
                                        mEnv.pageAnimationSpeed = pNode.animationSpeed;
                                        openPage(builder.build());
                                        return;
                                    }
                                }
                                // This condition reads as (same id and type 1) or (type 0 and
                                // duplicated on scroll). The second case applies even when a
                                // different page id is on top.
                                if (currentPage.pageId == pNode.id && page.m.type == 1
                                        || page.m.type == 0 && page.m.duplicateOnScroll) {
                                    boolean sameArticle = TextUtils.equals(currentPage.article, pNode.newId);
                                    boolean sameCollection = TextUtils.equals(currentPage.collection, pNode.newCollection);
                                    // If the article and collection both match the current page,
                                    // nothing new is opened. Dialogs are closed with true here,
                                    // where the type-0 early return above passes false.
                                    if (sameArticle && sameCollection) {
                                        mNormalPageContainer.hideUnderPopPages();
                                        closeDialogs(true);
                                        return;
                                    }
                                    // The slide direction follows article order only when both
                                    // articles are set and differ and both collections are set and
                                    // equal. In every other case the slide direction is fixed at
                                    // 1.
                                    if(currentPage.article != null && pNode.newId != null && !currentPage.article.equals(pNode.newId)
                                            && currentPage.collection != null && pNode.newCollection != null && currentPage.collection.equals(pNode.newCollection)) {
                                        boolean isLess = mModel.getArticleOrder(currentPage.article, pNode.newId, currentPage.collection);
                                        // The direction is mirrored for right-to-left magazines.
                                        // Moving to a later article slides with 0 in left-to-right
                                        // and 1 in right-to-left, and the reverse for an earlier
                                        // article.
                                        int slideDirection = isLess ? (mModel.m.isLeftToRight ? 0 : 1)
                                                : (mModel.m.isLeftToRight ? 1 : 0);
                                        builder.setSlideDirection(slideDirection);
                                    }
                                    else {
                                        builder.setSlideDirection(1);
                                    }
                                }
                                if (pNode.updateBaseValues) {
                                    // A single-instance type-0 page keeps its article. The
                                    // collection is still updated below.
                                    if (page.m.type != 0 || page.m.duplicateOnScroll) {
                                        builder.updateArticle(pNode.newId);
                                    }
                                    String collection;
                                    // forgetCollection replaces the given collection with the new
                                    // article's first collection, or null when no article is
                                    // given.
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
                                mEnv.pageAnimationSpeed = pNode.animationSpeed;
                                // Close uses the first target that applies: an explicit id,
                                // otherwise the pageType when it is positive, otherwise the page
                                // the stack reports as opened.
                                if (pNode.id != -1) {
                                    closePageById(pNode.id);
                                } else if (pNode.pageType > 0) {
                                    closePageByType(pNode.pageType);
                                } else {
                                    closePageById(mPageStack.getOpenedPageId());
                                }
                                break;
                            case 2: // toggle
                                // Toggle closes the page if it was open. Otherwise it opens the
                                // page with the new article and no collection.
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
                        // An id of -1 makes every panel action a no-op.
                        if (pNode.id != -1) {
                            // cancel a pending automatic hide
                            mHandler.removeMessages(6);

                            switch (pNode.action) {
                                case 0: {
                                    // The panel is rebuilt only when show() reports a change.
                                    // Rebuilding for a show runs with HOUR_GLASS, while hiding
                                    // runs with FRONT.
                                    if (mModel.hiddenPanels.show(pNode.id, pNode.article, pNode.collection)) {
                                        recreatePanel(pNode.id, pNode.article, pNode.collection, TaskRunMode.HOUR_GLASS);
                                        if (pNode.hideAutomatically) {
                                            // The container is captured so the delayed hide is
                                            // skipped if the page container has been replaced in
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
                                            // Sent as message 6 so that the removeMessages(6)
                                            // above can cancel it.
                                            mHandler.sendMessageDelayed(mgs, 3000L);
                                        }
                                    }
                                }
                                break;
                                case 1: {
                                    if (mModel.hiddenPanels.hide(pNode.id, pNode.article, pNode.collection)) {
                                        recreatePanel(pNode.id, pNode.article, pNode.collection, TaskRunMode.FRONT);
                                    }
                                }
                                break;
                                case 2: {
                                    // Toggle always rebuilds the panel, even though the show() and
                                    // hide() results are ignored here.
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
                openHyperlink(hyperlink.link, hyperlink.externalBrowser, hyperlink.linkedPage, hyperlink.articleId);
            } else if (node instanceof TouchNodePageGroup) {
                switchPageGroup(((TouchNodePageGroup)node).group);
            } else if (node instanceof TouchNodeReplaceArticle) {
                TouchNodeReplaceArticle article = (TouchNodeReplaceArticle) node;
                replaceArticle(article.panelId, article.panelArticle, article.article);
            } else if (node instanceof TouchNodeOpenPage) {
                TouchNodeOpenPage page = (TouchNodeOpenPage) node;
                // The page is found by its magazine page number in the current group and
                // orientation.
                OpenPageBody.Builder builder = OpenPageBody.newBuilder(mModel.findMagazinePageByNumber(page.pageNumber, mEnv.group, mEnv.orientation));
                openPage(builder.build());
            } else if (node instanceof TouchNodeEdition) {
                TouchNodeEdition edition = (TouchNodeEdition) node;
                if (edition.url != null) {
                    switch (edition.action) {
                        case 0:
                            mManager.openTemplate(edition.url, false);
                            break;
                        case 1:
                            mManager.archiveTemplate(edition.url);
                            break;
                        case 2:
                            // The node is deactivated before the download starts. The epub branch
                            // does the same.
                            edition.active = false;
                            mManager.downloadTemplate(edition.url);
                            break;
                    }
                }
            } else if (node instanceof TouchNodeEpub) {
                TouchNodeEpub epub = (TouchNodeEpub) node;
                if (epub.url != null) {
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
                if(pNode.plugin != null) {
                    // A plugin that handles the purchase itself returns true, and the portal
                    // purchase is skipped. The portal is the fallback when the plugin is absent or
                    // declines.
                    runContinue = !pNode.plugin.purchaseProduct(pNode.sku);
                }
                if(runContinue) {
                    Portal.getInstance().purchaseProduct(pNode.sku, new Portal.ActionListener() {
                        @Override
                        public void onFinished(boolean success) {
                            if (success) {
                                trackEvent(node.analyticsClick, node.articleId);
                                closeDialogs(false);
                                refreshNormalPage();
                                // A link of 0 or less means no page is opened after the purchase.
                                if (pNode.link > 0) {
                                    openPage(pNode.link, null);
                                }
                            }
                        }
                    });
                }
            } else if (node instanceof TouchNodeImage) {
                TouchNodeImage image = (TouchNodeImage)node;
                openImageViewer(image.id, image.hash);
            } else if (node instanceof TouchNodeShare) {
                handleShareNode((TouchNodeShare) node);
            } else if (node instanceof TouchNodeAddToCart) {
                addToCart((TouchNodeAddToCart) node);
            } else if (node instanceof TouchNodeCheckout) {
                // no action of its own; only reported through ExternalManagers.onClick below
            } else if (node instanceof TouchNodeComboBox) {
                final ICombo combo = ((TouchNodeComboBox) node).combo;
                // The picker is shown only when there are at least two values. With zero or one
                // value the tap does nothing.
                if (combo.getValuesSet() != null && combo.getValuesSet().size() > 1) {
                    List<ComboBoxDialog.ComboItem> items = new ArrayList<ComboBoxDialog.ComboItem>();
                    for (FieldComboItem item : combo.getValuesSet()) {
                        items.add(new ComboBoxDialog.ComboItem(item.name, item));
                    }
                    ComboBoxDialog dialog = new ComboBoxDialog(mContext, null, items, new ComboBoxDialog.OnValueSelectListener() {
                        @Override
                        public void onSelect(Object obj) {
                            // Compared by reference. Picking the current item again changes
                            // nothing and triggers no field update.
                            if (combo.getValue() != obj) {
                                combo.setValue((FieldComboItem) obj);
                                // A combo that is a field refreshes only the fields bound to it.
                                // Any other combo refreshes every field.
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
                // This returns early, so a pick node is never passed to ExternalManagers.onClick.
                return;
            } else if(node instanceof TouchNodeSearch) {
                performSearch((TouchNodeSearch)node);
            } else if(node instanceof TouchNodeSelectPageComboBox) {
                TouchNodeSelectPageComboBox cmb = (TouchNodeSelectPageComboBox) node;
                // The value is set before the dialog closes, but the refresh waits until the
                // dialog cancel completes, and runs only if the value changed.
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
                boolean oldState = checkBox.field.isChecked();
                // Group 0 means a standalone checkbox. Otherwise the whole group is reset first,
                // so the toggle below acts on the state read before the reset.
                if (checkBox.group != 0) {
                    ContainerUtils.resetCheckboxes(getContainer(), checkBox.group);
                }
                checkBox.field.setChecked(!oldState);
                dynamicFocusChanged(9);
                ExternalManagers.onCheckBoxChange(checkBox.field);
            } else if(node instanceof TouchNodeRadioButton) {
                TouchNodeRadioButton radioBtn = (TouchNodeRadioButton) node;
                radioBtn.field.select(radioBtn.group);
                dynamicFocusChanged(14);
            }
            else if(node instanceof TouchNodePlayVideo) {
                ContainerUtils.playVideo(getContainer(), ((TouchNodePlayVideo)node).uiNodeVideo);
            }
            else if(node instanceof TouchNodePlugin) {
                TouchNodePlugin pluginNode = (TouchNodePlugin)node;
                pluginNode.plugin.action(pluginNode.articleId, pluginNode.pluginParameter, pluginNode.link);
            } else if(node instanceof TouchNodeMediaPlay) {
                onPlayMedia(MediaManager.getInstance().playMedia((TouchNodeMediaPlay) node, mPageStack.getCurrentPage().collection));
            } else if(node instanceof TouchNodeCommand) {
                final TouchNodeCommand pNode = (TouchNodeCommand) node;
                if (pNode.command == null) {
                    // A null command returns early and also skips ExternalManagers.onClick.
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
                        // Page-left and page-right pick the opposite sibling in right-to-left
                        // magazines. The second argument is 15 for page scrolling, 9 for article
                        // stepping and 4 for collection stepping.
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
                        scrollToSiblingPage(1, 9);
                        break;
                    case PREV_ARTICLE:
                        scrollToSiblingPage(0, 9);
                        break;
                    case CLEAR_FIELD: {
                        FieldBase field = (FieldBase)pNode.data;
                        field.clear();
                        updateFields(field);
                        break;
                    }
                    case DONT_SHOW_PAGE: {
                        // The data must be an Integer page id. It is unboxed without a null check.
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
                        mMagDialogs.cancelMessageBox(false);
                        if(mConfirmRunnable != null) {
                            // The runnable is cleared before it runs, so a confirm that opens
                            // another confirm box keeps the new runnable.
                            Runnable r = mConfirmRunnable;
                            mConfirmRunnable = null;
                            r.run();
                        }
                        break;
                    case LOGIN: {
                        Article article = pNode.data != null ? (Article) pNode.data : null;
                        if (article != null) {
                            ArticleModel articleModel = (ArticleModel) article.m;
                            // A missing or unparsable plug-in parameter gives level 0, the same as
                            // when no article is given.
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
                        Article article = pNode.data != null ? (Article)pNode.data : null;
                        if (article != null) {
                            int formId = ParseUtils.parseInteger(((ArticleModel)article.m).plugInParameter, 0);
                            portalRegister(article.link, formId, null);
                        } else {
                            portalRegister(-1, 0, null);
                        }
                        break;
                    }
                    case UPDATE_USER: {
                        // The password-change path is used only when both the new and confirm
                        // fields are visible. Otherwise a plain profile update is sent.
                        if (isFieldVisible(FieldName.NEW_PASSWORD) && isFieldVisible(FieldName.CONFIRM_PASSWORD)) {
                            if (!checkFields(0)) {
                                return;
                            }
                            String passwordHash = FieldManager.getInstance().getCommonField(FieldName.PASSWORD).getString();
                            if (isFieldVisible(FieldName.OLD_PASSWORD)) {
                                String oldPassword = FieldManager.getInstance().getCommonField(FieldName.OLD_PASSWORD).getString();
                                // The stored password field must equal the old-password field. A
                                // mismatch shows a message and stops the update.
                                if (!TextUtils.equals(passwordHash, oldPassword)) {
                                    openMessageBox(AppMessage.PORTAL_OLD_PASSWORD, null);
                                    return;
                                }
                            }
                            String newPassword = FieldManager.getInstance().getCommonField(FieldName.NEW_PASSWORD).getString();
                            String newConfirmPassword = FieldManager.getInstance().getCommonField(FieldName.CONFIRM_PASSWORD).getString();
                            // An empty new password is rejected together with a mismatch, so ""
                            // and "" do not pass.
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
                        Article article = pNode.data != null ? (Article)pNode.data : null;
                        if (article != null) {
                            int formId = ParseUtils.parseInteger(((ArticleModel)article.m).plugInParameter, 0);
                            ArticleBuild build = (ArticleBuild) article.b;
                            portalUpload(build.text, article.link, formId);
                        } else {
                            portalUpload(null, -1, 0);
                        }
                        break;
                    }
                    case FACEBOOK_LOGIN:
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
                        switchPageGroup(mModel.getNextPageGroup(mPageStack.getCurrentPageId(), mEnv.group));
                        break;
                    } case ADD_TO_FAVOURITES: {
                        Data data = mModel.getData((String)pNode.data);
                        // addItem returning false means nothing was added, so no message is shown.
                        if (data != null && mModel.getFavorites().addItem(data)) {
                            openMessageBox(AppMessage.FAVORITES_ADDED, null);
                            if (mNormalPageContainer.getPage().m.hasFavorites) {
                                refreshNormalMainPage();
                            }
                        }
                        break;
                    } case TOGGLE_FAVOURITES: {
                        Data data = mModel.getData((String)pNode.data);
                        if (data != null) {
                            // Toggle asks for confirmation only when removing. Adding happens at
                            // once.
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
                        String search = FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString();
                        // Nothing is reset when the search field is already null or empty.
                        if (search != null && search.length() > 0) {
                            FieldManager.getInstance().setFieldValue(FieldName.SEARCH, null);
                            mModel.clearSearch();
                            updateFields(FieldName.SEARCH);
                            refreshNormalMainPage();
                        }
                        break;
                    } case HEBREW: {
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
                        boolean enable = !PushWooshManager.arePushesEnabled();
                        PushWooshManager.enablePushes(enable);
                        dynamicFocusChanged(2);
                        openMessageBox((enable ? AppMessage.NOTIFICATION_ON : AppMessage.NOTIFICATION_OFF), null);
                    } break;
                    case FILTER_COMBO_BOX: {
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
                        int id = (Integer)pNode.data;
                        // An id of 0 or less means the page now on top of the stack. An open
                        // dialog page is rebuilt on its own; any other page triggers a normal page
                        // refresh.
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
                        Data data = mModel.getData(pNode.articleId);
                        String firstName = data != null ? data.getTagValue(3) : null;
                        String lastName = data != null ? data.getTagValue(4) : null;
                        String companyName = data != null ? data.getTagValue(10) : null;
                        String phone = data != null ? data.getTagValue(9) : null;
                        // Falls back to the environment's hrefText when the article has no phone
                        // value.
                        if(phone == null) {
                            phone = mEnv.hrefText;
                        }
                        String email = data != null ? data.getTagValue(1) : null;
                        DeviceUtils.createContact(mContext, firstName, lastName, companyName, phone, email, null);
                        break;
                    }
                    case JUMP_TO_PAGE: {
                        if(mEpubBook != null) {
                            Data data = mModel.getData(pNode.articleId);
                            if(data != null) {
                                // Integer.parseInt throws when the stored value is missing or not
                                // numeric.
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
                            int group = (Integer)pNode.data;
                            // Only a real change to the group persists the night flag (group 2)
                            // and rebuilds the views.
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
                            // Compares against the stored font name. The data must be a non-null
                            // String.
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
                        Preferences.getInstance().selectAnimation(animationName);
                        dynamicFocusChanged(12);
                        closeDialogs(false);
                        recreateAll(null);
                        break;
                    } case SET_EPUB_NOTE: {
                        if(mEpubBook != null) {
                            closeDialogs(false);
                            String note = FieldManager.getInstance().getCommonField(FieldName.NOTES).getString();
                            mEpubBook.setNotes(note);
                        }
                        break;
                    } case SEARCH_EPUB: {
                        String search = FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString();
                        if(mEpubBook != null) {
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
                        FieldCommon field = FieldManager.getInstance().getCommonField(FieldName.ADD_QUANTITY);
                        // The unboxing assumes the field always holds a non-null Integer.
                        int count = (Integer)field.getValue() + 1;
                        field.setValue(Integer.valueOf(count));
                        refreshOpenedPage();
                        break;
                    }
                    case DECREMENT_ADD_QUANTITY: {
                        FieldCommon field = FieldManager.getInstance().getCommonField(FieldName.ADD_QUANTITY);
                        int count = (Integer)field.getValue();
                        // The quantity never goes below 0. A decrement at 0 does nothing and does
                        // not refresh.
                        if(count > 0) {
                            count--;
                            field.setValue(Integer.valueOf(count));
                            refreshOpenedPage();
                        }
                        break;
                    }
                    case CART_CLEAR: {
                        // No confirmation is asked for an empty cart.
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
                        openNavigator(pNode.articleId, false);
                        break;
                    }
                    case NAVIGATE_CUSTOM: {
                        openNavigator(pNode.articleId, true);
                        break;
                    }
                }
            }

            // Every branch that does not return early reports the click here, including nodes that
            // have no action of their own.
            ExternalManagers.onClick(node);
        } else if((node.event == 2 || node.event == 4) && node instanceof TouchNodeImage) {
            TouchNodeImage image = (TouchNodeImage)node;
            openImageViewer(image.id, image.hash);
        }
    }
}
