/*
 * Loads an unpacked EPUB folder, paginates its spine files in hidden web views, and exposes every
 * page, chapter, bookmark, highlight and search hit as external data articles in the Template
 * model under the book article. load() parses container.xml, the OPF package and the optional NCX
 * table of contents on a background thread, then reads files one at a time outward from the saved
 * current file. After each file is paginated, the page list, book numbers and all article
 * collections are rebuilt. Bookmarks, highlights, the current page and the text zoom index are
 * kept in a per-book SharedPreferences file. Search results only become articles after every hit
 * has been resolved to a page through updateSearchItemPage.
 */
package com.cybetec.epub;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.cybetec.Constants;
import com.cybetec.NewManager;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Template;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.thread.BackgroundThread;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EpubBook {

    /**
     * Cap on how many search hits become model articles, both in checkSearchItems and when
     * fillReadFile rebuilds collections; hits beyond it stay in mSearchItems and are still passed
     * to the views.
     */
    private static final int MAX_SEARCH_ARTICLES = 100;

    /**
     * Collection names are lower-cased once here, so every addCollection and removeCollection call
     * uses the same spelling.
     */
    public static final String COLLECTION_PAGE = "ePubPage".toLowerCase();

    private static final String COLLECTION_CHAPTER = "ePubContent".toLowerCase();
    private static final String COLLECTION_BOOKMARK = "ePubBookmark".toLowerCase();
    private static final String COLLECTION_HIGHLIGHT = "ePubHighlights".toLowerCase();
    private static final String COLLECTION_SEARCH = "ePubSearch".toLowerCase();

    /**
     * Spine files in reading order; a PageFile's index is its position here, and other code
     * indexes this list by that index.
     */
    private List<PageFile> mFilesList = new ArrayList<>();
    /**
     * Pages of all ready files in book order, rebuilt by fillReadFile, so the page with book
     * number n sits at n-1.
     */
    private List<Page> mPagesList = new ArrayList<>();
    /**
     * Lookup from a page's article id to its Page; entries are only added during loading and are
     * cleared by reset.
     */
    private Map<String,Page> mPagesMap = new HashMap<>();
    /**
     * Hits of the last search; each item's id equals its position here, which updateSearchItemPage
     * relies on.
     */
    private List<SearchItem> mSearchItems = new ArrayList<>();

    private File mPath;
    private ViewGroup mContainer;
    private Template mModel;
    private String mContentType;
    private String mBookArticleId;
    /**
     * Set after the first successful parse and never cleared, so later loads, even after reset,
     * skip parsing and only reread files.
     */
    private boolean mIsParsed;

    private SharedPreferences mPrefs;
    private static final String PREF_CURRENT_PAGE = "current";
    private static final String PREF_TEXT_ZOOM_NUMBER = "text_zoom_number";

    private CachePageItems<CachePageItem> mBookmarks;
    private CachePageItems<HighlightItem> mHighlights;
    private CachePageItem mCurrentPage;
    private HighlightItem mCurrentHighlightItem;
    private CompleteListener mSearchCompleteListener;
    private int mTemplatePageId;
    private int mTextZoomNumber;
    /**
     * Size of the reading area; each hidden pagination view is laid out at exactly this size.
     */
    private Rect mWebRect;

    public EpubBook(File path, ViewGroup container, Template model, String bookArticleId) {
        mPath = path;
        mContainer = container;
        mModel = model;
        // Tag 26 of the book article is copied onto every article this class creates, both by
        // addBookArticle and by the case 26 branches.
        mContentType = mModel.getData(bookArticleId).getTagValue(26);
        mBookArticleId = bookArticleId;
        // The preferences file is named after the book folder, so each book keeps its own
        // bookmarks, highlights, position and zoom.
        mPrefs = container.getContext().getSharedPreferences(getPrefsName(getName()), Context
                .MODE_PRIVATE);

        // Bookmarks are serialized as one string under the "bookmarks" key; CachePageItems uses
        // its default separator.
        mBookmarks = new CachePageItems<CachePageItem>() {
            @Override
            protected CachePageItem newItem(String data) {
                return new CachePageItem(data);
            }

            @Override
            protected void saveInPrefs(String data) {
                mPrefs.edit().putString("bookmarks", data).apply();
            }

            @Override
            protected String restoreFromPrefs() {
                return mPrefs.getString("bookmarks", null);
            }
        };

        // Highlights use their own separator string, stored under the "highlights" key.
        mHighlights = new CachePageItems<HighlightItem>() {
            @Override
            protected HighlightItem newItem(String data) {
                return new HighlightItem(data);
            }

            @Override
            protected void saveInPrefs(String data) {
                mPrefs.edit().putString("highlights", data).apply();
            }

            @Override
            protected String restoreFromPrefs() {
                return mPrefs.getString("highlights", null);
            }

            @Override
            protected String separator() {
                return "§%§";
            }
        };

        // Rebuilt from the saved token, or from null on first open; its fileIndex decides which
        // file readFiles paginates first.
        mCurrentPage = new CachePageItem(mPrefs.getString(PREF_CURRENT_PAGE, null));
        // Index into Constants.ZOOM_ARRAY; index 2 is used when nothing is saved.
        mTextZoomNumber = mPrefs.getInt(PREF_TEXT_ZOOM_NUMBER, 2);
    }

    public static String getPrefsName(String fileName) {
        return "epub_" + fileName;
    }

    public int getTemplatePageId() {
        return mTemplatePageId;
    }

    public void setTemplatePageId(int templatePageId) {
        mTemplatePageId = templatePageId;
    }

    public String getName() {
        return mPath.getName();
    }

    public int getCurrentBookNumber() {
        return mCurrentPage.page.bookNumber;
    }

    /**
     * Book numbers are 1-based, so book number 1 reads element 0; a number outside
     * 1..getPageCount() throws from List.get.
     */
    public String getPageId(int bookNumber) {
        return mPagesList.get(bookNumber-1).articleId;
    }

    public int getPageCount() {
        return mPagesList.size();
    }

    public String getPageChapter(int bookNumber) {
        // Reads tag 3 of the page's article, the value the page's ExternalData returns as its
        // title.
        String articleId = getPageId(bookNumber);
        return articleId != null ? mModel.getData(articleId).getTagValue(3) : null;
    }

    /**
     * Cancelling the loader first makes any pending pagination callback ignore its result and stop
     * the read chain. mFilesList itself is kept, so a later load can reuse the parsed spine.
     */
    public void reset() {
        if (mLoader != null) {
            mLoader.cancel();
            mLoader = null;
        }
        for (PageFile file : mFilesList) {
            file.reset();
        }
        for (SearchItem item : mSearchItems) {
            item.reset();
        }
        mPagesList.clear();
        mPagesMap.clear();
        mBookmarks.reset();
        mHighlights.reset();
        mCurrentPage.reset();

        mModel.removeCollection(COLLECTION_PAGE);

        mModel.removeCollection(COLLECTION_CHAPTER);
        mModel.removeCollection(COLLECTION_BOOKMARK);
        mModel.removeCollection(COLLECTION_HIGHLIGHT);
        mModel.removeCollection(COLLECTION_SEARCH);
    }

    public void destroy() {
        reset();
    }

    public interface LoadListener {
        void onFirstPageLoaded();
        void onUpdated();
        void onError(String errorMessage);
    }

    private Loader mLoader;

    /**
     * The rect must be set before the loader starts, because readFile sizes each hidden view from
     * it.
     */
    public void load(Rect webRect, int timeout, LoadListener listener) {
        mWebRect = webRect;
        mLoader = new Loader(listener, timeout);
        mLoader.start();
    }

    private interface ReadListener {
        void onFileRead(int i);
    }

    /**
     * One loading run: optional parse, then sequential pagination of every file; once canceled,
     * its callbacks no longer touch the book or the listener.
     */
    private class Loader {
        boolean canceled;
        LoadListener listener;
        int timeout;
        long startTime;
        /**
         * Message of any exception thrown while parsing; a non-null value stops loading and is
         * passed to onError.
         */
        String parseError;

        private Loader(LoadListener listener, int timeout) {
            this.listener = listener;
            this.timeout = timeout;
        }

        void cancel() {
            canceled = true;
        }

        void start() {
            LogSystem.d("book: start load");
            startTime = System.currentTimeMillis();
            if (mIsParsed) {
                readFiles();
            } else {
                // Parsing reads and walks XML files, so it runs off the calling thread; the
                // completion callback checks canceled because reset may have run meanwhile.
                new BackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        LogSystem.d("book: parse start");
                        parse();
                    }
                }, new CompleteListener() {
                    @Override
                    public void complete() {
                        if (!canceled) {
                            LogSystem.d("book: parse finished");
                            if (parseError == null) {
                                mIsParsed = true;
                                readFiles();
                            } else {
                                listener.onError(parseError);
                            }
                        }
                    }
                }).start(true);
            }
        }

        /**
         * Follows the EPUB chain: the first rootfile in META-INF/container.xml gives the OPF path,
         * whose spine gives the reading order. Each href is resolved against the OPF folder. Any
         * exception ends parsing with its message in parseError.
         */
        void parse() {
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();
                File contentFile = new File(mPath, "META-INF/container.xml");
                Document document = builder.parse(new FileInputStream(contentFile));
                NodeList rootFiles = document.getElementsByTagName("rootfile");
                Element rootFile = (Element)rootFiles.item(0);
                String opfPath = rootFile.getAttribute("full-path");
                File opfFile = new File(mPath, opfPath);
                document = builder.parse(new FileInputStream(opfFile));

                // Spine entries marked linear="no" and the entry with idref "cover" are skipped;
                // the rest get consecutive file indexes that match their list position.
                NodeList spine = document.getElementsByTagName("itemref"); // spine
                int fileIndex = 0;
                Map<String, PageFile> filesMap = new HashMap<>();
                for (int i = 0; i < spine.getLength(); i++) {
                    Element itemref = (Element) spine.item(i);
                    if (!"no".equalsIgnoreCase(itemref.getAttribute("linear"))) {
                        String idRef = itemref.getAttribute("idref");
                        if (!idRef.equals("cover")) {
                            Element element = document.getElementById(idRef);
                            if (element != null) {
                                File file = new File(opfFile.getParent(), element.getAttribute("href"));
                                PageFile pageFile = new PageFile(fileIndex, file);
                                pageFile.needPaginate = true;
                                mFilesList.add(pageFile);
                                // Keyed by the resolved path, so TOC content links resolved the
                                // same way can find their file.
                                filesMap.put(file.getPath(), pageFile);
                                fileIndex++;
                            }
                        }
                    }
                }
                // The manifest item with id "ncx" gives the table of contents; without it, each
                // file gets one chapter titled by its 1-based position, e.g. "1", "2", "3".
                Element toc = document.getElementById("ncx");
                if (toc != null) {
                    File tocFile = new File(opfFile.getParent(), toc.getAttribute("href"));
                    document = builder.parse(new FileInputStream(tocFile));
                    Element navMap = (Element)document.getElementsByTagName("navMap").item(0);
                    // The empty Chapter is only a root holder for top-level navPoints; it is never
                    // attached to a file unless navMap has its own content element.
                    parseChapters(navMap, new Chapter(), tocFile.getParent(), 0, filesMap);
                } else {
                    for (int i = 0; i < mFilesList.size(); i++) {
                        PageFile pageFile = mFilesList.get(i);
                        Chapter chapter = new Chapter();
                        chapter.title = String.valueOf(i+1);
                        pageFile.addChapter(chapter);
                    }
                }
            } catch (Exception e) {
                parseError = e.getMessage();
                e.printStackTrace();
            }
        }

        /**
         * Walks NCX elements depth-first in pre-order: navLabel sets the current chapter's title,
         * content links it to a file and anchor, navPoint creates a child chapter. The running
         * counter is returned so numbering continues across levels, e.g. navPoints A(B, C), D are
         * numbered A=1, B=2, C=3, D=4.
         */
        int parseChapters(Element root, Chapter parent, String parentPath, int number, Map<String, PageFile> filesMap) {
            NodeList list = root.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                if (node instanceof Element) {
                    Element element = (Element)node;
                    if ("navLabel".equalsIgnoreCase(element.getTagName())) {
                        NodeList text = element.getElementsByTagName("text");
                        parent.title = text.item(0).getTextContent();
                    } else if ("content".equalsIgnoreCase(element.getTagName())) {
                        String fileName = new File(parentPath, element.getAttribute("src")).getPath();
                        // A "#" splits the link into file and anchor; pos > 0 means a link that is
                        // only an anchor is kept whole as the file name.
                        int pos = fileName.lastIndexOf('#');
                        if (pos > 0) {
                            parent.anchor = fileName.substring(pos + 1);
                            fileName = fileName.substring(0, pos);
                        }
                        // Links to files that are not in the spine, such as skipped or cover
                        // files, leave the chapter unattached.
                        PageFile pageFile = filesMap.get(fileName);
                        if (pageFile != null) {
                            pageFile.addChapter(parent);
                        }
                    } else if ("navPoint".equalsIgnoreCase(element.getTagName())) {
                        Chapter chapter = new Chapter();
                        chapter.number = ++number;
                        parent.addChild(chapter);
                        number = parseChapters(element, chapter, parentPath, number, filesMap);
                    }
                }
            }
            return number;
        }

        /**
         * Builds a read order that starts at the saved file and alternates outward to the right
         * then left, e.g. count 5 and current file 2 give order 2, 3, 1, 4, 0.
         */
        void readFiles() {
            final int count = mFilesList.size();
            if (count == 0) {
                listener.onError("pages count 0");
                return;
            }
            final int[] order = new int[count];
            order[0] = mCurrentPage.fileIndex;
            int index = 1;
            for (int step = 1; ; step++) {
                int right = order[0] + step;
                int left = order[0] - step;
                if (right >= count && left < 0) {
                    break;
                }
                if (right < count) {
                    order[index++] = right;
                }
                if (left >= 0) {
                    order[index++] = left;
                }
            }

            // The first page is reported once the current file and its neighbours are read: 2
            // files when the current one is at either end, otherwise 3, never more than count.
            final int firstFilesCount = Math.min((order[0] == 0 || order[0] == count-1) ? 2 : 3, count);

            // updateTime is 0 until onFirstPageLoaded has fired, then holds when the last listener
            // call happened.
            readFile(order, 0, new ReadListener() {
                long updateTime;

                @Override
                public void onFileRead(final int i) {
                    int fileIndex = order[i];
                    fillReadFile(fileIndex);
                    // After the first read, which is the current file, the saved position can be
                    // matched to a real page.
                    if (i == 0) {
                        mCurrentPage.restore(mFilesList);
                    }
                    long currentTime = System.currentTimeMillis();
                    boolean isLast = i == count - 1;
                    // Until the timeout passes, nothing is reported except from the last file.
                    // Once it has passed, the first page is reported and later files report
                    // updates at most every 2 seconds. With timeout 3000, reads at 1000, 3500,
                    // 4000 and 4500 ms with 3 first files give: nothing, onFirstPageLoaded,
                    // nothing, and onUpdated posted 1000 ms later.
                    if (i >= firstFilesCount-1) {
                        long timeout = startTime + Loader.this.timeout - currentTime;
                        if (timeout <= 0) {
                            if (updateTime == 0) {
                                updateTime = System.currentTimeMillis();
                                listener.onFirstPageLoaded();
                            } else {
                                timeout = updateTime + 2000 - System.currentTimeMillis();
                                if (timeout <= 0) {
                                    updateTime = System.currentTimeMillis();
                                    listener.onUpdated();
                                } else if (isLast) {
                                    mContainer.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onUpdated();
                                        }
                                    }, timeout);
                                }
                            }
                        } else if (isLast) {
                            // The whole book was read before the timeout, so onFirstPageLoaded is
                            // delayed until the timeout ends instead of firing early.
                            mContainer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFirstPageLoaded();
                                }
                            }, timeout);
                        }
                    }
                }
            });
        }

        /**
         * Paginates one file in a view that is attached but invisible, so it lays out at the
         * reading size without showing. The next file is read only from this file's pagination
         * callback, so files are processed strictly one after another.
         */
        void readFile(final int[] order, final int orderIndex, final ReadListener listener) {
            int fileIndex = order[orderIndex];
            final PageFile file = mFilesList.get(fileIndex);

            final EpubWebView view = new EpubWebView(mContainer.getContext(), EpubBook.this);
            view.setVisibility(View.INVISIBLE);
            view.setLayoutParams(new ViewGroup.LayoutParams(mWebRect.width(), mWebRect.height()));
            mContainer.addView(view);

            final EpubWebView.PaginateListener l = new EpubWebView.PaginateListener() {
                @Override
                public void onPaginated(int count, Map<String, Integer> anchorsMap) {
                    // The view is detached again and handed to the PageFile, which later shows its
                    // pages through getViewForPage.
                    mContainer.removeView(view);
                    view.setVisibility(View.VISIBLE);
                    if (!canceled) {
                        file.count = count;
                        // Anchor positions reported by the view become each chapter's page offset
                        // inside the file; chapters without a known anchor keep their offset.
                        for (Chapter chapter : file.chapters) {
                            if (chapter.anchor != null && anchorsMap.containsKey(chapter.anchor)) {
                                chapter.filePosition = anchorsMap.get(chapter.anchor);
                            }
                        }
                        file.onReady(view);
                        listener.onFileRead(orderIndex);
                        if (orderIndex < order.length - 1) {
                            readFile(order, orderIndex + 1, listener);
                        }
                    }
                }
            };

            // The tablet and phone offsets are added to the zoom array value, e.g. index 2 on a
            // tablet loads at ZOOM_ARRAY[2] + 0.5.
            float pad =  DeviceUtils.sIsTabletDevice ? 0.5f : 0.25f;
            final float textZoom = Constants.ZOOM_ARRAY[mTextZoomNumber] + pad;
            // The 50 ms delay lets the newly added view be laid out before loading starts.
            mContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.load(file.file, textZoom, file.needPaginate, file.anchors, l);
                }
            }, 50);
        }

        /**
         * Rebuilds book numbering over all ready files in spine order, with fileFirst as the
         * running 1-based book number. Only the just-read file gets new Page objects; pages of
         * other ready files are renumbered. Files not yet ready take no numbers, so numbers shift
         * as earlier files finish.
         */
        private void fillReadFile(int fileIndex) {

            mModel.removeCollection(COLLECTION_CHAPTER);
            mModel.removeCollection(COLLECTION_PAGE);
            mPagesList.clear();

            int fileFirst = 1;
            for (PageFile file : mFilesList) {
                if (!file.isReady()) continue;
                file.bookNumber = fileFirst;
                for (final Chapter chapter : file.chapters) {
                    // A chapter's book number is the file's first book number plus its page offset
                    // in the file, e.g. first book number 10 and offset 3 give 13.
                    chapter.bookNumber = fileFirst + chapter.filePosition;
                    // Chapter articles are created once and re-added on every rebuild, because the
                    // chapter collection was removed above.
                    if (chapter.data == null) {
                        String articleId = ExternalManagers.getNextArticleId();
                        // Tag values are read when asked for, so book numbers and page counts stay
                        // current after later rebuilds.
                        chapter.data = new ExternalData(articleId) {
                            @Override
                            public String getExternalTagData(int tagId) {
                                switch (tagId) {
                                    case 1:
                                        return String.valueOf(chapter.bookNumber);
                                    case 2:
                                        return String.valueOf(getPageCount());
                                    case 3:
                                        return chapter.title;
                                    case 4:
                                        return String.valueOf(chapter.number);
                                    case 26:
                                        return String.valueOf(mContentType);
                                }
                                return null;
                            }
                        };
                        chapter.data.addCollection(COLLECTION_CHAPTER);
                    }
                    addBookArticle(chapter.data);
                }

                int pageNumber = fileFirst;
                if (file.index == fileIndex) {
                    int chaptersSize = file.chapters.size();
                    Chapter c1 = chaptersSize > 0 ? file.chapters.get(0) : null;
                    Chapter c2 = chaptersSize > 1 ? file.chapters.get(1) : null;
                    int ch = 0;
                    for (int i = 0; i < file.count; i++) {
                        final String articleId = ExternalManagers.getNextArticleId();
                        final Page page = new Page(articleId, fileFirst, file, i);
                        file.pages.add(page);
                        mPagesMap.put(articleId, page);
                        mPagesList.add(page);
                        if (c1 != null) {
                            // Moves to the next chapter while its book number is at most this
                            // page's; with chapters at 10 and 13, pages 10 to 12 keep the first
                            // title and page 13 takes the second.
                            while (c2 != null && page.bookNumber >= c2.bookNumber) {
                                c1 = c2;
                                ch++;
                                c2 = chaptersSize > ch + 1 ? file.chapters.get(ch + 1) : null;
                            }
                            page.title = c1.title;
                        } else {
                            page.title = null; // file has no chapters
                        }
                        page.data = new ExternalData(page.articleId) {
                            @Override
                            public String getExternalTagData(int tagId) {
                                switch (tagId) {
                                    case 1:
                                        return String.valueOf(page.bookNumber);
                                    case 2:
                                        return String.valueOf(getPageCount());
                                    case 3:
                                        return page.title;
                                    case 26:
                                        return String.valueOf(mContentType);
                                }
                                return null;
                            }
                        };
                        page.data.addCollection(COLLECTION_PAGE);
                        addBookArticle(page.data);
                        fileFirst++;
                    }
                } else {
                    // Pages already built keep their articles and titles, and only get new
                    // consecutive book numbers.
                    for (Page page : file.pages) {
                        mPagesList.add(page);
                        addBookArticle(page.data);
                        page.bookNumber = pageNumber++;
                        fileFirst++;
                    }
                }
            }
            // Bookmarks are restored against the current files; only items that have a page become
            // articles, reusing existing data where possible.
            mModel.removeCollection(COLLECTION_BOOKMARK);
            mBookmarks.restore(mFilesList);

            for (CachePageItem item : mBookmarks.getItems()) {
                if (item.page != null) {
                    if (item.data != null) {
                        addBookArticle(item.data);
                    } else {
                        item.data = addBookmarkArticle(item);
                    }
                }
            }

            mModel.removeCollection(COLLECTION_HIGHLIGHT);
            mHighlights.restore(mFilesList);

            for (HighlightItem highlight : mHighlights.getItems()) {
                if (highlight.page != null) {
                    if (highlight.data != null) {
                        addBookArticle(highlight.data);
                    } else {
                        highlight.data = addHighlightArticle(highlight);
                    }
                }
            }
            // Only the first 100 search hits that have a page become articles.
            int added = MAX_SEARCH_ARTICLES;
            for (SearchItem item : mSearchItems) {
                item.restore(mFilesList);
                if (item.page != null && added > 0) {
                    if (item.data != null) {
                        addBookArticle(item.data);
                    } else {
                        item.data = addSearchArticle(item);
                    }
                    added--;
                }
            }
            // Sends the just-read file's highlights and search hits to its view.
            refreshSelections(fileIndex, false);
        }
    }

    /**
     * All pages of a file share one view, so the view is first moved to the page's position within
     * the file.
     */
    public EpubWebView getViewForPage(String articleId) {
        Page page = mPagesMap.get(articleId);
        if (page != null) {
            page.file.view.showPage(page.fileNumber);
            return page.file.view;
        }
        return null;
    }

    public void onBookPageOpened(String articleId) {
        Page page = mPagesMap.get(articleId);
        if (page != null) {
            mCurrentPage = new CachePageItem(page);
            // The position is written with commit, so it is on disk before this returns, and the
            // constructor can restore it on the next open.
            mPrefs.edit().putString(PREF_CURRENT_PAGE, mCurrentPage.toToken()).commit();
        }
    }

    public int getPageNumber(String articleId) {
        Page page = mPagesMap.get(articleId);
        return page != null ? page.bookNumber : 0;
    }

    /**
     * Every created article is made a child of the book article and gets its content type before
     * entering the model.
     */
    private void addBookArticle(Data data) {
        data.parentId = mBookArticleId;
        data.putTagValue(26, mContentType);
        mModel.addExternalData(data);
    }

    // Bookmarks
    public boolean addToBookmarks(String articleId) {
        // Null ids, already bookmarked pages and ids of unknown pages are refused, and false is
        // returned.
        if (articleId != null && !isInBookmarks(articleId)) {
            Page page = mPagesMap.get(articleId);
            if (page != null) {
                CachePageItem item = new CachePageItem(page);
                mBookmarks.addItem(item);
                item.data = addBookmarkArticle(item);
                return true;
            }
        }
        return false;
    }

    public boolean removeFromBookmarks(String articleId) {
        if (articleId != null && isInBookmarks(articleId)) {
            // The model article is removed before the item, while item.data is still at hand.
            CachePageItem item = mBookmarks.getItem(articleId);
            mModel.removeExternalData(item.data);
            mBookmarks.removeItem(item);
            return true;
        }
        return false;
    }

    /**
     * A false return from removeFromBookmarks means the page was not bookmarked, so it is added
     * instead.
     */
    public void toggleToBookmarks(String articleId) {
        if (!removeFromBookmarks(articleId)) addToBookmarks(articleId);
    }

    public boolean isInBookmarks(String articleId) {
        return mBookmarks.getItem(articleId) != null;
    }

    /**
     * The article reads the bookmarked page's number and title when asked for, so it follows
     * renumbering during loading.
     */
    private Data addBookmarkArticle(final CachePageItem bookmark) {
        String articleId = ExternalManagers.getNextArticleId();
        ExternalData data = new ExternalData(articleId) {
            @Override
            public String getExternalTagData(int tagId) {
                switch (tagId) {
                    case 1:
                        return String.valueOf(bookmark.page.bookNumber);
                    case 2:
                        return String.valueOf(getPageCount());
                    case 3:
                        return bookmark.page.title;
                    case 26:
                        return String.valueOf(mContentType);
                }
                return null;
            }
        };
        data.addCollection(COLLECTION_BOOKMARK);
        addBookArticle(data);
        return data;
    }

    public void updateSettings() {
        for (PageFile file : mFilesList) {
            if (file.isReady()) {
                file.view.updateSettings();
            }
        }
    }

    // highlights
    public HighlightItem addToHighlights(BookRegion region, int color) {
        HighlightItem item = new HighlightItem(mCurrentPage.page, region, color);
        HighlightItem existingItem = mHighlights.getItem(item.getId());
        if (existingItem != null) return existingItem;
        mHighlights.addItem(item);
        item.data = addHighlightArticle(item);
        refreshSelections();
        return item;
    }

    public void removeFromHighlights(HighlightItem item) {
        mHighlights.removeItem(item);
        mModel.removeExternalData(item.data);
        refreshSelections();
    }

    /**
     * Redraws only the current file's view, because highlights elsewhere are pushed when their
     * file is read.
     */
    public void refreshSelections() {
        refreshSelections(mCurrentPage.fileIndex, false);
    }

    /**
     * Both lists are filtered to the file, so the view only receives its own highlights and search
     * hits.
     */
    private void refreshSelections(int fileIndex, boolean force) {
        PageFile file = mFilesList.get(fileIndex);
        file.view.updateSelections(getHighlightsForFile(fileIndex), getSearchItemsForFile(fileIndex), force);
    }

    private List<HighlightItem> getHighlightsForFile(int fileIndex) {
        List<HighlightItem> list = new ArrayList<>();
        for (HighlightItem item : mHighlights.getItems()) {
            if (item.fileIndex == fileIndex) {
                list.add(item);
            }
        }
        return list;
    }

    private List<SearchItem> getSearchItemsForFile(int fileIndex) {
        List<SearchItem> list = new ArrayList<>();
        for (SearchItem item : mSearchItems) {
            if (item.fileIndex == fileIndex) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * The list is cleared and refilled in place, so holders of highlight.rectList see the new
     * rectangles.
     */
    public void updateHighlightRect(String highlightId, List<Rect> rectList) {
        HighlightItem highlight = mHighlights.getItem(highlightId);
        if (highlight != null) {
            highlight.rectList.clear();
            highlight.rectList.addAll(rectList);
        }
    }

    /**
     * Like bookmark articles, but tag 12 gives the highlighted region's HTML text and tag 13 the
     * notes.
     */
    private Data addHighlightArticle(final HighlightItem highlight) {
        String articleId = ExternalManagers.getNextArticleId();
        ExternalData data = new ExternalData(articleId) {
            @Override
            public String getExternalTagData(int tagId) {
                switch (tagId) {
                    case 1:
                        return String.valueOf(highlight.page.bookNumber);
                    case 2:
                        return String.valueOf(getPageCount());
                    case 3:
                        return highlight.page.title;
                    case 12:
                        return highlight.region.getHtmlText();
                    case 13:
                        return highlight.notes;
                    case 26:
                        return String.valueOf(mContentType);
                }
                return null;
            }
        };
        data.addCollection(COLLECTION_HIGHLIGHT);
        addBookArticle(data);
        return data;
    }

    /**
     * Only highlights of the current file are tested; the first one whose checkClick accepts the
     * point wins, or null is returned.
     */
    HighlightItem handleClick(int x, int y) {
        for (HighlightItem highlight : getHighlightsForFile(mCurrentPage.fileIndex)) {
            if (highlight.checkClick(x, y)) return highlight;
        }
        return null;
    }

    /**
     * Choosing the current color is a no-op; otherwise the change is saved and the current view
     * redrawn.
     */
    void setHighlightColor(HighlightItem highlight, int color) {
        if (color != highlight.color) {
            highlight.color = color;
            mHighlights.save();
            refreshSelections();
        }
    }

    /**
     * The highlight is remembered so that a later setNotes call writes to it; the notes field is
     * filled before the command runs.
     */
    void openNotes(HighlightItem highlight, String command) {
        mCurrentHighlightItem = highlight;
        FieldManager.getInstance().setFieldValue(FieldName.NOTES, highlight.notes);
        NewManager.getInstance().handleCommandUrl(command);
    }

    /**
     * Does nothing unless openNotes has chosen a highlight first.
     */
    public void setNotes(String notes) {
        if (mCurrentHighlightItem != null) {
            mCurrentHighlightItem.notes = notes;
            mHighlights.save();
        }
    }

    /**
     * The search field is set first, and the command runs only after the search completes.
     */
    void openSearch(String text, final String command) {
        FieldManager.getInstance().setFieldValue(FieldName.SEARCH, text);
        search(text, new CompleteListener() {
            @Override
            public void complete() {
                NewManager.getInstance().handleCommandUrl(command);
            }
        });
    }

    /**
     * Finds whole-word matches of the trimmed text in each file's loaded content and replaces the
     * previous hits. Empty text only clears old hits. When there are hits, a waiting dialog stays
     * open and the listener waits until every hit has a page.
     */
    public void search(String text, CompleteListener listener) {
        text = StringUtils.trimString(text);
        // Files that showed hits before must be redrawn even if they have none now, so their old
        // marks disappear.
        Set<Integer> clearFiles = new HashSet<>();
        for (SearchItem item : mSearchItems) {
            clearFiles.add(item.fileIndex);
        }
        mModel.removeCollection(COLLECTION_SEARCH);
        mSearchItems.clear();
        // Ids run across all files in the order hits are added, so each id equals the item's list
        // position.
        int id = 0;
        int len = 28;
        for (PageFile file : mFilesList) {
            boolean hasSearch = false;
            if (!TextUtils.isEmpty(text) && file.content != null) {
                // Pattern.quote makes the search text literal, so characters such as "." or "("
                // are not treated as regex syntax.
                String regex = "\\b" + Pattern.quote(text) + "\\b";
                Pattern p =  Pattern.compile(regex);
                Matcher m = p.matcher(file.content);
                while (m.find()) {
                    hasSearch = true;
                    int end = m.end();
                    int start = m.start();
                    // Up to 28 characters of context on each side, cut at the content bounds; a
                    // match starting at offset 10 gets only characters 0 to 9 on the left.
                    String left = file.content.substring(Math.max(0, start-len), start);
                    String right = file.content.substring(end, Math.min(file.content.length(), end+len));
                    SearchItem item = new SearchItem();
                    item.id = id++;
                    item.fileIndex = file.index;
                    item.region = new BookRegion(start, end, text, left, right);
                    mSearchItems.add(item);
                }
            }
            if (hasSearch || clearFiles.contains(file.index)) {
                // Forced refresh for files that have or had hits.
                refreshSelections(file.index, true);
            }
        }
        // With hits, completion is left to checkSearchItems; without hits, the listener is called
        // at once.
        if (mSearchItems.size() > 0) {
            NewManager.getInstance().showWaitingDialog(TaskRunMode.DIM);
            mSearchCompleteListener = listener;
        } else if (listener != null) {
            listener.complete();
        }
    }

    public void clearSearch() {
        search("", null);
    }

    void runOnUI(Runnable task) {
        mContainer.post(task);
    }

    /**
     * The second argument is used as a page index within the item's file and is clamped to the
     * last page, e.g. 7 with file.count 5 becomes 4. Items that already have a page are not
     * changed.
     */
    void updateSearchItemPage(int itemId, int bookNumber) {
        if (itemId < mSearchItems.size()) {
            SearchItem item = mSearchItems.get(itemId);
            if (item.page == null) {
                PageFile file = mFilesList.get(item.fileIndex);
                if (bookNumber >= file.count) {
                    bookNumber = file.count - 1;
                }
                item.init(file.pages.get(bookNumber));
            }
            checkSearchItems();
        }
    }

    /**
     * Returns early until every hit has a page; then up to 100 hits become articles, the dialog
     * closes and the stored listener fires once.
     */
    void checkSearchItems() {
        for (SearchItem item : mSearchItems) {
            if (item.page == null) return;
        }
        int added = MAX_SEARCH_ARTICLES;
        for (SearchItem item : mSearchItems) {
            if (added > 0) {
                item.data = addSearchArticle(item);
                added--;
            }
        }
        NewManager.getInstance().closeWaitingDialog();
        if (mSearchCompleteListener != null) {
            mSearchCompleteListener.complete();
            mSearchCompleteListener = null;
        }
    }

    private Data addSearchArticle(final SearchItem item) {
        String articleId = ExternalManagers.getNextArticleId();
        ExternalData data = new ExternalData(articleId) {
            @Override
            public String getExternalTagData(int tagId) {
                switch (tagId) {
                    case 1:
                        return String.valueOf(item.page.bookNumber);
                    case 2:
                        return String.valueOf(getPageCount());
                    case 3:
                        return item.page.title;
                    case 12:
                        return item.region.getHtmlText();
                    case 26:
                        return String.valueOf(mContentType);
                }
                return null;
            }
        };
        data.addCollection(COLLECTION_SEARCH);
        addBookArticle(data);
        return data;
    }

    /**
     * The zoom index stops at 0; each change is written with commit and the method returns whether
     * it changed.
     */
    public boolean decreaseFont() {
        if (mTextZoomNumber == 0) return false;
        mTextZoomNumber--;
        mPrefs.edit().putInt(PREF_TEXT_ZOOM_NUMBER, mTextZoomNumber).commit();
        return true;
    }

    public boolean increaseFont() {
        if (mTextZoomNumber == Constants.ZOOM_ARRAY.length - 1) return false;
        mTextZoomNumber++;
        mPrefs.edit().putInt(PREF_TEXT_ZOOM_NUMBER, mTextZoomNumber).commit();
        return true;
    }

    /**
     * Out-of-range numbers and the current number are refused with false.
     */
    public boolean setTextZoomNumber(int number) {
        if (number != mTextZoomNumber && number >= 0 && number < Constants.ZOOM_ARRAY.length) {
            mTextZoomNumber = number;
            mPrefs.edit().putInt(PREF_TEXT_ZOOM_NUMBER, mTextZoomNumber).commit();
            return true;
        }
        return false;
    }

    public int getTextZoomNumber() {
        return mTextZoomNumber;
    }

    /**
     * The current file's view may still be null before that file has been read, so it is checked
     * first.
     */
    public boolean isContextMenuOpened() {
        PageFile file = mFilesList.get(mCurrentPage.fileIndex);
        return file.view != null && file.view.isContextMenuOpened();
    }
}
