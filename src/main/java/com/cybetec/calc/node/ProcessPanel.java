/*
 * Builds the UI and touch nodes for one panel of a page tree. needNewContainer decides whether the
 * panel gets its own show/hide container. start records an analytics view, lets the base class
 * run, and adds fill, picture and border nodes. It then picks one layout for the children: zoom,
 * map, page flipper, carousel, vertical or horizontal scroll, or none. Children are handed to
 * processItem, either into the chosen container or directly, and every touch node added through
 * this object is stamped with the panel's base article id.
 */
package com.cybetec.calc.node;

import android.graphics.Rect;

import com.cybetec.calc.AnalyticsViewEvent;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeEmpty;
import com.cybetec.calc.node.touch.TouchNodeOpenClose;
import com.cybetec.calc.node.touch.TouchNodePlugin;
import com.cybetec.calc.node.touch.TouchNodeScrollPanel;
import com.cybetec.calc.node.touch.TouchNodeZoomPanel;
import com.cybetec.calc.node.ui.UINodeColor;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeContainerFlipper;
import com.cybetec.calc.node.ui.UINodeContainerPanel;
import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.calc.node.ui.UINodeContainerZoom;
import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.calc.node.ui.UINodeMap;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;
import com.cybetec.model.template.article.Panel;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.List;

class ProcessPanel extends ProcessBasePanel
{
    /**
     * Keeps the panel typed as Panel so its map, scroll and flipper settings can be read without
     * casting the base class's basePanel.
     */
    private Panel panel;

    ProcessPanel(PageUITree pageUITree, Panel panel, UINodeContainer parentNode, int deep, int deltaX, int deltaY) {
        super(pageUITree, panel, parentNode, deep, deltaX, deltaY);
        this.panel = panel;
    }

    /**
     * Returns a dedicated container only for panels that can be shown or hidden at run time, or
     * that the page marks as a screenshot panel. For every other panel it returns null. The new
     * container starts visible unless the page model's hidden-panel list holds this panel's id for
     * its base article and collection.
     */
    @Override
    UINodeContainer needNewContainer() {
        UINodeContainerPanel result = null;
        if (panel.b.isDynamicShowHidePanel || panel.page.m.isScreenshotPanel(panel.m.id)) { // Dynamic panel
            result = new UINodeContainerPanel(childRect, parentNode, deep, panel);
            Panel panel = (Panel)basePanel;
            result.visible = !panel.page.model.hiddenPanels.isHidden(panel.m.id, panel.b.baseArticleId, panel.b.baseCollection);
        }
        return result;
    }

