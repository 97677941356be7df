/* Stand-in for the Radaee PDF library's Document (com.radaee.pdf); the native renderer is not in this build. */
package com.radaee.pdf;

import com.radaee.util.PDFFileStream;

/**
 * A PDF document. Without the PDF engine no document can be opened or made: opening fails, a
 * document has no pages, and writing to one does nothing.
 */
public class Document {

    /** A page import from another document, open until destroyed. */
    public static class ImportContext {
        public void Destroy() {
        }
    }

    /** Opening a document failed. */
    private static final int OPEN_FAILED = -1;

    /** Returns 0 when the document opened; here it never does. */
    public int OpenStream(PDFFileStream stream, String password) {
        return OPEN_FAILED;
    }

    /** Returns 0 when the new document file was made; here it never is. */
    public int Create(String path) {
        return OPEN_FAILED;
    }

    public void SetCache(String path) {
    }

    public int GetPageCount() {
        return 0;
    }

    public ImportContext ImportStart(Document source) {
        return new ImportContext();
    }

    public void ImportPage(ImportContext context, int sourcePage, int destinationPage) {
    }

    public void Save() {
    }

    public void Close() {
    }
}
