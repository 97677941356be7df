/*
 * Shows one chapter file in a WebView, lays it out as screen-wide columns with injected JavaScript
 * and pages through them by horizontal scrolling. load() registers a JavaScript bridge object,
 * loads the file and, once the page finishes, injects helper scripts that report anchor pages,
 * page count and page width back through the bridge, then runs paginate() and notifies a
 * PaginateListener. showPage() turns a page index into a scroll offset, holding back pages other
 * than the first for about two seconds after pagination. Highlights and search notes are drawn by
 * scripts that wrap text ranges in styled spans and return their rectangles to the EpubBook, while
 * taps and text selections open ActionModes whose menu entries come from the app's template model.
 */
package com.cybetec.epub;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cybetec.NewManager;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Picture;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.Preferences;
import com.cybetec.share.ShareTask;
import com.cybetec.util.font.Font;
import com.cybetec.util.font.Fonts;
import com.cybetec.util.image.BitmapLoader;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.uri.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paginate scrollable text.
 * 
 * Pagination is made by creating a long page with given height and width of
 * white space. Each page is one column. Moving to next page is scrolling
 * horizontally.
 * 
 * User selections and search notes highlights are made via javascript and
 * selection data is sent to Java here on demand to have an ActionMode.
 * 
 * Right after pagination, showing a page other than the first one is delayed
 * by a time threshold.
 */
@SuppressLint("SetJavaScriptEnabled")
@SuppressWarnings("deprecation")
public class EpubWebView extends WebView {
    /**
     * Night mode swaps these two: dark becomes the background and light the text colour, and the
     * reverse in day mode.
     */
    private static final String COLOR_DARK = "#000000";
    private static final String COLOR_LIGHT = "#ffffff";

    /**
     * Receives tap hit-tests, highlight rectangles, search-note pages and every menu action; it is
     * never replaced after construction.
     */
    private EpubBook mBook;
    /**
     * Starts at -1 so that the first showPage(0) is not skipped by the "same page" check.
     */
    private int mPage = -1;
    /**
     * Text zoom as a whole percentage, for example 1.25 becomes 125 and is applied as font-size
     * "125%".
     */
    private int mTextZoom;
    private GestureDetector mGestureDetector;
    /**
     * Column count reported by the page script, or 1 when the content is not paginated; showPage
     * rejects every page while it is 0.
     */
    private int mPageCount;
    /**
     * Page width in CSS pixels as reported by window.innerWidth; multiply by the display density
     * to get view pixels.
     */
    private int mPageWidth;
    /**
     * One-shot receivers: each is cleared when its result arrives, so a second request made before
     * then replaces the first receiver.
     */
    private SelectionCallback mSelectionCallback;
    private FullContentCallback mFullContentCallback;
    private Handler mHandler;
    /**
     * mShouldActive is the wanted state set by setActive; mIsActive only becomes true on the next
     * touch-down, and only then may selection menus open.
     */
    private boolean mShouldActive;
    private boolean mIsActive;
    /**
     * When true, page indices are mirrored and tap and search positions are adjusted for
     * right-to-left order.
     */
    private boolean mIsRTL;
    /**
     * Time the content became ready; showPage compares against it to delay pages shown too soon
     * afterwards.
     */
    private long mPaginatedTime;
    private ActionMode mActionMode;
    /**
     * Set by updateSelections; when false, search-note rectangles coming back from the script are
     * ignored.
     */
    private boolean mSelectWithCallback;

