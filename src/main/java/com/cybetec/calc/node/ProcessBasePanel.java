/*
 * Turns one template panel into nodes of a page UI tree. start() places the panel relative to the
 * current origin, decides whether it gets its own UINodeContainer, and then works out the padded
 * inner rectangle. UI and touch nodes added through addUINode and addTouchNode go into the current
 * container and take on the panel's visibility conditions. processItem recurses into child panels
 * one level deeper, passing on the link indicators and visibility flag, while the PageUITree
 * parent gives every level the same calc page, result data, scroll page and stack item.
 */
package com.cybetec.calc.node;

import android.graphics.Color;
import android.graphics.Rect;

import com.cybetec.Config;
import com.cybetec.calc.CalcPage;
import com.cybetec.calc.CalcPageResultData;
import com.cybetec.calc.PanelLink;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeCommand;
import com.cybetec.calc.node.touch.TouchNodeEmpty;
import com.cybetec.calc.node.touch.TouchNodeScrollPage;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINodeColor;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeContainerFlipper;
import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.calc.node.ui.UINodeContainerZoom;
import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;
import com.cybetec.model.template.article.Panel;
import com.cybetec.ui.stack.StackItem;

abstract class ProcessBasePanel {
    protected PageUITree parent;
    UINodeContainer parentNode;
    BasePanel basePanel;
    PanelLink parentLinkIndicator;
    PanelLink parentLinkNumber;
    int parentVisibilityFlag;
    Rect childRect;
    Rect childRectWithPaddings;
    int deep;
    UINodeContainer serviceNode;
    /**
     * Offset of the current coordinate origin: reset to 0 when the panel gets its own container,
     * otherwise grown by the panel's position so children stay in the enclosing container's
     * coordinates.
     */
    private int left, top;

