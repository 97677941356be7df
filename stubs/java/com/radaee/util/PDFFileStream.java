/* Stand-in for the Radaee PDF library's PDFFileStream (com.radaee.util). */
package com.radaee.util;

/**
 * A file that a Document reads from. The stand-in keeps the opened file's path for the stand-in
 * Document to read.
 */
public class PDFFileStream {
    private String mPath;

    public void open(String path) {
        mPath = path;
    }

    public void close() {
        mPath = null;
    }

    /** The opened file's path; null when closed. */
    public String getPath() {
        return mPath;
    }
}
