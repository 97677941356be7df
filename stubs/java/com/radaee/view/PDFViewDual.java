/* Stand-in for the Radaee PDF library's PDFViewDual (com.radaee.view); the native renderer is not in this build. */
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.radaee.pdf.Document;

/**
 * Shows a document's pages side by side. Without the PDF engine it draws nothing and lays out no
 * pages; it keeps only its scale.
 */
public class PDFViewDual extends PDFView {
    private PDFViewListener mListener;
    private float mScale = 1;

    public PDFViewDual(Context context) {
    }

    public void vOpen(Document document, int pageGap, int backColor, PDFViewListener listener) {
        mListener = listener;
    }

    public void vSetLayoutPara(boolean[] verticalDual, boolean[] horizontalDual, boolean rightToLeft,
            boolean coverFirst) {
    }

    public void vResize(int width, int height) {
    }

    /** Returns the laid-out page, or null: no page is laid out here. */
    public PDFVPage vGetPage(int pageNo) {
        return null;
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

    public void vDraw(Canvas canvas) {
    }

    public boolean vTouchEvent(MotionEvent event) {
        return false;
    }

    public void vComputeScroll() {
    }

    public void vClose() {
        mListener = null;
    }
}
