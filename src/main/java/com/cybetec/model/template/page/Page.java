/*
 * Wraps one parsed page definition: the fixed attributes in a PageModel, the changeable layout
 * values in a PageBuild, and the root Panel tree that holds its content. createFromXml reads a
 * <Page> element, building the model from its attributes and then the panel from its child tags.
 * createComboboxPage and the article constructor build dialog pages in code. The query methods
 * read the model's type, floating and animation codes through the constants declared here, and
 * take runtime overrides from Environment and Preferences. Copies share the template and model but
 * get their own build values and panel tree.
 */
package com.cybetec.model.template.page;

import com.cybetec.model.data.Template;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;
import com.cybetec.model.template.article.Panel;
import com.cybetec.module.application.Preferences;
import com.cybetec.ui.Environment;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Page {
    /**
     * Position codes are not in declaration order: POSITION_WHERE_CLICKED is 1 and
     * POSITION_ALIGN_PARENT is 9, so no range test covers a group of them.
     */
    public final static int POSITION_CENTER = 0;
    public final static int POSITION_ALIGN_PARENT = 9;

    public final static int POSITION_TOP_LEFT = 2;
    public final static int POSITION_TOP_RIGHT = 3;
    public final static int POSITION_BOTTOM_LEFT = 4;
    public final static int POSITION_BOTTOM_RIGHT = 5;
    public final static int POSITION_CUSTOM = 6;

    public final static int POSITION_ABOVE_CLICK = 7;
    public final static int POSITION_BELOW_CLICK = 8;
    public final static int POSITION_LEFTWARD_OF_CLICK = 10;
    public final static int POSITION_RIGHTWARD_OF_CLICK = 11;

    public final static int POSITION_WHERE_CLICKED = 1;

    /**
     * Types 3 to 6 are the pop pages, and isPopPage tests exactly that numeric range, so a new
     * type value placed inside it would count as a pop page.
     */
    public final static int TYPE_STANDARD = 0;
    public final static int TYPE_FLOATING = 1;
    public final static int TYPE_DIALOG = 2;
    public final static int TYPE_POP_TOP = 3;
    public final static int TYPE_POP_BOTTOM = 4;
    public final static int TYPE_POP_LEFT = 5;
    public final static int TYPE_POP_RIGHT = 6;

    public final static int DISABLE_PAGING_NONE = 0;
    public final static int DISABLE_PAGING_LEFT = 1;
    public final static int DISABLE_PAGING_RIGHT = 2;
    public final static int DISABLE_PAGING_LEFT_RIGHT = 3;

    public final static int PAGING_REGULAR = 0;
    public final static int PAGING_PAIRS_ODD = 1;
    public final static int PAGING_PAIRS_EVEN = 2;

    public final static int DISPLAY_BOTH = 0;
    public final static int DISPLAY_PORTRAIT = 1;
    public final static int DISPLAY_LANDSCAPE = 2;

    public final static int ANIMATION_PAGE = 1;
    public final static int ANIMATION_ZOOM = 2;
    public final static int ANIMATION_FADE = 3;
    public final static int ANIMATION_FLIP = 4;
    public final static int ANIMATION_NO_ANIM = 5;
    /**
     * ANIMATION_SCROLL is 0, and getPagingAnimation returns it for any stored preference other
     * than "Fade".
     */
    public final static int ANIMATION_SCROLL = 0;
    // flag of animation depend on selected animation in settings
    public final static int ANIMATION_SELECTED = 12;
    public final static int ANIMATION_ZOOM_FADE = 13;
    public final static int ANIMATION_SKIP_PAGE = 7;

    /**
     * getScrollDirection pairs TOP with BOTTOM and LEFT with RIGHT to get the opposite side when a
     * page opens.
     */
    public final static int SCROLL_FROM_TOP = 0x00;
    public final static int SCROLL_FROM_LEFT = 0x01;
    public final static int SCROLL_FROM_RIGHT = 0x02;
    public final static int SCROLL_FROM_BOTTOM = 0x03;

    public final static int POP_METHOD_AUTO = 0;
    public final static int POP_METHOD_QUARTER = 1;
    public final static int POP_METHOD_MENU = 2;
    public final static int POP_METHOD_NO = 3;

    public final static int FLOATING_PUSH = 0;
    public final static int FLOATING_MODAL = 1;
    public final static int FLOATING_ABOVE = 2;
    public final static int FLOATING_UNDER = 3;

    public final static int PERCENTAGE = 1;
    public final static int PIXELS = 0;
    public final static int AUTO_SIZE = 2;

    public final static int LOCK_DISPLAY_NO_LOCK = 0;
    public final static int LOCK_DISPLAY_PORTRAIT_ONLY = 1;
    public final static int LOCK_DISPLAY_LANDSCAPE_ONLY = 2;

    public final static int STATUS_BAR_HIDDEN = 0;
    public final static int STATUS_BAR_DARK = 1;
    public final static int STATUS_BAR_LIGHT = 2;

    /**
     * The parser must be on the <Page> start tag, since PageModel reads its attributes there;
     * panel stays null until createFromXml sets it.
     */
    public Page(final XmlPullParser parser, final Template app) throws XmlPullParserException,
            IOException {
        model = app;
        m = new PageModel(parser, app);
        b = new PageBuild(m);
    }

    /**
     * Shares the template and the model, copies the build values, and copies the panel tree with
     * makeCopy. clone.panel must be non-null, or the makeCopy call throws NullPointerException.
     * The copy is detached from its old parent and rebound to this page, so its panels refer to
     * the new Page.
     */
    public Page(final Page clone) {
        model = clone.model;
        m = clone.m;
        b = new PageBuild(clone.b);
        panel = (Panel) clone.panel.makeCopy();
        panel.parent = null;
        panel.updatePage(this);
    }

    public Page makeCopy() {
        return new Page(this);
    }

    /**
     * Builds an article popup page whose panel is left null, so the caller must set it, as
     * createComboboxPage does.
     */
    public Page(final int id, final Article article, final Template app) {
        this.model = app;
        this.m = new PageModel(id, article, app);
        b = new PageBuild(m);
    }

    public Template model;
    public final PageModel m;
    public final PageBuild b;

    // page content
    public Panel panel;

    /**
     * Searches the panel tree downward from the root and returns null when no content has been set
     * yet.
     */
    public final Panel getPanelById(final int id) {
        return panel != null ? panel.findPanelDown(id) : null;
    }

    public final boolean isVert() {
        return m.type == TYPE_POP_LEFT || m.type == TYPE_POP_RIGHT;
    }

    public final boolean isHor() {
        return m.type == TYPE_POP_TOP || m.type == TYPE_POP_BOTTOM;
    }

    /**
     * True when the id matches any of the template's three message page ids, or when the build was
     * flagged as a message box at runtime.
     */
    public final boolean isMessageBox() {
        return m.id == model.m.messageFlashPage ||
                m.id == model.m.messageOkCancelPage ||
                m.id == model.m.messageOkPage || b.isMessageBox;
    }

    public final boolean cantHaveBaseArticle() {
        return m.type == TYPE_STANDARD && !m.duplicateOnScroll;
    }

    /**
     * A global speed of -1 means no override, so the page's own AnimationSpeed is used (500 when
     * the attribute is absent).
     */
    public final int getAnimationSpeed() {
        final int animation = Environment.getInstance().pageAnimationSpeed;
        return animation == -1 ? m.animationSpeed : animation;
    }

    /**
     * ANIMATION_SELECTED is replaced by the user's chosen animation: "Fade" gives ANIMATION_FADE,
     * and any other string gives ANIMATION_SCROLL. A null preference string would make the string
     * switch throw NullPointerException.
     */
    public final int getPagingAnimation() {
        int pagingAnimation = m.pagingAnimation;
        if (pagingAnimation == ANIMATION_SELECTED) {
            final String selectedAnimation = Preferences.getInstance().getSelectedAnimation();
            switch (selectedAnimation) {
                case "Fade":
                    pagingAnimation = ANIMATION_FADE;
                    break;

                default:
                    pagingAnimation = ANIMATION_SCROLL;
                    break;
            }
        }

        return pagingAnimation;
    }

    public final boolean isPopPage() {
        return m.type >= TYPE_POP_TOP && m.type <= TYPE_POP_RIGHT;
    }

    /**
     * True for pop pages whose floating value equals POP_METHOD_NO, which is 3.
     */
    public final boolean isUnderPopPage() {
        return isPopPage() && m.floating == POP_METHOD_NO;
    }

    public final boolean isDialog() {
        return m.type == TYPE_DIALOG;
    }

    /**
     * When opening, returns the side opposite to scrollFrom; for example SCROLL_FROM_LEFT (1)
     * gives SCROLL_FROM_RIGHT (2). When closing, or for an unknown code, scrollFrom is returned
     * unchanged.
     */
    public final int getScrollDirection(final boolean opening) {
        if (opening) {
            switch (m.scrollFrom) {
                case SCROLL_FROM_TOP:
                    return SCROLL_FROM_BOTTOM;

                case SCROLL_FROM_BOTTOM:
                    return SCROLL_FROM_TOP;

                case SCROLL_FROM_LEFT:
                    return SCROLL_FROM_RIGHT;

                case SCROLL_FROM_RIGHT:
                    return SCROLL_FROM_LEFT;
            }
        }
        return m.scrollFrom;
    }

    /**
     * Depth-first search over child Panels only, stopping at the first vertical panel found at any
     * depth; other BasePanel items are skipped.
     */
    private static boolean hasVerticalPanel(Panel panel) {
        boolean founded = false;
        for (int i = 0; i < panel.items.size(); i++) {
            BasePanel basePanel = panel.items.get(i);
            if (basePanel instanceof Panel) {
                Panel secPanel = (Panel) basePanel;
                if (secPanel.isVerticalPanel()) {
                    founded = true;
                }
                if (!founded) {
                    founded = hasVerticalPanel(secPanel);
                }
                if (founded) {
                    break;
                }
            }
        }
        return founded;
    }

    /**
     * Returns null unless the parser is on a <Page> start tag. Each child tag up to </Page> is
     * parsed as a Panel and replaces page.panel, so the last child wins. On return the parser is
     * on the </Page> end tag.
     */
    public static Page createFromXml(final XmlPullParser parser, final Template app)
            throws XmlPullParserException, IOException {
        Page page = null;
        int event = parser.getEventType();
        if (event == XmlPullParser.START_TAG && "Page".equals(parser.getName())) {
            page = new Page(parser, app);
            event = parser.nextTag();
            // read until </Page>
            for (; event != XmlPullParser.END_TAG || !"Page".equals(parser.getName());
                    event = parser.nextTag()) {
                final Panel panel = Panel.createFromXml(parser, null, page, 1f);
                /*
                 * Pages other than top/bottom pop pages get panel type 2, unless a vertical
                 * panel is found inside a scrolling main panel.
                 */
                if ((page.m.type <= 1 || page.m.type >= 5)
                        && (!hasVerticalPanel(panel) || panel.scrollType == Panel.ST_CONT)) {
                    // Reached only for types 0, 1, 5 and 6, so dialog, top pop and bottom pop
                    // pages keep their parsed panel type. The panel must also hold no vertical
                    // panel at any depth, or else scroll with ST_CONT.
                    panel.panelType = Panel.PT_VERT;
                }
                page.panel = panel;
            }
        }
        return page;
    }

    /**
     * The panel is built after the page exists, because createMainComboboxPanel receives the page.
     */
    public final static Page createComboboxPage(final int id, final Article article,
            final Template app) {
        final Page page = new Page(id, article, app);
        page.panel = Panel.createMainComboboxPanel(article, page);
        return page;
    }
}
