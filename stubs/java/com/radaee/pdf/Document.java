/* Stand-in for the Radaee PDF library's Document (com.radaee.pdf); the native renderer is not in this build. */
package com.radaee.pdf;

import com.radaee.util.PDFFileStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A PDF document. Without the PDF engine nothing is rendered: opening reads only the pages' sizes
 * (each page object's /MediaBox, or the one its page tree gives), a made document has no pages,
 * and writing to one does nothing.
 */
public class Document {

    /** A page import from another document, open until destroyed. */
    public static class ImportContext {
        public void Destroy() {
        }
    }

    /** Opening a document failed. */
    private static final int OPEN_FAILED = -1;
    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    /** Width and height in points of each page, in file order. */
    private final List<float[]> mPages = new ArrayList<float[]>();

    /** Returns 0 when the stream's file is a PDF whose pages all have a size. */
    public int OpenStream(PDFFileStream stream, String password) {
        mPages.clear();
        String text;
        try {
            // The password is never used, so an encrypted file is scanned as it is on disk,
            // whereas Radaee's engine needs the password to decrypt it.
            text = new String(Files.readAllBytes(new File(stream.getPath()).toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            // Every failure gives -1 here, including an unreadable path or a file that isn't a
            // PDF. Radaee returns different negative codes for these cases and keeps -1 for a
            // document that needs a password.
            return OPEN_FAILED;
        }
        if (!text.startsWith("%PDF")) {
            return OPEN_FAILED;
        }
        float[] treeSize = null;
        List<float[]> pages = new ArrayList<float[]>();
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            Matcher box = BOX.matcher(object.group(1));
            float[] size = box.find() ? new float[] {Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                    Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))} : null;
            if (PAGE.matcher(object.group(1)).find()) {
                pages.add(size);
            } else if (size != null) {
                treeSize = size;
            }
        }
        for (float[] size : pages) {
            if (size == null && treeSize == null) {
                return OPEN_FAILED;
            }
            mPages.add(size != null ? size : treeSize);
        }
        return mPages.isEmpty() ? OPEN_FAILED : 0;
    }

    /** Returns 0 when the new document file was made; here it never is. */
    public int Create(String path) {
        return OPEN_FAILED;
    }

    public void SetCache(String path) {
    }

    public int GetPageCount() {
        return mPages.size();
    }

    /** The page's width in points. */
    public float GetPageWidth(int pageNo) {
        return mPages.get(pageNo)[0];
    }

    /** The page's height in points. */
    public float GetPageHeight(int pageNo) {
        return mPages.get(pageNo)[1];
    }

    public ImportContext ImportStart(Document source) {
        return new ImportContext();
    }

    public void ImportPage(ImportContext context, int sourcePage, int destinationPage) {
    }

    public void Save() {
    }

    public void Close() {
        mPages.clear();
    }
}
