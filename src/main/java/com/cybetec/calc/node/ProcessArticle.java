/*
 * Builds the display and touch nodes for one template article inside a page tree, choosing them
 * from the article's type, tag type, command and user fields. start() records any analytics view
 * event and runs the base setup. It then resolves the touch nodes before any visual node exists,
 * so the returned command touch node can later take focusable visuals as click nodes. Next come
 * background, shadow and border color nodes, then content chosen per article type, then child
 * items. Some branches null the article's screen pictures or raise deep, which changes what later
 * steps of the same article build. Every node goes through the overridden add methods, which tag
 * it for download visibility.
 */
package com.cybetec.calc.node;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;

import com.cybetec.BuildFlavor;
import com.cybetec.NewManager;
import com.cybetec.calc.AnalyticsViewEvent;
import com.cybetec.calc.PanelLink;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeCheckBox;
import com.cybetec.calc.node.touch.TouchNodeComboBox;
import com.cybetec.calc.node.touch.TouchNodeEmpty;
import com.cybetec.calc.node.touch.TouchNodeImage;
import com.cybetec.calc.node.touch.TouchNodeMediaPlay;
import com.cybetec.calc.node.touch.TouchNodeOpenClose;
import com.cybetec.calc.node.touch.TouchNodeOpenPage;
import com.cybetec.calc.node.touch.TouchNodePick;
import com.cybetec.calc.node.touch.TouchNodePlayVideo;
import com.cybetec.calc.node.touch.TouchNodeRadioButton;
import com.cybetec.calc.node.touch.TouchNodeReplaceArticle;
import com.cybetec.calc.node.touch.TouchNodeScrollPanelNumber;
import com.cybetec.calc.node.touch.TouchNodeSelectPageComboBox;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINode3DViewer;
import com.cybetec.calc.node.ui.UINodeAdView;
import com.cybetec.calc.node.ui.UINodeAudio;
import com.cybetec.calc.node.ui.UINodeCartFieldCommon;
import com.cybetec.calc.node.ui.UINodeCartFieldEdited;
import com.cybetec.calc.node.ui.UINodeCheckbox;
import com.cybetec.calc.node.ui.UINodeColor;
import com.cybetec.calc.node.ui.UINodeComboBox;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.calc.node.ui.UINodeEpub;
import com.cybetec.calc.node.ui.UINodeFacebook;
import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.calc.node.ui.UINodeIndicatorColor;
import com.cybetec.calc.node.ui.UINodeIndicatorPictures;
import com.cybetec.calc.node.ui.UINodeDorlebex;
import com.cybetec.calc.node.ui.UINodeNowPlayingIndicator;
import com.cybetec.calc.node.ui.UINodePdf;
import com.cybetec.calc.node.ui.UINodePhotoVideo;
import com.cybetec.calc.node.ui.UINodePicker;
import com.cybetec.calc.node.ui.UINodePlayMedia;
import com.cybetec.calc.node.ui.UINodeProgressBar;
import com.cybetec.calc.node.ui.UINodeRadioButton;
import com.cybetec.calc.node.ui.UINodeSlider;
import com.cybetec.calc.node.ui.UINodeText;
import com.cybetec.calc.node.ui.UINodeTextBase;
import com.cybetec.calc.node.ui.UINodeTextIndicator;
import com.cybetec.calc.node.ui.UINodeVideo;
import com.cybetec.calc.node.ui.UINodeVideoOutput;
import com.cybetec.calc.node.ui.UINodeWeb;
import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.field.type.FieldProduct;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.field.type.combo.ICombo;
import com.cybetec.model.LoadPicture;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ListData;
import com.cybetec.model.data.Picture;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.ArticleBuild;
import com.cybetec.model.template.article.ArticleModel;
import com.cybetec.model.template.article.BasePanel;
import com.cybetec.model.template.article.Panel;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.plugin.GMDorlebex;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.media.download.MediaDownloadItem;
import com.cybetec.ui.container.view.Sport1WebView;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.text.TextViewUtils;
import com.cybetec.util.uri.UriUtils;

/**
 * Processor for a single Article, keeping a typed reference to it next to the base panel held by
 * the superclass.
 */
class ProcessArticle extends ProcessBasePanel {
    /**
     * Same object passed to the superclass, kept as Article so article-only fields and helpers can
     * be read without casts.
     */
    private Article article;
    /**
     * Node returned by resolveTouchNodes(). It is non-null only for the command, command-tag-text
     * and linkTo 0 open-page branches, so only those let checkClickNode() attach focus visuals.
     */
    private TouchNode commandTouchNode;
    ProcessArticle(PageUITree page, Article article, UINodeContainer parentNode, int deep, int parentVisibilityFlag, int childVisibilityFlag) {
        super(page, article, parentNode, deep, parentVisibilityFlag, childVisibilityFlag);
        this.article = article;
    }

    /**
     * Returns a new container when the article uses display mode 15 (that one flagged responsive)
     * or when the parent container is responsive, and null otherwise. A container made in the
     * second branch is not itself flagged responsive.
     */
    @Override
    UINodeContainer needNewContainer() {
        UINodeContainer container;
        if(article.m.displayMode == 15) {
            container = new UINodeContainer(childRect, parentNode, deep, article);
            container.responsive = true;
        }
        else if(parentNode != null && parentNode.responsive) {
            container = new UINodeContainer(childRect, parentNode, deep, article);
        }
        else
            container = null;
        return container;
    }

