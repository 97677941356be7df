/*
 * Shows one page of an EpubBook inside a frame, swapping between a live web view and a still
 * bitmap snapshot. The static currentViewEpub is the view that last got focus, and its web view is
 * set active. When another page comes on screen, the current one draws itself into a bitmap and
 * drops its web view, while the new page loads its own inactive web view. When a page leaves the
 * screen it frees its web view, and the current one reloads and reactivates its own. onDraw paints
 * the snapshot while drawBitmap is set, and onDelete frees both resources and clears the static
 * reference if it points here.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cybetec.calc.node.ui.UINodeEpub;
import com.cybetec.epub.EpubBook;
import com.cybetec.epub.EpubWebView;
import com.cybetec.ui.container.interfaces.IFocus;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.IScreenChanged;
import com.cybetec.ui.container.interfaces.IScreenPosition;

public class ViewEpub extends FrameLayout
        implements IFocus, IScreenChanged, ILifeCycle, IScreenPosition {

    /**
     * Shared by all instances; onDelete clears it when its own view is deleted.
     */
    static ViewEpub currentViewEpub;

    UINodeEpub node;
    EpubBook book;
    EpubWebView webView;
    Bitmap bitmap;
    /**
     * True only from a successful snapshot until the next updateWebView.
     */
    boolean drawBitmap;

    public ViewEpub(Context context, UINodeEpub node, EpubBook book) {
        super(context);
        // FrameLayout skips onDraw by default, and onDraw is where the snapshot gets painted.
        setWillNotDraw(false);
        this.node = node;
        this.book = book;
    }

    @Override
    public void onFocusObtained(boolean isTransition, boolean isBottomTransition) {
        // updateWebView keeps an existing web view, so repeated focus does not reload the page.
        updateWebView();
        webView.setActive(true);
        currentViewEpub = this;
    }

    @Override
    public void onScreenChanged(boolean onScreen) {
        if (onScreen) {
            // The current page is snapshot before this page loads its web view, so it keeps
            // showing as a still image without its web view.
            if (currentViewEpub != null && currentViewEpub != this) {
                if (currentViewEpub != this) {
                    currentViewEpub.drawBitmap();
                }
                updateWebView();
                webView.setActive(false);
            }
        } else {
            freeWebView();
            // The current view lost its web view when this page came on screen, so it is reloaded
            // and made active again.
            if (currentViewEpub != null && currentViewEpub != this) {
                currentViewEpub.updateWebView();
                currentViewEpub.webView.setActive(true);
            }
        }
    }

    private void drawBitmap() {
        freeBitmap();
        if (webView != null) {
            try {
                // The size comes from node.rect; an 800 by 1200 rect at 4 bytes per pixel needs
                // 3,840,000 bytes. On OutOfMemoryError, bitmap stays null and drawBitmap false,
                // but the web view is still freed below.
                bitmap = Bitmap.createBitmap(node.rect.width(), node.rect.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // draw renders the children, including the web view, so it must run before
                // freeWebView removes them.
                draw(canvas);
                drawBitmap = true;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            freeWebView();
        }
    }

    private void updateWebView() {
        freeBitmap();
        drawBitmap = false;
        if (webView != null) {
            // The existing web view is kept, although any snapshot has already been released
            // above.
            return;
        }
        removeAllViews();
        webView = book.getViewForPage(node.pageId);
        if (webView != null) {
            // A view can have only one parent, and addView throws IllegalStateException for a view
            // that already has one.
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            addView(webView, params);
        }
    }

    private void freeWebView() {
        removeAllViews();
        webView = null;
    }

    private void freeBitmap() {
        if (bitmap != null) {
            // recycle releases the pixel memory at once instead of waiting for garbage collection.
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public Rect getSizeRect() {
        return node.rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawBitmap && bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, new Paint());
        }
    }

    @Override
    public void onDelete() {
        freeBitmap();
        freeWebView();
        if (currentViewEpub == this) {
            currentViewEpub = null;
        }
    }

    @Override
    public int getScrollXPos() {
        return 0;
    }

    @Override
    public int getScrollYPos() {
        return 0;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