    ProcessBasePanel(PageUITree parent, BasePanel panel, UINodeContainer container, int left, int top, int deep) {
        this.parent = parent;
        basePanel = panel;
        parentNode = container;
        this.left = left;
        this.top = top;
        this.deep = deep;
    }
    protected Template getTemplate() {
        return basePanel.page.model;
    }
    /**
     * Must run before any nodes are added, since it sets childRect, serviceNode and parentNode.
     * Example: b at (10,20) sized 100x50 with offset left=5, top=7 gives childRect (15,27,115,77).
     */
    void start() {
        childRect = new Rect();
        childRect.left = basePanel.b.left + left;
        childRect.top = basePanel.b.top + top;
        childRect.right = childRect.left + basePanel.b.width;
        childRect.bottom = childRect.top + basePanel.b.height;

        int visFlag = getExternalVisibilityFlag();
        // Only a nonzero result replaces the inherited flag, so a panel without conditions of its
        // own keeps its parent's; one with its own conditions replaces the parent's flags rather
        // than adding to them.
        if (visFlag > 0) parentVisibilityFlag = visFlag;

        // A null result from the subclass hook leaves the decision to the checks below.
        serviceNode = needNewContainer();
        if (serviceNode == null) {
            boolean ret = false;
            BasePanel prnBP = basePanel.parent;
            UINodeContainer curCn = parentNode;
            // A wrapping container is made when the parent is a flipper, a zoom or a scroll that
            // separates its children, when the panel has an alignType or is sticky, or when align
            // is 4 and the parent has more than one such aligned child.
            if (curCn instanceof UINodeContainerFlipper)
                ret = true;
            else if (curCn instanceof UINodeContainerZoom)
                ret = true;
            else if (curCn instanceof UINodeContainerScroll
                    && ((UINodeContainerScroll)curCn).childrenInSeparateContainer()) {
                    ret = true;
            }
            else if (basePanel.m.alignType != 0) {
                ret = true;
            }
            else if (basePanel.m.sticky) {
                ret = true;
            }
            else if (basePanel.align == 4 && basePanel.parent != null) {
                int count = basePanel.parent.getAlignAllChildCount();
                if (count > 1) {
                    ret = true;
                }
            }
            if (ret) {
                serviceNode = new UINodeContainer(childRect, parentNode, deep, basePanel);
                serviceNode.sticky = basePanel.m.sticky;
            }

        }
        // The new container is added to the old parentNode first, because addUINode reads
        // parentNode; only then do children switch to it with a 0,0 origin and a rect of the
        // panel's own size.
        if (serviceNode != null) {


            addUINode(serviceNode);
            deep++;
            parentNode = serviceNode;

            top = 0;
            left = 0;
            childRect = new Rect(0,0, basePanel.b.width, basePanel.b.height);

        }
        else {
            left += basePanel.b.left;
            top += basePanel.b.top;
        }
        // Insets childRect by the padding, e.g. (0,0,100,50) with padding 5 on every side gives
        // (5,5,95,45).
        childRectWithPaddings = new Rect(childRect.left + basePanel.m.padding.left,
                childRect.top + basePanel.m.padding.top,
                childRect.right - basePanel.m.padding.right,
                childRect.bottom - basePanel.m.padding.bottom);
    }
    void addUINode(UINode node) {
        parentNode.childs.add(node);
        initVisibilityNode(node);
    }
    /**
     * Analytics are attached only when event bit 1 is set, and every event bit is ORed into the
     * container's bindedEvents. Flashing is switched off for empty nodes and for commands that do
     * nothing.
     */
    void addTouchNode(TouchNode node) {
        if ((node.event & 1) > 0)
            node.analyticsClick = basePanel.m.analyticsClick;
        node.soundTap = basePanel.m.soundTap;
        parentNode.touchChilds.add(node);
        parentNode.bindedEvents |= node.event;
        initVisibilityNode(node);
        node.fromPage = basePanel.page;
        if (node instanceof TouchNodeEmpty) {
            node.flash = false;
        }
        else if (node instanceof TouchNodeCommand) {
            Command cmd = ((TouchNodeCommand)node).command;
            if (cmd == Command.NO_COMMAND || cmd == Command.FORCE_NO_ACTION)
                node.flash = false;
        }

    }
    /**
     * ORs the panel's flag into the node and copies the data for each condition whose bit is now
     * set, so a node that already had such a bit also receives this panel's data.
     */
    private void initVisibilityNode(ExternalVisibility node) {
        node.addVisibleFlag(parentVisibilityFlag);

        node.regularVisibility = this.basePanel.m.regularVisibility;

        if ((node.visibleFlag & ExternalVisibility.IF_ON_PAGE) > 0) {
            node.visibleIfOnPage = basePanel.m.visibleIfOnPage;
        }
        if ((node.visibleFlag & ExternalVisibility.INSPECTION_FIELD) > 0) {
            node.inspectionField = basePanel.m.inspectionField;
        }
        if ((node.visibleFlag & ExternalVisibility.PANEL) > 0) {

            node.panelFlag = basePanel.m.visible;
            node.panelLink = basePanel.m.parentLink;

        }
    }
    /**
     * Panels with zero or negative width or height are skipped. The child's link indicators and
     * visibility flag are set before start() because start() reads parentVisibilityFlag; anything
     * that is not a Panel is treated as an Article.
     */
    void processItem(BasePanel panel, UINodeContainer container, int left, int top) {
        if (panel.b.width <= 0 || panel.b.height <= 0)
            return;
        ProcessBasePanel item;
        if (panel instanceof Panel)
            item = new ProcessPanel(parent, (Panel) panel, container, left, top, deep + 1);
        else
            item = new ProcessArticle(parent, (Article) panel, container, left, top, deep + 1);
        item.parentLinkIndicator = parentLinkIndicator;
        item.parentLinkNumber = parentLinkNumber;
        item.parentVisibilityFlag = this.parentVisibilityFlag;
        item.start();

    }
    /**
     * Uses parentNode and the offset as left by start(), so children land in the service container
     * when one was made.
     */
    void processItem(BasePanel panel) {
       processItem(panel, parentNode, left, top);
    }
    abstract UINodeContainer needNewContainer();
    /**
     * scaleType starts at 3; types 5 to 13 keep it and only set gravity, and 6, 8, 10 and 12 touch
     * one axis only. Any unlisted value, including the 9 that type 14 can become, leaves scaleType
     * 3 with gravity unchanged.
     */
    void configureImageNode(final UINodeImage node, int alignType) {
        node.scaleType = 3;
        boolean responsive = false;
        // Automatic alignment: keep the picture as is when it fits, otherwise scale it
        if (alignType == 14) {
            // Example: a 200x100 picture in a 150x150 rect is too wide, so type 0 and scaleType 0
            // are used.
            int cw = node.rect.width();
            int ch = node.rect.height();
            int iw = node.picture.picture.width;
            int ih = node.picture.picture.height;
            if (iw > cw || ih > ch)
                alignType = 0;
            else
                alignType = 9;
        }
        switch (alignType) {
            case 0:
                node.scaleType = 0;
                break;
            case 1:
                node.scaleType = 1;
                break;
            case 2:
            case 15:
                node.scaleType = 2;
                break;
            case 3:
                node.scaleType = 0;
                node.horGravity = 0;
                node.vertGravity = 0;
                break;
            case 4:
                node.scaleType = 0;
                node.horGravity = 1;
                node.vertGravity = 1;
                break;

            case 5:
                node.horGravity = 0;
                node.vertGravity = 0;
                break;
            case 6:
                node.horGravity = 0;
                break;
            case 7:
                node.horGravity = 0;
                node.vertGravity = 1;
                break;
            case 8:
                node.vertGravity = 0;
                break;
            case 10:
                node.vertGravity = 1;
                break;
            case 11:
                node.horGravity = 1;
                node.vertGravity = 0;
                break;
            case 12:
                node.horGravity = 1;
                break;
            case 13:
                node.horGravity = 1;
                node.vertGravity = 1;
                break;
        }
        // Only type 15 makes the node responsive; 14 is tested after its rewrite, so it never is.
        responsive = alignType == 15;
        node.responsive = responsive;

    }
    /**
     * Moves r to the origin and enlarges it, e.g. (10,20,110,70) with width 30 and height 0 gives
     * (0,0,130,50).
     */
    Rect calcScrollRect(Rect r, int width, int height) {
        Rect result = new Rect();
        result.set(r);
        result.offset(-result.left,-result.top);
        result.right += width;
        result.bottom += height;
        return result;
    }
    // Maps the panel's visibility settings to ExternalVisibility flags
    private int getExternalVisibilityFlag() {
        int result = 0;
        // Example: visible 0x18 yields DOWNLOAD|NEW_EDITION, that is 0x6.
        if ((basePanel.m.visible & 0x8) > 0)
            result |= ExternalVisibility.DOWNLOAD;
        if ((basePanel.m.visible & 0x10) > 0)
            result |= ExternalVisibility.NEW_EDITION;
        if ((basePanel.m.visible & 0x100) > 0)
            result |= ExternalVisibility.PORTAl_UPLOAD;
        // The submit-button flag applies only to articles whose command is UPLOAD_FORM.
        if (basePanel instanceof Article && ((Article)basePanel).m.command == Command.UPLOAD_FORM)
            result |= ExternalVisibility.SUBMIT_BUTTON;
        if (basePanel.m.visibleIfOnPage > 0)
            result |= ExternalVisibility.IF_ON_PAGE;
        if (basePanel.m.inspectionField != null)
            result |= ExternalVisibility.INSPECTION_FIELD;
        if (basePanel.b.isLinkedToExternalPanel)
            result |= ExternalVisibility.PANEL;



        return result;
    }
    protected CalcPage getCalcPage() { return parent.mCalcPage; }
    protected CalcPageResultData getResult() { return parent.mCalcPage.resultData; }

    protected TouchNodeScrollPage getTouchNodeScrollPage() { return parent.tnScrollPage; }
    protected StackItem getStackItem() { return parent.stackItem; }

    /**
     * The border is added through addUINode, so it follows the panel's visibility conditions like
     * any other node.
     */
    protected void addUIDebugBorders() {
        if (Config.DEBUG_BORDERS) {
            UINodeColor node = new UINodeColor(childRect, parentNode, deep, basePanel);
            node.color = Color.RED;
            node.width = 2;
            addUINode(node);
        }

    }
}