    public EpubWebView(Context context, EpubBook book) {
        super(context);
        mBook = book;
        setScrollContainer(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // Returning true for ACTION_MOVE keeps drags from reaching onTouchEvent, so the WebView
        // never scrolls by dragging and pages move only through scrollTo.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // move events are consumed here, other touches go on
                return e.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        // While inactive the long click is consumed, so the WebView does not begin its own text
        // selection.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // vetoing "show text selection" by WebView itself
                return !mIsActive;
            }
        });
        setLongClickable(false);// we have our own ActionMode configuration
        // SHOW_PAGE messages retry showPage with the page originally requested; any other message
        // scrolls horizontally to arg1.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == DelayedPageEvent.SHOW_PAGE) {
                    showPage(msg.arg1);
                } else {
                    scrollTo(msg.arg1, 0);
                }
                return true;
            }
        });
        // Only single taps matter here; onDown returns true so the detector keeps tracking the
        // gesture up to the tap.
        mGestureDetector = new GestureDetector(context,
                new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                            float velocityX, float velocityY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // Converts the tap from view pixels to content CSS pixels: add the scroll
                        // offset, then divide by the density, for example a tap at x 100 with
                        // scrollX 1440 and density 2 gives 770.
                        float pageScale = getPageScale();
                        float x = e.getX() + getScrollX();
                        // In right-to-left mode the offset of the current page is removed, giving
                        // a position relative to that page.
                        if (mIsRTL) {
                            x -= getPageWidth() * mPage;
                        }
                        float y = e.getY() + getScrollY();
                        // A hit on an existing highlight opens its editing menu; a miss closes any
                        // open menu.
                        HighlightItem item = mBook.handleClick(
                                (int) (x / pageScale), (int) (y / pageScale));
                        if (item == null) {
                            closeActionMode();
                        } else {
                            startHighlightActionMode(item);
                        }
                        return true;
                    }
                });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activation waits for a fresh touch-down, so a view made active is not treated as touched
        // until the user presses it again.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mShouldActive) {
            mIsActive = true;
        }
        mGestureDetector.onTouchEvent(event);
        // The gesture detector only observes; the WebView still gets the event for its own
        // handling.
        return super.onTouchEvent(event);
    }

    /**
     * Example: innerWidth 360 with density 3 gives 1080 view pixels per page.
     */
    private float getPageWidth() {
        float pageScale = getPageScale();
        return mPageWidth * pageScale;
    }

    private float getPageScale() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Helper script injected after every page load and formatted with String.format, whose single
     * %s inside GMInit takes an optional font-family rule. getPageCount is floor(bodyHeight /
     * viewportHeight) + 1, for example 2500 / 800 gives 4; paginate then sets the body to one
     * viewport high and pageCount viewports wide with that many columns. GMSelection returns start
     * offset, end offset, selected text and up to 28 characters before and after, joined by a
     * fixed separator. GMRange walks text nodes depth-first counting characters to build a range;
     * GMFind returns each rectangle wider than 1 pixel as left~top~width~height~ in document
     * coordinates, listed last rectangle first.
     */
    private final static String JS_FUNCTIONS = "javascript:"
            + "function getAnchorPos(anchor) { "
            + "var fullH = document.getElementById(anchor).getBoundingClientRect().top;"
            + "var ourH = window.innerHeight;"
            + "return Math.floor(fullH/ourH);"
            + "}"
            + "javascript:function getPageCount() { "
            + "var d = document.getElementsByTagName('body')[0];"
            + "var ourH = window.innerHeight;"
            + "var fullH = d.offsetHeight; "
            + "return Math.floor(fullH/ourH)+1;"
            + "}"
            + "javascript:function getPageWidth() { "
            + "return window.innerWidth;"
            + "}"
            + "javascript:function paginate() { "
            + "var d = document.getElementsByTagName('body')[0];"
            + "var ourH = window.innerHeight; "
            + "var ourW = window.innerWidth; "
            + "var pageCount = getPageCount();"
            + "var currentPage = 0; "
            + "var newW = pageCount*ourW; "
            + "d.style.height = ourH+'px';"
            + "d.style.width = newW+'px';"
            + "d.style.margin = 0;"
            + "d.style.padding = 1+'px'; "
            + "d.style.webkitColumnCount = pageCount;"
            + "return d.getAttribute('dir');" + "}"
            + "javascript:function fixLineHeight() { "
            + "var d = document.getElementsByTagName('body')[0].style.lineHeight = 1;"
            + "}" + "javascript:function GMInit() { " + "var fonts = initFonts();"
            + "var GMStyle = document.createElement(\"style\");"
            + "GMStyle.appendChild(document.createTextNode(\"\"));"
            + "document.head.appendChild(GMStyle);"
            + "GMStyle.sheet.insertRule('body { direction:ltr !important; margin-left:0 !important;  margin-right:0 !important;}', GMStyle.sheet.cssRules.length);"
            + "GMStyle.sheet.insertRule('.gm-class-s0 { background-color:#fae769 !important; }', GMStyle.sheet.cssRules.length);"
            + "GMStyle.sheet.insertRule('.gm-class-s1 { background-color:#bce86f !important; }', GMStyle.sheet.cssRules.length);"
            + "GMStyle.sheet.insertRule('.gm-class-s2 { background-color:#aad3fa !important; }', GMStyle.sheet.cssRules.length);"
            + "GMStyle.sheet.insertRule('.gm-class-s3 { background-color:#faacc6 !important; }', GMStyle.sheet.cssRules.length);"
            + "GMStyle.sheet.insertRule('.gm-class-s4 { background-color:#d4affa !important; }', GMStyle.sheet.cssRules.length);"
            + "GMStyle.sheet.insertRule('.gm-class-s5 { border-bottom: 1px solid red !important; }', GMStyle.sheet.cssRules.length);"
            + "GMStyle.sheet.insertRule('.gm-class-s6 { background-color:#c0ffff !important; " +
                                         "border-top: 1px solid #4040c0 !important; " +
                                         "border-bottom: 1px solid #4040c0 !important; }', GMStyle.sheet.cssRules.length);"
            +"%s }" // to put fonts adjustments if any
            + "javascript:function GMSelection() { "
            + "var range = window.getSelection().getRangeAt( 0 ); "
            + " var preSelectionRange = range.cloneRange(); "
            + " preSelectionRange.selectNodeContents(document.body); "
            + " preSelectionRange.setEnd(range.startContainer, range.startOffset); "
            + " var start = preSelectionRange.toString(); "
            + " var end = preSelectionRange.toString().length + range.toString().length;"
            + "return start.length + \"" + "\u00a7\u00b1\u00a7" + "\" + end + \""
            + "\u00a7\u00b1\u00a7" + "\" + range.toString() + \""
            + "\u00a7\u00b1\u00a7" + "\" + start.slice(Math.max(0, start.length - 28)) + \""
            + "\u00a7\u00b1\u00a7" + "\" "
            + "+ document.body.textContent.slice(end, end + 28);"
            + "}"
            + "javascript:function GMRemove() { "
            + " var elems = document.querySelectorAll(\".gm-class-s0, .gm-class-s1, .gm-class-s2, .gm-class-s3, "
            +   ".gm-class-s4, .gm-class-s5, .gm-class-s6\"); "
            + " [].forEach.call(elems, function(el) { "
            + "el.classList.remove(\"gm-class-s0\", \"gm-class-s1\", "
            + "   \"gm-class-s2\", \"gm-class-s3\", \"gm-class-s4\", \"gm-class-s5\", \"gm-class-s6\"); "
            + "});"
            + "}"
            // travel text nodes and build a range for given offsets
            + "javascript:function GMRange(start, length) { "
            + " var charIndex = 0, range = document.createRange(), nodeStack = [document.body], "
            + "node, foundStart = false, stop = false; "
            + " while(!stop && (node = nodeStack.pop())) { "
            + "   if(node.nodeType == 3) { "
            + "     var nextCharIndex = charIndex + node.length; "
            + "     if(!foundStart && start >= charIndex && start < nextCharIndex) { "
            + "       range.setStart(node, start - charIndex); "
            + "       foundStart = true; "
            + "     } "
            + "     if(foundStart && start + length >= charIndex && start + length < nextCharIndex) { "
            + "       range.setEnd(node, start + length - charIndex); "
            + "       stop = true; "
            + "     } "
            + "     else if(!nodeStack.length) "
            + "       range.setEnd(node, node.length); "
            + "     charIndex = nextCharIndex; "
            + "   }"
            + " else { "
            + "     var i = node.childNodes.length; "
            + "     while (i--) nodeStack.push(node.childNodes[i]); "
            + "   } "
            + " } "
            + " return range;"
            + "}"
            + "javascript:function GMFind(start, length) { "
            + " var range = GMRange(start, length), rects = range.getClientRects(), result = \"\", i = rects.length; "
            + " while(i--) if(rects[i].width > 1) result = result + (rects[i].left + window.pageXOffset) + \"" + "~" + "\" + "
            + "   (rects[i].top + window.pageYOffset) + \"" + "~" + "\" + rects[i].width + \"" + "~" + "\" + rects[i].height + \"" + "~" + "\"; "
            + " return result;"
            + "}"
            + "javascript:function GMHighlight(start, length, style) { "
            + "var charIndex = 0, nodeStack = [document.body], node, foundStart = false; "
            + " while((node = nodeStack.pop())) "
            + "   if(node.nodeType == 3) { "
            + "     var nextCharIndex = charIndex + node.length; "
            + "     if(!foundStart && start >= charIndex && start < nextCharIndex) { "
            + "       if(start != charIndex) { "
            + "         nodeStack.push(node.splitText(start - charIndex)); "
            + "         nextCharIndex = charIndex + node.length; "
            + "       } else foundStart = true; "
            + "     } "
            + "     if(foundStart && start + length >= charIndex && start + length < nextCharIndex) { "
            + "       if(start + length < nextCharIndex) node.splitText(start + length - charIndex); "
            + "       var span = document.createElement(\"span\"); "
            + "       span.appendChild(document.createTextNode(node.nodeValue)); "
            + "       span.classList.add(\"gm-class-s\" + style); "
            + "       node.parentNode.replaceChild(span, node); "
            + "       return GMFind(start, length); "
            + "     } "
            + "     if(foundStart) { "
            + "       var span = document.createElement(\"span\"); "
            + "       span.appendChild(document.createTextNode(node.nodeValue)); "
            + "       span.classList.add(\"gm-class-s\" + style); "
            + "       node.parentNode.replaceChild(span, node); "
            + "     } "
            + "     charIndex = nextCharIndex; "
            + "   } else { "
            + "     var i = node.childNodes.length; "
            + "     while(i--) nodeStack.push(node.childNodes[i]); "
            + "   } "
            + " return GMFind(start, length);"
            + "}";

    public void load(File file, float textZoom, final boolean paginate,
            final List<String> anchors, final PaginateListener listener) {
        // Example: textZoom 1.1 is stored as 110, later sent as font-size "110%" by
        // updateSettings.
        mTextZoom = (int) (textZoom * 100);
        getSettings().setJavaScriptEnabled(true);
        // Methods of this object are called from the page script through the name HTMLOUT; they do
        // not run on the UI thread, so anything touching the view or listener is posted.
        class JSCallbacks {
            /**
             * Filled by onAnchor calls made before paginate() runs, so it is complete when
             * onPaginated hands it to the listener.
             */
            Map<String, Integer> anchorResults = new HashMap<String, Integer>();

            @JavascriptInterface
            public void onAnchor(String a, String result) {
                anchorResults.put(a, Integer.parseInt(result));
            }

            @JavascriptInterface
            public void onPageCount(String result) {
                mPageCount = Integer.parseInt(result);
            }

            @JavascriptInterface
            public void onPaginated(String dir) {
                // Posted so that the ready time and the listener call happen on the UI thread,
                // after the page-count and page-width calls queued ahead of paginate().
                post(new Runnable() {
                    @Override
                    public void run() {
                        onReady();
                        if (listener != null) {
                            listener.onPaginated(mPageCount, anchorResults);
                        }
                    }
                });
            }

            @JavascriptInterface
            public void onPageWidth(String result) {
                mPageWidth = Integer.parseInt(result);
            }

            @JavascriptInterface
            public void onSelection(String result) {
                // The callback is taken and cleared before the token is parsed, so it fires at
                // most once; when parsing gives null the request is dropped and the callback is
                // never called.
                final BookRegion region = BookRegion.fromToken(result, true);
                final SelectionCallback callback = mSelectionCallback;
                mSelectionCallback = null;
                if (region != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSelection(region);
                            }
                        }                            
                    });
                }
            }

            @JavascriptInterface
            public void onFullContent(String result) {
                // Unlike onSelection this calls the callback directly, on the thread that delivers
                // the script call.
                FullContentCallback callback = mFullContentCallback;
                mFullContentCallback = null;
                if (callback != null) {
                    callback.onFullContent(result);
                }
            }

            @JavascriptInterface
            public void onHighlight(String rects) {
                // Input is "id;rects" as built in updateSelections, with rects in the GMFind
                // format.
                String[] parts = rects.split(";");
                mBook.updateHighlightRect(parts[0], parseRegions(parts[1]));
            }

            @JavascriptInterface
            public void onSearch(String rects) {
                if (mSelectWithCallback) {
                    String[] parts = rects.split(";");
                    // A missing or non-numeric id falls back to 0; an empty rectangle list gives
                    // left 0, which maps to page 0.
                    final int id = ParseUtils.parseInteger(parts[0], 0);
                    List<Rect> regions = parseRegions(parts[1]);
                    // Because GMFind lists rectangles last first, the first region is the last
                    // rectangle of the note wider than 1 pixel.
                    final int left = regions.size() > 0 ? regions.get(0).left : 0;
                    this.onSearchNote(id, left);
                }
            }

            private void onSearchNote(final int id, final int left) {
                mBook.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                        // Turns the CSS left edge into a page index: for example left 800 at
                        // density 2 is 1600 pixels, and with a 720-pixel page that is page 2.
                        float px = left * getPageScale();
                        if (mIsRTL) {
                            // In right-to-left mode the pixel position is measured from the
                            // opposite edge before dividing.
                            px = getPageWidth() - px;
                        }
                        int page = (int) (px / getPageWidth());
                        mBook.updateSearchItemPage(id, page);
                    }
                });
            }

            /**
             * Reads groups of four values as left, top, width, height; for example "10~20~30~5~"
             * gives Rect(10, 20, 40, 25). Starting at index 3 drops a trailing incomplete group,
             * and unparsable numbers count as 0.
             */
            private List<Rect> parseRegions(String rects) {
                String[] parts = rects.split("~");
                List<Rect> regions = new ArrayList<Rect>();
                for (int i = 3; i < parts.length; i += 4) {
                    int x = (int) ParseUtils.parseFloat(parts[i - 3], 0);
                    int y = (int) ParseUtils.parseFloat(parts[i - 2], 0);
                    int width = (int) ParseUtils.parseFloat(parts[i - 1], 0);
                    int height = (int) ParseUtils.parseFloat(parts[i], 0);
                    regions.add(new Rect(x, y, x + width, y + height));
                }
                return regions;
            }

        }
        // The script reaches every callback above through window.HTMLOUT, so this name must match
        // the one used in the injected calls.
        addJavascriptInterface(new JSCallbacks(),
                "HTMLOUT");
        // Paginated content keeps the default scale and narrow-column layout; otherwise the page
        // is fitted to the view at an initial scale of 1 and treated as a single page.
        if (paginate) {
            getSettings().setLayoutAlgorithm(
                    WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        } else {
            getSettings().setUseWideViewPort(true);
            getSettings().setLoadWithOverviewMode(true);
            setInitialScale(1);
            mPageCount = 1; // not paginated, the whole content is one page
        }
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                // A font name of "-" or null means no override; any other name becomes a CSS rule
                // forcing that family on common text elements, inserted by GMInit.
                String customFont = Preferences.getInstance().getFontName();
                String cssFont = customFont!=null && !customFont.equals("-") ? String.format("GMStyle.sheet.insertRule('html, body, div, p, span, a, h1, h2, h3, h4, h5, h6 { font-family:%s !important; }', GMStyle.sheet.cssRules.length);", customFont) : "";
                // initFonts must be injected before GMInit runs, because GMInit calls the
                // initFonts script function it defines.
                initFonts();
                loadUrl(String.format(JS_FUNCTIONS, cssFont));
                loadUrl("javascript:GMInit();");
                updateSettings();
                // Anchor positions, page count and page width are asked for before paginate()
                // changes the body size, so they reflect the unpaginated layout; onPaginated is
                // queued last so it runs after them.
                if (paginate) {
                    // provide the already known anchor links into js code to
                    // make it known which pages they reside on
                    for (String a : anchors) {
                        // Anchors are quoted with escapes so any characters in an id reach the
                        // script as a literal string.
                        String quoted = toJsString(a);
                        loadUrl("javascript:window.HTMLOUT.onAnchor(" + quoted
                                + ",getAnchorPos(" + quoted + "));");
                    }
                    loadUrl("javascript:window.HTMLOUT.onPageCount(getPageCount());");
                    loadUrl("javascript:window.HTMLOUT.onPageWidth(getPageWidth());");
                    loadUrl("javascript:window.HTMLOUT.onPaginated(paginate());");
                } else {
                    // not paginated, ready at once
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onReady();
                            if (listener != null) {
                                listener.onPaginated(mPageCount,
                                        new HashMap<String, Integer>());
                            }
                        }
                    });
                }
            }
        });
        // The path is passed through UriUtils.encodeURL before loading as a file URL;
        // onPageFinished above drives the rest of the setup.
        loadUrl(UriUtils.encodeURL("file://" + file.getPath()));
    }

    private void onReady() {
        mPaginatedTime = System.currentTimeMillis();        
    }

    private static String toJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int k = hex.length(); k < 4; k++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    public void showPage(int page) {
        // In right-to-left mode the index is mirrored: with 5 pages, page 1 becomes column 3.
        int realPage = mIsRTL ? (mPageCount - page - 1) : page;
        // Out-of-range pages, requests before the page count is known and the current page are
        // ignored; any pending delayed show is cancelled only when a new valid page is requested.
        if (mPageCount > 0 && realPage >= 0 && realPage < mPageCount && realPage != mPage) {
            mHandler.removeMessages(DelayedPageEvent.SHOW_PAGE);
            // shortly after pagination, pages other than the first one are shown later
            if (System.currentTimeMillis() - mPaginatedTime > 2000 || realPage == 0) {                
                setVisibility(View.VISIBLE);
                mPage = realPage;
                // The scroll offset is the column index times the page width in pixels, for
                // example column 2 at 1080 pixels per page scrolls to 2160.
                scrollTo((int) (mPage * getPageWidth()), 0);
            } else {
                setVisibility(View.INVISIBLE);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(
                        DelayedPageEvent.SHOW_PAGE, page, 0), 2001);
            }            
        }
    }

    /**
     * Also called on each page load, so background, text colour and text size follow the current
     * night-mode preference and zoom.
     */
    public void updateSettings() {
        boolean nightMode = Preferences.getInstance().isEpubNight();
        loadUrl(String.format("javascript:document.body.style.setProperty(\"background-color\", \"%1$s\");"
                + "javascript:document.body.style.setProperty(\"color\", \"%2$s\");"
                + "javascript:document.body.style.setProperty(\"font-size\", \"%3$s\");",
                nightMode ? COLOR_DARK : COLOR_LIGHT,
                nightMode ? COLOR_LIGHT : COLOR_DARK, mTextZoom + "%"));
    }

    private void initFonts() {
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:function initFonts() {" +
                "var newStyle = document.createElement('style');");
        for (int i = 0; i < Fonts.FONTS.length; i++) {
            Font font = Fonts.FONTS[i];
            String fullSource = "file:///android_asset/" + font.source;
            sb.append(String
                    .format("newStyle.appendChild(document.createTextNode(\"@font-face {"
                            + "    font-family: '%1$s';"
                            + "    src: url('%2$s');"
                            + "}\"));", font.name, fullSource));
        }
        sb.append("document.head.appendChild(newStyle);" +
                "return 0;}");
        loadUrl(sb.toString());
    }

    /**
     * GMRemove first strips every highlight class, so the page ends up showing exactly the given
     * highlights and notes. Each highlight is wrapped with its colour style and its rectangles
     * sent to onHighlight; each search note uses style 6 and reports to onSearch, which only
     * computes pages when sendCallback is true.
     */
    public void updateSelections(List<HighlightItem> highlights, List<SearchItem> searchNotes, boolean sendCallback) {
        mSelectWithCallback = sendCallback;
        StringBuilder query = new StringBuilder("javascript:GMRemove();");
        for (HighlightItem highlight : highlights) {
            query.append("javascript:window.HTMLOUT.onHighlight(\"" + highlight.getId() + ";" + "\" + GMHighlight(");
            query.append(highlight.region.start);
            query.append(",");
            query.append(highlight.region.length());
            query.append(",");
            query.append(highlight.color);
            query.append("));");
        }
        for (int i = 0; i < searchNotes.size(); i++) {
            SearchItem searchItem = searchNotes.get(i);
            // calc page
            query.append("javascript:window.HTMLOUT.onSearch(\"" + searchItem.id + ";" + "\" + GMHighlight(");
            query.append(searchItem.region.start);
            query.append(",");
            query.append(searchItem.region.length());
            query.append(",6));");
        }
        loadUrl(query.toString());
    }

    /**
     * The callback is stored before the script call so the asynchronous onSelection can find it.
     */
    private void getSelection(SelectionCallback callback) {
        this.mSelectionCallback = callback;
        loadUrl("javascript:window.HTMLOUT.onSelection(GMSelection());");
    }

    /**
     * A length larger than any chapter text makes GMRange end at the last text node, so the range
     * covers all body text.
     */
    public void getFullContent(FullContentCallback callback) {
        mFullContentCallback = callback;
        loadUrl("javascript:window.HTMLOUT.onFullContent(GMRange(0, 1000000000).toString());");
    }

    public boolean isContextMenuOpened() {
        return mActionMode != null;
    }

    /**
     * finish() also runs onDestroyActionMode, which clears the field when it still holds this
     * mode; it is cleared here in any case.
     */
    public void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Deactivation is immediate, while activation waits for the next touch-down in onTouchEvent.
     */
    public void setActive(boolean active) {
        mShouldActive = active;
        mIsActive = false;
    }

    /**
     * Both system entry points for text selection go to startMyActionMode, so the WebView's
     * selection menu is replaced by this view's own.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return startMyActionMode(callback);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return startMyActionMode(callback);
    }

    /**
     * Returns null, showing no menu, when the view is detached or not yet active. The WebView's
     * callback is kept so it still learns when the mode ends.
     */
    private ActionMode startMyActionMode(ActionMode.Callback callback) {
        ViewParent parent = getParent();
        if (parent != null && mIsActive) {
            ActionModeCallback actionCallback = new ActionModeCallback(
                    new ActionItem[] { ActionItem.HIGHLIGHT,
                            ActionItem.NOTE, ActionItem.SEARCH }, callback) {
                @Override
                protected void onActionItemClicked(final ActionMode mode,
                        final ActionItem action) {
                    // Each menu action first fetches the current selection from the page script,
                    // then acts on it when the result comes back on the UI thread.
                    getSelection(new SelectionCallback() {
                        @Override
                        public void onSelection(BookRegion region) {
                            switch (action) {
                            case HIGHLIGHT: {
                                closeActionMode();
                                HighlightItem highlightItem = mBook
                                        .addToHighlights(region, 0);
                                startHighlightActionMode(highlightItem);
                                return;
                            }
                            case NOTE: {
                                closeActionMode();
                                HighlightItem highlightItem = mBook
                                        .addToHighlights(region, 0);
                                mBook.openNotes(highlightItem, action.command);
                                return;
                            }
                            case SEARCH: {
                                closeActionMode();
                                mBook.openSearch(region.content, action.command);
                                return;
                            }
                            }
                        }
                    });
                }
            };
            // From API level M the mode is requested explicitly as a primary action mode; older
            // levels use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mActionMode = parent.startActionModeForChild(this,
                        actionCallback,
                        ActionMode.TYPE_PRIMARY);
            } else {
                mActionMode = parent
                        .startActionModeForChild(this, actionCallback);
            }
            return mActionMode;
        }
        return null;
    }

    /**
     * Colour entries pass index 0 to 5 to setHighlightColor, matching the gm-class-s0 to
     * gm-class-s5 styles in the page script.
     */
    private void startHighlightActionMode(final HighlightItem item) {
        ActionModeCallback actionCallback = new ActionModeCallback(
                new ActionItem[] {
                        ActionItem.HIGHLIGHT_NOTE,
                        ActionItem.HIGHLIGHT_DELETE,
                        ActionItem.HIGHLIGHT_SHARE,
                        ActionItem.COLOR_YELLOW,
                        ActionItem.COLOR_GREEN,
                        ActionItem.COLOR_BLUE,
                        ActionItem.COLOR_RED,
                        ActionItem.COLOR_PURPLE,
                        ActionItem.UNDERLINE}) {
            @Override
            protected void onActionItemClicked(ActionMode mode,
                                               ActionItem action) {
                switch (action) {
                case HIGHLIGHT_DELETE:
                    mBook.removeFromHighlights(item);
                    closeActionMode();
                    return;
                case HIGHLIGHT_SHARE:
                    closeActionMode();
                    ShareTask.create(getContext(), 4).shareMessage(item.region.content, null, null);
                    return;
                case HIGHLIGHT_NOTE:
                    // The notes action leaves the menu open, unlike the other entries.
                    mBook.openNotes(item, action.command);
                    return;
                case COLOR_YELLOW:
                    changeColor(0);
                    return;
                case COLOR_GREEN:
                    changeColor(1);
                    return;
                case COLOR_BLUE:
                    changeColor(2);
                    return;
                case COLOR_RED:
                    changeColor(3);
                    return;
                case COLOR_PURPLE:
                    changeColor(4);
                    return;
                case UNDERLINE:
                    changeColor(5);
                    return;
                }
            }

            private void changeColor(int color) {
                closeActionMode();
                mBook.setHighlightColor(item, color);
            }
        };
        // getParent() is used without a null check here, unlike startMyActionMode.
        mActionMode = getParent().startActionModeForChild(this,
                actionCallback);        
    }

    private static class DelayedPageEvent {
        private static final int SHOW_PAGE = 0;
    }

    interface SelectionCallback {
        void onSelection(final BookRegion result);
    }

    interface FullContentCallback {
        void onFullContent(String result);
    }

    /**
     * Builds menus from a fixed array of ActionItems; the menu item id is the array index, which
     * onActionItemClicked uses to find the ActionItem again.
     */
    private abstract class ActionModeCallback implements
            ActionMode.Callback {
        private ActionItem[] mItems;
        private ActionMode.Callback mCallback;

        public ActionModeCallback(ActionItem[] items) {
            mItems = items;
        }

        public ActionModeCallback(ActionItem[] items, ActionMode.Callback callback) {
            this(items);
            mCallback = callback;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        /**
         * Forwards the end of the mode to the WebView's own callback when there is one, and clears
         * mActionMode only if it still refers to this mode, so a newer mode is not lost.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (mCallback != null) {
                mCallback.onDestroyActionMode(mode);
            }
            if (mActionMode == mode) {
                mActionMode = null;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Entries whose template data is missing are left out of the menu, which leaves gaps
            // in the ids but keeps each id equal to its array index.
            Template template = NewManager.getInstance().getTemplateModel();
            for (int i = 0; i < mItems.length; i++) {
                ActionItem item = mItems[i];
                Data contextMenu = template.getDataByBaseId(item.dataId);
                if (contextMenu != null) {
                    MenuItem menuItem = menu.add(0, i, 0, contextMenu.getTitle());
                    // Items at index 0 to 5 always show on the bar; later ones go to the overflow
                    // menu.
                    menuItem.setShowAsAction(i <= 5?
                            MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
                    // Tag 5 holds a picture reference whose bitmap, when it can be loaded, becomes
                    // the item icon.
                    String openImage = contextMenu.getTagValue(5);
                    if (openImage != null) {
                        Picture picture = Picture.create(openImage);
                        BitmapLoader bitmapLoader = NewManager.getInstance().findLargePicture(picture.hash);
                        if (bitmapLoader != null) {
                            Bitmap bitmap = bitmapLoader.getBitmap(0, 0, 0, 0);
                            if (bitmap != null) {
                                menuItem.setIcon(new BitmapDrawable(getContext().getResources(), bitmap));
                            }
                        }
                    }
                    // Tag 16 is stored on the ActionItem as its command and later passed to
                    // openNotes or openSearch.
                    String json = contextMenu.getTagValue(16);
                    item.command = json;
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            onActionItemClicked(mode, mItems[item.getItemId()]);
            return true;
        }

        protected abstract void onActionItemClicked(ActionMode mode, final ActionItem action);
    }

    public interface PaginateListener {
        void onPaginated(int pagesCount, Map<String, Integer> anchorResults);
    }
}
