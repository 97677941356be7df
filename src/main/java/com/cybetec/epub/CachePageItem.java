/*
 * Cache entry that records a page position as a file index plus the page's fraction through that
 * file, so the position still applies after the file's page count changes. init takes the fraction
 * from a live Page. toToken and the string constructor write and read it, and restore maps the
 * fraction back to a page once that file is ready.
 */
package com.cybetec.epub;

import com.cybetec.cart.CacheItem;
import com.cybetec.model.data.Data;
import com.cybetec.util.parser.ParseUtils;

import java.util.List;

class CachePageItem extends CacheItem {
    int fileIndex;
    float fileOffset;
    Page page;
    Data data;

    CachePageItem() {
    }

    CachePageItem(Page page) {
        init(page);
    }

    CachePageItem(String token) {
        if (token != null) {
            String values[] = token.split(separator());

            fileIndex = ParseUtils.parseInteger(values[0], 0);
            fileOffset = ParseUtils.parseFloat(values[1], 0);
        }
    }

    protected String separator() {
        return "~";
    }

    @Override
    public String toToken() {
        return fileIndex + separator() + fileOffset;
    }

    @Override
    public String getId() {
        return page.articleId;
    }

    void init(Page page) {
        fileIndex = page.file.index;
        // Casting before dividing keeps the fraction: page 3 of 10 is stored as 0.3.
        fileOffset = (float) page.fileNumber / page.file.count;
        this.page = page;
    }

    void reset() {
        page = null;
        data = null;
    }

    void restore(List<PageFile> files) {
        PageFile file = files.get(fileIndex);
        // If the file is not ready, page keeps whatever value it already had.
        if (file.isReady()) {
            // Rounding can reach count, e.g. 0.95 of 10 pages gives 9.5, which rounds to 10, so
            // the result is clamped to the last page.
            int fileNumber = Math.round(fileOffset * file.count);
            if (fileNumber >= file.count) {
                fileNumber = file.count - 1;
            }
            page = file.pages.get(fileNumber);
        }
    }
}
