/*
 * Computes the on-screen layout of a page and the pop pages stacked on it, then builds each one.
 * Each calc method works on a makeCopy of a stack item's page, sets its bounds (b.left, b.top,
 * b.width, b.height, gravity) against the screen size read from Environment, hands it to
 * PageBuilder, and wraps it in a PageUITree that is started at once. calcNormalPage docks pop
 * pages against the edges and shrinks the shared free rectangle, so the main page gets what
 * remains. calcDialogPage sizes and positions a dialog relative to the touch area. Results for
 * callers collect in resultData, whose freeRect is the same object as free.
 */
package com.cybetec.calc;

import android.graphics.Rect;
import android.view.Gravity;

import com.cybetec.calc.node.PageUITree;
import com.cybetec.calc.page.PageBuilder;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.page.Page;
import com.cybetec.ui.Environment;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.Utils;
import com.cybetec.util.device.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class CalcPage {
    
    /**
     * Screen size is captured once in the constructor, and every later size and clamp is measured
     * against these values.
     */
    private int width;
    private int height;
    /**
     * Copied before any pop page shrinks free, so side pops with floating == 3 can span this full
     * height, status bar offset included.
     */
    private Rect screen; // screen rect with negative offset
    /**
     * Rebuilt on each calcNormalPage call and holds docked pops first, then floating ones, in the
     * order the free area is consumed.
     */
    private List<StackItem> mOrderedPopPages;
    
    /**
     * Shrinks in place as docked pops claim space, and whatever is left becomes the main page's
     * bounds.
     */
    private Rect free; // free area available for new pop pages
    private Page page; // current page to calculate
    
    public MainPageStackItem mainStackItem;
    public int magPageId;

    // General parameters
    public float textZoom;
    
    public boolean hasWebView;
    public CalcPageResultData resultData;
    
    /**
     * calcNormalPage appends one tree per processed pop page, in processing order, and nothing
     * here clears it.
     */
    public List<PageUITree> pops = new ArrayList<>();
    public PageUITree main;
    
    public Rect pageRect; // dialog rectangle
    /**
     * Holds the pop's width, positive for a type 5 pop and negative for type 6; startDragY
     * likewise holds the height, positive for type 3 and negative for type 4.
     */
    public int startDragX; // set for visible popup pages with floating = 3
    public int startDragY;
    
    /**
     * When set, it replaces the main page's panel URL in calcNormalPage and recalcMainPage.
     */
    private String mHtmlLink;
    private Template model;

    private boolean isRefresh;
    
    public CalcPage(MainPageStackItem mainStackItem) {

        this.mainStackItem = mainStackItem;

        width = Environment.getInstance().width;
        height = Environment.getInstance().height;

        textZoom = Environment.getInstance().getTextZoom(mainStackItem.pageId);
        model = mainStackItem.page.model;
        
        // A type 0 page is its own magazine page. Any other page takes the root page's id only
        // when the root is a magazine page, and otherwise -1.
        if (mainStackItem.page.m.type == 0) {
            magPageId = mainStackItem.pageId;
        } else {
        	MainPageStackItem mainPage = Environment.getInstance().getPageStack().getRootPage();
        	magPageId = (mainPage != null && mainPage.isMagazinePage()) ? mainPage.pageId : -1;
        }
        
        resultData = new CalcPageResultData();
        
        // Status bar space is reserved only when the page asks for a status bar and the device
        // cannot draw over system bars; e.g. with sDimensionScale 2.0 the offset is 40 and
        // free.top becomes -40.
        int statusBarOffset = (mainStackItem.page.m.statusBar != 0 
                && !DeviceUtils.supportOverlaySystemBar()) ? (int)(20 * Utils.sDimensionScale) : 0;
        
        free = new Rect(0, 0, width, height);
        // This is the same Rect object as free, not a copy, so callers see every later reduction
        // of the free area.
        resultData.freeRect = free;
        free.top = -statusBarOffset;
        
        // Taken after the status bar offset is applied, so screen keeps the whole area before any
        // pop reduces free.
        screen = new Rect(free);

    }

    public void setHtmlLink(String htmlLink) {
        mHtmlLink = htmlLink;
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    public void setRefresh(boolean refresh) {
        isRefresh = refresh;
    }

    /**
     * Lays out every pop page of the main stack item, then fits the main page into the space they
     * leave. Example on a 1080x1920 screen with no status offset: a docked type 3 pop of height
     * 150 gets top 0 and moves free.top to 150. A docked type 5 pop of width 300 then gets
     * (0,150)-(300,1920) and moves free.left to 300. That leaves the main page at left 300, top
     * 150, 780x1770.
     */
    public void calcNormalPage() {
        page = mainStackItem.page.makeCopy();
        page.b.top = page.b.left = 0;

        if (mHtmlLink != null) {
            page.panel.setUrl(mHtmlLink);
        }
        
        mOrderedPopPages = new ArrayList<StackItem>();        

        // Docked pops are gathered in type order 3, 4, 5, 6 and floating ones in 5, 6, 3, 4. A
        // true flag selects pops whose floating value is 0, so floating pops are sized against the
        // already reduced free area.
        addPopPagesToList(3, true); // non floating
        addPopPagesToList(4, true);
        addPopPagesToList(5, true);
        addPopPagesToList(6, true);

        addPopPagesToList(5, false); // floating
        addPopPagesToList(6, false);
        addPopPagesToList(3, false);
        addPopPagesToList(4, false);

        for (StackItem item : mOrderedPopPages) {
            
            // Floating pops are always laid out, but docked pops only when visible, so a hidden
            // docked pop takes no space.
            if (item.page.m.floating != 0 || item.visible) {              
            
                Page popup = item.page.makeCopy();
                
                // Sized against the current free area, so each docked pop sees only the space left
                // by those before it.
                calcPopPageSize(popup, free);
                
                // reduce free area
                if (popup.m.type == 5) {
                    if (popup.m.floating == 0) {
                        free.left += popup.b.width;
                    } else if (popup.m.floating == 3 && item.visible) {
                        startDragX = popup.b.width;
                    }
                } else if (popup.m.type == 6) {
                    if (popup.m.floating == 0) {
                        free.right -= popup.b.width;
                    } else if (popup.m.floating == 3 && item.visible) {
                        startDragX = -popup.b.width;
                    }
                }

                buildPage(popup, item);
                
                // reduce free area
                if (popup.m.type == 3) {
                    // floating == 1 pins the pop to the screen edge regardless of the free area
                    // and takes no space from it.
                    if (popup.m.floating == 1) {
                        popup.b.top = 0;
                    } else {
                        popup.b.top = free.top;
                        if (popup.m.floating == 0) {
                            free.top += popup.b.height;
                        } else if (popup.m.floating == 3 && item.visible) {
                            startDragY = popup.b.height;
                        }
                    }
                } else if (popup.m.type == 4) {
                    if (popup.m.floating == 1) {
                        popup.b.top = height - popup.b.height;
                    } else {
                        // Bottom pops stack upward from free.bottom; e.g. free.bottom 1920 and
                        // height 200 give top 1720, and a docked one then moves free.bottom to
                        // 1720.
                        popup.b.top = free.bottom - popup.b.height;
                        if (popup.m.floating == 0) {
                            free.bottom -= popup.b.height;
                        } else if (popup.m.floating == 3 && item.visible) {
                            startDragY = -popup.b.height;
                        }
                    }
                }

                // Each pop's tree is started at once, before later pops and the main page are laid
                // out.
                PageUITree ui = new PageUITree(this, popup, item);
                ui.startProcess();
                pops.add(ui);
            }
        }

        // Main page
        
        page.b.left = free.left;
        page.b.top = free.top;

        page.b.width = free.width();
        page.b.height = free.height();
        buildPage(page, mainStackItem);

        // Runs after buildPage, so SiblingPages.create receives the built main page.
        initSiblingPages();
        
        main = new PageUITree(this, page, mainStackItem);
        main.startProcess();
    }
    
    /**
     * Stores the main page's sibling pages in resultData; calcNormalPage calls it, and so does
     * recalcMainPage when initSiblings is true.
     */
    private void initSiblingPages() {
        resultData.siblingPages = SiblingPages.create(
                model, mainStackItem, page,
                15, 1);
    }

    /**
     * Appends the pop stack of the given type to mOrderedPopPages, keeping stack order. A true
     * flag takes only pops with floating 0, and false only those with a nonzero value. A null
     * stack adds nothing.
     */
    private void addPopPagesToList(int type, boolean floating) {
        List<StackItem> pageList = mainStackItem.getPopStack(type, false);
        if (pageList != null) {
            for (StackItem item : pageList) {
                if ( (floating && item.page.m.floating == 0) || (!floating && item.page.m.floating != 0) ) {
                    mOrderedPopPages.add(item);
                }
            }
        }
    }

    /**
     * Sizes and positions the main stack item as a dialog. When widthType is 1 the width is a
     * fraction of the screen width (0.5 of 1080 gives 540). A combo box takes the touch area
     * width, and any other page keeps its own width. Each dimension is then capped at the screen
     * size.
     */
    public void calcDialogPage() {
        
        page = mainStackItem.page.makeCopy();
        // Default anchoring, which calcDialogPosition overrides for positions that need a
        // different gravity.
        page.b.gravity = Gravity.TOP | Gravity.LEFT;

        if (page.m.widthType == 1) {
            page.b.width = (int) (page.m.widthPercents * width);
        } else if (page.b.isComboBox) {
            page.b.width = mainStackItem.touchArea.width();
        }
        page.b.width = Math.min(page.b.width, width);

        if (page.m.heightType == 1) {
            page.b.height = (int) (page.m.heightPercents * height);
        } else if (page.m.heightType == 2) {
            if (page.m.position == 8) {
                page.b.height = height - mainStackItem.touchArea.bottom;
            } else if (page.m.position == 7) {
                page.b.height = mainStackItem.touchArea.top;                
            } else {
	            page.b.height = height;                
            }
        }
        page.b.height = Math.min(page.b.height, height);
        
        // Must follow the size calculation, since centering and clamping read the final width and
        // height.
        calcDialogPosition(page);
        
        buildPage(page, mainStackItem);

        main = new PageUITree(this, page, mainStackItem);
        main.startProcess();
    }

    /**
     * Places the dialog by position code, relative to mainStackItem.touchArea. Codes 0 and 2 to 6
     * return early and skip the final clamping, while the others are clamped to the screen. Codes
     * 7, 8, 10 and 11 also store pageRect with only its vertical span (7, 8) or horizontal span
     * (10, 11) filled in.
     */
    public void calcDialogPosition(Page dialog) {

        Rect r = mainStackItem.touchArea;

        switch(dialog.m.position) {
            case 0:
                // Centering is left to gravity, so left and top are not touched.
                dialog.b.gravity = Gravity.CENTER;
                return;
            case 1:
                // Centers the dialog on the touch area; e.g. a touch area with left 100 and width
                // 200 and a dialog 400 wide give left 100 + 100 - 200 = 0.
                dialog.b.left = r.left + r.width()/2 - dialog.b.width/2;
                dialog.b.top = r.top + r.height()/2 - dialog.b.height/2;
                break;
            case 2:
                dialog.b.left = 0;
                dialog.b.top = free.top;
                return;
            case 3:
                dialog.b.left = 0;
                dialog.b.top = free.top;
                dialog.b.gravity = Gravity.TOP | Gravity.RIGHT;
                return;
            case 4:
                dialog.b.top = dialog.b.left = 0;
                dialog.b.gravity = 
                        Gravity.BOTTOM | Gravity.LEFT;
                return;
            case 5:
                dialog.b.top = dialog.b.left = 0;
                dialog.b.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                return;
            case 6: 
                return;
            case 7:
                dialog.b.left = r.left + r.width()/2 - dialog.b.width/2;
                // Places the dialog above the touch area but never above the screen top; e.g.
                // touch top 500 and height 300 give top 200 and a pageRect spanning 200 to 500.
                int top = Math.max(r.top - dialog.b.height, 0);
                pageRect = new Rect(0, top, 0, top+dialog.b.height);
                break;
            case 8:
                dialog.b.left = r.left + r.width()/2 - dialog.b.width/2;
                // Places the dialog below the touch area, pulled up so its bottom stays on screen;
                // e.g. touch bottom 1800, height 300 and screen 1920 give top 1620.
                top = Math.min(r.bottom, height - dialog.b.height);
                pageRect = new Rect(0, top, 0, top + dialog.b.height);
                break;
            case 9:
                dialog.b.left = r.left;
                dialog.b.top = r.top;
                // Position 9 covers the touch area exactly and overrides the size computed
                // earlier.
                dialog.b.width = r.width();
                dialog.b.height = r.height();
                break;
            case 10:
                // The dialog ends at the touch area's left edge, and pageRect spans x to x + width
                // horizontally.
                int x = r.left - dialog.b.width;
                pageRect = new Rect(x, 0, x+dialog.b.width, 0);
                dialog.b.top = r.top + r.height()/2 - dialog.b.height/2;
                break; 
            case 11:
                x = r.right;
                pageRect = new Rect(x, 0, x+dialog.b.width, 0);
                dialog.b.top = r.top + r.height()/2 - dialog.b.height/2;
                break;
        }
        // Clamps left into 0..width - b.width; e.g. left 900 with width 300 on a 1080 screen
        // becomes 780.
        dialog.b.left = Math.max(0, dialog.b.left);
        dialog.b.left = Math.min(width - dialog.b.width, dialog.b.left);

        dialog.b.top = Math.max(0, dialog.b.top);
        dialog.b.top = Math.min(height - dialog.b.height, dialog.b.top);
    }

    /**
     * Lays out a single pop page against the free area the caller passes in, then replaces page
     * and main. The field free and the list pops stay untouched.
     */
    public void calcPopPage(StackItem item, Rect free) {
        page = item.page.makeCopy();
        calcPopPageSize(page, free);
        buildPage(page, item);
        main = new PageUITree(this, page, item);
        main.startProcess();
    }

    /**
     * Computes a pop page's rectangle and writes it back into page.b. Percent sizes are applied
     * first, and then the docking side decides which dimension is kept and which is stretched
     * across the free area. Type 3 hugs the top, 5 the left and 6 the right, while default covers
     * type 4 and any other type at the bottom. floating == 1 ignores free and uses the whole
     * screen, and floating == 3 on side pops spans screen.top to screen.bottom.
     */
    private void calcPopPageSize(Page page, Rect free) {

        Rect r = null;

        if (page.m.widthType == 1) {
            page.b.width = (int) (page.m.widthPercents * width); 
        }

        if (page.m.heightType == 1) {
            page.b.height = (int) (page.m.heightPercents * height);
        }
        
        switch(page.m.type) {
            
            case 3:

                if (page.m.floating == 1) {
                    r = new Rect(0, 0, width, page.b.height);
                } else {
                    r = new Rect(free.left, free.top, free.right, free.top + page.b.height);
                }
                break;

            default:

                if (page.m.floating == 1) {
                    r = new Rect(0, height - page.b.height, width, height);
                } else {
                    r = new Rect(free.left, free.bottom - page.b.height, free.right, free.bottom);
                }
                break;

            case 5: 

                if (page.m.floating == 1) {
                    r = new Rect(0, 0, page.b.width, height);
                } else if (page.m.floating == 3){
                    r = new Rect(free.left, screen.top, free.left + page.b.width, screen.bottom);
                } else {
                    r = new Rect(free.left, free.top, free.left + page.b.width, free.bottom);
                }

                break;

            case 6:

                if (page.m.floating == 1) {
                    r = new Rect(width - page.b.width, 0, width, height);
                } else if (page.m.floating == 3) {
                    r = new Rect(free.right - page.b.width, screen.top, free.right, screen.bottom);
                } else {
                    r = new Rect(free.right - page.b.width, free.top, free.right, free.bottom);
                }
                break;
        }
        
        // Every switch branch assigns r, so it is never null here.
        page.b.width = r.width();
        page.b.height = r.height();

        page.b.left = r.left;
        page.b.top = r.top;
    }

    /**
     * Rebuilds a pop page with bounds copied from an earlier layout instead of recomputing them,
     * then replaces page and main.
     */
    public void recalcPopPage(StackItem item, Page definition) {
        page = item.page.makeCopy();
        page.b.left = definition.b.left;
        page.b.top = definition.b.top;
        page.b.width = definition.b.width;
        page.b.height = definition.b.height;

        buildPage(page, item);

        main = new PageUITree(this, page, item);
        main.startProcess();
    }

    /**
     * Rebuilds the main page with an earlier layout's bounds and gravity. For heightType 2 the
     * height is recomputed from the touch area: position 8 takes the space below it, 7 the space
     * above it, and other positions the full height. Sibling pages are refreshed only when
     * initSiblings is true.
     */
    public void recalcMainPage(Page definition, boolean initSiblings) {
        this.page = mainStackItem.page.makeCopy();

        if (mHtmlLink != null) {
            page.panel.setUrl(mHtmlLink);
        }
        
        page.b.left = definition.b.left;
        page.b.top = definition.b.top;
        page.b.width = definition.b.width;
        page.b.height = definition.b.height;
        page.b.gravity = definition.b.gravity;
        
        if (this.page.m.heightType == 2) {
            if (this.page.m.position == 8) {
                this.page.b.height = height - mainStackItem.touchArea.bottom;
            } else if (this.page.m.position == 7) {
                this.page.b.height = mainStackItem.touchArea.top;                
            } else {
	            this.page.b.height = height;                
            }
        }

        buildPage(this.page, mainStackItem);

        if (initSiblings) {
            initSiblingPages();
        }
        
        main = new PageUITree(this, this.page, mainStackItem);
        main.startProcess();

    }
    
    /**
     * The PageBuilder instance is not kept, so any effect of building comes from its constructor,
     * which receives this CalcPage, the page and the stack item.
     */
    private void buildPage(Page page, StackItem stackItem) {
        new PageBuilder(this, page, stackItem);
    }

}
