/* Stand-in for the Radaee PDF library's PDFView (com.radaee.view). */
package com.radaee.view;

import android.graphics.Canvas;

/**
 * The base of the PDF views; holds the listener the views report to.
 */
public class PDFView {

    /** A position in a document. */
    public static class PDFPos {
    }

    /** Told of what the PDF view draws and of the user's gestures on it. */
    public interface PDFViewListener {
        void OnPDFInvalidate(boolean partly);

        void OnPDFShowPressed(float x, float y);

        boolean OnPDFSingleTapped(float x, float y);

        boolean OnPDFDoubleTapped(float x, float y);

        void OnPDFLongPressed(float x, float y);

        void OnPDFPageDisplayed(Canvas canvas, PDFVPage page);

        void OnPDFPageChanged(int pageNo);

        void OnPDFFound(boolean found);

        void OnPDFSelecting(Canvas canvas, int[] rect1, int[] rect2);

        void OnPDFSelectEnd();
    }
}