    @Override
    void start() {
        // The analytics view event is queued before super.start(), so it is recorded even when
        // start later returns early from the map or carousel branch.
        if (panel.m.analyticsView != null) {
            AnalyticsViewEvent event = new AnalyticsViewEvent();
            event.event = panel.m.analyticsView;
            event.baseArticleId = panel.b.baseArticleId;
            getResult().analyticsViewEvents.add(event);
        }
            
        super.start();

        // background color
        if (!Utils.isColorTransparent(panel.m.backgroundColor)) {
            UINodeColor node = new UINodeColor(childRect, parentNode, deep, panel);
            node.color = panel.m.backgroundColor;
            node.roundCorners = panel.m.roundCorners;
            addUINode(node);
        }
        // background image
        if (panel.b.screenPicture != null) {
            UINodeImage node = new UINodeImage(childRectWithPaddings, parentNode, deep, panel);
            node.roundCorners = panel.m.roundCorners;
            node.picture = panel.b.screenPicture;
            node.pictureScale = panel.m.pictureScale;
            configureImageNode(node, panel.m.pictureMode);
            addUINode(node);
        }
        // border
        if (panel.m.borderWidth > 0 && !Utils.isColorTransparent(panel.m.borderColor)) {
            UINodeColor node = new UINodeColor(childRectWithPaddings, parentNode, deep, panel);
            node.color = panel.m.borderColor;
            node.width = panel.m.borderWidth;
            node.roundCorners = panel.m.roundCorners;
            addUINode(node);
        }

        // событие для перехода на страницу
        if (panel.link != -1 && panel.panelType != Panel.PT_FRAME) {
            addTouchNode(TouchNodeOpenClose.createOpenPage(childRect, 1, deep, panel.link, panel.m.forgetCollection));
        }

        // firstItem stays null for a panel with no children, which rules out the zoom and flipper
        // branches below.
        BasePanel firstItem = null;
        if (panel.items.size() > 0)
            firstItem = panel.items.get(0);

        UINodeContainer topLevelContainer = null;
        UINodeContainer floatingPanelContainer = null;
        if (panel.getZoom() > 100 && firstItem != null && (firstItem.b.width > panel.b.width || firstItem.b.height > panel.b.height)) { // Zoom
            UINodeContainerZoom node = new UINodeContainerZoom(childRect, parentNode, deep, panel);
            // Saved scroll offsets are kept per panel and base article, X under the panel id and Y
            // under the negated id. A saved X of -1 means nothing was saved, so both start offsets
            // come from the alignment instead.
            node.startScrollX = getStackItem().getSavedScroll(panel.m.id, panel.b.baseArticleId);
            node.externalCollection = panel.b.externalCollection;
            // Alignment values 1 to 8 start X at none, half or all of the horizontal overflow, and
            // Y likewise; any other value leaves both untouched. Math.max clamps a dimension that
            // does not overflow to 0. Example: a child 300 by 500 in a 200 by 400 panel gives
            // scrollX 100 and scrollY 100, so alignment 4 starts at 50, 50 and alignment 8 at 100,
            // 100.
            if (node.startScrollX == -1) {
                int scrollX = Math.max(firstItem.b.width - panel.b.width, 0);
                int scrollY = Math.max(firstItem.b.height - panel.b.height, 0);
                switch (panel.m.zoomedAlignment) {
                    case 1:
                        node.startScrollX = scrollX / 2;
                        break;
                    case 2:
                        node.startScrollX = scrollX;
                        break;
                    case 3:
                        node.startScrollY = scrollY / 2;
                        break;
                    case 4:
                        node.startScrollX = scrollX / 2;
                        node.startScrollY = scrollY / 2;
                        break;
                    case 5:
                        node.startScrollX = scrollX;
                        node.startScrollY = scrollY / 2;
                        break;
                    case 6:
                        node.startScrollY = scrollY;
                        break;
                    case 7:
                        node.startScrollX = scrollX / 2;
                        node.startScrollY = scrollY;
                        break;
                    case 8:
                        node.startScrollX = scrollX;
                        node.startScrollY = scrollY;
                        break;
                }
            }
            else {
                node.startScrollY = getStackItem()
                        .getSavedScroll(-panel.m.id, panel.b.baseArticleId);
            }

            // The zoom touch node is bound to the zoom container through uiNode.
            TouchNodeZoomPanel touchNes = new TouchNodeZoomPanel(childRect, 192, deep);
            touchNes.uiNode = node;
            addTouchNode(touchNes);
            topLevelContainer = node;
        }
        else if (panel.panelType == Panel.PT_MAP) { // Map
            UINodeMap node = new UINodeMap(childRect, parentNode, deep, panel);
            for (BasePanel item : panel.items) {
                try {
                    Article article = (Article) item;
                    Data data = getTemplate().getData(article.id);
                    UINodeMap.MapItem mapItem = new UINodeMap.MapItem();
                    mapItem.id = article.id;
                    mapItem.location = data.getTagValue(30);
                    mapItem.commandArticle = article.findCommandArticle(Command.SELECT_ARTICLE);
                    // selected is looked up only when the article has a select command; otherwise
                    // it keeps the MapItem default.
                    if (mapItem.commandArticle != null)
                        mapItem.selected = getTemplate().isArticleSelected(article.id);
                    Article pluginArticle = article.findCommandArticle(Command.PLUGIN);
                    if (pluginArticle != null)
                        mapItem.touchNode = new TouchNodePlugin(childRect, 1, deep, pluginArticle.m.plugIn, pluginArticle.id, pluginArticle.m.plugInParameter, pluginArticle.link);
                    mapItem.pin = article.b.screenPicture;
                    mapItem.focusedPin = article.b.focusedScreenPicture;
                    mapItem.link = article.link;
                    node.items.add(mapItem);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The map returns here, so its children are never passed to processItem and no debug
            // borders are added.
            addUINode(node);
            addTouchNode(new TouchNodeEmpty(childRect, 192, deep));
            return;
        }
        else if (panel.panelType != Panel.PT_STANDART && firstItem != null && panel.isPageContainer()) { // А это ПЕРЕПЛЕТ из страниц (панелей)
            UINodeContainerFlipper node = new UINodeContainerFlipper(childRect, parentNode, deep, panel);
            int flipperType = -1;
            if (panel.isHorizontalPanel()) {
                flipperType = 64;
                if (firstItem.align == 3) {
                    node.type = 1;
                    node.inverse = true;
                }
                else {
                    node.type = 0;
                    node.inverse = false;
                }
            }
            else {
                flipperType = 128;
                if (firstItem.align == 1) {
                    node.type = 3;
                    node.inverse = true;
                }
                else {
                    node.type = 2;
                    node.inverse = false;
                }
            }
            // Swiping between pages is added only when the scroll type is not fixed-page and there
            // are at least two pages.
            if (panel.scrollType != Panel.ST_FIXPAGE && panel.items != null && panel.items.size() > 1) {
                TouchNodeScrollPanel touchNode = new TouchNodeScrollPanel(childRect, flipperType, deep, panel.m.id, panel.b.baseArticleId);
                touchNode.tnScrollPage = getTouchNodeScrollPage();
                addTouchNode(touchNode);
            }

            // плеер
            node.playTime = panel.getPagePanelPlayTime();

            topLevelContainer = node;
        }
        else { // scroll or snap
            // A carousel needs a horizontal panel with at least one child. Scroll types outside
            // the four listed keep the scroll node's default type. Children go straight into this
            // node and start returns early, skipping floating items and debug borders.
            if (panel.isHorizontalPanel() && panel.items.size() > 0 && panel.isCarousel()) { // carousel
                UINodeContainerScroll node = new UINodeContainerScroll(childRect, parentNode, deep, panel);
                switch (panel.scrollType) {
                    case Panel.ST_CAROUSEL:
                        node.scrollType = UINodeContainerScroll.SCROLL_TYPE_CAROUSEL;
                        break;
                    case Panel.ST_CYCLCAROUSEL:
                        node.scrollType = UINodeContainerScroll.SCROLL_TYPE_CYCLIC_CAROUSEL;
                        break;
                    case Panel.ST_DISCO:
                        node.scrollType = UINodeContainerScroll.SCROLL_TYPE_DISCO;
                        break;
                    case Panel.ST_CENTERFOCUS:
                        node.scrollType = UINodeContainerScroll.SCROLL_TYPE_CENTER_FOCUS;
                        break;
                }
                node.inverse = panel.items.get(0).align == 3;
                node.start = panel.b.startScroll;
                addUINode(node);
                addTouchNode(new TouchNodeEmpty(childRect, 8, deep));
                for (BasePanel item : panel.items) {
                    processItem(item, node, 0, 0);
                }
                return;
            }
            // One qualifying Article child with text or tag text is enough to force vertical
            // scrolling below and to flag the scroll node as holding a dynamic web view.
            boolean isDynamicWebView = false;
            for (BasePanel item : panel.items) {
                if (item.m.resizeType == 1 && item instanceof Article) {
                    Article article = (Article) item;
                    CharSequence text = article.b.text != null ? article.b.text : article.b.tagText;
                    if (article.tagType == 4 && text != null && article.m.articleType != 2) {
                        isDynamicWebView = true;
                        break;
                    }
                }
            }
            if (panel.isVerticalPanel() || panel.isHorizontalPanel()) {
                Rect rect = new Rect(childRect);
                // Children with alignType 2 or 3 are floating: they are taken out of panel.items,
                // which changes the panel's own list, and are later placed in their own container
                // over the full childRect. Only alignType 3 items also shrink the scroll rect, on
                // the side given by align. For example, a 50-wide item with align 3 in a rect
                // spanning 0 to 400 moves right to 350.
                List<BasePanel> destroyList = new ArrayList<BasePanel>();
                for (BasePanel basePanel : panel.items) {
                    boolean f = basePanel.m.alignType == 2;
                    boolean t = basePanel.m.alignType == 3;
                    if (f || t) {
                        destroyList.add(basePanel);
                        if (t) {
                            switch (basePanel.align) {
                                case 2 :
                                    rect.left += basePanel.b.width;
                                    break;
                                case 3 :
                                    rect.right -= basePanel.b.width;
                                    break;
                                case 0 :
                                    rect.top += basePanel.b.height;
                                    break;
                                case 1 :
                                    rect.bottom -= basePanel.b.height;
                                    break;
                            }
                        }
                    }
                }
                panel.items.removeAll(destroyList);

                // Any floating item forces a vertical scroll container, unless a horizontal panel
                // overflows its width.
                if ((destroyList.size() > 0 && !(panel.isHorizontalPanel() && panel.b.overWidth > 0)) || (panel.isVerticalPanel() && (panel.b.overHeight > 0 || isDynamicWebView))) { // Vertical scroll panel
                    UINodeContainerScroll node = new UINodeContainerScroll(rect, parentNode, deep, panel);
                    node.scrollRect = calcScrollRect(rect, 0, panel.b.overHeight);
                    node.startScroll = panel.b.startScroll;
                    node.scrollType = UINodeContainerScroll.SCROLL_TYPE_VER;
                    node.externalCollection = panel.b.externalCollection;
                    node.flip = (panel.panelType == Panel.PT_FLIP_VERT);
                    node.containsDynamicWebView = isDynamicWebView;
                    // Pull to refresh and pull to close are enabled only when the page names this
                    // panel's id as its refresh or close panel; -1 means the page names none.
                    node.pullToRefresh = panel.page.m.refreshPanel != -1 && panel.page.m.refreshPanel == panel.m.id;
                    node.pullToClose = panel.page.m.closePanel != -1 && panel.page.m.closePanel == panel.m.id;
                    // A first child aligned with 1 makes the vertical scroll inverse, just as
                    // align 3 does for horizontal scroll below.
                    if (panel.items.size() > 0)
                        node.inverse = panel.items.get(0).align == 1;
                    addTouchNode(new TouchNodeEmpty(rect, 16, deep));
                    topLevelContainer = node;
                }
                else if (panel.isHorizontalPanel() && panel.b.overWidth > 0) { // Horizontal scroll panel
                    UINodeContainerScroll node = new UINodeContainerScroll(rect, parentNode, deep, panel);
                    node.scrollRect = calcScrollRect(rect, panel.b.overWidth, 0);
                    node.startScroll = panel.b.startScroll;
                    node.scrollType = UINodeContainerScroll.SCROLL_TYPE_HOR;
                    node.externalCollection = panel.b.externalCollection;
                    if (panel.items.size() > 0)
                        node.inverse = panel.items.get(0).align == 3;
                    addTouchNode(new TouchNodeEmpty(rect, 8, deep));
                    topLevelContainer = node;
                }

                if (destroyList.size() > 0) {
                    floatingPanelContainer = new UINodeContainer(childRect, parentNode, deep, panel);
                    floatingPanelContainer.containsScrollFloatingPanels = true;
                    for (BasePanel basePanel : destroyList) {
                        processItem(basePanel, floatingPanelContainer, 0, 0);
                    }
                }
            }
        }

        // With no container chosen, which includes panels that are neither vertical nor
        // horizontal, children go through the default processItem overload instead.
        if (topLevelContainer != null) {
            addUINode(topLevelContainer);
            for (BasePanel item : panel.items) {
                processItem(item, topLevelContainer, 0, 0);
            }
        }
        else {
            for (BasePanel item : panel.items) {
                processItem(item);
            }
        }

        // The floating container is added after the main container and its children.
        if (floatingPanelContainer != null)
            addUINode(floatingPanelContainer);

        addUIDebugBorders();
    }

    @Override
    void addTouchNode(TouchNode node) {
        super.addTouchNode(node);
        node.articleId = panel.b.baseArticleId;
    }
}
