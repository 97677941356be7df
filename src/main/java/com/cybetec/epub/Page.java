/*
 * A page within a PageFile, keyed by article id and by its index in that file. reset clears only
 * its loaded data.
 */
package com.cybetec.epub;

import com.cybetec.model.data.ExternalData;

public class Page {
    int bookNumber;
    ExternalData data;
    PageFile file;
    int fileNumber;
    String articleId;
    String title;

    Page(String articleId, int bookNumber, PageFile file, int fileNumber) {
        this.articleId = articleId;
        this.bookNumber = bookNumber;
        this.file = file;
        this.fileNumber = fileNumber;
    }

    void reset() {
        data = null;
    }
}
