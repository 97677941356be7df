/*
 * Builds the layout tree of one page for a CalcPage: buildMainPanel filters and prepares elements
 * (preBuild), sizes them top-down (resolveWidth, resolveHeight), expands template items into one
 * copy per data record (resolveDuplicates), re-sizes, positions everything (layout), then sets
 * focus, indicators and link state (postBuild). The passes share builder state: mDataDuplicates
 * keeps per-key queues of records that copies consume in order, and mTextColumns keeps the text
 * still left to flow into further boxes. Pictures, PDFs, ads, fetch requests and collection parts
 * the page still needs are queued on mCalcPage.resultData. The passes must run in this order,
 * because each reads sizes, ids or keys set by the one before.
 */
package com.cybetec.calc.page;

import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.cybetec.BuildFlavor;
import com.cybetec.NewManager;
import com.cybetec.billing.Billing;
import com.cybetec.calc.CalcPage;
import com.cybetec.calc.DynamicFocus;
import com.cybetec.calc.SiblingPages;
import com.cybetec.cart.CacheDataItem;
import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.type.FieldArticle;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldTag;
import com.cybetec.field.type.FieldTagComplex;
import com.cybetec.model.CmdData;
import com.cybetec.model.LoadAd;
import com.cybetec.model.LoadPicture;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Picture;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;
import com.cybetec.model.template.article.Panel;
import com.cybetec.model.template.page.Page;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.module.application.Preferences;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.Environment;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.HtmlFixedParser;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.text.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageBuilder {

    /**
     * Queues of data records keyed by an article's duplicateKey ("cart", "favourite", "search",
     * "combo", "downloaded_media" or keys built by the add*DuplicateInfo methods). Most keys are
     * registered only if absent, so every article with the same key draws from one shared queue
     * through getNextData, and each record is used once.
     */
    private final Map<String, DataDuplicatedItem> mDataDuplicates = new HashMap<String, DataDuplicatedItem>();
    /**
     * Parsed HTML tag text keyed by "id%tagId", so resolveTagValue parses and list-checks a given
     * article tag only once per builder, even when the same article is resolved again after
     * duplication.
     */
    private final Map<String, CharSequence> mHtmlTexts = new HashMap<String, CharSequence>();
    /**
     * Text still to be shown per "id%tagId" key: an article takes the part that fits its box and
     * stores the rest, so the next article with the same key continues where it stopped. Measuring
     * passes work on makeCopy() so that measuring does not consume the real text.
     */
    private final TextColumns mTextColumns = new TextColumns();
    /**
     * Panels whose scroll type is ST_FIXPAGE or ST_PAGE, keyed by model id; filled in preBuild and
     * read in postBuild to tell whether a scroll-to-panel link targets a panel on this page.
     */
    private final SparseArray<Panel> mFixedPagePanels = new SparseArray<Panel>();
    /**
     * Pictures already checked, keyed by hash, so each hash is queued for loading at most once (or
     * upgraded once from small to large); cleared at the end of the constructor.
     */
    private final Map<String, ScreenPicture> mCheckedImages = new HashMap<String, ScreenPicture>();
    /**
     * Ids of records placed by duplication; checkNoDataArticle hides an article whose id is listed
     * here when its model sets skipPresentedArticles.
     */
    private final List<String> mPresentedArticles = new ArrayList<String>();

    private final CalcPage mCalcPage;
    private Template mModel;
    private String mBaseArticle;
    private StackItem mStackItem;

    /**
     * The whole build runs here, so the page's panel tree is final once the constructor returns;
     * the stack item supplies the base article, collection, saved scroll positions and the
     * pre-build flag.
     */
    public PageBuilder(CalcPage calcPage, Page page, StackItem stackItem) {
        mCalcPage = calcPage;
        mModel = page.model;
        mBaseArticle = stackItem.article;
        mStackItem = stackItem;

        buildMainPanel(page);
        LogSystem.d(LogSystem.Tag.PAGE_BUILDER, "page " +
                page.m.id + " -> " +
                page.b.width + "x" + page.b.height + "," +
                page.b.left + "," + page.b.top + ":");
        dump(page.panel);

        // The page background picture is created only after buildMainPanel, because it is sized to
        // the main panel's final width and height; a picture already set on the page is kept.
        if (page.m.picture != null && page.b.screenPicture == null) {
            page.b.screenPicture = new ScreenPicture(page.m.picture, page.panel.b.width, page.panel.b.height);
            checkPicture(page.b.screenPicture, true);
        }

        // The checked-image cache only needs to live for this build; LoadPicture entries already
        // queued in resultData are kept.
        mCheckedImages.clear();
    }

    /**
     * Debug logging of the resolved tree, depth-first: "P" lines for panels with their base
     * article id and "A" lines for articles with any text and tag text, each with width x height
     * and left, top.
     */
    private static void dump(BasePanel<?, ?> panel) {
        if (panel instanceof Panel) {
            Panel p = (Panel) panel;
            String message = "P " + p.m.id + ", " + p.b.baseArticleId + " -> " +
                    p.b.width + "x" + p.b.height + "," + p.b.left + "," + p.b.top;
            LogSystem.d(LogSystem.Tag.PAGE_BUILDER, message);
        } else {
            Article a = (Article) panel;
            String message = "A " + a.id + " -> " +
                    a.b.width + "x" + a.b.height + "," + a.b.left + "," + a.b.top;
            if (a.b.text != null) {
                message += ", text: " + a.b.text;
            }
            if (a.b.tagText != null) {
                message += ", tagText: " + a.b.tagText;
            }
            LogSystem.d(LogSystem.Tag.PAGE_BUILDER, message);
        }
        for (BasePanel<?, ?> item : panel.items) {
            dump(item);
        }
    }

    /**
     * Sizes and places the page's main panel inside the page bounds, then runs the other passes
     * over its tree in the order the overview gives.
     */
    private void buildMainPanel(Page page) {
        Panel panel = page.panel;
        if (mStackItem.collection != null) {
            panel.setBaseCollection(mStackItem.collection);
        }
        // The root starts with noData true (no-data checks apply) and no duplication; preBuild
        // passes the flags down and changes them as it meets data-driven articles.
        preBuild(panel, true, false, mBaseArticle);

        // Align 7 or 6 centers the panel horizontally, capped at its model width; for example a
        // 1080 wide page and an 800 wide model give width 800 and left 140. Other aligns fill the
        // page width minus the horizontal margins.
        if (panel.align == 7 || panel.align == 6) {
            panel.b.width = Math.min(page.b.width, panel.m.width);
            panel.b.left = (page.b.width - panel.b.width) / 2;
        } else {
            panel.b.width = page.b.width - panel.m.margin.horizontal();
            panel.b.left = panel.m.margin.left;
        }

        // Widths are resolved before heights because heights depend on text measured at the final
        // width.
        resolveWidth(panel);

        // Align 7 or 5 centers the panel vertically the same way; for example a 1920 high page and
        // a 1000 high model give top 460. Other aligns fill the page height minus the vertical
        // margins.
        if (panel.align == 7 || panel.align == 5) {
            panel.b.height = Math.min(page.b.height, panel.m.height);
            panel.b.top = (page.b.height - panel.b.height) / 2;
        } else {
            panel.b.height = page.b.height - panel.m.margin.vertical();
            panel.b.top = panel.m.margin.top;
        }

        // Heights are resolved against a copy of the text columns, so this measuring pass leaves
        // mTextColumns whole for resolveDuplicates, which then hands the text out for real.
        resolveHeight(panel, mTextColumns.makeCopy());
        resolveDuplicates(panel);

        // Duplication adds copies and flowing text changes sizes, so when either exists the widths
        // are resolved again and the heights are recomputed from the copies' final sizes.
        if (!mDataDuplicates.isEmpty() || !mTextColumns.isEmpty()) {
            resolveWidth(panel);
            recalcHeightAfterDuplicating(panel);
        }

        // heightType 2 fits the page to its content. Content of 450 in a 600 page shrinks the page
        // to 450; content of 900 keeps the page at 600 and turns the main panel into a continuous
        // vertical scroller with overHeight 300. Page type 2 then has its position recomputed, and
        // the panel height and child heights are derived again from the new page height.
        if (page.m.heightType == 2) {
            int dataHeight = getDataHeight(panel, mTextColumns.makeCopy());
            if (dataHeight <= page.b.height) {
                page.b.height = dataHeight;
            } else {
                panel.panelType = Panel.PT_VERT;
                panel.scrollType = Panel.ST_CONT;
                panel.b.overHeight = dataHeight - page.b.height;
            }
            if (page.m.type == 2) {
                mCalcPage.calcDialogPosition(page);
            }
            panel.b.height = page.b.height - panel.m.margin.vertical();
            resolveHeight(panel, mTextColumns.makeCopy());
        }

        // Floating items are moved to the end of their lists before layout, so layout and
        // postBuild visit them after their siblings.
        putFloatingObjectsOnTheTop(panel);
        layout(panel, -1, false);
        postBuild(panel, true);
    }

    /**
     * Moves the floating items of every list to its end, keeping their relative order, and
     * recurses into every item, floating or not, before its own list is reordered.
     */
    private void putFloatingObjectsOnTheTop(BasePanel<?, ?> panel) {
        List<BasePanel<?, ?>> floating = null;
        for (BasePanel<?, ?> item : panel.items) {
            if (item.isFloating()) {
                if (floating == null) {
                    floating = new ArrayList<BasePanel<?, ?>>();
                }
                floating.add(item);
            }
            putFloatingObjectsOnTheTop(item);
        }
        if (floating != null) {
            panel.items.removeAll(floating);
            panel.items.addAll(floating);
        }
    }

    /**
     * Prepares one element and its subtree and returns false when the caller must remove it.
     * noData turns off no-data hiding once a data-driven article is reached, since its records are
     * not known yet; duplicatesResolved tells descendants that a data source above them has
     * already registered its queue; baseArticle is the id given to articles that have none.
     */
    private boolean preBuild(BasePanel<?, ?> panel, boolean noData, boolean duplicatesResolved, String baseArticle) {
        // In orientation 1 an element needs display bit 1 or 4, in orientation 2 bit 2 or 8; for
        // example display 4 is kept in orientation 1 and display 2 is removed there. Other
        // orientations skip this check.
        if (mCalcPage.mainStackItem.orientation == 1) {
            if ((panel.m.display & 1) <= 0 &&
                    (panel.m.display & 4) <= 0) {
                return false;
            }
        }
        if (mCalcPage.mainStackItem.orientation == 2) {
            if ((panel.m.display & 2) <= 0 &&
                    (panel.m.display & 8) <= 0) {
                return false;
            }
        }
        if (!checkVisibilityFlag(panel)) {
            return false;
        }

        if (panel instanceof Panel) {
            Panel p = (Panel) panel;
            // A PT_FRAME panel embeds a copy of the page its link points to: the copy of that
            // page's main panel becomes its child and is then prepared by the recursive loop at
            // the end of this method. The panel becomes standard and its link is cleared, so the
            // copy is made only once.
            if (p.panelType == Panel.PT_FRAME) {
                p.panelType = Panel.PT_STANDART;
                Page page = mModel.findPageById(p.link, mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation);
                p.link = -1;
                if (page != null) {
                    Panel panelCopy = (Panel) page.panel.makeCopy();
                    panelCopy.updatePage(p.page);
                    panelCopy.parent = p;
                    p.items.add(panelCopy);
                    panelCopy.updateArticleId();
                }
            }
            // The base article id is derived only on the first pass; inside a duplicated subtree
            // it is set later by replaceArticleId.
            if (!duplicatesResolved) {
                p.b.baseArticleId = p.getParentArticleId(baseArticle);
            }
            if (noData && !isPanelVisible(p)) {
                return false;
            }
            // When the stack item holds a replacement article for this panel, the subtree is
            // re-pointed to it, and the panel's own base id is restored afterward, so later
            // lookups by panel id and base id (in resolveDuplicatesPanel) still use the original
            // key.
            if (mCalcPage.mainStackItem.needReplaceArticleForPanel(p.m.id)) {
                if (!duplicatesResolved) {
                    String article = mCalcPage.mainStackItem.getArticleForReplacement(p.m.id, p.b.baseArticleId);
                    if (article != null) {
                        String oldBaseArticleId = p.b.baseArticleId;
                        replaceArticleId(p, p.b.baseArticleId, article);
                        p.b.baseArticleId = oldBaseArticleId;
                    }
                } else {
                    noData = false;
                }
            }
            if (noData && checkNoDataPanel(p)) {
                return false;
            }
            // The first page container met on a page becomes the page's main paging panel;
            // resolvePanelLink uses it as the default target of indicatorType 3.
            if (p.isPageContainer()) {
                if (p.page.b.mainPanelPage == 0) {
                    p.page.b.mainPanelPage = p.m.id;
                }
            }
            if (p.scrollType == Panel.ST_FIXPAGE || p.scrollType == Panel.ST_PAGE) {
                mFixedPagePanels.put(p.m.id, p);
            }
        } else {
            Article a = (Article) panel;
            // Articles of type 2 with GO_TO_STORE are always removed.
            if (a.m.articleType == 2 &&
                    a.m.command == Command.GO_TO_STORE) {
                return false;
            }
            // Articles without an id inherit the base article; hasBaseId stays false for dataTypes
            // 4, 5 and 10, and scrollToArticle reads it.
            if (a.id == null) {
                a.id = baseArticle;
                a.b.hasBaseId = a.dataType != 4 &&
                        a.dataType != 5 &&
                        a.dataType != 10;
            }
            // dataType 1 needs a plug-in. A data plug-in registers its record queue on the first
            // pass, and from then on its subtree skips no-data checks and duplicate registration;
            // other plug-ins leave the flags unchanged.
            if (a.dataType == 1) {
                if (a.m.plugIn == null) {
                    return false;
                }
                if (a.m.plugIn.isDataPlugin()) {
                    if (!duplicatesResolved) {
                        if (!addPluginDuplicateInfo(a)) {
                            return false;
                        }
                        noData = false;
                        duplicatesResolved = true;
                    } else {
                        noData = false;
                    }
                }
            } else if (a.dataType == 2) {
                if (a.page.b.isComboBox) {
                    a.b.duplicateKey = "combo";
                    int comboLevel = a.m.comboLevel;
                    List<Data> list = mModel.getChildArticles(a.id);
                    mDataDuplicates.put(a.b.duplicateKey, new DataDuplicatedItem(list));
                    noData = false;
                } else {
                    Template.PageComboBox pageComboBox = mModel.getPageComboBox(a.id);
                    if (pageComboBox == null) {
                        return false;
                    } else {
                        int currentLevel = pageComboBox.getCurrentLevel();
                        if (a.m.comboLevel > currentLevel + 1) {
                            return false;
                        } else {
                            if (a.m.comboLevel == 1) {
                                a.b.comboParentId = a.id;
                            } else {
                                a.b.comboParentId = mModel.getPageComboBoxValue(a.id, a.m.comboLevel - 1);
                            }
                            // A combo parent with at most one child article is dropped, so no
                            // parent link is kept for a single choice.
                            if (a.b.comboParentId != null && mModel.getChildArticles(a.b.comboParentId).size() <= 1) {
                                a.b.comboParentId = null;
                            }
                            if (a.m.comboLevel == currentLevel + 1) {
                                replaceArticleId(a, a.id, null);
                            } else {
                                String currentBaseArticle = mModel.getPageComboBoxValue(a.id, a.m.comboLevel);
                                replaceArticleId(a, a.id, currentBaseArticle);
                            }
                            // Descendants inherit the id chosen for this combo level as their base
                            // article.
                            baseArticle = a.id;
                        }
                    }
                }
            } else if (a.dataType == 3) {
                // dataType 3 registers the article's sub-articles as a queue; it needs an id, and
                // the subtree then skips no-data checks.
                if (!duplicatesResolved) {
                    if (a.id == null) {
                        return false;
                    }
                    addSubArticleDuplicateInfo(a);
                    noData = false;
                    duplicatesResolved = true;
                } else {
                    noData = false;
                }
            } else if (a.dataType == 4 || a.dataType == 5) {
                if (!duplicatesResolved) {
                    addCollectionDuplicateInfo(a);
                    noData = false;
                    duplicatesResolved = true;
                } else {
                    noData = false;
                }
            } else if (a.dataType == 6) {
                // The cart queue is built once per builder from the cart's products, with a
                // parallel list of their SKUs, so cart copies can receive both the record and its
                // SKU.
                a.b.duplicateKey = "cart";
                if (!mDataDuplicates.containsKey(a.b.duplicateKey)) {
                    List<Data> list = new ArrayList<Data>();
                    List<String> skus = new ArrayList<String>();
                    for (ProductDataItem item : Cart.getInstance().getProducts().getItems()) {
                        list.add(item.data);
                        skus.add(item.sku);
                    }
                    mDataDuplicates.put(a.b.duplicateKey, new CartDataDuplicatedItem(list, skus));
                }
                noData = false;
            } else if (a.dataType == 7) {
                // dataType 7 replaces the article with its parent article across the subtree;
                // without a parent the article is removed.
                if (!duplicatesResolved) {
                    String parentId = mModel.getParentArticleId(a.id);
                    replaceArticleId(a, a.id, parentId);
                    if (a.id == null) {
                        return false;
                    }
                }
            } else if (a.dataType == 8) {
                a.b.duplicateKey = "favourite";
                if (!mDataDuplicates.containsKey(a.b.duplicateKey)) {
                    List<Data> list = new ArrayList<Data>();
                    for (CacheDataItem item : mModel.getFavorites().getItems()) {
                        list.add(item.data);
                    }
                    mDataDuplicates.put(a.b.duplicateKey, new DataDuplicatedItem(list));
                }
                noData = false;
                duplicatesResolved = true;
            } else if (a.dataType == 9) {
                // The search queue keeps only search ids for which the model still has data.
                a.b.duplicateKey = "search";
                if (!mDataDuplicates.containsKey(a.b.duplicateKey)) {
                    List<Data> list = new ArrayList<Data>();
                    for (String dataId : mModel.getSearch()) {
                        Data data = mModel.getData(dataId);
                        if (data != null) {
                            list.add(data);
                        }
                    }
                    mDataDuplicates.put(a.b.duplicateKey, new DataDuplicatedItem(list));
                }
                noData = false;
                duplicatesResolved = true;
            } else if (a.dataType == 10) {
                // dataType 10 takes the clicked article on a message-box page, or otherwise the
                // replacement article for its collections; the article is removed when no id
                // results or a no-data check hides it.
                if (!duplicatesResolved) {
                    String replaceArticleId;
                    if (a.page.isMessageBox()) {
                        replaceArticleId = Environment.getInstance().clickedArticleId;
                    } else {
                        a.resolveCollection(true);
                        if (a.collections.size() == 0) {
                            return false;
                        }
                        replaceArticleId = mModel.getReplaceCollectionArtId(a.collections);
                    }
                    replaceArticleId(a, a.id, replaceArticleId);
                    if (a.id == null || noData && checkNoDataArticle(a)) {
                        return false;
                    }
                } else {
                    noData = false;
                }
            } else if (a.dataType == 11) {
                // dataType 11 and 12 step to the next or previous ready article in the first of
                // the article's collections, removing the article when there is none; an empty
                // result of the previous-article lookup counts as none.
                if (a.id == null) {
                    return false;
                }
                a.resolveCollection(false);
                if (a.collections.size() == 0) {
                    return false;
                }
                String nextArticle = mModel.findNextReadyArticleInCollection(a.id, a.collections.get(0), true);
                replaceArticleId(a, a.id, nextArticle);
                if (a.id == null || noData && checkNoDataArticle(a)) {
                    return false;
                }
            } else if (a.dataType == 12) {
                if (a.id == null) {
                    return false;
                }
                a.resolveCollection(false);
                if (a.collections.size() == 0) {
                    return false;
                }
                String previousArticle = mModel.findPrevReadyArticleInCollection(a.id, a.collections.get(0), true);
                if ("".equals(previousArticle)) {
                    previousArticle = null;
                }
                replaceArticleId(a, a.id, previousArticle);
                if (a.id == null || noData && checkNoDataArticle(a)) {
                    return false;
                }
            } else if (a.dataType == 13) {
                // dataType 13 shows the item the media manager is playing and is removed when
                // nothing is playing.
                String id = MediaManager.getInstance().getPlayItemId();
                if (id == null) {
                    return false;
                }
                replaceArticleId(a, a.id, id);
            } else if (a.dataType == 14) {
                a.b.duplicateKey = "downloaded_media";
                if (!mDataDuplicates.containsKey(a.b.duplicateKey)) {
                    List<Data> list = new ArrayList<Data>();
                    for (CacheDataItem item : MediaManager.getInstance().getDownloads().getItems()) {
                        list.add(item.data);
                    }
                    mDataDuplicates.put(a.b.duplicateKey, new DataDuplicatedItem(list));
                }
                noData = false;
                duplicatesResolved = true;
            } else if (a.dataType == 15) {
                noData = false;
            } else if (a.dataType == 16) {
                // dataType 16 shows the article whose base id matches the active beacon.
                String id = GaiaApp.module().getBeaconsManager().getActiveBeacon();
                String articleId = mModel.getArticleIdByBaseId(id);
                if (articleId == null) {
                    articleId = "";
                }
                replaceArticleId(a, a.id, articleId);
            }

            // Browser articles never take no-data checks, nor does their subtree.
            if (a.b.isBrowser) {
                noData = false;
            }

            if (noData && checkNoDataArticle(a)) {
                return false;
            }
            // Tag text is resolved here only outside duplicated subtrees; copies get theirs when
            // replaceArticleId assigns their record. Any text found is registered as a text
            // column.
            if (!duplicatesResolved) {
                resolveTagValue(a);
                if (a.b.tagText != null) {
                    updateTextColumns(a);
                }
            }
        }

        // Children are prepared with the flags and base article as changed above, and the rejected
        // ones are collected and removed after the loop so the list is not changed while it is
        // iterated.
        List<BasePanel<?, ?>> removed = new ArrayList<BasePanel<?, ?>>();
        for (BasePanel<?, ?> item : panel.items) {
            if (!preBuild(item, noData, duplicatesResolved, baseArticle)) {
                removed.add(item);
            }
        }
        panel.items.removeAll(removed);
        return true;
    }

    /**
     * Registers text columns for an article and all its descendants; used after duplication has
     * given the subtree its final ids.
     */
    private void updateTextColumnsRecursive(BasePanel<?, ?> panel) {
        if (panel instanceof Article) {
            updateTextColumns((Article) panel);
        }

        for (BasePanel<?, ?> item : panel.items) {
            updateTextColumnsRecursive(item);
        }
    }

    /**
     * Only text-column articles with tagType 0 or 5 take part. The key "id%tagId" becomes their
     * duplicateKey, and text is stored only for a key not yet present, so later articles with the
     * key continue the remaining text instead of restarting it.
     */
    private void updateTextColumns(Article a) {
        if (a.b.tagText != null && a.isTextColumn()) {
            if (a.tagType == 0 || a.tagType == 5) {
                a.b.duplicateKey = a.id + "%" + a.m.tagId;
                if (!mTextColumns.has(a.b.duplicateKey)) {
                    mTextColumns.update(a.b.duplicateKey, a.b.tagText);
                }
            }
        }
    }

    /**
     * Returns the panel an article controls, or null. Resolving happens for linkTo 1 or 3,
     * indicatorType 3 (defaulting to the page's main paging panel) and the scroll and replace
     * commands; the four directional scroll commands default to the article's own parent panel and
     * fall through to turn resolving on.
     */
    private Panel resolvePanelLink(Article a) {
        boolean resolve = a.m.linkTo == 3 ||
                a.m.linkTo == 1;

        if (a.m.indicatorType == 3) {
            if (a.link == -1) {
                a.link = a.page.b.mainPanelPage;
            }
            resolve = true;
        }

        switch (a.m.command) {
            case SCROLL_PANEL_LEFT:
            case SCROLL_PANEL_RIGHT:
            case SCROLL_PANEL_DOWN:
            case SCROLL_PANEL_UP:
                if (a.link == -1) {
                    a.link = a.getParentPanel().m.id;
                }
            case SCROLL_TO_PANEL:
            case PANEL_REPLACE_ARTICLE:
                resolve = true;
                break;
        }

        return resolve && a.link != -1 ? a.findPanelByLink() : null;
    }

    /**
     * Final per-element pass after layout; returns false when the caller must remove the element.
     * checkFocus is turned off only for the subtree of an article found focused, since each caller
     * passes its own flag to its children.
     */
    private boolean postBuild(BasePanel<?, ?> panel, boolean checkFocus) {
        if (panel instanceof Article) {
            Article a = (Article) panel;

            Panel linkPanel = resolvePanelLink(a);

            // Two articles with tagType 8 and pictures that are the only such pair among their
            // siblings and share a top edge become one: this article spans both widths, its normal
            // picture is the left one's and its focused picture the right one's, and the other
            // article is left with width 0 and no picture. For example lefts 0 and 300, widths 300
            // each, give left 0, width 600.
            if (a.tagType == 8 &&
                    a.b.screenPicture != null) {
                Article founded = null;
                for (BasePanel<?, ?> item : a.parent.items) {
                    if (item == a || !(item instanceof Article)) continue;
                    Article na = (Article) item;
                    if (na.tagType == 8 &&
                            na.b.screenPicture != null) {
                        if (founded != null) {
                            founded = null;
                            break;
                        }
                        founded = na;
                    }
                }
                if (founded != null && founded.b.top == a.b.top) {
                    a.b.width += founded.b.width;
                    if (a.b.left < founded.b.left) {
                        a.b.focusedScreenPicture = founded.b.screenPicture;
                    } else {
                        a.b.left = founded.b.left;
                        a.b.focusedScreenPicture = a.b.screenPicture;
                        a.b.screenPicture = founded.b.screenPicture;
                    }
                    founded.b.screenPicture = null;
                    founded.b.width = 0;
                }
            }

            // Indicator articles (type 3) get a position and count. For styles 0 and 1 in a
            // right-to-left template with indicatorStyle 0 the position is mirrored: count 10 and
            // position 3 become 8.
            if (a.m.articleType == 3) {
                switch (a.m.indicatorType) {
                    case 0:
                        if (mCalcPage.magPageId != -1) {
                            a.b.indicatorCount = mModel.getMagazinePagesCount(
                                    mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation
                            );
                            a.b.indicatorPosition = mModel.getMagazinePageNumber(
                                    mCalcPage.magPageId,
                                    mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation
                            );

                            if (a.m.indicatorStyle == 0 &&
                                    !mModel.m.isLeftToRight) {
                                a.b.indicatorPosition = a.b.indicatorCount - a.b.indicatorPosition + 1;
                            }
                        }
                        break;
                    case 1:
                        if (mCalcPage.magPageId != -1) {
                            // indicatorType 1 counts magazine pages only within the panel's base
                            // collection.
                            String subMagName = panel.b.baseCollection;
                            a.b.indicatorCount = mModel.getMagazinePagesCount(
                                    mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation, subMagName
                            );
                            a.b.indicatorPosition = mModel.getMagazinePageNumber(
                                    mCalcPage.magPageId,
                                    mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation, subMagName
                            );

                            if (a.m.indicatorStyle == 0 &&
                                    !mModel.m.isLeftToRight) {
                                a.b.indicatorPosition = a.b.indicatorCount - a.b.indicatorPosition + 1;
                            }
                        }
                        break;
                    case 4: {
                        Pair<Integer, Integer> pair = mModel.getArticlePosition(a.id, false);
                        a.b.indicatorPosition = pair.first;
                        a.b.indicatorCount = pair.second;
                        break;
                    }
                    case 5: {
                        Pair<Integer, Integer> pair = mModel.getArticlePosition(a.id, true);
                        a.b.indicatorPosition = pair.first;
                        a.b.indicatorCount = pair.second;
                        break;
                    }
                    case 7:
                        if (a.id != null) {
                            Pair<Integer, Integer> pair = mModel.getArticlePosition(a.id, false);
                            a.b.indicatorPosition = pair.first;
                            a.b.indicatorCount = pair.second;
                        }
                        break;
                    // indicatorType 3 counts the linked panel's items and starts at its start
                    // scroll. When the first item has align 3 the position is mirrored: 5 items
                    // and start 2 give 4. An indicator with at most one item is removed.
                    case 3:
                        if (linkPanel != null) {
                            a.b.indicatorPosition = 1;
                            a.b.indicatorCount = linkPanel.items.size();

                            if (a.b.indicatorCount > 0) {
                                // A carousel starts at an item index counted from 0; the
                                // indicator counts from 1.
                                int start = linkPanel.b.startScroll + (linkPanel.isCarousel() ? 1 : 0);
                                if (linkPanel.items.get(0).align == 3) {
                                    a.b.indicatorPosition = a.b.indicatorCount - start + 1;
                                } else {
                                    a.b.indicatorPosition = start;
                                }
                            }
                        }
                        if (a.b.indicatorCount <= 1) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Focus from a link: a link to this page or to a page on the stack both focuses
                // the article and scrolls to it. A scroll-to-panel link on a page of type 2 whose
                // target is not one of this page's fixed page panels instead follows the flipper
                // in the template container and is focused when the flipper shows the article's
                // page number.
                if (checkFocus) {
                    boolean scrollTo = false;
                    boolean focused = false;
                    if (a.link != -1) {
                        if (mCalcPage.mainStackItem.isElementLinkToThisPage(a.link, a.id)) {
                            scrollTo = true;
                            focused = true;
                        } else if (Environment.getInstance().getPageStack().isElementLinkToPageOfStack(a.link, a.id)) {
                            scrollTo = true;
                            focused = true;
                        } else if (a.m.linkTo == 3 || a.m.command == Command.SCROLL_TO_PANEL) {
                            if (mFixedPagePanels.get(a.link, null) == null && a.page.m.type == 2) {
                                FlipperContainerView view = ContainerUtils.findFlipper(NewManager.getInstance().getTemplateUIContainer());
                                if (view != null) {
                                    a.b.linkedPanelArticle = view.getPanelArticle();
                                    a.b.linkToAnotherPage = true;
                                    scrollTo = true;
                                    focused = view.getCurrentItemIndex() == a.m.pageNumber;
                                }
                            } else {
                                scrollTo = true;
                            }
                        } else if (a.m.linkTo == 1 &&
                                linkPanel != null && a.id != null) {
                            if (a.m.command != Command.SHOW_HIDE_PANEL &&
                                    a.m.command != Command.SHOW_THEN_HIDE_PANEL &&
                                    a.m.command != Command.SHOW_PANEL &&
                                    a.m.command != Command.HIDE_PANEL) {
                                String panelArticle = mCalcPage.mainStackItem.getArticleForReplacement(a.link, a.b.linkedPanelArticle);
                                if (a.id.equals(panelArticle)) {
                                    focused = true;
                                }
                            }
                        }
                    }

                    // A command parsed from tag text overrides the model's command for the focus
                    // checks below.
                    Command command = a.m.command;
                    if (a.b.cmdData != null && a.b.cmdData.command != null) {
                        command = a.b.cmdData.command;
                    }

                    switch (command) {
                        case SWITCH_PAGE_GROUP:
                            focused = a.m.pageNumber == mCalcPage.mainStackItem.group;
                            break;
                        case SWITCH_BETWEEN_DAY_AND_NIGHT:
                            focused = a.m.pageNumber == Environment.getInstance().group;
                            break;
                        case TOGGLE_GROUPS:
                            if (mCalcPage.mainStackItem.group > 1) {
                                focused = true;
                            }
                            break;
                        case SELECT_FONT:
                            focused = TextUtils.equals(a.getFirstCollection(), Preferences.getInstance().getFontName());
                            break;
                        case PLUGIN:
                            if (a.m.plugIn != null) {
                                if (a.m.plugIn.isButtonFocused(a.id, a.m.plugInParameter)) {
                                    focused = true;
                                    if (a.m.plugIn.scrollToFocused(a.id, mCalcPage.isRefresh())) {
                                        scrollTo = true;
                                    }
                                }
                            }
                            break;
                        case SELECT_IN_COMBO:
                            focused = mModel.isPageComboBoxCurrentValue(a.page.b.comboboxLevel, a.id);
                            break;
                        default:
                            break;
                    }
                    // A focused article is scrolled into view at its center unless it has a SKU,
                    // gets static focus, and stops focus checks in its own subtree.
                    if (focused) {
                        if (scrollTo && a.b.sku == null) {
                            scrollToArticle(a, a.b.width / 2, a.b.height / 2);
                        }
                        a.updateStaticFocus(true);
                        checkFocus = false;
                    } else {
                        // An unfocused article gets a dynamic focus kind chosen by its command, or
                        // else by the page type of its link target. Check-box and radio-button
                        // fields override any earlier choice, radio last.
                        DynamicFocus focus = null;
                        switch (command) {
                            case HEBREW:
                                focus = new DynamicFocus(1, a);
                                break;
                            case MANAGE_PUSHES:
                                focus = new DynamicFocus(2, a);
                                break;
                            case TOGGLE_FAVOURITES:
                                focus = new DynamicFocus(0, a);
                                break;
                            case PDF_FIT_WIDTH:
                                focus = new DynamicFocus(4, a);
                                break;
                            case PDF_FIT_PAGE:
                                focus = new DynamicFocus(5, a);
                                break;
                            case SHOW_HIDE_PANEL:
                            case SHOW_PANEL:
                            case HIDE_PANEL:
                                focus = new DynamicFocus(6, a);
                                break;
                            case PLAY_BACKGROUND:
                            case PLAY_FOREGROUND:
                            case PLAY_PAUSE:
                            case PLAY_RESUME:
                                focus = new DynamicFocus(7, a);
                                break;
                            case DOWNLOAD_MEDIA:
                                focus = new DynamicFocus(8, a);
                                break;
                            case SELECT_ARTICLE:
                                focus = new DynamicFocus(10, a);
                                break;
                            case TOGGLE_BOOKMARK:
                                focus = new DynamicFocus(11, a);
                                break;
                            case SELECT_ANIMATION:
                                focus = new DynamicFocus(12, a);
                                break;
                            case LOCAL_CURRENCY:
                                focus = new DynamicFocus(15, a);
                                break;
                            default:
                                break;
                        }

                        if (focus == null && a.link != -1) {
                            Page page = mModel.findPageById(a.link, mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation);
                            if (page != null) {
                                if (page.m.type == 2) {
                                    focus = new DynamicFocus(3, a);
                                } else if (page.isPopPage()) {
                                    focus = new DynamicFocus(13, a);
                                }
                            }
                        }

                        if (a.isCheckBoxField()) {
                            focus = new DynamicFocus(9, a);
                        }
                        if (a.isRadioButtonField()) {
                            focus = new DynamicFocus(14, a);
                        }

                        if (focus != null) {
                            a.updateDynamicFocus(focus);
                        }
                    }
                }
            }
        } else {
            Panel p = (Panel) panel;
            // On the page's menu panel, the direct child articles that have links are handed to
            // the stack item as menu items.
            if (p.m.id == mCalcPage.mainStackItem.page.m.menuPanel) {
                List<Article> list = new ArrayList<Article>();
                for (BasePanel<?, ?> item : p.items) {
                    if (item instanceof Article) {
                        if (item.link != -1) {
                            list.add((Article) item);
                        }
                    }
                }
                mCalcPage.mainStackItem.setMenuPanelItems(list);
            }
            // For cyclic carousels and center-focus panels, the content width is the sum of item
            // widths with margins, minus the last item. If it is narrower than the panel, the
            // panel shrinks to it and is centered: three items of 200 give 400, so a 1000 wide
            // panel moves right by 300 and becomes 400 wide.
            if (p.scrollType == Panel.ST_CYCLCAROUSEL || p.scrollType == Panel.ST_CENTERFOCUS) {
                // content width without the last item
                int width = 0;
                int itemWidth = 0;
                for (BasePanel<?, ?> item : panel.items) {
                    itemWidth = item.b.width + item.m.margin.horizontal();
                    width += itemWidth;
                }
                int contentWidth = width - itemWidth;
                if (contentWidth < p.b.width) {
                    p.b.left += (p.b.width - contentWidth) / 2;
                    p.b.width = contentWidth;
                }
            }
        }

        // Children that postBuild rejects are removed through the iterator. The last child kept
        // that has align 4 and a visibility flag is moved to the end of the list.
        Iterator<BasePanel> iterator = panel.items.iterator();
        BasePanel<?, ?> toMove = null;
        while (iterator.hasNext()) {
            BasePanel<?, ?> item = iterator.next();
            if (!postBuild(item, checkFocus)) {
                iterator.remove();
            } else {
                if (item.align == 4 & item.hasVisibilityFlag()) {
                    toMove = item;
                }
            }
        }
        if (toMove != null) {
            panel.items.remove(toMove);
            panel.items.add(toMove);
        }
        return true;
    }

    /**
     * Queues a picture load at most once per hash. A small picture counts as present if either the
     * small or the large version is cached, a large one only if the large version is cached.
     */
    private void checkPicture(ScreenPicture picture, boolean checkDownloaded) {
        final String hash = picture.picture.hash;
        ScreenPicture screenPicture = mCheckedImages.get(hash);
        if (screenPicture == null) {
            boolean load = true;
            if (picture.isSmall) {
                if (NewManager.getInstance().findSmallPicture(hash) != null) {
                    load = false;
                } else if (NewManager.getInstance().findLargePicture(hash) != null) {
                    load = false;
                }
            } else {
                if (NewManager.getInstance().findLargePicture(hash) != null) {
                    load = false;
                }
            }

            if (load) {
                LoadPicture loadPicture = new LoadPicture(hash, picture.isSmall, checkDownloaded);
                loadPicture.url = picture.picture.url;
                mCalcPage.resultData.pictures.add(loadPicture);
            }
            mCheckedImages.put(hash, picture);
        } else {
            if (screenPicture.isSmall && !picture.isSmall) {
                mCheckedImages.put(hash, picture);
                boolean load = true;
                if (NewManager.getInstance().findLargePicture(hash) != null) {
                    load = false;
                }
                if (load) {
                    for (LoadPicture loadPicture : mCalcPage.resultData.pictures) {
                        if (loadPicture.hash.equals(hash)) {
                            loadPicture.isSmall = false;
                            return;
                        }
                    }

                    LoadPicture loadPicture = new LoadPicture(hash, picture.isSmall, checkDownloaded);
                    loadPicture.url = picture.picture.url;
                    mCalcPage.resultData.pictures.add(loadPicture);
                }
            }
        }
    }

    /**
     * Queues a PDF file path for loading unless the manager already has it; layout passes the hash
     * of a tagType 8 article's picture here.
     */
    private void checkPdf(String filePath) {
        boolean load = true;
        if (NewManager.getInstance().findPdfFile(filePath) != null) {
            load = false;
        }
        if (load) {
            mCalcPage.resultData.pdfFiles.add(filePath);
        }
    }

    /**
     * Places an element's children and recurses. iphVisibility and baseVisibility feed
     * isPageElementVisible: -1 means no paging context; a horizontal page container sets them for
     * its children (0 first, 1 middle, 2 last, and baseVisibility when it has exactly one child),
     * and the values then pass down unchanged.
     */
    private void layout(BasePanel<?, ?> panel, int iphVisibility, boolean baseVisibility) {
        boolean horizontal = false;
        boolean scroll = false;
        boolean selfGenerationPicture = false;

        if (panel instanceof Article) {
            Article a = (Article) panel;
            // Indicator articles with indicatorStyle 2 create their pictures without a target
            // size.
            selfGenerationPicture = a.m.articleType == 3 &&
                    a.m.indicatorStyle == 2;

            // A tag picture is sized to the article; for tagType 8 it is treated as a PDF and
            // checked by its hash, other tag pictures go through checkPicture without the
            // downloaded check.
            if (a.b.tagPicture != null) {
                a.b.screenPicture = new ScreenPicture(a.b.tagPicture, panel.b.width, panel.b.height);
                if (a.tagType == 8) {
                    checkPdf(a.b.screenPicture.picture.hash);
                } else {
                    checkPicture(a.b.screenPicture, false);
                }
            }
            // A focused picture from tag data takes precedence over the model's focused picture.
            if (a.b.tagFocusedPicture != null) {
                a.b.focusedScreenPicture = new ScreenPicture(a.b.tagFocusedPicture, panel.b.width, panel.b.height);
                checkPicture(a.b.focusedScreenPicture, false);
            } else if (a.m.focusedPicture != null) {
                if (selfGenerationPicture) {
                    a.b.focusedScreenPicture = new ScreenPicture(a.m.focusedPicture);
                } else {
                    a.b.focusedScreenPicture = new ScreenPicture(a.m.focusedPicture, panel.b.width, panel.b.height);
                }
                checkPicture(a.b.focusedScreenPicture, true);
            }
            // Duplication is finished by now, so the article's duplicate key is dropped.
            a.b.duplicateKey = null;

            // Tag text that holds a command is parsed; OPEN_PAGE is resolved against the main
            // stack article and takes over the article's id, when one results, and its link.
            if (a.b.isCmdTagText) {
                a.b.cmdData = CmdData.create(a.b.tagText.toString(), a.id);
                if (a.b.cmdData != null) {
                    if (a.b.cmdData.command == Command.OPEN_PAGE) {
                        a.b.cmdData.convert(mModel, mCalcPage.mainStackItem.article);
                        if (a.b.cmdData.articleId != null) {
                            a.id = a.b.cmdData.articleId;
                        }
                        a.link = a.b.cmdData.link;
                    }
                }
            }
        } else {
            Panel p = (Panel) panel;
            // Scrolling panels (scroll type above ST_CONT and panel type above PT_STANDART) place
            // children only by margin and padding; the edge alignment below is skipped.
            scroll = p.scrollType > Panel.ST_CONT && p.panelType > Panel.PT_STANDART;
            // Page containers restore the saved page per panel and base article, counted from 1,
            // so a missing or non-positive value starts at page 1; pagingStyle above 0 turns on
            // per-position visibility for the children.
            if (p.isPageContainer()) {
                int savedScroll = mStackItem.getSavedScroll(p.m.id, p.b.baseArticleId);
                if (savedScroll <= 0) {
                    savedScroll = 1;
                }
                p.b.startScroll = savedScroll;
                horizontal = p.m.pagingStyle > 0;
            } else if (p.isCarousel()) {
                boolean calcStartScroll = true;
                BasePanel<?, ?> firstItem = p.items.isEmpty() ? null : p.items.get(0);
                if (firstItem instanceof Article && ((Article) firstItem).m.linkTo == 2) {
                    calcStartScroll = false;
                    int index = 0;
                    if (mCalcPage.magPageId != -1) {
                        index = mModel.getMagazinePageNumber(mCalcPage.magPageId,
                                mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation);
                        index++;
                    }
                    p.b.startScroll = index;
                }
                if (calcStartScroll) {
                    int savedScroll = mStackItem.getSavedScroll(p.m.id, p.b.baseArticleId);
                    // No saved position (-1) starts at position 0. Otherwise the saved position is used.
                    p.b.startScroll = savedScroll == -1 ? 0 : savedScroll;
                }
            }
        }

        // The model picture is created only when none exists yet, so a picture set earlier is not
        // replaced.
        if (panel.m.picture != null && panel.b.screenPicture == null) {
            if (selfGenerationPicture) {
                panel.b.screenPicture = new ScreenPicture(panel.m.picture);
            } else {
                panel.b.screenPicture = new ScreenPicture(panel.m.picture, panel.b.width, panel.b.height);
            }
            checkPicture(panel.b.screenPicture, true);
        }

        if (panel instanceof Panel) {
            Panel p = (Panel) panel;
            // A vertical panel that duplicates by size and holds horizontal items spreads them
            // over its width. With width 1000 and items 220 wide including margins, count grows
            // while count+1 items fit (up to 4), then each item gets 1000/4 = 250 minus its
            // margins.
            if (p.duplicateBySize()) {
                if (p.items.size() > 0) {
                    int count = p.items.size();
                    if (!p.isHorizontalPanel()) {
                        BasePanel<?, ?> item = p.items.get(0);
                        if (item.isHorizontal()) {
                            if (item.b.width > 0) {
                                int itemWidth = item.b.width + item.m.margin.horizontal();

                                while ((count + 1) * itemWidth <= p.b.width) {
                                    count++;
                                }

                                if (count > 1) {
                                    itemWidth = p.b.width / count;
                                    for (BasePanel<?, ?> p1 : p.items) {
                                        p1.b.width = itemWidth - p1.m.margin.horizontal();
                                        resolveWidth(p1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // width and height are the area used to center items with align 5, 6 and 7; below they may
        // grow to the content size.
        int width = panel.b.width;
        int height = panel.b.height;

        // extra space for ticker panels that start or end without delay
        int tickerOffsetLeft = 0;
        int tickerOffsetRight = 0;

        Rect parent = null;
        // Non-scrolling panels measure their children first: top and bottom items add heights,
        // left and right items add widths, align 4 and floating items contribute their largest
        // size.
        if (!scroll) {
            if (panel instanceof Panel) {
                Panel p = (Panel) panel;
                List<BasePanel<?, ?>> invisible = new ArrayList<BasePanel<?, ?>>();
                int clientWidth = 0;
                int leftWidth = 0;
                int rightWidth = 0;
                int verticalItemsWidth = 0;
                int floatingWidth = 0;
                int middleHeight = 0;
                int topHeight = 0;
                int bottomHeight = 0;
                int floatingHeight = 0;
                boolean skipping = false;
                for (BasePanel<?, ?> item : panel.items) {
                    // While the stack item is pre-building, a vertical panel stops at the first
                    // item whose stacked height plus padding exceeds the panel; that item stays,
                    // later items are removed and the stack item records that articles were
                    // removed.
                    if (skipping) {
                        mStackItem.preBuild.wereArticlesRemoved = true;
                        invisible.add(item);
                        continue;
                    }

                    int itemWidth = item.b.width + item.m.margin.horizontal();
                    int itemHeight = item.b.height + item.m.margin.vertical();

                    if (item.isFloating()) {
                        floatingWidth = Math.max(floatingWidth, itemWidth);
                        floatingHeight = Math.max(itemHeight, floatingHeight);
                    } else {
                        switch (item.align) {
                            case 0:
                                topHeight += itemHeight;
                                verticalItemsWidth = Math.max(verticalItemsWidth, itemWidth);
                                break;
                            case 1:
                                bottomHeight += itemHeight;
                                verticalItemsWidth = Math.max(verticalItemsWidth, itemWidth);
                                break;
                            case 2:
                                leftWidth += itemWidth;
                                middleHeight = Math.max(itemHeight, middleHeight);
                                break;
                            case 3:
                                rightWidth += itemWidth;
                                middleHeight = Math.max(itemHeight, middleHeight);
                                break;
                            case 4:
                                clientWidth = Math.max(itemWidth, clientWidth);
                                middleHeight = Math.max(itemHeight, middleHeight);
                                break;
                            default:
                                break;
                        }
                        if (mStackItem.isPreBuild() && panel.isVerticalPanel()) {
                            int need = topHeight + bottomHeight + middleHeight + panel.m.padding.vertical();
                            if (need > panel.b.height) {
                                skipping = true;
                            }
                        }
                    }
                }
                int panelWidth = width;
                panel.items.removeAll(invisible);
                // Content width is the widest of the vertical column, the floating items and the
                // left+right+client row, plus padding; for example a 300 column beside rows
                // 200+150+400 with padding 20 gives 770.
                width = Math.max(Math.max(verticalItemsWidth, floatingWidth), leftWidth + rightWidth + clientWidth)
                        + panel.m.padding.horizontal();
                // A ticker with zero start or end delay gets blank space equal to the panel width
                // on that side; offsetLeft and offsetRight below shift the first left and right
                // items by it.
                if (p.m.tickerScroll != null) {
                    if (p.m.tickerScroll.startDelay == 0) {
                        tickerOffsetLeft = p.b.width;
                        width += tickerOffsetLeft;
                    }
                    if (p.m.tickerScroll.endDelay == 0) {
                        tickerOffsetRight = p.b.width;
                        width += tickerOffsetRight;
                    }
                }
                int contentHeight = Math.max(floatingHeight, topHeight + bottomHeight + middleHeight)
                        + panel.m.padding.vertical();
                p.b.overWidth = Math.max(width - p.b.width, 0);
                p.b.overHeight = Math.max(contentHeight - p.b.height, 0);
                // Horizontal overflow starts scrolled to the start when left items are at least as
                // wide as right items, otherwise to the end; a saved position overrides, clamped
                // to overWidth.
                if (p.isHorizontalPanel() && p.b.overWidth > 0) {
                    p.b.startScroll = leftWidth >= rightWidth ? 0 : p.b.overWidth;
                    int savedScroll = mStackItem.getSavedScroll(p.m.id, p.b.baseArticleId);
                    if (savedScroll != -1) {
                        p.b.startScroll = Math.min(savedScroll, p.b.overWidth);
                    }
                } else if (p.isVerticalPanel() && p.b.overHeight > 0) {
                    // The root panel of a page with big HTML always starts at the top; other
                    // vertical panels restore a saved position clamped to overHeight.
                    if (p.parent == null && p.page.m.hasBigHTML) {
                        p.b.startScroll = 0;
                    } else {
                        int savedScroll = mStackItem.getSavedScroll(p.m.id, p.b.baseArticleId);
                        p.b.startScroll = topHeight >= 0 ? 0 : p.b.overHeight;
                        if (savedScroll != -1) {
                            p.b.startScroll = Math.min(savedScroll, p.b.overHeight);
                        }
                    }
                    // With vertical overflow the placement area spans the full content height but
                    // the panel width; in the remaining cases only the width is reset.
                    width = panelWidth;
                    height = contentHeight;
                } else {
                    width = panelWidth;
                }
            }

            // The placement area starts as the whole panel content; each edge-aligned item shrinks
            // it from its side.
            parent = new Rect(0, 0, width, height);
        }

        int count = panel.items.size();
        List<BasePanel<?, ?>> toRemoveList = new ArrayList<BasePanel<?, ?>>();
        for (int i = 0; i < count; i++) {
            BasePanel<?, ?> item = panel.items.get(i);
            if (item instanceof Article) {
                Article a = (Article) item;
                // Edition and EPUB buttons without a template or EPUB URL are removed.
                // DOWNLOAD_EDITION stays only while the item is neither downloaded nor
                // downloading; the other commands stay only when it is downloaded.
                if (a.m.command == Command.OPEN_EDITION || a.m.command == Command.ARCHIVE_EDITION ||
                        a.m.command == Command.DOWNLOAD_EDITION || a.m.command == Command.OPEN_EPUB) {
                    a.checkOnTemplateUrl();
                    if (a.b.templateUrl == null && a.b.epubUrl == null) {
                        toRemoveList.add(item);
                    } else {
                        boolean downloaded = false;
                        boolean downloading = false;
                        if (a.b.templateUrl != null) {
                            downloaded = NewManager.getInstance().isTemplateDownloaded(a.b.templateUrl);
                            downloading = NewManager.getInstance().isDownloadTemplateInProgress(a.b.templateUrl.getKey());
                        } else {
                            downloaded = NewManager.getInstance().isEpubDownloaded(a.b.epubUrl);
                            downloading = NewManager.getInstance().isDownloadTemplateInProgress(a.b.epubUrl.url);
                        }
                        if ((downloaded || downloading) && a.m.command == Command.DOWNLOAD_EDITION) {
                            toRemoveList.add(item);
                        } else if (!downloaded && a.m.command != Command.DOWNLOAD_EDITION) {
                            toRemoveList.add(item);
                        }
                    }
                }
            }
        }
        panel.items.removeAll(toRemoveList);
        toRemoveList.clear();

        count = panel.items.size();
        boolean handleIphVisibility = iphVisibility < 0 && horizontal;
        // padding is applied only to the first item placed at each side
        boolean leftUsed = false;
        boolean topUsed = false;
        boolean rightUsed = false;
        boolean bottomUsed = false;
        for (int i = 0; i < count; i++) {
            BasePanel<?, ?> item = panel.items.get(i);

            if (handleIphVisibility) {
                if (i == 0) {
                    iphVisibility = 0;
                } else {
                    if (i == count - 1) {
                        iphVisibility = 2;
                    } else {
                        iphVisibility = 1;
                    }
                }
                baseVisibility = count == 1;
            }

            if (item instanceof Article) {
                Article a = (Article) item;
                // A tagType 4 article whose only child is a tagType 2 or 3 article with text
                // clears its own text and becomes tagType 0, so the text is shown once, by the
                // child.
                if (a.tagType == 4 && item.items.size() == 1) {
                    BasePanel<?, ?> child = item.items.get(0);
                    if (child instanceof Article) {
                        Article inner = (Article) child;
                        if ((inner.tagType == 2 || inner.tagType == 3) &&
                                (inner.b.text != null || inner.b.tagText != null)) {
                            a.tagType = 0;
                            a.b.text = "";
                            a.setTagText("");
                        }
                    }
                }
            }

            // The ticker offsets travel with the left and right padding, so they too are applied
            // only to the first item on that side.
            int offsetLeft = leftUsed ? 0 : panel.m.padding.left + tickerOffsetLeft;
            int offsetTop = topUsed ? 0 : panel.m.padding.top;
            int offsetRight = rightUsed ? 0 : panel.m.padding.right + tickerOffsetRight;
            int offsetBottom = bottomUsed ? 0 : panel.m.padding.bottom;

            if (isPageElementVisible(item, iphVisibility, baseVisibility)) {
                if (scroll) {
                    item.b.left = item.m.margin.left + offsetLeft;
                    item.b.top = item.m.margin.top + offsetTop;
                } else {
                    // Align 0 and 1 stack items down from the top and up from the bottom, 2 and 3
                    // in from the left and right, 4 fills the current corner of the remaining
                    // area, and 5, 6, 7 center vertically, horizontally or both. Floating items
                    // and alignType 3 ignore the remaining area and pin to the padding edge.
                    switch (item.align) {
                        case 0:
                            if (item.isFloating() || item.m.alignType == 3) {
                                item.b.left = item.m.margin.left + panel.m.padding.left;
                                item.b.top = item.m.margin.top + panel.m.padding.top;
                                // Items directly in the page's root panel are pushed down by the
                                // amount the page sits above the screen: page top -50 moves them
                                // 50 lower.
                                if (item.page.b.top < 0 && item.parent != null && item.parent.parent == null) {
                                    item.b.top -= item.page.b.top;
                                }
                            } else {
                                item.b.left = item.m.margin.left + offsetLeft;
                                // Stacking example: padding 10, margins 5 and 5, height 100 at
                                // area top 0 puts the item at 15 and moves the area top to 120;
                                // the next item, without padding, goes to 125.
                                item.b.top = parent.top + item.m.margin.top + offsetTop;
                                parent.top += item.b.height + item.m.margin.vertical() + offsetTop;
                                topUsed = true;
                            }
                            break;
                        case 1:
                            if (item.isFloating() || item.m.alignType == 3) {
                                item.b.left = item.m.margin.left + panel.m.padding.left;
                                item.b.top = panel.b.height -
                                        item.b.height - item.m.margin.bottom - panel.m.padding.bottom;
                            } else {
                                item.b.left = item.m.margin.left + offsetLeft;
                                item.b.top = parent.bottom - item.b.height - item.m.margin.bottom - offsetBottom;
                                parent.bottom -= item.b.height + item.m.margin.vertical() + offsetBottom;
                                bottomUsed = true;
                            }
                            break;
                        case 2:
                            if (item.isFloating() || item.m.alignType == 3) {
                                item.b.left = item.m.margin.left + panel.m.padding.left;
                                item.b.top = item.m.margin.top + panel.m.padding.top;
                            } else {
                                item.b.top = parent.top + item.m.margin.top + offsetTop;
                                item.b.left = parent.left + item.m.margin.left + offsetLeft;
                                parent.left += item.b.width + item.m.margin.horizontal() + offsetLeft;
                                leftUsed = true;
                            }
                            break;
                        case 3:
                            if (item.isFloating() || item.m.alignType == 3) {
                                item.b.left = panel.b.width - item.b.width - item.m.margin.right - panel.m.padding.right;
                                item.b.top = item.m.margin.top + panel.m.padding.top;
                            } else {
                                item.b.top = parent.top + item.m.margin.top + offsetTop;
                                item.b.left = parent.right - item.b.width - item.m.margin.right - offsetRight;
                                parent.right -= item.b.width + item.m.margin.horizontal() + offsetRight;
                                rightUsed = true;
                            }
                            break;
                        case 4:
                            item.b.left = parent.left + item.m.margin.left + offsetLeft;
                            item.b.top = parent.top + item.m.margin.top + offsetTop;
                            // After an align 4 item, every side counts as used, so later items get
                            // no padding.
                            leftUsed = topUsed = rightUsed = bottomUsed = true;
                            break;
                        case 5:
                            item.b.left = item.m.margin.left + offsetLeft;
                            item.b.top = (height - item.b.height) / 2;
                            break;
                        case 6:
                            item.b.top = parent.top + item.m.margin.top + offsetTop;
                            item.b.left = (width - item.b.width) / 2;
                            break;
                        case 7:
                            item.b.top = (height - item.b.height) / 2;
                            item.b.left = (width - item.b.width) / 2;
                            break;
                        default:
                            break;
                    }
                }
                layout(item, iphVisibility, baseVisibility);
            } else {
                // An invisible item still consumes its edge space, so its siblings keep the
                // positions they would have with it present; it is then removed.
                if (!scroll) {
                    switch (item.align) {
                        case 0:
                            parent.top += item.b.height + item.m.margin.vertical() + offsetTop;
                            topUsed = true;
                            break;
                        case 1:
                            parent.bottom -= item.b.height + item.m.margin.vertical() + offsetBottom;
                            bottomUsed = true;
                            break;
                        case 2:
                            parent.left += item.b.width + item.m.margin.horizontal() + offsetLeft;
                            leftUsed = true;
                            break;
                        case 3:
                            parent.right -= item.b.width + item.m.margin.horizontal() + offsetRight;
                            rightUsed = true;
                            break;
                        default:
                            break;
                    }
                }
                toRemoveList.add(item);
            }
        }
        panel.items.removeAll(toRemoveList);
    }

    /**
     * Visibility within a paging container. visible 0 always shows. Values below 7 hide the only
     * child. Otherwise bits 1, 2 and 4 select the first, middle and last positions, shown when the
     * bit is set under regularVisibility and when clear otherwise: visible 5 with regular
     * visibility shows first and last and hides middle items.
     */
    private boolean isPageElementVisible(BasePanel<?, ?> p, int iphWhereVisibility, boolean iphVisibility) {
        if (p.m.visible == 0) {
            return true;
        }

        if (p.m.visible < 7) {
            if (iphVisibility) {
                return false;
            }
        }

        boolean visible = true;

        switch (iphWhereVisibility) {
            case -1:
                // Outside a paging container the element stays visible, but one with a parent link
                // and visible below 7 is marked as linked to an external panel.
                if (p.m.parentLink > 0 && p.m.visible < 7) {
                    p.b.isLinkedToExternalPanel = true;
                }
                break;
            case 0:
                visible = false;
                if (p.m.regularVisibility ?
                        (p.m.visible & 1) > 0 :
                        (p.m.visible & 1) == 0) {
                    visible = true;
                }
                break;
            case 1:
                visible = false;
                if (p.m.regularVisibility ?
                        (p.m.visible & 2) > 0 :
                        (p.m.visible & 2) == 0) {
                    visible = true;
                }
                break;
            case 2:
                visible = false;
                if (p.m.regularVisibility ?
                        (p.m.visible & 4) > 0 :
                        (p.m.visible & 4) == 0) {
                    visible = true;
                }
                break;
            default:
                break;
        }
        return visible;
    }

    /**
     * Returns true when an article must be hidden for lack of data, testing the commercial flag,
     * the dynamic flag, plug-in buttons and then data rules in that order. A hidden plug-in button
     * can still queue the plug-in's fetch request.
     */
    private boolean checkNoDataArticle(Article a) {
        if (!checkCommercialVisibilityFlag(a)) {
            return true;
        }
        if (!checkDynamicVisibilityFlag(a)) {
            return true;
        }
        if (a.m.command == Command.PLUGIN) {
            if (a.m.plugIn == null) {
                return true;
            }
            GMPlugIn.CheckButtonResult result = a.m.plugIn.showActionButton(a.id, a.m.plugInParameter);
            if (!result.show) {
                if (result.fetchRequest != null) {
                    mCalcPage.resultData.addFetchRequest(result.fetchRequest);
                }
                return true;
            }
        }
        if (a.id != null) {
            // contentType is a bitmask over the record's subtype in tag 26: subtype n tests bit
            // n-1, so contentType 5 admits subtypes 1 and 3 and hides 2. A record without a
            // subtype is hidden; an unparsable subtype passes.
            if (a.m.contentType != -1) {
                Data data = mModel.getData(a.id);
                if (data != null) {
                    String subtype = data.getTagValue(26);
                    if (subtype == null) {
                        return true;
                    }
                    try {
                        int id = Integer.parseInt(subtype);
                        if (((a.m.contentType >> (id - 1)) & 1) == 0) {
                            return true;
                        }
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (a.m.skipPresentedArticles) {
                if (mPresentedArticles.contains(a.id)) {
                    return true;
                }
            }

            if (a.m.skipCollections != null) {
                Data data = mModel.getData(a.id);
                if (data != null) {
                    if (data.belongsToCollection(a.m.skipCollections)) {
                        return true;
                    }
                }
            }

            // The inspected tag defaults to the article's tag; 97 is checked as 5, and an
            // inspected tag of 29 is never hidden by the rules below.
            int inspectionTag = a.m.inspectionTag != -1 ? a.m.inspectionTag : a.m.tagId;
            if (inspectionTag == 97) {
                inspectionTag = 5;
            }

            if (inspectionTag == 29) {
                return false;
            }
            // hideNoData 5 hides when the article's duplicate queue still has records; 6 hides
            // when it is empty or no queue is found.
            if (a.m.hideNoData == 5 || a.m.hideNoData == 6) {
                boolean updated = false;
                if (a.b.duplicateKey != null) {
                    DataDuplicatedItem duplicatedItem = mDataDuplicates.get(a.b.duplicateKey);
                    if (duplicatedItem != null) {
                        updated = !isDuplicatedDataEmpty(duplicatedItem);
                    }
                }

                if (a.m.hideNoData != 5) {
                    updated = !updated;
                }

                return updated;
            }
            // hideNoData 8 hides records whose SKU is in the cart, 7 those whose SKU is not; a
            // missing record or SKU error counts as not in the cart.
            if (a.m.hideNoData == 8 || a.m.hideNoData == 7) {
                boolean inCart = false;
                Data dataModel = mModel.getData(a.id);
                if (dataModel != null) {
                    Data.SkuResponse response = dataModel.getSku();
                    if (response.errorMessage == null) {
                        if (Cart.getInstance().hasProduct(response.value)) {
                            inCart = true;
                        }
                    }
                }

                if (a.m.hideNoData != 8) {
                    inCart = !inCart;
                }

                return inCart;
            }
            // hideNoData 9 hides geo-locked articles, 10 hides unlocked ones.
            if (a.m.hideNoData == 9 || a.m.hideNoData == 10) {
                boolean geoBlocked = mModel.isArticleGeoLocked(a.id);
                if (a.m.hideNoData != 9) {
                    geoBlocked = !geoBlocked;
                }
                return geoBlocked;
            }
            // The remaining rules need an inspected tag. With hideNoData 0 or 4 and secured data
            // on the portal, 0 hides secured records and 4 hides unsecured ones; without secured
            // data, 0 shows and 4 hides.
            if (inspectionTag != -1) {
                if (a.m.hideNoData == 0 || a.m.hideNoData == 4) {
                    if (Portal.getInstance().hasSecuredData()) {
                        Data data = mModel.getData(a.id);
                        boolean secured = false;
                        if (data != null) {
                            if (Portal.getInstance().isDataSecured(inspectionTag, data)) {
                                secured = true;
                            }
                        }
                        if (a.m.hideNoData != 0) {
                            secured = !secured;
                        }

                        return secured;
                    } else {
                        if (a.m.hideNoData == 0) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
                // hideNoData 3 hides when the tag is missing even counting secured values, 1 when
                // the visible tag is missing, and 2 when it is present.
                if (a.m.hideNoData == 3) {
                    Data data = mModel.getData(a.id);
                    boolean hasValue = false;
                    if (data != null) {
                        if (data.getTagValueEvenIfSecured(inspectionTag) != null) {
                            hasValue = true;
                        }
                    }
                    return !hasValue;
                }
                if (a.m.hideNoData == 1) {
                    Data data = mModel.getData(a.id);
                    boolean hasValue = false;
                    if (data != null) {
                        if (data.getTagValue(inspectionTag) != null) {
                            hasValue = true;
                        }
                    }
                    return !hasValue;
                }
                if (a.m.hideNoData == 2) {
                    Data data = mModel.getData(a.id);
                    boolean hasValue = false;
                    if (data != null) {
                        if (data.getTagValue(inspectionTag) != null) {
                            hasValue = true;
                        }
                    }
                    return hasValue;
                }
            }
        }
        return false;
    }

    /**
     * Panel form of the no-data check, applied to the panel's base article. hideNoData 5 and 6
     * never hide a panel, 3 skips the tag rules, and only the panel's own inspectionTag is used.
     */
    private boolean checkNoDataPanel(Panel p) {
        if (!checkCommercialVisibilityFlag(p)) {
            return true;
        }
        if (!checkDynamicVisibilityFlag(p)) {
            return true;
        }
        if (p.m.hideNoData == 5 || p.m.hideNoData == 6) {
            return false;
        }
        if (p.b.baseArticleId != null) {
            if (p.m.contentType != -1) {
                Data data = mModel.getData(p.b.baseArticleId);
                if (data != null) {
                    String subtype = data.getTagValue(26);
                    if (subtype == null) {
                        return true;
                    } else {
                        try {
                            int id = Integer.parseInt(subtype);
                            if (((p.m.contentType >> (id - 1)) & 1) == 0) {
                                return true;
                            }
                        } catch (NumberFormatException ex) {
                        }
                    }
                }
            }
            if (p.m.hideNoData == 8 || p.m.hideNoData == 7) {
                boolean inCart = false;
                Data dataModel = mModel.getData(p.b.baseArticleId);
                if (dataModel != null) {
                    Data.SkuResponse response = dataModel.getSku();
                    if (response.errorMessage == null) {
                        if (Cart.getInstance().hasProduct(response.value)) {
                            inCart = true;
                        }
                    }
                }

                if (p.m.hideNoData != 8) {
                    inCart = !inCart;
                }

                return inCart;
            }
            if (p.m.hideNoData == 9 || p.m.hideNoData == 10) {
                boolean geoBlocked = mModel.isArticleGeoLocked(p.b.baseArticleId);
                if (p.m.hideNoData != 9) {
                    geoBlocked = !geoBlocked;
                }
                return geoBlocked;
            }
            // For tag rules other than 0 and 4, hideNoData 1 hides a panel whose tag is missing;
            // any other value hides one whose tag is present.
            if (p.m.hideNoData != 3 && p.m.inspectionTag != -1) {
                if (p.m.hideNoData != 0 && p.m.hideNoData != 4) {
                    Data data = mModel.getData(p.b.baseArticleId);
                    boolean hasValue = false;
                    if (data != null) {
                        if (data.getTagValue(p.m.inspectionTag) != null) {
                            hasValue = true;
                        }
                    }
                    if (p.m.hideNoData == 1) {
                        hasValue = !hasValue;
                    }
                    return hasValue;
                }
                if (Portal.getInstance().hasSecuredData()) {
                    Data data = mModel.getData(p.b.baseArticleId);
                    boolean secured = false;
                    if (data != null) {
                        if (Portal.getInstance().isDataSecured(p.m.inspectionTag, data)) {
                            secured = true;
                        }
                    }
                    if (p.m.hideNoData != 0) {
                        secured = !secured;
                    }

                    return secured;
                } else {
                    if (p.m.hideNoData == 0) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Repeats the no-data checks on a subtree after duplication gave it real ids, removing hidden
     * items and recursing into kept ones. Data-source articles (dataTypes 1, 3, 4, 5) are skipped
     * together with their subtrees.
     */
    private void checkNoDataItems(BasePanel<?, ?> panel) {
        List<BasePanel<?, ?>> removed = new ArrayList<BasePanel<?, ?>>();
        for (BasePanel<?, ?> item : panel.items) {
            boolean noData;
            if (item instanceof Article) {
                Article a = (Article) item;
                if (a.dataType == 1 ||
                        a.dataType == 3 ||
                        a.dataType == 4 ||
                        a.dataType == 5) {
                    continue;
                }

                noData = checkNoDataArticle(a);
            } else {
                Panel p = (Panel) item;
                noData = checkNoDataPanel(p) || !isPanelVisible(p);
            }

            if (noData) {
                removed.add(item);
            } else {
                checkNoDataItems(item);
            }
        }
        panel.items.removeAll(removed);
    }

    /**
     * A panel with visible 0 is marked dynamically shown or hidden when its resizeType is 0 or 2
     * and its parent does not have resizeType 1. Marked panels always pass; others pass unless the
     * model lists them as hidden for their id, base article and collection.
     */
    private boolean isPanelVisible(Panel p) {
        if (p.m.visible == 0) {
            p.b.isDynamicShowHidePanel = p.m.resizeType == 0 ||
                    p.m.resizeType == 2;
            p.b.isDynamicShowHidePanel = p.b.isDynamicShowHidePanel &&
                    (p.parent == null || p.parent.m.resizeType != 1);
        }
        return p.b.isDynamicShowHidePanel || !mModel.hiddenPanels.isHidden(p.m.id, p.b.baseArticleId, p.b.baseCollection);
    }

    /**
     * Bit 0x80 with regular visibility always removes the element. Each further condition bit adds
     * a test, and the element counts as visible if any tested condition holds; regular visibility
     * then shows it on a hit, inverted visibility on a miss. For example 0x220 shows the element
     * when search is empty or the user is logged in.
     */
    private boolean checkVisibilityFlag(BasePanel<?, ?> panel) {
        if ((panel.m.visible & 0x80) > 0) {
            if (panel.m.regularVisibility) {
                return false;
            }
        }
        boolean check = false;
        boolean visible = false;
        if ((panel.m.visible & 0x200) > 0) {
            check = true;
            if (mModel.getSearch().isEmpty()) {
                visible = true;
            }
        }
        if ((panel.m.visible & 0x400) > 0) {
            check = true;
            if (mModel.getFavorites().isEmpty()) {
                visible = true;
            }
        }
        if ((panel.m.visible & 0x2000) > 0) {
            check = true;
            if (MediaManager.getInstance().getDownloads().isEmpty()) {
                visible = true;
            }
        }
        if ((panel.m.visible & 0x20) > 0) {
            check = true;
            if (Portal.getInstance().isLogged()) {
                visible = true;
            }
        }
        if ((panel.m.visible & 0x800) > 0) {
            check = true;
            if (GaiaApp.module().isLoggedInFB()) {
                visible = true;
            }
        }
        if ((panel.m.visible & 0x1000) > 0) {
            // The dual-page test applies only to main page stack items; for other stack items this
            // bit adds no test.
            if (mStackItem instanceof MainPageStackItem) {
                check = true;
                if (SiblingPages.isDualPage((MainPageStackItem) mStackItem)) {
                    visible = true;
                }
            }
        }
        if ((panel.m.visible & 0x4000) > 0) {
            check = true;
            if (!NewManager.getInstance().isNetworkAvailable()) {
                visible = true;
            }
        }
        if ((panel.m.visible & 0x20000) > 0) {
            check = true;
            if (!NewManager.getInstance().isDraftTemplate()) {
                visible = true;
            }
        }
        if (check) {
            if (visible) {
                return panel.m.regularVisibility;
            } else {
                return !panel.m.regularVisibility;
            }
        }
        return true;
    }

    /**
     * Bit 0x8000 ties visibility to an ad: no ad id or a known bad ad hides the element, and an ad
     * not yet known good is queued once and hides the element for now. A known good ad still needs
     * the commercial article, when it is not the element itself, to pass its own no-data check. No
     * commercial article means visible.
     */
    private boolean checkCommercialVisibilityFlag(BasePanel<?, ?> panel) {
        if ((panel.m.visible & 0x8000) > 0) {
            Article article = panel.findCommercialArticle();
            if (article != null) {
                resolveTagValue(article);
                String adID = article.getAdID();
                if (adID == null) {
                    return false;
                } else {
                    LoadAd loadAd = article.creteLoadAd(adID);
                    String key = loadAd.getKey();
                    if (NewManager.getInstance().isAdBad(key)) {
                        return false;
                    }
                    if (!NewManager.getInstance().isAdGood(key)) {
                        if (!mCalcPage.resultData.ads.contains(loadAd)) {
                            mCalcPage.resultData.ads.add(loadAd);
                        }
                        return false;
                    }
                    if (article != panel && checkNoDataArticle(article)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Bit 0x80000 tests a condition that can hold only in the matching build flavor, when its
     * external manager approves the element's article id; everywhere else it counts as not
     * holding, which hides regular elements and shows inverted ones.
     */
    private boolean checkDynamicVisibilityFlag(BasePanel<?, ?> panel) {
        boolean check = false;
        boolean visible = false;
        if ((panel.m.visible & 0x80000) > 0) {
            check = true;
            if (BuildFlavor.AIR_DOCTOR.isCurrent()) {
                AirDoctorManager airDoctorManager = (AirDoctorManager) ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
                if (airDoctorManager.checkCustomVisibility(panel.getArticleId())) {
                    visible = true;
                }
            }
        }
        if (check) {
            if (visible) {
                return panel.m.regularVisibility;
            } else {
                return !panel.m.regularVisibility;
            }
        }
        return true;
    }

    /**
     * Fills an article's text and tag text from its record. Field placeholders in the text are
     * replaced by their values, or by nothing when a value is missing, and the replaced fields are
     * removed from userFields, so a later call finds no placeholders left.
     */
    private void resolveTagValue(Article a) {
        if (a.b.text != null && a.userFields != null) {
            String textCopy = a.b.text.toString();
            List<FieldBase> tagsFind = new ArrayList<FieldBase>();
            Data data = a.id != null ? a.page.model.getData(a.id) : null;
            for (FieldBase field : a.userFields) {
                FieldBase field1 = null;
                String value = null;
                if (field instanceof FieldTag && a.dataType != 15) {
                    field1 = field;
                    if (data != null) {
                        value = ((FieldTag) field).getTagValue(data);
                    }
                } else if (field instanceof FieldArticle && !((FieldArticle) field).edit) {
                    field1 = field;
                    value = ((FieldArticle) field).formatArticleValue(a, a.id);
                } else if (field instanceof FieldTagComplex && a.m.widthType == 2) {
                    field1 = field;
                    if (data != null) {
                        value = ((FieldTagComplex) field).getDataValue(data);
                    }
                }
                if (field1 != null) {
                    textCopy = textCopy.replace(field1.name, value != null ? value : "");
                    tagsFind.add(field1);
                }
            }

            a.b.text = StringUtils.applyTextReading(a.b.text, a.m.fontStyle).toString();
            a.b.text = HtmlFixedParser.fromHtml(textCopy);
            a.userFields.removeAll(tagsFind);
        }

        // The tag text is cleared first so an article whose record or tag is missing shows none.
        // Tag 5 in orientation 1 tries tag 98 first.
        a.setTagText(null);
        if (a.id != null && a.m.tagId != -1) {
            Data data = mModel.getData(a.id);
            if (data != null) {
                String tagValue = null;
                if (a.m.tagId == 5 &&
                        mCalcPage.mainStackItem.orientation == 1) {
                    tagValue = data.getTagValueEvenIfSecured(98);
                }
                if (tagValue == null) {
                    tagValue = data.getTagValueEvenIfSecured(a.m.tagId);
                }
                if (tagValue != null) {
                    if (a.m.articleType == 2 ||
                            a.m.articleType == 0 ||
                            a.m.articleType == 1) {
                        if (a.tagType == 5 || a.tagType == 0) {
                            tagValue = mModel.formatStringWithFields(tagValue, mBaseArticle, null, false);
                        }
                    }
                    // tagType 5 text (not for article types 4 and 5) is parsed as HTML, its list
                    // spans fitted to the article width when known, and cached per "id%tagId";
                    // other tag text is used as plain text.
                    if (a.tagType == 5 &&
                            a.m.articleType != 4 &&
                            a.m.articleType != 5) {
                        String key = a.id + "%" + a.m.tagId;
                        CharSequence htmlText = mHtmlTexts.get(key);
                        if (htmlText == null) {
                            htmlText = HtmlFixedParser.fromHtml(a.m.fontStyle != null
                                    ? StringUtils.applyTextReading(tagValue, a.m.fontStyle).toString() : tagValue);
                            if (a.b.width > 0) {
                                TextFormatter.checkListSpans(
                                        htmlText,
                                        a.getTextPaint(mCalcPage.textZoom),
                                        a.b.width, a.m.lineSpacing
                                );
                            }
                            mHtmlTexts.put(key, htmlText);
                        }
                        a.setTagText(htmlText);
                    } else {
                        a.setTagText(tagValue);
                    }
                }
                // Tag 97 keeps the previous tag picture as the focused picture and takes the
                // picture from tag 5 as the normal one.
                if (a.m.tagId == 97) {
                    a.b.tagFocusedPicture = a.b.tagPicture;
                    tagValue = data.getTagValueEvenIfSecured(5);
                    if (tagValue != null) {
                        a.b.tagPicture = Picture.create(tagValue);
                    }
                }
            }
        }
    }

    /**
     * Height needed by a panel's children when sized to content; the text-column copy is consumed
     * in child order so later columns measure the remaining text. Top and bottom items add up,
     * side items take the largest, floating items compete with the total: items 100 and 50 stacked
     * with margins 10 each beside an 80 left item give 110+60+90 = 260.
     */
    private int getItemsHeight(BasePanel<?, ?> panelCalc, TextColumns textColumnsContent) {
        int topHeight = 0;
        int leftHeight = 0;
        int dialogHeight = 0;
        for (BasePanel<?, ?> item : panelCalc.items) {
            int height = 0;
            if (item.m.resizeType == 0 || item.m.resizeType == 3) {
                height = item.m.resizeType == 0 ?
                        item.m.height : item.getProportionallyHeight();
                if (item instanceof Article) {
                    Article a = (Article) item;
                    if (a.b.tagText != null) {
                        String key = a.id + "%" + a.m.tagId;
                        if (textColumnsContent.has(key)) {
                            TextPaint paint = a.getTextPaint(mCalcPage.textZoom);
                            Pair<CharSequence, CharSequence> pair = StringUtils.getVisibleText(
                                    textColumnsContent.get(key), a.b.width, height, paint, a.m.lineSpacing);
                            textColumnsContent.update(key, pair.second);
                        }
                    }
                }
                // Called for its side effects: it stores dataHeight on the item and consumes text
                // in the copy for the item's subtree.
                getDataHeight(item, textColumnsContent);
            } else if (item.m.resizeType == 1) {
                height = getDataHeight(item, textColumnsContent);
                // A data-sized child with no content takes no space, not even its margins.
                if (height == 0) {
                    continue;
                }
            } else {
                height = 1;
            }

            height += item.m.margin.vertical();
            if (item.isFloating()) {
                dialogHeight = Math.max(dialogHeight, height);
            } else {
                if (item.align == 0 || item.align == 1) {
                    topHeight += height;
                } else {
                    leftHeight = Math.max(leftHeight, height);
                }
            }
        }

        return Math.max(topHeight + leftHeight, dialogHeight);
    }

    /**
     * Content height is the larger of the element's own content and its children's, each plus
     * vertical padding, capped at maxHeight when set; own content 120, children 200 and padding 20
     * give 220, or 150 with maxHeight 150. The element's own part is saved in dataHeight for
     * recalcHeightAfterDuplicating.
     */
    private int getDataHeight(BasePanel<?, ?> panel, TextColumns textColumnsContent) {
        panel.b.dataHeight = getElementDataHeight(panel, textColumnsContent) + panel.m.padding.vertical();
        int dataHeight = getItemsHeight(panel, textColumnsContent) + panel.m.padding.vertical();
        dataHeight = Math.max(panel.b.dataHeight, dataHeight);
        if (panel.m.maxHeight != -1) {
            dataHeight = Math.min(dataHeight, panel.m.maxHeight);
        }
        return dataHeight;
    }

    /**
     * Own content height of an article. Text articles use their model height for tagTypes 2, 3, 4,
     * 6 and 8; otherwise the larger of the text height at the inner width and the picture height
     * scaled to the width, a 400x300 picture at width 200 giving 150. Rotated 90 or 270, text uses
     * the model height and the picture ratio is inverted, giving 266.
     */
    private int getElementDataHeight(BasePanel<?, ?> panel, TextColumns textColumnsContent) {
        int dataHeight = 0;
        if (panel instanceof Article) {
            Article a = (Article) panel;

            switch (a.m.articleType) {
                case 0:
                case 1:
                case 2:
                    int fixedHeight = 0;
                    if (a.b.tagText != null || a.b.text != null) {
                        if (a.tagType == 3 ||
                                a.tagType == 2 ||
                                a.tagType == 4 ||
                                a.tagType == 6 ||
                                a.tagType == 8
                                ) {
                            fixedHeight = a.m.height;
                        }
                    }

                    int textHeight = 0;
                    int imageHeight = 0;
                    CharSequence contentText = null;
                    if (a.b.tagText != null) {
                        if (a.tagType == 0 || a.tagType == 5) {
                            contentText = a.b.tagText;
                            String key = a.id + "%" + a.m.tagId;
                            // The remaining column text, when the key has one, is measured instead
                            // of the full tag text.
                            if (textColumnsContent.has(key)) {
                                contentText = textColumnsContent.get(key);
                            }
                        }
                    }
                    if (contentText == null) {
                        contentText = a.b.text;
                    }

                    if (contentText != null) {
                        TextPaint paint = a.getTextPaint(mCalcPage.textZoom);
                        if (a.m.rotation == 90 || a.m.rotation == 270) {
                            textHeight = a.m.height;
                        } else {
                            textHeight = StringUtils.getTextHeight(contentText,
                                    a.b.width - a.m.padding.horizontal(), paint, a.m.lineSpacing);
                        }
                    }
                    if (a.b.tagPicture != null) {
                        if (a.b.tagPicture.width > 0 && a.b.tagPicture.height > 0) {
                            if (a.m.rotation == 90 || a.m.rotation == 270) {
                                imageHeight = (int) (a.b.tagPicture.width / (float) a.b.tagPicture.height * a.b.width);
                            } else {
                                imageHeight = (int) (a.b.tagPicture.height / (float) a.b.tagPicture.width * a.b.width);
                            }
                        }
                    }

                    if (fixedHeight == 0) {
                        dataHeight = Math.max(textHeight, imageHeight);
                    } else {
                        dataHeight = fixedHeight;
                    }
                    break;

                case 3:
                case 4:
                case 6:
                case 9:
                case 10:
                    dataHeight = a.m.height;
                    break;
                case 5:
                    // Ad articles use the resolved ad height scaled by the device dimension scale.
                    dataHeight = (int) (a.resolveAdSize().getHeight() * Utils.sDimensionScale);
                    break;
                default:
                    break;
            }
        }

        return dataHeight;
    }

    /**
     * Gives each child its width, top-down. Horizontal and align 7 children take a fixed width or
     * a percentage of the panel width (30% of 1000 with margins 10 gives 290), and each
     * non-floating one reduces freeSpace. Other children take the freeSpace left at their turn, so
     * a client after a 200 left item in 1000 gets 800.
     */
    private void resolveWidth(BasePanel<?, ?> panelCalc) {
        int innerWidth = panelCalc.b.width - panelCalc.m.padding.horizontal();
        int freeSpace = innerWidth;
        // Page containers and zoom panels give every child the full inner width scaled by the zoom
        // percentage, because their children are pages rather than side-by-side items.
        boolean calcOffset = (panelCalc.isPageContainer() || panelCalc.scrollType == Panel.ST_ZOOMPANEL);
        boolean unrelatedHorizontal = panelCalc.isHorizontalPanel();
        int zoom = panelCalc instanceof Panel ? ((Panel) panelCalc).getZoom() : 100;

        for (BasePanel<?, ?> item : panelCalc.items) {
            // Content-sized children (widthType 2, except align 4) are measured and capped to the
            // remaining space unless the panel is horizontal, where children do not share its
            // width.
            boolean dynamic = item.m.widthType == 2 && item.align != 4;
            if (dynamic) {
                item.b.width = getDataWidth(item);
                if (!unrelatedHorizontal) {
                    item.b.width = Math.min(item.b.width, freeSpace - item.m.margin.horizontal());
                }
            }
            if (!calcOffset && (item.isHorizontal() || item.align == 7)) {
                if (!dynamic) {
                    if (item.m.widthType == 0) {
                        item.b.width = item.m.width;
                    } else {
                        item.b.width = (int) (panelCalc.b.width * item.m.width / 100.0f) - item.m.margin.horizontal();
                    }
                }

                if (!unrelatedHorizontal && !item.isFloating()) {
                    freeSpace -= item.b.width + item.m.margin.horizontal();
                }
                if (item.align == 7 && item.b.width > innerWidth) {
                    item.b.width = innerWidth;
                }
            } else {
                if (!dynamic) {
                    item.b.width = (int) (freeSpace * (zoom / 100f)) - item.m.margin.horizontal();
                }
            }
            // Negative results, from exhausted free space, are clamped to 0 before recursing.
            item.b.width = Math.max(item.b.width, 0);
            resolveWidth(item);
        }
    }

    /**
     * Content width: the larger of the element's own content and its children's, each plus
     * horizontal padding.
     */
    private int getDataWidth(BasePanel<?, ?> panel) {
        return Math.max(
                getElementDataWidth(panel) + panel.m.padding.horizontal(),
                getItemsWidth(panel) + panel.m.padding.horizontal()
        );
    }

    /**
     * Text articles measure their tag text (tagType 0 or 5) or plain text with the article's
     * paint; types 3, 5, 6, 9 and 10 use their model width.
     */
    private int getElementDataWidth(BasePanel<?, ?> panel) {
        int dataWidth = 0;
        if (panel instanceof Article) {
            Article a = (Article) panel;

            CharSequence contentText = null;
            switch (a.m.articleType) {
                case 0:
                case 1:
                case 2:
                    if (a.b.tagText != null && (a.tagType == 0 || a.tagType == 5)) {
                        contentText = a.b.tagText;
                    } else {
                        contentText = a.b.text;
                    }
                    if (contentText != null) {
                        TextPaint paint = a.getTextPaint(mCalcPage.textZoom);
                        dataWidth = StringUtils.getTextWidth(contentText, paint);
                    }
                    break;
                case 3:
                case 5:
                case 6:
                case 9:
                case 10:
                    dataWidth = a.m.width;
                    break;
                default:
                    break;
            }
        }

        return dataWidth;
    }

    /**
     * Children's width for content sizing: widthType 0 counts its model width, 1 counts as 1,
     * others are measured; left and right items add up, others and floating items take the
     * largest.
     */
    private int getItemsWidth(BasePanel<?, ?> panel) {
        int itemWidth;
        int leftWidth = 0;
        int topWidth = 0;
        int dialogWidth = 0;
        for (BasePanel<?, ?> item : panel.items) {
            itemWidth = 1;
            if (item.m.widthType == 0) {
                itemWidth = item.m.width;
            } else if (item.m.widthType != 1) {
                itemWidth = getDataWidth(item);
            }

            itemWidth += item.m.margin.horizontal();
            if (item.isFloating()) {
                dialogWidth = Math.max(dialogWidth, itemWidth);
            } else {
                if (item.align == 2 || item.align == 3) {
                    leftWidth += itemWidth;
                } else {
                    topWidth = Math.max(topWidth, itemWidth);
                }
            }
        }
        return Math.max(leftWidth + topWidth, dialogWidth);
    }

    /**
     * Gives each child its height, top-down, consuming offsetTop (the space left) as non-floating
     * vertical items are placed; floating items measure against the full inner height. Inside
     * vertical panels children are not capped, since the panel scrolls.
     */
    private void resolveHeight(BasePanel<?, ?> panelCalc, TextColumns textColumnsContent) {
        int offsetTop;
        offsetTop = panelCalc.b.height - panelCalc.m.padding.vertical();
        int freeSpace;
        boolean unrelatedVertical = panelCalc instanceof Panel && panelCalc.isVerticalPanel();

        for (BasePanel<?, ?> item : panelCalc.items) {
            freeSpace = item.isFloating() ? (panelCalc.b.height - panelCalc.m.padding.vertical()) - item.m.margin.vertical() : offsetTop - item.m.margin.vertical();
            if (!item.isVertical() && item.align != 7) {
                // In a content-sized vertical panel, horizontal children take their content height
                // but at least the remaining space.
                if (unrelatedVertical && panelCalc.m.resizeType == 1) {
                    item.b.height = getDataHeight(item, textColumnsContent.makeCopy());
                    if (item.b.height < freeSpace) {
                        item.b.height = freeSpace;
                    }
                } else {
                    if (item.m.resizeType == 0 ||
                            item.m.resizeType == 3) {
                        item.b.height = item.m.resizeType == 0 ?
                                item.m.height : item.getProportionallyHeight();
                        if (!unrelatedVertical && item.b.height > freeSpace) {
                            item.b.height = Math.max(0, freeSpace);
                        }
                    } else {
                        item.b.height = freeSpace;
                    }
                }
            } else {
                if (item.m.resizeType == 2) {
                    // resizeType 2 scales the model height by the panel's actual to model height:
                    // 100 of a 500 model in a 600 panel gives 120.
                    item.b.height = panelCalc.b.height * item.m.height / panelCalc.m.height;
                } else if (item.m.resizeType == 1) {
                    item.b.height = getDataHeight(item, textColumnsContent.makeCopy());
                    // A content-sized child with no content is skipped entirely, with no space
                    // consumed, no text taken and no recursion.
                    if (item.b.height == 0) {
                        continue;
                    }
                } else if (item.m.resizeType == 3) {
                    item.b.height = item.getProportionallyHeight();
                } else {
                    item.b.height = item.m.height;
                }

                if (!unrelatedVertical && item.b.height > freeSpace) {
                    item.b.height = Math.max(0, freeSpace);
                }

                // Content-sized children of a content-sized vertical panel do not consume space,
                // since the panel grows with them.
                if (!unrelatedVertical || item.m.resizeType != 1 ||
                        panelCalc.m.resizeType != 1) {
                    if (!item.isFloating()) {
                        offsetTop -= item.b.height + item.m.margin.vertical();
                        offsetTop = Math.max(0, offsetTop);
                    }
                }
            }
            // With its final size known, an article takes the text that fits from the column copy,
            // leaving the rest for later columns.
            if (item instanceof Article) {
                Article a = (Article) item;
                if (a.b.tagText != null) {
                    String key = a.id + "%" + a.m.tagId;
                    if (textColumnsContent.has(key)) {
                        TextPaint paint = a.getTextPaint(mCalcPage.textZoom);
                        Pair<CharSequence, CharSequence> pair = StringUtils.getVisibleText(
                                textColumnsContent.get(key), a.b.width, a.b.height, paint, a.m.lineSpacing);
                        textColumnsContent.update(key, pair.second);
                    }
                }
            }
            resolveHeight(item, textColumnsContent);
        }
    }

    /**
     * Recomputes heights once copies exist, using their final sizes instead of measuring text
     * again; otherwise it follows the same space rules as resolveHeight.
     */
    private void recalcHeightAfterDuplicating(BasePanel<?, ?> panelCalc) {
        int offsetTop;
        offsetTop = panelCalc.b.height - panelCalc.m.padding.vertical();
        int freeSpace;
        boolean unrelatedVertical = panelCalc.isVerticalPanel();

        for (BasePanel<?, ?> item : panelCalc.items) {
            freeSpace = offsetTop - item.m.margin.vertical();
            if (!item.isVertical() && item.align != 7) {
                if (unrelatedVertical && panelCalc.m.resizeType == 1) {
                    if (item.items.size() > 0) {
                        item.b.height = Math.max(resolveItemsHeightAfterDuplicating(item), 0);
                        if (item.b.height < freeSpace) {
                            item.b.height = freeSpace;
                        }
                    }
                } else {
                    if (item.m.resizeType == 0 ||
                            item.m.resizeType == 3) {
                        item.b.height = item.m.resizeType == 0 ?
                                item.m.height : item.getProportionallyHeight();
                        if (!unrelatedVertical && item.b.height > freeSpace) {
                            item.b.height = Math.max(0, freeSpace);
                        }
                    } else {
                        item.b.height = freeSpace;
                    }
                }
            } else {
                if (item.m.resizeType == 1) {
                    if (item.items.size() > 0) {
                        item.b.height = Math.max(resolveItemsHeightAfterDuplicating(item), 0);
                        item.b.height = Math.max(item.b.height, item.b.dataHeight);
                    } else {
                        // A content-sized panel left without children collapses to height 0; a
                        // childless article keeps its height.
                        if (item instanceof Panel) {
                            item.b.height = 0;
                        }
                    }
                }

                if (!unrelatedVertical || item.m.resizeType != 1 ||
                        panelCalc.m.resizeType != 1) {
                    if (!item.isFloating()) {
                        offsetTop -= item.b.height + item.m.margin.vertical();
                        offsetTop = Math.max(0, offsetTop);
                    }
                }
            }
            recalcHeightAfterDuplicating(item);
        }
    }

    /**
     * Content height from the children's current heights: top and bottom items add up, side items
     * take the largest, floating items and an article's scaled picture compete with the total.
     */
    private int resolveItemsHeightAfterDuplicating(BasePanel<?, ?> panelCalc) {
        int topHeight = 0;
        int leftHeight = 0;
        int dialogHeight = 0;
        int imageHeight = 0;

        if (panelCalc instanceof Article) {
            Article a = (Article) panelCalc;
            if (a.b.tagPicture != null) {
                if (a.b.tagPicture.width > 0 && a.b.tagPicture.height > 0) {
                    imageHeight = (int) (a.b.tagPicture.height / (float) a.b.tagPicture.width * a.b.width);
                }
            }
        }

        for (BasePanel<?, ?> item : panelCalc.items) {
            int height = 0;
            if (item.m.resizeType == 1 && item.items.size() > 0) {
                height = Math.max(resolveItemsHeightAfterDuplicating(item), item.b.dataHeight);
            } else if (item.items.size() == 0 && item.items.size() != item.itemsCount) {
                if (item instanceof Article && ((Article) item).hasText()) {
                    height = item.b.height;
                } else {
                    height = 0;
                }
                if (item.m.resizeType == 0) {
                    height = item.b.height;
                }
            } else {
                height = item.b.height;
            }
            if (height > 0) {
                height += item.m.margin.vertical();
            }
            if (item.isFloating()) {
                dialogHeight = Math.max(dialogHeight, height);
            } else {
                if (item.align == 0 || item.align == 1) {
                    topHeight += height;
                } else {
                    leftHeight = Math.max(leftHeight, height);
                }
            }
        }
        topHeight += leftHeight;

        return Math.max(imageHeight, Math.max(topHeight, dialogHeight));
    }

    /**
     * Scrolls ancestors so the element becomes visible, with dx and dy its point relative to the
     * current element and growing by each level's offset. The walk stops at the page's root panel
     * for page types up to 2, at panels without scrollToFocused, and at an article that shows the
     * page's base article itself.
     */
    private void scrollToArticle(BasePanel<?, ?> elem, int dx, int dy) {
        if (elem.parent == null) {
            return;
        }
        if (elem.parent instanceof Article) {
            Article a = (Article) elem.parent;
            if (!a.b.hasBaseId && a.id != null && a.id.equals(mBaseArticle)) {
                return;
            }
        }
        if (elem.parent instanceof Panel) {
            Panel p = (Panel) elem.parent;
            if (p.parent == null && p.page.m.type <= 2) {
                return;
            }
            if (!p.m.scrollToFocused) {
                return;
            }
            // Scroll containers center the point and clamp to the scroll range: dx 150 on an
            // element at 900 in a 600 wide panel with overWidth 500 gives 750, clamped to 500.
            // Page containers select the element's page counted from 1, carousels its index.
            if (p.isScrollContainer()) {
                if (p.isHorizontalPanel()) {
                    p.b.startScroll = dx + elem.b.left - p.b.width / 2;
                    if (p.b.startScroll < 0) {
                        p.b.startScroll = 0;
                    } else if (p.b.startScroll > p.b.overWidth) {
                        p.b.startScroll = p.b.overWidth;
                    }
                    return;
                } else if (p.isVerticalPanel()) {
                    p.b.startScroll = dy + elem.b.top - p.b.height / 2;
                    if (p.b.startScroll < 0) {
                        p.b.startScroll = 0;
                    } else if (p.b.startScroll > p.b.overHeight) {
                        p.b.startScroll = p.b.overHeight;
                    }
                    return;
                }
            } else if (p.isPageContainer()) {
                p.b.startScroll = p.items.indexOf(elem) + 1;
                return;
            } else if (p.isCarousel()) {
                p.b.startScroll = p.items.indexOf(elem);
                return;
            }
        }
        scrollToArticle(elem.parent, dx + elem.b.left, dy + elem.b.top);
    }

    /**
     * Gives a subtree a new article id, building its content when buildDuplicates is set. Articles
     * take the new id when they have none or hold the old one; panels always take it.
     */
    private void replaceArticleId(BasePanel<?, ?> panel, String oldArticle, String newArticle, boolean buildDuplicates) {
        if (panel instanceof Article) {
            Article a = (Article) panel;
            if (a.id == null || (oldArticle != null && oldArticle.equals(a.id))) {
                a.id = newArticle;
            }
            // Data sources register their queues while building and pass buildDuplicates false to
            // their subtree, whose content is built when their own copies are made; a data plug-in
            // stops building below it even when it did not register.
            if (a.dataType == 1) {
                if (a.m.plugIn != null && a.m.plugIn.isDataPlugin()) {
                    if (buildDuplicates) {
                        addPluginDuplicateInfo(a);
                    }
                    buildDuplicates = false;
                }
            } else if (newArticle != null && a.dataType == 3) {
                if (buildDuplicates) {
                    addSubArticleDuplicateInfo(a);
                    buildDuplicates = false;
                }
            } else if (newArticle != null && (a.dataType == 4 || a.dataType == 5)) {
                if (buildDuplicates) {
                    addCollectionDuplicateInfo(a);
                    buildDuplicates = false;
                }
            } else if (newArticle != null && a.dataType == 10) {
                if (buildDuplicates) {
                    if (a.page.isMessageBox()) {
                        a.id = Environment.getInstance().clickedArticleId;
                    } else {
                        a.resolveCollection(true);
                        a.id = mModel.getReplaceCollectionArtId(a.collections);
                    }
                    a.dataType = 0;
                    newArticle = a.id;
                }
            } else if (a.dataType == 7) {
                if (buildDuplicates) {
                    a.id = mModel.getParentArticleId(a.id);
                    a.dataType = 0;
                    newArticle = a.id;
                }
            }
            if (buildDuplicates) {
                resolveTagValue(a);
            }
        } else {
            Panel p = (Panel) panel;
            p.b.baseArticleId = newArticle;
        }
        for (BasePanel<?, ?> child : panel.items) {
            replaceArticleId(child, oldArticle, newArticle, buildDuplicates);
        }
    }

    /**
     * Plain id swap with no side effects: an article or panel takes the new id only when it has
     * none or holds the old one.
     */
    private void replaceArticleId(BasePanel<?, ?> panel, String oldArticle, String newArticle) {
        if (panel instanceof Article) {
            Article a = (Article) panel;
            if (a.id == null || (oldArticle != null && oldArticle.equals(a.id))) {
                a.id = newArticle;
            }
        } else {
            Panel p = (Panel) panel;
            if (p.b.baseArticleId == null || (oldArticle != null && oldArticle.equals(p.b.baseArticleId))) {
                p.b.baseArticleId = newArticle;
            }
        }
        for (BasePanel<?, ?> child : panel.items) {
            replaceArticleId(child, oldArticle, newArticle);
        }
    }

    /**
     * Fills a subtree from text columns and data queues; returns false when the element must be
     * removed.
     */
    private boolean resolveDuplicates(BasePanel<?, ?> panel) {
        boolean valid = false;
        if (panel instanceof Article) {
            valid = resolveDuplicatesArticle((Article) panel);
        } else {
            valid = resolveDuplicatesPanel((Panel) panel);
        }
        return valid;
    }

    private boolean resolveDuplicatesArticle(Article a) {
        String key;
        key = a.id + "%" + a.m.tagId;
        // A text-column article takes the text that fits its box and stores the rest; wrapToHeight
        // marks a box whose text continues elsewhere. A column with no text left leaves the
        // article empty.
        if (mTextColumns.has(key)) {
            CharSequence text = mTextColumns.get(key);
            if (text != null) {
                TextPaint paint = a.getTextPaint(mCalcPage.textZoom);
                Pair<CharSequence, CharSequence> pair = StringUtils.getVisibleText(
                        text, a.b.width, a.b.height, paint, a.m.lineSpacing);
                mTextColumns.update(key, pair.second);
                a.setTagText(pair.first);
                a.b.wrapToHeight = pair.first.length() > 0 && pair.second.length() > 0;
            } else {
                a.setTagText("");
            }
        } else if (a.b.duplicateKey != null && mDataDuplicates.containsKey(a.b.duplicateKey)) {
            DataDuplicatedItem duplicate = mDataDuplicates.get(a.b.duplicateKey);
            // An article fed by an empty queue is removed; otherwise it becomes plain data
            // (dataType 2 keeps its type).
            if (duplicate == null || isDuplicatedDataEmpty(duplicate)) {
                return false;
            } else {
                if (a.dataType != 2) {
                    a.dataType = 0;
                }
                // hideNoData 5 and 6 keep the article's own id, build it in place and test it
                // once.
                if (a.m.hideNoData == 5 ||
                        a.m.hideNoData == 6) {
                    replaceArticleId(a, a.id, a.id, true);
                    boolean hasValidArticle = !checkNoDataArticle(a);
                    if (!hasValidArticle) {
                        return false;
                    }
                } else {
                    String presentedArticle = null;
                    String oldId = a.id;
                    // Other articles draw records until one passes the no-data check, and rejected
                    // records are used up: from A, B, C with A rejected, B is shown and C stays
                    // for the next copy. The old id is restored before the swap so
                    // replaceArticleId matches it across the subtree.
                    while (!isDuplicatedDataEmpty(duplicate)) {
                        Data data = duplicate.getNextData();
                        a.id = data.id;
                        if (duplicate instanceof CartDataDuplicatedItem) {
                            a.setSku(((CartDataDuplicatedItem) duplicate).getSku());
                        }

                        boolean hasValidArticle = !checkNoDataArticle(a);
                        if (hasValidArticle) {
                            presentedArticle = data.id;
                            break;
                        }
                    }
                    if (presentedArticle == null) {
                        return false;
                    } else {
                        a.id = oldId;
                        replaceArticleId(a, a.id, presentedArticle, true);
                        mPresentedArticles.add(presentedArticle);
                    }
                }
                // With its record assigned, the subtree gets its no-data checks, text columns and
                // sizes; content-sized vertical, align 4 and align 7 articles take their content
                // height first.
                checkNoDataItems(a);
                updateTextColumnsRecursive(a);
                resolveWidth(a);

                if (a.m.resizeType == 1) {
                    if (a.isVertical() || a.align == 7 || a.align == 4) {
                        a.b.height = getDataHeight(a, mTextColumns.makeCopy());
                    }
                }
                resolveHeight(a, mTextColumns.makeCopy());
            }
        }

        // A panel-replacement article claims its linked panel's article when no replacement exists
        // yet, so the first one resolved wins.
        if (a.m.linkTo == 1 && a.id != null) {
            if (a.m.command != Command.SHOW_HIDE_PANEL) {
                if (a.m.command != Command.SCROLL_TO_PANEL &&
                        a.m.command != Command.SCROLL_PANEL_LEFT &&
                        a.m.command != Command.SCROLL_PANEL_RIGHT &&
                        a.m.command != Command.SHOW_PANEL &&
                        a.m.command != Command.HIDE_PANEL) {
                    if (a.findPanelByLink() != null) {
                        String linkArticle = mCalcPage.mainStackItem.getArticleForReplacement(a.link, a.b.linkedPanelArticle);
                        if (linkArticle == null) {
                            mCalcPage.mainStackItem.replacePanelArticle(a.link, a.b.linkedPanelArticle, a.id);
                        }
                    }
                }
            }
        }

        List<BasePanel<?, ?>> removed = new ArrayList<BasePanel<?, ?>>();
        for (int index = 0; index < a.items.size(); index++) {
            BasePanel<?, ?> item = a.items.get(index);
            if (!resolveDuplicates(item)) {
                removed.add(item);
            }
        }
        a.items.removeAll(removed);
        return true;
    }

    /**
     * Fills a panel's children. With pagingStyle above 0 the last child that is neither floating
     * (except in map panels) nor alignType 3 becomes a template, removed and copied while data
     * remains.
     */
    private boolean resolveDuplicatesPanel(Panel p) {
        String replaceArticleId = mCalcPage.mainStackItem.getArticleForReplacement(p.m.id, p.b.baseArticleId);
        if (replaceArticleId != null) {
            // A replacement article stored for this panel is applied to all children, with
            // building.
            for (BasePanel<?, ?> panel : p.items) {
                replaceArticleId(panel, p.b.baseArticleId, replaceArticleId, true);
            }
        }

        BasePanel<?, ?> invisibleStub = null;
        if (p.m.pagingStyle > 0) {
            int index = p.items.size() - 1;
            while (invisibleStub == null && index >= 0) {
                invisibleStub = p.items.get(index);
                if (p.panelType != Panel.PT_MAP && invisibleStub.isFloating() ||
                        invisibleStub.m.alignType == 3) {
                    invisibleStub = null;
                }
                index--;
            }
        }

        List<BasePanel<?, ?>> removed = new ArrayList<BasePanel<?, ?>>();
        for (int index = 0; index < p.items.size(); index++) {
            BasePanel<?, ?> item = p.items.get(index);
            if (item != invisibleStub) {
                if (!resolveDuplicates(item)) {
                    removed.add(item);
                }
            }
        }
        p.items.removeAll(removed);

        if (invisibleStub != null) {
            int count = p.m.duplicateLimit;
            Set<String> keys = new HashSet<String>();
            Set<String> textKeys = new HashSet<String>();
            getDependedKeys(invisibleStub, keys, textKeys);

            // pagingStyle 3 records the first collection of each queue that has a further part, so
            // the panel can load more; with no duplicate limit the collections are checked first.
            if (p.m.pagingStyle == 3) {
                for (String key : keys) {
                    DataDuplicatedItem item = mDataDuplicates.get(key);
                    if (item != null && item.hasCollections()) {
                        if (count == 0) {
                            checkDuplicateCollection(item);
                        }
                        for (String collection : item.getCollections()) {
                            if (mModel.getNextCollectionPart(collection) > 0) {
                                p.b.externalCollection = collection;
                                break;
                            }
                        }
                    }
                }
            }

            if (invisibleStub instanceof Article) {
                Article a = (Article) invisibleStub;
                // A template with dataType 3 stops only when its data runs out, not its text
                // columns.
                if (a.dataType == 3) {
                    textKeys.clear();
                }
            }

            p.items.remove(invisibleStub);
            // duplicateLimit 0 or less means no limit; copies are made until dataFinished or the
            // limit is reached.
            if (count <= 0) {
                count = Integer.MAX_VALUE;
            }
            while (count > 0 && !dataFinished(keys, textKeys)) {
                BasePanel<?, ?> item = invisibleStub.makeCopy();
                if (resolveDuplicates(item)) {
                    boolean modifyItem = true;
                    boolean noData = false;
                    if (item instanceof Article) {
                        Article a = (Article) item;
                        // Copies drawing from a registered queue were already sized in
                        // resolveDuplicatesArticle; other copies take their no-data check here.
                        modifyItem = a.b.duplicateKey == null || !mDataDuplicates.containsKey(a.b.duplicateKey);
                        if (a.b.duplicateKey == null) {
                            noData = checkNoDataArticle(a);
                            if (!noData) {
                                checkNoDataItems(a);
                            }
                        }
                    }

                    if (!noData) {
                        if (modifyItem) {
                            updateTextColumnsRecursive(item);

                            if (invisibleStub.m.resizeType == 1 &&
                                    invisibleStub.isVertical()) {
                                item.b.height = getDataHeight(item, mTextColumns.makeCopy());
                            }

                            resolveWidth(item);
                            resolveHeight(item, mTextColumns.makeCopy());
                        }
                        // Only kept copies count toward the limit; panels that duplicate by size
                        // stop as soon as no room is left.
                        p.items.add(item);
                        if (p.duplicateBySize()) {
                            if (!isThereAvailableSpaceForMoreItem(p)) {
                                return true;
                            }
                        }
                        count--;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Non-standard panels always have room. Otherwise every child's size with margins is
     * subtracted, the last counted twice to leave space for one more like it: height 500 with four
     * top items of 100 leaves 0 and allows another, a fifth leaves -100 and stops.
     */
    private boolean isThereAvailableSpaceForMoreItem(Panel panel) {
        if (panel.panelType != Panel.PT_STANDART) {
            return true;
        }

        int width = panel.b.width;
        int height = panel.b.height;
        int count = panel.items.size();
        for (int index = 0; index < count; index++) {
            BasePanel<?, ?> item = panel.items.get(index);

            int itemWidth = item.b.width + item.m.margin.horizontal();
            int itemHeight = item.b.height + item.m.margin.vertical();
            if (index == count - 1) {
                itemWidth *= 2;
                itemHeight *= 2;
            }
            switch (item.align) {
                case 0:
                case 1:
                    height -= itemHeight;
                    break;
                case 2:
                case 3:
                    width -= itemWidth;
                    break;
                case 4:
                    width -= itemWidth;
                    height -= itemHeight;
                    break;
                default:
                    break;
            }
        }

        if (width < 0 || height < 0) {
            return false;
        }
        return true;
    }

    /**
     * Collects the keys a template depends on: data-source queue keys (dataType 1 and above,
     * without descending) and text-column keys.
     */
    private void getDependedKeys(BasePanel<?, ?> p, Set<String> keys, Set<String> textKeys) {
        if (p instanceof Article) {
            Article a = (Article) p;
            if (a.b.duplicateKey != null) {
                if (a.dataType >= 1) {
                    keys.add(a.b.duplicateKey);
                    return;
                }
                if (mTextColumns.has(a.b.duplicateKey)) {
                    textKeys.add(a.b.duplicateKey);
                }
            }
        }

        for (BasePanel<?, ?> child : p.items) {
            getDependedKeys(child, keys, textKeys);
        }
    }

    /**
     * Data is finished once every text column has no text left and every queue is empty; checking
     * a queue as empty also requests its collections' further parts.
     */
    private boolean dataFinished(Set<String> keys, Set<String> textKeys) {
        for (String key : textKeys) {
            CharSequence text = mTextColumns.get(key);
            if (text.length() > 0) {
                return false;
            }
        }
        for (String key : keys) {
            DataDuplicatedItem item = mDataDuplicates.get(key);
            if (!isDuplicatedDataEmpty(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Key for a data plug-in: the plug-in's class simple name plus the article id plus the
     * lowercased parameter, so each plug-in, article and parameter gets its own queue. The records
     * are fetched only for a new key.
     */
    private boolean addPluginDuplicateInfo(Article a) {
        a.b.duplicateKey = a.m.plugIn.getClass().getSimpleName() + a.id;
        if (!TextUtils.isEmpty(a.m.plugInParameter)) {
            a.b.duplicateKey += a.m.plugInParameter.toLowerCase();
        }
        if (!mDataDuplicates.containsKey(a.b.duplicateKey)) {
            GMPlugIn.GetArticlesResult result = a.m.plugIn.getArticles(a);
            List<Data> datas = Utils.createList(result.datas);

            DataDuplicatedItem duplicate = new DataDuplicatedItem(datas);
            List<String> collections = null;
            if (a.m.plugIn.checkCollections()) {
                a.resolveCollection(false);
                collections = a.collections;
            }
            // A collection returned by the plug-in overrides the article's collections; with
            // either, the queue is fully checked for further parts in hour-glass mode.
            if (result.collection != null) {
                collections = Utils.createList(new String[]{result.collection});
            }
            if (collections != null) {
                duplicate.setCollections(collections);
                duplicate.setCheckFully(true);
                duplicate.setMode(TaskRunMode.HOUR_GLASS);
            }
            mDataDuplicates.put(a.b.duplicateKey, duplicate);
            if (result.fetchRequest != null) {
                mCalcPage.resultData.addFetchRequest(result.fetchRequest);
            }
        }
        return true;
    }

    /**
     * Key for a sub-article queue: the id, "%" and the collections, plus the nearest ancestor
     * article's duplicate key, so each parent copy gets its own list of sub-articles.
     */
    private void addSubArticleDuplicateInfo(Article a) {
        if (a.id != null) {
            a.b.duplicateKey = a.id + "%" + a.collections.toString();
            String parentId = null;
            BasePanel<?, ?> panel = a.parent;
            while (panel != null && parentId == null) {
                if (panel instanceof Article) {
                    parentId = ((Article) panel).b.duplicateKey;
                }
                panel = panel.parent;
            }
            if (parentId != null) {
                a.b.duplicateKey += parentId;
            }
            if (!mDataDuplicates.containsKey(a.b.duplicateKey)) {
                List<Data> list = mModel.getChildArticles(a.collections, a.id);
                mDataDuplicates.put(a.b.duplicateKey, new DataDuplicatedItem(list));
            }
        }
    }

    /**
     * Key for a collection queue: the collections text plus the nearest ancestor article's key
     * unless that key is the same. dataType 5 and 4 differ only in the first flag passed to
     * getArticlesByCollection.
     */
    private void addCollectionDuplicateInfo(Article a) {
        a.resolveCollection(false);
        if (a.collections.size() == 0) {
            return;
        }
        a.b.duplicateKey = a.collections.toString();
        String parentId = null;
        BasePanel<?, ?> panel = a.parent;
        while (panel != null && parentId == null) {
            if (panel instanceof Article) {
                parentId = ((Article) panel).b.duplicateKey;
            }
            panel = panel.parent;
        }
        if (parentId != null && !TextUtils.equals(parentId, a.b.duplicateKey)) {
            a.b.duplicateKey += parentId;
        }
        if (!mDataDuplicates.containsKey(a.b.duplicateKey)) {
            List<Data> list;
            if (a.dataType == 5) {
                list = mModel.getArticlesByCollection(a.collections, false, true);
            } else {
                list = mModel.getArticlesByCollection(a.collections, true, true);
            }

            DataDuplicatedItem duplicate = new DataDuplicatedItem(list);
            duplicate.setCollections(a.collections);
            mDataDuplicates.put(a.b.duplicateKey, duplicate);

            // For the "Remote" collection with a credit article, records without a price in tag 13
            // get one from billing by their SKU in tag 18.
            if (a.collections.contains("Remote") && a.hasCreditArticle()) {
                for (Data data : list) {
                    String price = data.getTagValue(13);
                    if (price == null) {
                        String sku = data.getTagValue(18);
                        if (sku != null) {
                            price = Billing.getInstance().getPrice(sku);
                            if (price != null) {
                                data.putTagValue(13, price);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports whether a queue is empty, and when it is, asks for more parts of its collections.
     */
    private boolean isDuplicatedDataEmpty(DataDuplicatedItem duplicate) {
        boolean empty = duplicate.isEmpty();
        if (empty) {
            checkDuplicateCollection(duplicate);
        }
        return empty;
    }

    /**
     * Fully checked queues request collections whose next part is -1; others request those whose
     * next part is 0.
     */
    private void checkDuplicateCollection(DataDuplicatedItem duplicate) {
        if (duplicate.hasCollections()) {
            for (String collection : duplicate.getCollections()) {
                if (duplicate.isCheckFully() ? mModel.getNextCollectionPart(collection) == -1 :
                        mModel.getNextCollectionPart(collection) == 0) {
                    mCalcPage.resultData.addCollection(collection, duplicate.isCheckFully(), duplicate.getMode());
                }
            }
        }
    }
}
