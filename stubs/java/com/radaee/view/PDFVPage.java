/* Stand-in for the Radaee PDF library's PDFVPage (com.radaee.view). */
package com.radaee.view;

/**
 * A page as the PDF view lays it out, in pixels at the page's scale.
 */
public interface PDFVPage {
    int GetWidth();

    int GetHeight();

    float GetScale();
}
