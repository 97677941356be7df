/* Stand-in for the Radaee PDF library's PDFViewDual (com.radaee.view); the native renderer is not in this build. */
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.radaee.pdf.Document;

/**
 * Shows a document's pages side by side. Without the PDF engine it draws nothing; it lays the
 * pages out at its scale (a page's pixels are its points times the scale) and keeps the scale it
 * is given.
 */
public class PDFViewDual extends PDFView {
    private PDFViewListener mListener;
    private Document mDocument;
    private float mScale = 1;

    public PDFViewDual(Context context) {
    }

    public void vOpen(Document document, int pageGap, int backColor, PDFViewListener listener) {
        mDocument = document;
        mListener = listener;
    }

    public void vSetLayoutPara(boolean[] verticalDual, boolean[] horizontalDual, boolean rightToLeft,
            boolean coverFirst) {
    }

    public void vResize(int width, int height) {
    }

    /** Returns the page as laid out at the current scale, or null when the document has no such page. */
    public PDFVPage vGetPage(final int pageNo) {
        if (mDocument == null || pageNo < 0 || pageNo >= mDocument.GetPageCount()) {
            return null;
        }
        final float scale = mScale;
        return new PDFVPage() {
            @Override
            public int GetWidth() {
                return (int) (mDocument.GetPageWidth(pageNo) * scale);
            }

            @Override
            public int GetHeight() {
                return (int) (mDocument.GetPageHeight(pageNo) * scale);
            }

            @Override
            public float GetScale() {
                return scale;
            }
        };
    }

    public float vGetScale() {
        return mScale;
    }

    /** Sets the scale around the given point and asks for a redraw. */
    public void vSetScale(float scale, float x, float y) {
        mScale = scale;
        if (mListener != null) {
            mListener.OnPDFInvalidate(false);
        }
    }

    /**
     * This draws nothing, whereas the library's view renders the visible pages onto the canvas
     * here.
     */
    public void vDraw(Canvas canvas) {
    }

    public boolean vTouchEvent(MotionEvent event) {
        // No touch is ever handled here, so the listener gets no press, tap, long-press or
        // page-change calls, whereas the library's view reports these from the user's gestures.
        return false;
    }

    public void vComputeScroll() {
    }

    public void vClose() {
        mListener = null;
        mDocument = null;
    }
}
