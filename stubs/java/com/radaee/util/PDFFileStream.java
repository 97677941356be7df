/* Stand-in for the Radaee PDF library's PDFFileStream (com.radaee.util). */
package com.radaee.util;

/**
 * A file that a Document reads from. The stand-in Document reads nothing, so the file is not
 * opened.
 */
public class PDFFileStream {
    public void open(String path) {
    }

    public void close() {
    }
}