    /**
     * Order matters here: touch nodes are resolved before any UI node is added, and a linkTo 3
     * count stored by resolveTouchNodes() is read back right after it.
     */
    @Override
    void start() {
        // The view event carries the article id so the result can report which article was shown.
        if(article.m.analyticsView != null) {
            AnalyticsViewEvent ave = new AnalyticsViewEvent();
            ave.event = article.m.analyticsView;
            ave.baseArticleId = article.id;
            getResult().analyticsViewEvents.add(ave);
        }
        super.start();
        // Must run before the color and image nodes below, because checkClickNode() reads
        // commandTouchNode.
        commandTouchNode = resolveTouchNodes();
        // A fixed page number wins over a linkTo 3 count. With linkTo 3 the count read here is the
        // one resolveTouchNodes() just stored for this article, so the first article linking to a
        // panel gets 1 and the second gets 2.
        if(article.m.pageNumber != 0)
            parentLinkNumber = new PanelLink(article.link, article.b.linkedPanelArticle, article.m.pageNumber);
        else if(article.m.linkTo == 3) {
            int linkCount = parent.mLinkToPanelCount.get(article.link);
            parentLinkNumber = new PanelLink(article.link, article.b.linkedPanelArticle, linkCount);
        }
        // Indicator type 3 gets a link without a number, later handed to the indicator node in
        // addUIIndicator().
        if(article.m.indicatorType == 3)
            parentLinkIndicator = new PanelLink(article.link, article.b.linkedPanelArticle);
        if(serviceNode != null)
            serviceNode.setPanelLink(parentLinkNumber);
        // Article type 9 is rendered by addUISlider() and never gets a background or focus color
        // node.
        if(article.m.articleType != 9) {
            // Integer.MAX_VALUE acts as the unset color, as it does for parseColor() in
            // addUILine(). A node is made when the background is visible or a visible focus color
            // exists, so a transparent background with focusedColor MAX_VALUE yields no node.
            boolean haveFocusColor = article.m.focusedColor != Integer.MAX_VALUE && !Utils.isColorTransparent(article.m.focusedColor);
            int backgroundColor = article.m.backgroundColor;
            if(!Utils.isColorTransparent(backgroundColor) || haveFocusColor) {
                UINodeColor nc = new UINodeColor(childRect, parentNode, deep, article);
                nc.setPanelLink(parentLinkNumber);
                nc.color = backgroundColor;
                if(haveFocusColor) {
                    nc.focusColor = article.m.focusedColor;
                    nc.haveFocusState = true;
                }
                nc.roundCorners = article.m.roundCorners;
                addUINode(nc);
                // Lets the command touch node drive this background's focus state, subject to the
                // filters in checkClickNode().
                checkClickNode(nc);
            }
        }
        // Rect.set copies the coordinates, so the shadow node owns its own rectangle, while the
        // border node below shares childRectWithPaddings.
        if(article.m.shadowRadius > 0) {
            Rect shadowRect = new Rect();
            shadowRect.set(childRectWithPaddings);
            UINodeColor nc = new UINodeColor(shadowRect, parentNode, deep, article);
            nc.isShadow = true;
            nc.color = article.m.shadowColor;
            nc.roundCorners = article.m.shadowRadius;
            nc.shadowOffsetX = article.m.shadowX;
            nc.shadowOffsetY = article.m.shadowY;
            addUINode(nc);
        }
        boolean haveFocusBorder = article.m.focusedBorderColor != Integer.MAX_VALUE && !Utils.isColorTransparent(article.m.focusedBorderColor);
        // Article type 3 (indicators) never gets a border. A zero width or a transparent border
        // without a visible focus border also yields none.
        if(article.m.articleType != 3 && article.m.borderWidth > 0 && (!Utils.isColorTransparent(article.m.borderColor) || haveFocusBorder)) {
            UINodeColor nc = new UINodeColor(childRectWithPaddings, parentNode, deep, article);
            nc.setPanelLink(parentLinkNumber);
            nc.color = article.m.borderColor;
            if(haveFocusBorder) {
                nc.focusColor = article.m.focusedBorderColor;
                nc.haveFocusState = true;
            }
            nc.width = article.m.borderWidth;
            nc.roundCorners = article.m.roundCorners;
            addUINode(nc);
        }
        if(article.m.clearOnPageOpen)
            getResult().hasFieldClearOnOpen = true;
        // The article type picks the content. Only types 0, 1, 2 and 10 process child items, and
        // type 4 does so from addUILine().
        switch (article.m.articleType) {
            case 0:
            case 1:
            case 2:
            case 10: {
                // These early breaks leave the whole switch, so no text, image, user-field node or
                // child item is built for such articles.
                if(article.m.command == Command.FACEBOOK_SDK_LOGIN) {
                    addUINode(new UINodeFacebook(childRectWithPaddings, parentNode, deep, article, 0));
                    break;
                }
                if(article.m.command == Command.OPEN_DORLEBEX_FEED) {
                    addUINode(new UINodeDorlebex(childRectWithPaddings, parentNode, deep, article, 0));
                    addTouchNode(new TouchNodeEmpty(childRect, 1, deep));
                    break;
                }
                // Plug-in Dorlebex articles with parameter "1" use dorlebex type 1 with touch type 65.
                // Every other parameter, null included, gives type 2 with touch type 1.
                if(article.m.plugIn != null && article.m.plugIn instanceof GMDorlebex) {
                    // Tag parameter and touch type come straight from the comparison. A null
                    // parameter is safe because equals() is called on the literal.
                    int dorlebexType = "1".equals(article.m.plugInParameter) ? 1 : 2;
                    int touchType = dorlebexType == 1 ? 65 : 1;
                    addUINode(new UINodeDorlebex(childRectWithPaddings, parentNode, deep, article, dorlebexType));
                    addTouchNode(new TouchNodeEmpty(childRect, touchType, deep));
                    break;
                }
                // Type 10 adds a video output node and then falls through to the ordinary text and
                // image handling, unlike the branches above.
                if(article.m.articleType == 10) {
                    addUINode(new UINodeVideoOutput(childRectWithPaddings, parentNode, deep, article));
                    getResult().hasVideoOutput = true;
                }
                // The play-media node goes into the first child of the page's root container with
                // a 1x1 rect and depth 0, so its placement does not depend on this article's
                // rectangle.
                if((article.m.command == Command.PLAY_BACKGROUND || article.m.command == Command.PLAY_FOREGROUND) && article.m.autoPlay != 0) {
                    if(commandTouchNode != null && commandTouchNode instanceof TouchNodeMediaPlay) {
                        UINodeContainer mainContainer = (UINodeContainer) parent.container.childs.get(0);
                        mainContainer.childs.add(new UINodePlayMedia(new Rect(0, 0, 1, 1), mainContainer, 0, article, (TouchNodeMediaPlay) commandTouchNode));
                    }
                }
                // Only the SKU of the last processed add-to-cart article with data remains in the
                // result, because each one overwrites it.
                if(article.m.command == Command.ADD_TO_CART) {
                    Data data = article.page.model.getData(article.id);
                    if(data != null) {
                        Data.SkuResponse skuResponse = data.getSku();
                        if(skuResponse != null)
                            getResult().sku = skuResponse.value;
                    }
                }
                CharSequence textString = article.b.text;
                boolean multiLine = article.m.articleType == 2;
                // The tag text falls back to the article text. Later reference comparisons with
                // article.b.text tell which source was used.
                CharSequence textTag = article.b.tagText != null ? article.b.tagText : article.b.text;
                UINodeVideo tagNode = null;
                switch (article.tagType) {
                    // Tag types 0 and 5 force multi-line layout and show the tag text instead of
                    // the article text when it exists.
                    case 0:
                    case 5:
                        multiLine = true;
                        textString = article.b.tagText != null ? article.b.tagText : textString;
                        break;
                    case 2: {
                        textString = null;
                        // For these commands no video node is built, but the text is still
                        // suppressed.
                        if(article.m.command == Command.INTERNET_LINK_EXTERNAL || article.m.command == Command.PLAY_FOREGROUND || article.m.command == Command.PLAY_PAUSE || article.m.command == Command.PLAY_RESUME)
                            break;
                        if(textTag != null) {
                            // A finished download for this article id is played from its local
                            // file, and otherwise the tag text is parsed as a remote URI.
                            MediaDownloadItem item = MediaManager.getInstance().getDownloads().getItem(article.id);
                            Uri uri = item != null && item.isDownloaded() ? Uri.fromFile(item.file) : Uri.parse(textTag.toString());
                            UINodeVideo video = createVideoNode(uri);
                            tagNode = video;
                        }
                        else if(article.id != null) {
                            // Without tag text, a remote video plugin plus model data are both
                            // needed. The remote id is tag value 18, or the data's base id when
                            // that is null.
                            GMPlugIn plugIn = ExternalManagers.getRemoteVideoPlugin();
                            Data data = article.page.model.getData(article.id);
                            if(plugIn != null && data != null) {
                                UINodeVideo video = createVideoNode(null);
                                video.plugIn = plugIn;
                                video.remoteId = data.getTagValue(18);
                                if(video.remoteId == null)
                                    video.remoteId = data.baseId;
                                video.articleId = article.id;
                                tagNode = video;
                            }
                        }
                        // The reference inequality is true only when tagText existed and was used.
                        // The VAST data comes from the current stack item's article, not from this
                        // article.
                        if(tagNode != null && (textTag != article.b.text && article.m.tagId == 6) && article.id != null)
                            tagNode.vast = article.page.model.getArticleVast(getStackItem().article);
                        break;
                    }
                    case 3: {
                        // Audio is built only for articles without a command. Nulling the pictures
                        // keeps the image node below from being created, and deep++ places later
                        // nodes one level deeper.
                        if(textTag != null && article.m.command == Command.NO_COMMAND) {
                            Uri uri = Uri.parse(textTag.toString());
                            UINodeAudio audioNode = new UINodeAudio(childRectWithPaddings, parentNode, deep, article);
                            audioNode.uri = uri;
                            audioNode.autoPlay = article.m.autoPlay != 0;
                            addUINode(audioNode);
                            addTouchNode(new TouchNodeEmpty(childRect, 65, deep));
                            deep++;
                            article.b.screenPicture = article.b.focusedScreenPicture = null;
                        }
                        textString = null;
                        break;
                    }
                    case 4: {
                        // Multi-line articles (type 2) never get web or video content here. A
                        // browser article uses its own text as the URL, and field placeholders are
                        // filled from the stack item before parsing.
                        if(article.m.articleType != 2 && textTag != null) {
                            String url = article.b.isBrowser && article.b.text != null ? article.b.text.toString() : textTag.toString();
                            url = article.page.model.formatStringWithFields(url, getStackItem().article, getStackItem().collection, false);
                            Uri uri = Uri.parse(url);
                            if (UriUtils.isVideoUri(uri)) {
                                UINodeVideo video = createVideoNode(uri);
                                tagNode = video;
                            } else
                                addUIWeb(url, uri);
                        }
                        textString = null;
                        break;
                    }
                    case 9: {
                        // The epub rectangle is recorded even when there is no article id, in
                        // which case no epub node is added.
                        getResult().epubRect = childRectWithPaddings;
                        if(article.id != null) {
                            addUINode(new UINodeEpub(childRectWithPaddings, parentNode, deep, article));
                            addTouchNode(new TouchNodeEmpty(childRect, 1, deep));
                        }
                        break;
                    }
                    case 10: {
                        addUINode(new UINode3DViewer(childRectWithPaddings, parentNode, deep, article));
                        break;
                    }
                    case 6: {
                        // A combo box is shown only when the model has data for this id with list
                        // data for the tag id. Its touch node was already created in
                        // resolveTouchNodes().
                        Data data = article.page.model.getData(article.id);
                        if (data != null) {
                            ListData listData = data.getListData(article.m.tagId);
                            if (listData != null) {
                                UINodeComboBox node = new UINodeComboBox(childRectWithPaddings, parentNode, deep, article, listData);
                                node.spacing = article.m.lineSpacing;
                                updateBackgroundText(node, article, false);
                                addUINode(node);
                            }
                        }
                        textString = null;
                        break;
                    }
                    case 7: {
                        // Plugin videos take their remote id from the tag text and the plugin
                        // configured on the article.
                        if (article.page.model.getData(article.id) != null) {
                            UINodeVideo video = createVideoNode(null);
                            if (article.b.tagText != null)
                                video.remoteId = article.b.tagText.toString();
                            video.plugIn = article.m.plugIn;
                            video.articleId = article.id;
                            tagNode = video;
                        }
                        break;
                    }
                    case 8: {
                        // The pictures are cleared whether or not a PDF node was added, so a PDF
                        // tag never falls back to an image.
                        if (article.b.screenPicture != null) {
                            addUINode(new UINodePdf(childRectWithPaddings, parentNode, deep, article));
                            addTouchNode(new TouchNodeEmpty(childRect, 32, deep));
                        }
                        article.b.screenPicture = article.b.focusedScreenPicture = null;
                        break;
                    }
                }
                // A video playing inside the page replaces the picture, takes touch type 65 over
                // its area and pushes later nodes one level deeper.
                if(tagNode != null) {
                    addUINode(tagNode);
                    if(tagNode.insidePage) {
                        article.b.screenPicture = article.b.focusedScreenPicture = null;
                        addTouchNode(new TouchNodeEmpty(childRect, 65, deep));
                        deep++;
                    }
                }
                // Command tag text and these link, search and upload commands never draw plain
                // text, even when text was left after the tag switch.
                if(article.b.isCmdTagText || article.m.command == Command.INTERNET_LINK_INTERNAL || article.m.command == Command.INTERNET_LINK_EXTERNAL || article.m.command == Command.WEB_SEARCH || article.m.command == Command.UPLOAD_FORM)
                    textString = null;
                if(article.b.screenPicture != null || article.b.focusedScreenPicture != null) {
                    // An image node is made when either the normal or the focused picture survived
                    // the steps above. Tag pictures are scaled by display mode, and static
                    // pictures by picture mode plus an explicit scale.
                    UINodeImage nodePicture = new UINodeImage(childRectWithPaddings, parentNode, deep, article);
                    nodePicture.setPanelLink(parentLinkNumber);
                    nodePicture.roundCorners = article.m.roundCorners;
                    nodePicture.picture = article.b.screenPicture;
                    if(article.b.focusedScreenPicture != null) {
                        nodePicture.focusedPicture = article.b.focusedScreenPicture;
                        nodePicture.haveFocusState = true;
                    }
                    if(article.b.tagPicture != null)
                        configureImageNode(nodePicture, article.m.displayMode);
                    else {
                        configureImageNode(nodePicture, article.m.pictureMode);
                        nodePicture.pictureScale = article.m.pictureScale;
                    }
                    // Only static pictures are offered to the command touch node as focus visuals.
                    nodePicture.isStatic = article.b.tagPicture == null;
                    if(nodePicture.isStatic)
                        checkClickNode(nodePicture);
                    nodePicture.rotation = article.m.rotation;
                    addUINode(nodePicture);
                    nodePicture.visibleWhileVideoLoading = article.m.articleType == 10;
                }
                // User fields replace the plain text path entirely. The else branch shows
                // textString only when the article has no user fields.
                if(article.userFields != null && article.userFields.size() > 0) {
                    ProductDataItem productItem = null;
                    // The cart product is looked up by the article's SKU and handed to product and
                    // generic field nodes. It stays null without a SKU.
                    if(article.b.sku != null) {
                        Cart cartInstance = Cart.getInstance();
                        productItem = cartInstance.getProducts().getItem(article.b.sku);
                    }
                    UINodeTextBase textNode = null;
                    // First match wins, so an article flagged for several field kinds is treated
                    // as the earliest one in this chain. The same order is mirrored by
                    // resolveTouchNodes().
                    if(article.isUserField(FieldName.FACEBOOK_PICTURE)) {
                        UINodeFacebook nodeFacebook = new UINodeFacebook(childRectWithPaddings, parentNode, deep, article, 1);
                        nodeFacebook.cropped = true;
                        addUINode(nodeFacebook);
                    }
                    else if(article.isUserField(FieldName.PROFILE_PICTURE)) {
                        // Logged-in users see their Facebook picture. Otherwise the stored value
                        // or a photo picker is shown, which keeps the field value (removeAfter
                        // false).
                        if (GaiaApp.module().isLoggedInFB()) {
                            UINodeFacebook nodeFacebook = new UINodeFacebook(childRectWithPaddings, parentNode, deep, article, 1);
                            nodeFacebook.cropped = true;
                            addUINode(nodeFacebook);
                        }
                        else
                            addUIPickPhoto(false);
                    }
                    else if(article.isUserField(FieldName.PHOTO))
                        addUIPickPhoto(true);
                    else if(article.isUserField(FieldName.VIDEO))
                        addUIPickVideo();
                    else if(article.isComboUserField())
                        textNode = new UINodeComboBox(childRectWithPaddings, parentNode, deep, article, (ICombo) article.m.singleUserField);
                    else if(article.isEditUserField()) {
                        textNode = new UINodeCartFieldEdited(childRectWithPaddings, parentNode, deep, article);
                        // Only product fields get the cart product, and other edit fields keep it
                        // null.
                        if(article.m.singleUserField instanceof FieldProduct)
                            ((UINodeCartFieldEdited) textNode).product = productItem;
                    }
                    else if(article.isEditTagField())
                        textNode = new UINodeCartFieldEdited(childRectWithPaddings, parentNode, deep, article);
                    else if(article.isCheckBoxField())
                        addUINode(new UINodeCheckbox(childRectWithPaddings, parentNode, deep, article));
                    else if(article.isRadioButtonField())
                        addUINode(new UINodeRadioButton(childRectWithPaddings, parentNode, deep, article));
                    else if(article.isPickerUserField()) {
                            textNode = new UINodePicker(childRectWithPaddings, parentNode, deep, article);
                    }
                    else {
                        // The generic field node renders the article text as HTML with the user
                        // fields and product filled in.
                        UINodeCartFieldCommon node = new UINodeCartFieldCommon(childRectWithPaddings, parentNode, deep, article, article.userFields, article.b.text, productItem);
                        node.isHtmlText = true;
                        // The price is looked up only for articles with an id but no SKU. Several
                        // FINAL_PRICE fields just set the same lookup result again.
                        if(article.id != null && article.b.sku == null) {
                            for(FieldBase field : article.userFields) {
                                if(field.is(FieldName.FINAL_PRICE))
                                    node.price = article.page.model.findPrice(article.id);
                            }
                        }
                        textNode = node;
                    }
                    // Only text-based nodes get spacing and style here. Facebook, picker, checkbox
                    // and radio nodes were added directly without text styling.
                    if(textNode != null) {
                        textNode.spacing = article.m.lineSpacing;
                        updateBackgroundText(textNode, article, false);
                        addUINode(textNode);
                    }
                }
                else {
                    if(textString != null) {
                        UINodeText textNode = new UINodeText(childRectWithPaddings, parentNode, deep, article);
                        textNode.setPanelLink(parentLinkNumber);
                        textNode.text = textString;
                        // Reference equality marks text taken unchanged from the article as HTML.
                        // Example: tag type 0 with tag text sets textString to the tag text, so it
                        // is plain unless the tag type is 5.
                        textNode.isHtmlText = textString == article.b.text || article.tagType == 5;
                        textNode.wrapToHeight = article.b.wrapToHeight;
                        textNode.spacing = article.m.lineSpacing;
                        updateBackgroundText(textNode, article, multiLine);
                        textNode.focusedTextStyle = article.m.focusedFontStyle;
                        if(article.m.focusedFontStyle != null) {
                            textNode.focusedTextStyle = article.m.focusedFontStyle;
                            textNode.haveFocusState = true;
                        }
                        // scroll is true only for multi-line text with display mode 2, as set by
                        // updateBackgroundText().
                        if(textNode.scroll) {
                            TextPaint textPaint = new TextPaint();
                            textPaint.setTypeface(textNode.textStyle.typeface);
                            textPaint.setTextSize(textNode.textStyle.size);
                            // Example: a 200 pixel high box with text measuring 350 gets a
                            // vertical scroll container over the box. The text node then sits
                            // inside it at 0,0 with height 350, one level deeper.
                            int textHeight = StringUtils.getTextHeight(textNode.text, childRectWithPaddings.width(), textPaint, textNode.spacing);
                            if(textHeight > childRectWithPaddings.height()) {
                                // text does not fit: wrap it into a vertical scroll container
                                UINodeContainerScroll container = new UINodeContainerScroll(childRectWithPaddings, parentNode, deep, article);
                                container.scrollType = UINodeContainerScroll.SCROLL_TYPE_VER;
                                addUINode(container);
                                addTouchNode(new TouchNodeEmpty(childRectWithPaddings, 16, deep));
                                textNode.parentNode = container;
                                textNode.rect = new Rect(0, 0, childRectWithPaddings.width(), textHeight);
                                textNode.deep++;
                                container.childs.add(textNode);
                            }
                            else
                                addUINode(textNode);
                        }
                        else
                            addUINode(textNode);
                    }
                }
                // Child items are processed after this article's own nodes, so they get their
                // nodes after it.
                for(BasePanel item : article.items)
                    processItem(item);
                break;
            }
            // Lines, ads, progress bars, sliders and indicators build their single node; only the
            // line processes child items.
            case 4: {
                addUILine();
                break;
            }
            case 5: {
                addUIAd();
                break;
            }
            case 6:
                addUIProgress();
                break;
            case 9:
                addUISlider();
                break;
            case 3:
                addUIIndicator();
                break;
        }
        // Runs for every article type, after all content nodes.
        addUIDebugBorders();
    }

