/*
 * Holds the attribute values of one page definition, parsed once from the <Page> start tag or set
 * in code for an article popup, and read afterwards through Page. Many attributes fall back to
 * template defaults when absent. For some, the code first checks whether the attribute is present,
 * so an explicit page value overrides the template. Coded attributes are normalised here:
 * animations pass through ParseUtils.checkAnimation, the Floating and PopMethod codes fold into
 * the Page constants, and colours are rebuilt with a separate alpha. Plugin and screenshot-panel
 * lists, plus several public flags, stay mutable and are filled after construction.
 */
package com.cybetec.model.template.page;

import android.graphics.Color;

import com.cybetec.model.data.Picture;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.analytics.AnalyticsScreenInfo;
import com.cybetec.model.template.article.Article;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PageModel {
    public final int id;
    public final int number;
    /**
     * One of Page.DISPLAY_*; SinglePage uses it to put the page in the portrait slot, the
     * landscape slot, or both.
     */
    public final int display;
    /**
     * page type
     * 
     * @see TYPE_STANDARD
     * @see TYPE_FLOATING
     * @see TYPE_DIALOG
     * @see TYPE_POP_TOP,
     * @see TYPE_POP_BOTTOM,
     * @see TYPE_POP_LEFT,
     * @see TYPE_POP_RIGHT,
     */
    public final int type;

    public final String collection;
    /**
     * 0 - center
     */
    public final int position;
    /**
     * Fixed sizes are held here; width and height are 0 when their type is percentage, and the
     * percents fields then hold the fraction.
     */
    public final int left;
    public final int top;
    public final int width;
    public final int height;

    /**
     * Page.PIXELS (0), Page.PERCENTAGE (1) or Page.AUTO_SIZE (2); the XML constructor treats only
     * 1 as percentage.
     */
    public final int widthType;
    public final float widthPercents;

    public final int heightType;
    public final float heightPercents;

    /**
     * Ids of the neighbouring pages for paging, -1 when none is given.
     */
    public final int pageLeft;
    public final int pageRight;
    /**
     * Package-private; read through Page.getPagingAnimation, which resolves ANIMATION_SELECTED.
     */
    final int pagingAnimation;
    public final int openAnimation;
    public final int closeAnimation;
    public final int scrollFrom;
    public final int lockDisplay;
    public final int background;
    /**
     * Picture definition
     */
    public final Picture picture;
    /**
     * Indicates if page should show hourglass or not
     */
    public final boolean hourGlass;
    public final int statusBar;
    /**
     * 0 none 1 turn left, 2 turn right 3 both
     */
    public final int disablePaging;
    public final int timeout;
    public final int group;
    /**
     * Flash color including its alpha.
     */
    public final int flash;

    /**
     * 0 - auto 1 - Quarter 2 - Menu 3 - no pop, just open
     */
    public final int popMethod;
    public final int floating;
    public final int menuPanel;
    public final int refreshPanel;
    /**
     * Page closer panel id.
     */
    public final int closePanel;

    /**
     * Page shall stay open when a new page is opened.
     */
    public final boolean stayOpen;
    /**
     * The ID of the first article to open on this page.
     */
    public final String defArticleId;
    /**
     * Article collection name
     */
    public final String defCollection;
    /**
     * Slide to Open page.
     */
    public final boolean slideToOpen;
    public final boolean duplicateOnScroll;

    public final boolean forceSibling;
    /**
     * Paging mode, one of Page.PAGING_* values.
     */
    public final int pagingMode;

    /**
     * Package-private; read through Page.getAnimationSpeed, which lets a global setting override
     * it.
     */
    final int animationSpeed;
    public final boolean cachePages;

    /**
     * The analytics screen name
     */
    public final AnalyticsScreenInfo analyticsScreen;
    public final boolean isLeftToRight;
    public final String deviceBack;
    public boolean isHasRemoteVideo;
    /**
     * If not null, contains the lower-cased plug-in IDs enabled for this page.
     */
    private List<String> plugins;
    public boolean isVideoPage;
    /**
     * If not null, contains the IDs of panels marked for screenshots.
     */
    private List<Integer> screenshotPanels;

    public boolean hasSearch;
    public boolean hasBigHTML;
    public boolean hasFavorites;
    /**
     * Indicated that page has MediaDownload element.
     */
    public boolean hasMediaDownloads;
    /**
     * Contains media play control item.
     */
    public boolean hasMediaPlayItem;
    public int refreshTime;
    /**
     * popPages may be the template's own list, shared rather than copied. popPagesLand may be
     * null, and getPopPages then falls back to popPages.
     */
    private final List<Integer> popPages;
    private final List<Integer> popPagesLand;

    PageModel(final XmlPullParser parser, final Template template) {
        // ID defaults to -1 when absent.
        id = ParseUtils.parseInteger(parser, "ID", -1);
        number = ParseUtils.parseInteger(parser, "PageNumber", 0);
        display = ParseUtils.parseInteger(parser, "Display", 0);
        type = ParseUtils.parseInteger(parser, "Type", 0);
        collection = ParseUtils.parseString(parser, "Collection", null);
        position = ParseUtils.parseInteger(parser, "Position", 0);

        left = ParseUtils.parseDimension(parser, "Left");
        top = ParseUtils.parseDimension(parser, "Top");

        widthType = ParseUtils.parseInteger(parser, "WidthType", 0);
        // Percentage width: Width 75 gives widthPercents 0.75. The 1f factor forces float
        // division, since 75 / 100 in int arithmetic would give 0.
        if (widthType == 1) {
            // in percentage
            width = 0;
            widthPercents = 1f * ParseUtils.parseInteger(parser, "Width", 0) / 100;
        } else {
            width = ParseUtils.parseDimension(parser, "Width");
            widthPercents = 0;
        }

        heightType = ParseUtils.parseInteger(parser, "HeightType", 0);
        if (heightType == 1) {
            // in percentage
            height = 0;
            heightPercents = 1f * ParseUtils.parseInteger(parser, "Height", 0) / 100;
        } else {
            height = ParseUtils.parseDimension(parser, "Height");
            heightPercents = 0;
        }

        pageLeft = ParseUtils.parseInteger(parser, "PageLeft", -1);
        pageRight = ParseUtils.parseInteger(parser, "PageRight", -1);
        // Animation codes default to the template's values and are passed through checkAnimation.
        pagingAnimation = ParseUtils.checkAnimation(ParseUtils.parseInteger(parser,
                "PagingAnimation", template.m.pagingAnimation));
        openAnimation = ParseUtils.checkAnimation(ParseUtils.parseInteger(parser, "OpenAnimation",
                template.m.openAnimation));
        closeAnimation = ParseUtils.checkAnimation(ParseUtils.parseInteger(parser,
                "CloseAnimation", template.m.closeAnimation));
        scrollFrom = ParseUtils.parseInteger(parser, "ScrollFrom", 0);
        lockDisplay = ParseUtils.parseInteger(parser, "LockDisplay",
                template.m.lockDisplay);

        // The colour is rebuilt with red and blue exchanged and with alpha from BackgroundAlpha
        // (default 0xFF). With no Background attribute the result is opaque black.
        final int bkg = ParseUtils.parseColor(parser, "Background", 0xFF000000);
        background = Color.argb(ParseUtils.parseInteger(parser, "BackgroundAlpha", 0xFF),
                Color.blue(bkg), Color.green(bkg), Color.red(bkg));

        picture = Picture.create(ParseUtils.parseString(parser, "Picture", null));

        /*
         * Set if this page will have hourglass or not
         */
        if (parser.getAttributeValue(null, "HourGlass") != null) {
            // Presence is tested first, so HourGlass=0 on the page turns it off even when the
            // template enables it; any value above 0 turns it on.
            hourGlass = ParseUtils.parseInteger(parser, "HourGlass", 0) > 0;
        } else {
            hourGlass = template.m.hourGlass;
        }

        /*
         * Use the page's StatusBar attribute if present, otherwise the template's one.
         */
        if (parser.getAttributeValue(null, "StatusBar") != null) {
            statusBar = ParseUtils.parseInteger(parser, "StatusBar", 1);
        } else {
            statusBar = template.m.statusBar;
        }

        disablePaging = ParseUtils.parseInteger(parser, "DisablePaging",
                template.m.disablePaging);
        timeout = ParseUtils.parseInteger(parser, "TimeOut", 0);
        group = ParseUtils.parseInteger(parser, "Group", template.m.group);
        // Flash colour and alpha default to the template's values, and the colour gets the same
        // red and blue exchange as the background.
        final int flCol = ParseUtils.parseColor(parser, "FlashColor",
                template.m.flashColor);
        flash = Color.argb(ParseUtils.parseInteger(parser, "FlashAlpha",
                template.m.flashAlpha),
                Color.blue(flCol),
                Color.green(flCol),
                Color.red(flCol));

        defArticleId = ParseUtils.parseArticleId(parser, "DefArticleID", template);
        defCollection = ParseUtils.parseCollection(ParseUtils.parseString(parser,
                "DefaultCollection", null));
        stayOpen = ParseUtils.parseInteger(parser, "StayOpen", 0) > 0;
        slideToOpen = ParseUtils.parseInteger(parser, "SlideToOpen", 0) > 0;

        menuPanel = ParseUtils.parseInteger(parser, "MenuPanel", -1);
        duplicateOnScroll = ParseUtils.parseInteger(parser, "DuplicateOnScroll", 0) > 0;
        refreshPanel = ParseUtils.parseInteger(parser, "RefreshPanel", -1);
        closePanel = ParseUtils.parseInteger(parser, "ClosePanel", -1);
        // ForceSibling is on unless the attribute is present with a value of 0 or less.
        forceSibling = ParseUtils.parseInteger(parser, "ForceSibling", 1) > 0;
        pagingMode = ParseUtils.parseInteger(parser, "PagingMode", Page.PAGING_REGULAR);

        // Floating codes fold into four modes: 0, 7, 10 and 13 give PUSH; 1, 4, 11 and 14 give
        // MODAL; 2, 5, 8 and 15 give ABOVE; any other value, such as 3 or 6, gives UNDER. floating
        // must be set before popMethod, which reads it.
        final int f = ParseUtils.parseInteger(parser, "Floating", Page.FLOATING_PUSH);
        switch (f) {
            case Page.FLOATING_PUSH:
            case 7:
            case 10:
            case 13:
                floating = Page.FLOATING_PUSH;
                break;
            case Page.FLOATING_MODAL:
            case 4:
            case 11:
            case 14:
                floating = Page.FLOATING_MODAL;
                break;
            case Page.FLOATING_ABOVE:
            case 5:
            case 8:
            case 15:
                floating = Page.FLOATING_ABOVE;
                break;
            default:
                floating = Page.FLOATING_UNDER;
                break;
        }

        // Codes 0, 3 and 6 give AUTO; 1, 4 and 7 give QUARTER, or NO when floating is UNDER; 2, 5
        // and 8 give MENU; anything else gives NO. For example, PopMethod 4 with Floating 3 ends
        // as POP_METHOD_NO.
        int popM = ParseUtils.parseInteger(parser, "PopMethod", Page.POP_METHOD_AUTO);
        switch (popM) {
            case Page.POP_METHOD_AUTO:
            case Page.POP_METHOD_NO:
            case Page.POP_METHOD_NO + 3:
                popMethod = Page.POP_METHOD_AUTO;
                break;

            case Page.POP_METHOD_QUARTER:
            case Page.POP_METHOD_QUARTER + 3:
            case Page.POP_METHOD_QUARTER + 6:
                popMethod = (floating != Page.FLOATING_UNDER) ? Page.POP_METHOD_QUARTER
                        : Page.POP_METHOD_NO;
                break;

            case 5:
            case 2:
            case 8:
                popMethod = Page.POP_METHOD_MENU;
                break;

            default:
                popMethod = Page.POP_METHOD_NO;
        }

        animationSpeed = ParseUtils.parseInteger(parser, "AnimationSpeed", 500);
        analyticsScreen = AnalyticsScreenInfo.create(ParseUtils.parseString(parser,
                "AnalyticsScreen", null));
        // Controls if page should be cached or not
        final int cachePagesInt = ParseUtils.parseInteger(parser, "CachePages", 1);
        // CachePages 1 or 3 enables caching, so the default of 1 caches while 0 or 2 do not.
        cachePages = cachePagesInt == 1 || cachePagesInt == 3;
        // Orientation 0 means left-to-right and any other value means the opposite; when the
        // attribute is absent, the template's direction is used.
        if (parser.getAttributeValue(null, "Orientation") != null) {
            isLeftToRight = ParseUtils.parseInteger(parser, "Orientation", 0) == 0;
        } else {
            isLeftToRight = template.m.isLeftToRight;
        }
        deviceBack = ParseUtils.parseString(parser, "DeviceBack", null);
        // Precedence is the page attribute, then the template's list, then a new empty list.
        if (parser.getAttributeValue(null, "PopPages") != null) {
            popPages = ParseUtils.parseIntegerArray(parser, "PopPages", ";", 0);
        } else {
            if (template.m.popPages != null) {
                popPages = template.m.popPages;
            } else {
                popPages = new ArrayList<>();
            }
        }
        // Unlike popPages, no empty list is substituted, so this stays null when neither the page
        // nor the template defines it.
        if (parser.getAttributeValue(null, "PopPagesLandscape") != null) {
            popPagesLand = ParseUtils.parseIntegerArray(parser, "PopPagesLandscape", ";", 0);
        } else {
            popPagesLand = template.m.popPagesLand;
        }
    }

    /**
     * This is article popup
     */
    PageModel(final int id, final Article article, final Template template) {
        // Article popup: a dialog placed below the click, as wide as the article and auto-sized in
        // height, with fade animations, an opaque white background and no paging neighbours. The
        // remaining values come from the template.
        this.id = id;
        number = 0;
        display = Page.DISPLAY_BOTH;
        type = Page.TYPE_DIALOG;
        collection = null;
        position = Page.POSITION_BELOW_CLICK;

        left = 0;
        top = 0;
        width = article.m.width;
        height = 0;

        widthType = Page.PIXELS;
        widthPercents = 0;

        heightType = Page.AUTO_SIZE;
        heightPercents = 0;

        pageLeft = -1;
        pageRight = -1;
        pagingAnimation = Page.ANIMATION_FADE;
        openAnimation = Page.ANIMATION_FADE;
        closeAnimation = Page.ANIMATION_FADE;
        scrollFrom = Page.SCROLL_FROM_TOP;
        lockDisplay = template.m.lockDisplay;

        background = 0xFFFFFFFF;
        picture = null;
        hourGlass = false;

        statusBar = template.m.statusBar;
        disablePaging = template.m.disablePaging;
        timeout = 0;
        group = template.m.group;

        flash = Color.argb(template.m.flashAlpha,
                Color.blue(template.m.flashColor),
                Color.green(template.m.flashColor),
                Color.red(template.m.flashColor));

        popMethod = Page.POP_METHOD_AUTO;

        floating = Page.FLOATING_PUSH;

        menuPanel = -1;
        refreshPanel = -1;
        closePanel = -1;
        stayOpen = false;

        defArticleId = null;
        defCollection = null;
        slideToOpen = false;

        duplicateOnScroll = false;
        forceSibling = true;
        pagingMode = Page.PAGING_REGULAR;
        animationSpeed = 500;
        analyticsScreen = null;
        cachePages = true;
        isLeftToRight = template.m.isLeftToRight;
        deviceBack = null;
        popPages = new ArrayList<>();
        popPagesLand = null;
    }

    /**
     * Is page has plug-in.
     * 
     * @param id plug-in's ID.
     * @return true if this page definition has that plug-in enabled.
     */
    public boolean containPlugin(final String id) {
        // The query is lower-cased too, so matching ignores case; a null id throws
        // NullPointerException.
        return plugins != null && plugins.contains(id.toLowerCase());
    }

    /**
     * The list is created on first use, and duplicates are kept.
     */
    public void addPlugin(final String id) {
        if (plugins == null) {
            plugins = new ArrayList<>();
        }
        plugins.add(id.toLowerCase());
    }

    public boolean isScreenshotPanel(final int id) {
        return screenshotPanels != null && screenshotPanels.contains(id);
    }

    /**
     * Created on first use; the id is boxed, and isScreenshotPanel matches it by value.
     */
    public void addScreenshotPanel(final int id) {
        if (screenshotPanels == null) {
            screenshotPanels = new ArrayList<>();
        }
        screenshotPanels.add(id);
    }

    /**
     * @param orientation the orientation of the device.
     * @return List of page ids when current page open list of possible pages that could be opened.
     *         May return null.
     */
    public List<Integer> getPopPages(final int orientation) {
        // Uses the landscape list only for DISPLAY_LANDSCAPE and only when one was defined;
        // otherwise returns the general list.
        return orientation == Page.DISPLAY_LANDSCAPE && popPagesLand != null ? popPagesLand
                : popPages;
    }
}
