/*
 * A book file with its chapters, their anchors and its paginated pages. The file counts as ready
 * once onReady attaches an EpubWebView, which also requests the full content if none is held yet.
 * reset detaches the view after closing its action mode and clears pagination, keeping the
 * chapters and any cached content.
 */
package com.cybetec.epub;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class PageFile {
    int bookNumber;
    int count;
    int index;
    File file;
    List<Chapter> chapters = new ArrayList<Chapter>();
    List<String> anchors = new ArrayList<String>();
    List<Page> pages = new ArrayList<Page>();
    boolean needPaginate;
    EpubWebView view;
    String content;

    PageFile(int index, File file) {
        this.index = index;
        this.file = file;
    }

    void addChapter(Chapter chapter) {
        chapters.add(chapter);
        // Chapters without an anchor add no entry, so anchors can be shorter than chapters.
        if (chapter.anchor != null) {
            anchors.add(chapter.anchor);
        }
    }

    void reset() {
        if (view != null) {
            view.closeActionMode();
        }
        view = null;
        count = 0;
        bookNumber = 0;
        for (Chapter chapter : chapters) {
            chapter.reset();
        }
        for (Page page : pages) {
            page.reset();
        }
        pages.clear();
    }

    void onReady(EpubWebView view) {
        this.view = view;

        // Content arrives later through the callback, so it may still be null right after onReady
        // returns.
        if (content == null) {
            view.getFullContent(new EpubWebView.FullContentCallback() {
                @Override
                public void onFullContent(String content) {
                    PageFile.this.content = content;
                }
            });
        }
    }

    boolean isReady() {
        return view != null;
    }
}