    private void addUIAd() {
            // A null or empty ad id adds nothing. Page type 4 marks the ad as a bottom ad.
            String adID = article.getAdID();
            if(!TextUtils.isEmpty(adID)) {
                UINodeAdView nodeAdView = new UINodeAdView(childRectWithPaddings, parentNode, deep, article, article.creteLoadAd(adID));
                nodeAdView.isBottom = article.page.m.type == 4;
                addUINode(nodeAdView);
            }
    }

    private void addUIProgress() {
        UINodeProgressBar progressNode = new UINodeProgressBar(childRectWithPaddings, parentNode, deep, article);
        addUINode(progressNode);
    }

    private void addUISlider() {
        // The slider takes touch type 65 over its area and clears the article's pictures, as the
        // audio and inside-page video branches do.
        UINodeSlider sliderNode = new UINodeSlider(childRectWithPaddings, parentNode, deep, article);
        addUINode(sliderNode);
        addTouchNode(new TouchNodeEmpty(childRect, 65, deep));
        article.b.screenPicture = article.b.focusedScreenPicture = null;
    }

    private void addUILine() {
        // The tag text holds the line color. An unparsable color adds no line, but child items are
        // still processed whenever tag text exists, and never without it.
        if(article.b.tagText != null) {
            int color = ParseUtils.parseColor(article.b.tagText);
            if(color != Integer.MAX_VALUE) {
                // Lines fill the unpadded rectangle, unlike the padded nodes used elsewhere.
                UINodeColor node = new UINodeColor(childRect, parentNode, deep, article);
                node.color = color;
                node.roundCorners = article.m.roundCorners;
                addUINode(node);
            }
            for(BasePanel item : article.items)
                processItem(item);
        }
    }

    private void addUIIndicator() {
        // Indicator type 6 always shows the now-playing indicator. The other styles need a
        // positive indicator count.
        if(article.m.indicatorType == 6) {
            UINodeNowPlayingIndicator indicatorNode = new UINodeNowPlayingIndicator(childRectWithPaddings, parentNode, deep, article);
            updateBackgroundText(indicatorNode, article, false);
            addUINode(indicatorNode);
        }
        else if(article.b.indicatorCount > 0) {
            switch (article.m.indicatorStyle) {
                case 2: {
                    // The picture style needs both a normal and a focused picture, and otherwise
                    // draws nothing.
                    if (article.b.screenPicture != null && article.b.focusedScreenPicture != null) {
                        UINodeIndicatorPictures indicatorNode = new UINodeIndicatorPictures(childRectWithPaddings, parentNode, deep, article);
                        indicatorNode.link = parentLinkIndicator;
                        addUINode(indicatorNode);
                    }
                    break;
                }
                case 0: {
                    // The color style uses the article's border color as its indicator color.
                    UINodeIndicatorColor indicatorNode = new UINodeIndicatorColor(childRectWithPaddings, parentNode, deep, article, article.m.borderColor);
                    indicatorNode.link = parentLinkIndicator;
                    addUINode(indicatorNode);
                    break;
                }
                default:{
                    UINodeTextIndicator indicatorNode = new UINodeTextIndicator(childRectWithPaddings, parentNode, deep, article);
                    indicatorNode.link = parentLinkIndicator;
                    // Every other style is a text indicator, and style 1 also shows the total.
                    indicatorNode.withTotal = article.m.indicatorStyle == 1;
                    updateBackgroundText(indicatorNode, article, false);
                    addUINode(indicatorNode);
                }
            }
        }
    }

    private void addUIWeb(String url, Uri uri) {
        UINodeWeb node = new UINodeWeb(childRectWithPaddings, parentNode, deep, article);
        // Flags the page as holding a web view.
        getCalcPage().hasWebView = true;
        node.url = url;
        // Text zoom follows the page only when enlarging is set to 1.
        if(article.m.enlargeAllowed == 1)
            node.textZoom = getCalcPage().textZoom;
        // Video mode stays 0 for other streams, becomes 3 for Vimeo, and becomes 1 for YouTube
        // only on the model's internet page.
        node.isVideo = UriUtils.isVideoStream(uri);
        if(node.isVideo) {
            node.videoMode = 0;
            if(UriUtils.isVimeoVideo(uri)) {
                node.videoMode = 3;
            }
            else if(UriUtils.isYoutubeVideo(uri) && parent.page.m.id == parent.page.model.m.internetPage) {
                node.videoMode = 1;
            }
        }
        // Applies only in the SPORT_1 flavor and only to URLs containing "#mobile".
        node.sport1Page = BuildFlavor.SPORT_1.isCurrent() && node.url.contains("#mobile");
        if (node.sport1Page) {
            final Sport1WebView webView = Sport1WebView.getSport1WebView();
            if (webView != null) {
                // Posting to a Handler on the main Looper runs the load on the main thread rather
                // than the thread building the tree.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadSport1ArticlePage(node.url);
                    }
                });
            }
        }
        addUINode(node);
    }

    private void addUIPickPhoto(boolean removeAfter) {
        // Callers reach this only for profile-picture and photo fields, whose single user field
        // must be a FieldCommon or the cast fails.
        FieldCommon fieldCommon = (FieldCommon) article.m.singleUserField;
        String val = fieldCommon.getString();
        // Only values starting with "http" are shown as a stored picture. Other values, null
        // included, go straight to the picker node.
        if(val != null && val.startsWith("http")) {
            UINodeImage pictureNode = new UINodeImage(childRectWithPaddings, parentNode, deep, article);
            pictureNode.roundCorners = article.m.roundCorners;
            Picture picture = Picture.create(Picture.createUrlToken(val));
            pictureNode.picture = new ScreenPicture(picture, article.b.width, article.b.height);
            // The picture is queued for loading only when it is not yet found as a large picture,
            // so repeat visits reuse it.
            if(NewManager.getInstance().findLargePicture(picture.hash) == null) {
                LoadPicture pictureLoader = new LoadPicture(picture.hash, false, false);
                pictureLoader.url = picture.url;
                getResult().pictures.add(pictureLoader);
            }
            pictureNode.scaleType = 2;
            pictureNode.isStatic = false;
            addUINode(pictureNode);
            // Photo fields are cleared after their picture node is built, and profile pictures
            // keep their value.
            if(removeAfter)
                fieldCommon.clear();
        }
        // The picker node is added in every case, after any stored picture.
        addUIPickPhotoVideo(fieldCommon, true);
    }

    private void addUIPickVideo() {
        addUIPickPhotoVideo((FieldCommon) article.m.singleUserField, false);
    }

    private void addUIPickPhotoVideo(FieldCommon field, boolean forPhoto) {
        UINodePhotoVideo nodePhoto = new UINodePhotoVideo(childRectWithPaddings, parentNode, deep, article, field, forPhoto);
        // Picture mode 1 and 2 map to the same scale types, and any other mode gives 0.
        if(article.m.pictureMode == 1)
            nodePhoto.scaleType = 1;
        else if(article.m.pictureMode == 2)
            nodePhoto.scaleType = 2;
        else
            nodePhoto.scaleType = 0;
        nodePhoto.roundCorners = article.m.roundCorners;
        nodePhoto.defaultZoom = 100;
        // Zooming needs the parent to be a zoom panel, whose limits are copied and which adds
        // touch type 224. Elsewhere zoom stays off with default 100.
        if(article.parent instanceof Panel) {
            Panel panel = (Panel) article.parent;
            if(panel.scrollType == Panel.ST_ZOOMPANEL) {
                nodePhoto.zoomEnabled = true;
                nodePhoto.maxZoom = panel.m.maxZoom;
                nodePhoto.minZoom = panel.m.minZoom;
                nodePhoto.defaultZoom = panel.m.defaultZoom;
                addTouchNode(new TouchNodeEmpty(childRect, 224, deep));
            }
        }
        addUINode(nodePhoto);
    }

    private UINodeVideo createVideoNode(Uri uri) {
        UINodeVideo video = new UINodeVideo(childRectWithPaddings, parentNode, deep, article);
        video.uri = uri;
        video.autoPlay = article.m.autoPlay != 0;
        // YouTube URIs are marked external and never play inside the page.
        video.insidePage = false;
        if(uri != null && UriUtils.isYoutubeVideo(uri))
            video.external = true;
        else {
            // Otherwise the video plays inside the page with autoPlay 2 or when an article carries
            // the play-in-object command.
            video.insidePage = article.m.autoPlay == 2;
            Article commandArticle = article.findCommandArticle(Command.PLAY_VIDEO_IN_OBJECT);
            if(commandArticle != null)
                video.insidePage = true;
            // The full-screen command is searched only when no play-in-object command exists.
            if(commandArticle == null)
                commandArticle = article.findCommandArticle(Command.PLAY_VIDEO_FS);
            // Without a separate command article, the video gets its own play touch node. A
            // separate command article receives the video instead. Example: autoPlay 1 and no
            // command articles give an outside-page video with its own TouchNodePlayVideo.
            if(commandArticle == null || commandArticle == article) {
                TouchNodePlayVideo clickNode = new TouchNodePlayVideo(childRect, 1, deep, video);
                addTouchNode(clickNode);
                video.clickNode = clickNode;
            }
            else
                commandArticle.b.uiNodeVideo = video;
        }
        return video;
    }

    private TouchNode resolveTouchNodes() {
        // touchNode is what gets registered, and node is what is returned. They differ because
        // only some branches also return their node.
        TouchNode touchNode = null;
        TouchNode node = null;
        // All main branches use touch type 1. The enlarge block below reuses the variable as a bit
        // set.
        int touchType = 1;
        // Tag type 6 wins over everything else. It creates nothing when data or list data is
        // missing, and no later branch is tried.
        if(article.tagType == 6) {
            Data data = article.page.model.getData(article.id);
            if (data != null) {
                ListData listData = data.getListData(article.m.tagId);
                if (listData != null)
                    touchNode = new TouchNodeComboBox(childRect, touchType, deep, listData);
            }
        }
        else if(article.isComboUserField())
            touchNode = new TouchNodeComboBox(childRect, touchType, deep, (ICombo) article.m.singleUserField);
        else if(article.isEditUserField() && !TextViewUtils.isNullKeyboard(article.getInputType()))
            touchNode = new TouchNodeEmpty(childRect, 1, deep);
        else if(article.isUserField(FieldName.PROFILE_PICTURE) && !TextViewUtils.isNullKeyboard(article.getInputType()) && !GaiaApp.module().isLoggedInFB())
            touchNode = new TouchNodePick(childRect, 1, deep, (FieldCommon) article.m.singleUserField, 0);
        else if(article.isUserField(FieldName.PHOTO) && !TextViewUtils.isNullKeyboard(article.getInputType()))
            touchNode = new TouchNodePick(childRect, 1, deep, (FieldCommon) article.m.singleUserField, 0);
        else if(article.isUserField(FieldName.VIDEO) && !TextViewUtils.isNullKeyboard(article.getInputType()))
            touchNode = new TouchNodePick(childRect, 1, deep, (FieldCommon) article.m.singleUserField, 1);
        else if(article.isCheckBoxField())
            touchNode = new TouchNodeCheckBox(childRect, touchType, deep, (FieldCheckBox) article.m.singleUserField, article.m.pageNumber);
        else if(article.isRadioButtonField() && !TextViewUtils.isNullKeyboard(article.getInputType()))
            touchNode = new TouchNodeRadioButton(childRect, touchType, deep, (FieldRadioButton) article.m.singleUserField, article.m.pageNumber);
        else if(article.isPickerUserField() && article.m.userFieldHint != null && !TextViewUtils.isNullKeyboard(article.getInputType()))
            touchNode = new TouchNodePick(childRect, 1, deep, (FieldPicker) article.m.singleUserField, 4);
        else if(article.isSelectPlaceUserField())
            touchNode = new TouchNodePick(childRect, 1, deep, (FieldCommon) article.m.singleUserField, 3);
        else if(article.dataType == 2) {
            // Data type 2 articles open a combo box page or select inside one. Without a drop-down
            // command article, an article with a combo parent id opens that page and passes the
            // parent id on.
            if(article.page.b.isComboBox)
                touchNode = new TouchNodeSelectPageComboBox(childRect, touchType, deep, article);
            else if(article.findCommandArticle(Command.COMBO_DROP_DOWN) == null && article.b.comboParentId != null) {
                int comboId = Template.getComboBoxPageId(article);
                touchNode = TouchNodeOpenClose.createOpenPage(childRect, touchType, deep, comboId, article.m.forgetCollection);
                ((TouchNodeOpenClose) touchNode).newId = article.b.comboParentId;
                ((TouchNodeOpenClose) touchNode).updateBaseValues = true;
            }
        }
        else if(article.m.linkTo == 2) {
            // Each linkTo 2 article on the parent raises the shared counter first, so the first
            // opens page 1, the next page 2, and so on.
            parent.mPageNumberCounter++;
            touchNode = new TouchNodeOpenPage(childRect, touchType, deep, parent.mPageNumberCounter);
        }
        else if(article.m.linkTo == 3) {
            // each linking article gets the next number for its target panel
            int linkCount = parent.mLinkToPanelCount.get(article.link, 0) + 1;
            parent.mLinkToPanelCount.put(article.link, linkCount);
            TouchNodeScrollPanelNumber sectionNode = new TouchNodeScrollPanelNumber(childRect, touchType, deep, article.link, article.b.linkedPanelArticle, linkCount);
            touchNode = sectionNode;
            sectionNode.linkToAnotherPage = article.b.linkToAnotherPage;
        }
        else if(article.m.articleType == 2) {
            // Multi-line articles run their command. Command tag text runs an internal link.
            // Either can make createCommandTouchNode() return null, which is then neither added
            // nor returned.
            CommandNodeBody commandBody = new CommandNodeBody(article, article.m.command, childRect, deep, getTouchNodeScrollPage());
            node = touchNode = PageUITree.createCommandTouchNode(commandBody);
        }
        else if(article.b.isCmdTagText) {
            CommandNodeBody commandBody = new CommandNodeBody(article, Command.INTERNET_LINK_INTERNAL, childRect, deep, getTouchNodeScrollPage());
            node = touchNode = PageUITree.createCommandTouchNode(commandBody);
        }
        else if(article.link != -1) {
            // linkTo 0 opens the linked page with this article's id, first collection and
            // animation speed. linkTo 1 replaces the linked panel's article. Other values add
            // nothing.
            if(article.m.linkTo == 0) {
                touchNode = TouchNodeOpenClose.createOpenPage(childRect, touchType, deep, article.link, article.m.forgetCollection);
                ((TouchNodeOpenClose) touchNode).updateBaseValues = true;
                ((TouchNodeOpenClose) touchNode).newId = article.id;
                ((TouchNodeOpenClose) touchNode).newCollection = article.getFirstCollection();
                ((TouchNodeOpenClose) touchNode).animationSpeed = article.m.animationSpeed;
                node = touchNode;
            }
            else if(article.m.linkTo == 1)
                touchNode = new TouchNodeReplaceArticle(childRect, touchType, deep, article.link, article.b.linkedPanelArticle, article.id);
        }
        if(touchNode != null)
            addTouchNode(touchNode);
        // A long-press command gets a second touch node with event 256, added even when the main
        // node is missing.
        if(article.m.articleType == 2 && article.m.commandLong != Command.NO_COMMAND) {
            CommandNodeBody commandBody = new CommandNodeBody(article, article.m.commandLong, childRect, deep, getTouchNodeScrollPage());
            commandBody.event = 256;
            TouchNode n = PageUITree.createCommandTouchNode(commandBody);
            if(n != null)
                addTouchNode(n);
        }
        // Enlarging needs tag type 1 with tag text. The template's enlarge method bits are turned
        // into touch action flags.
        if(article.m.enlargeAllowed != 0 && article.b.tagText != null && article.tagType == 1) {
            touchType = 0;
            int enlargeMethod = article.page.model.m.enlargeMethod;
            String url = article.b.tagText.toString();
            boolean insidePageLink = article.m.articleType == 2 || article.link != -1;
            // translate the template's enlarge method flags into touch action flags
            if (!insidePageLink && (enlargeMethod & 2) > 0)
                touchType |= 1;
            // Example: enlargeMethod 3 gives touch type 3 when the article links nowhere. With a
            // link or as type 2 it gives 2, because the first flag is dropped.
            if ((enlargeMethod & 1) > 0)
                touchType |= 2;
            if((enlargeMethod & 4) > 0)
                touchType |= 4;
            // Method 0, or 2 on a linking article, leaves the type at 0 and adds no image node.
            if(touchType > 0) {
                TouchNodeImage touchNodeImage = createTouchImageNode(article, childRect, touchType, deep, url);
                addTouchNode(touchNodeImage);
            }
        }
        // The long-press and enlarge nodes are never returned, only the main command or open-page
        // node.
        return node;
    }

    private TouchNodeImage createTouchImageNode(Article article, Rect rect, int touchType, int deep, String baseUrl) {
        // A single trailing dash is dropped, so "abc-" becomes "abc". Only one is removed.
        if(baseUrl.endsWith("-"))
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        return new TouchNodeImage(rect, touchType, deep, baseUrl, article.id);
    }

    private void updateBackgroundText(UINodeTextBase node, Article article, boolean multiLine) {
        // Ellipsis, truncation and scrolling each need multi-line text and a different display
        // mode (5, 4, 2), so at most one is set.
        node.ellipsis = multiLine && article.m.displayMode == 5;
        node.truncate = multiLine && article.m.displayMode == 4;
        node.alignment = article.m.textAlignment;
        node.scroll = multiLine && article.m.displayMode == 2;
        // The model's default font is used when the article sets none.
        node.textStyle = article.m.fontStyle != null ? article.m.fontStyle : article.page.model.defaultFontStyle;
        // Only articles with enlargeAllowed 1 follow the page text zoom, and the rest stay at 1.0.
        node.textZoom = article.m.enlargeAllowed == 1 ? getCalcPage().textZoom : 1.0F;
        node.paddings = article.m.padding;
    }

    /**
     * Adds the node through the base class, then tags it for download visibility.
     */
    @Override
    void addUINode(UINode node) {
        super.addUINode(node);
        checkDownloadVisibility(node);
    }

    /**
     * Every touch node is stamped with this article's id after registration, before the visibility
     * check.
     */
    @Override
    void addTouchNode(TouchNode node) {
        super.addTouchNode(node);
        node.articleId = article.id;
        checkDownloadVisibility(node);
    }

    private void checkDownloadVisibility(ExternalVisibility node) {
        // Only when bit 2 of the parent visibility flag is set. Otherwise the nodes keep their
        // default download type.
        if((parentVisibilityFlag & 2) > 0) {
            // Pages with media downloads key on the article id (type 2). Otherwise a template URL
            // key or epub URL gives type 0, and when neither exists the type is 1.
            if(article.page.m.hasMediaDownloads) {
                node.downloadType = 2;
                node.downloadKey = article.id;
            }
            else {
                // Must run before templateUrl is read, since the field is tested right after.
                article.checkOnTemplateUrl();
                if (article.b.templateUrl != null) {
                    node.downloadType = 0;
                    node.downloadKey = article.b.templateUrl.getKey();
                } else if (article.b.epubUrl != null) {
                    node.downloadType = 0;
                    node.downloadKey = article.b.epubUrl.url;
                } else
                    node.downloadType = 1;
            }
        }
    }

    private void checkClickNode(UINode node) {
        // A visual becomes a click node of the command touch node only when one exists, the
        // command is not in the excluded media, panel, bookmark and group list, no plugin
        // overrides click focus, and the visual has a focus state.
        if(commandTouchNode != null && article.m.command != Command.NO_COMMAND && article.m.command != Command.SCROLL_TO_PANEL && article.m.command != Command.SHOW_HIDE_PANEL &&
                article.m.command != Command.PLAY_BACKGROUND && article.m.command != Command.PLAY_FOREGROUND && article.m.command != Command.PLAY_PAUSE && article.m.command != Command.PLAY_RESUME &&
                article.m.command != Command.DOWNLOAD_MEDIA && article.m.command != Command.TOGGLE_FAVOURITES && article.m.command != Command.TOGGLE_BOOKMARK && article.m.command != Command.SWITCH_PAGE_GROUP &&
                !(article.m.command == Command.PLUGIN && article.m.plugIn != null && article.m.plugIn.overrideClickFocus()) && node.haveFocusState)
            commandTouchNode.addClickNode(node);
    }
}
