/*
 * Finds the pages beside the current page on either side, so the viewer can slide to them. A
 * SiblingPages object holds the model, the stack item, the current article and the scroll
 * collection. Each DirectionSiblingPages, built as its inner object, walks from a start page in
 * one direction. At each step it tries, in order, the menu panel, the page's left or right link,
 * the article order in a scroll collection and the article order in the parent, and keeps up to a
 * requested number of bodies. The walk stops early when a collection must be loaded first, when
 * paging is disabled on that side, or at the model's internet page. Static helpers work out
 * whether a menu-panel entry is one half of a two-page landscape spread.
 */
package com.cybetec.calc;

import android.text.TextUtils;

import com.cybetec.epub.EpubBook;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.page.Page;
import com.cybetec.ui.Environment;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Result of a sibling search for one stack item: it holds a left and a right directional walk, and
 * only create fills them.
 */
public class SiblingPages {

    /**
     * Direction values passed to DirectionSiblingPages and the finders; they mean order in the
     * content, and which screen side each maps to depends on the page's isLeftToRight flag.
     */
    public static final int PREVIOUS = 0x00;
    public static final int NEXT = 0x01;

    //Simple page
    public static final int PAGE = 0x02;

    /**
     * Bits of the search mask; MENU_PANEL shares the value 0x01 with NEXT, but in the shown code
     * the two are passed in different parameters.
     */
    public static final int MENU_PANEL = 0x01;

    public static final int ARTICLE_IN_COLLECTION = 0x04;
    public static final int ARTICLE = 0x08;

    /**
     * All four search bits together, 0x0F.
     */
    public static final int ALL = MENU_PANEL | PAGE | ARTICLE_IN_COLLECTION | ARTICLE;

    private Template mModel;
    private MainPageStackItem mStackItem;
    /**
     * Article the walk starts from; a body found by an article search that carries this same
     * article is dropped.
     */
    private String mArticle;
    /**
     * Set only when the collection is marked as a scroll collection; the collection searches need
     * it.
     */
    private String mScrollCollection;

    private DirectionSiblingPages mLeftPages;
    private DirectionSiblingPages mRightPages;

    public boolean scrollByDrag;

    private SiblingPages(Template model, MainPageStackItem stackItem) {
        mModel = model;
        mStackItem = stackItem;
        mArticle = stackItem.article;
        if(stackItem.isScrollCollection){
            mScrollCollection = stackItem.collection;
        }

    }

    private SiblingPages(Template model, MainPageStackItem stackItem, String article) {
        this(model, stackItem);
        mArticle = article;
    }

    private SiblingPages(Template model, MainPageStackItem stackItem, String article, String scrollCollection) {
        this(model, stackItem, article);
        mArticle = article;
        mScrollCollection = scrollCollection;
    }

    /**
     * Left-side bodies come first, then right-side ones, each in the order its walk found them.
     */
    public List<OpenPageBody> getAllPages() {
        List<OpenPageBody> result = new ArrayList<>();
        if (mLeftPages != null && mLeftPages.mPages != null) {
            result.addAll(mLeftPages.mPages);
        }
        if (mRightPages != null && mRightPages.mPages != null) {
            result.addAll(mRightPages.mPages);
        }
        return result;
    }

    public OpenPageBody getLeftPage() {
        return (mLeftPages != null) ? mLeftPages.getPage() : null;
    }

    public String getLeftCollectionToLoad() {
        return (mLeftPages != null) ? mLeftPages.mCollectionToLoad : null;
    }

    public OpenPageBody getRightPage() {
        return (mRightPages != null) ? mRightPages.getPage() : null;
    }

    public String getRightCollectionToLoad() {
        return (mRightPages != null) ? mRightPages.mCollectionToLoad : null;
    }

    public boolean needLoadCollection() {
        return getLeftCollectionToLoad() != null || getRightCollectionToLoad() != null;
    }

    /**
     * Builds both sides for the current page. On a left-to-right page the left side walks PREVIOUS
     * and the right side NEXT; on a right-to-left page this is swapped, so the left side holds the
     * following pages. plainDepth is how many bodies each side may keep, and searchMask picks
     * which finders run.
     */
    public static SiblingPages create(Template model, MainPageStackItem stackItem, Page currentPage, int searchMask, int plainDepth) {
        SiblingPages sp = new SiblingPages(model, stackItem);
        sp.mLeftPages = Objects.requireNonNull(sp).new DirectionSiblingPages(currentPage, !currentPage.m.isLeftToRight ? NEXT : PREVIOUS, searchMask, plainDepth, false);
        sp.mRightPages = sp.new DirectionSiblingPages(currentPage, currentPage.m.isLeftToRight ? NEXT : PREVIOUS, searchMask, plainDepth, false);
        return sp;
    }

    /**
     * Returns one walk from the stack item's page with a depth of one; the true last argument lets
     * the walk ignore the page's disabled-paging setting.
     */
    public static DirectionSiblingPages getPage(Template model, MainPageStackItem stackItem, int direction, int searchMask) {
        SiblingPages sp = new SiblingPages(model, stackItem);
        return sp.new DirectionSiblingPages(stackItem.page, direction, searchMask, 1, true);
    }

    /**
     * True when, in landscape with a paging mode other than 0, the stack item's menu entry is the
     * first half of a two-page spread. Positions are 1-based. With mode 1, odd entries pair with
     * the next one (1-2, 3-4); otherwise even entries do (1 stands alone, then 2-3, 4-5). The last
     * entry has no partner: with mode 1 and 5 entries, entry 3 gives true and entry 5 false.
     */
    public static boolean isDualPage(MainPageStackItem pageItem) {
        if (pageItem.page.m.pagingMode != 0 && Environment.getInstance().isInLandscape()) {
            PagePosition position = getPagePosition(pageItem);
            if (position != null) {
                if (pageItem.page.m.pagingMode == 1) {
                    return position.index % 2 == 1 && position.index < position.count;
                } else {
                    return position.index % 2 == 0 && position.index < position.count;
                }
            }
        }
        return false;
    }

    /**
     * Mirror of isDualPage for a given article: true when its menu entry is the second half of a
     * spread. With mode 2, entry 3 pairs with 2, and entry 1 is excluded because it stands alone;
     * with any other mode each even entry, such as 2 after 1, is a second half.
     */
    private static boolean isSecondHalfOfDualPage(MainPageStackItem pageItem, String article) {
        if (pageItem.page.m.pagingMode != 0 && Environment.getInstance().isInLandscape()) {
            PagePosition position = getPagePosition(pageItem, article);
            if (position != null) {
                if (pageItem.page.m.pagingMode == 2) {
                    return position.index % 2 == 1 && position.index != 1;
                } else {
                    return position.index % 2 == 0;
                }
            }
        }
        return false;
    }


    /**
     * When the article about to be opened is the second half of a spread, returns the article one
     * step before it, with every search kind enabled, so the spread opens from its first half.
     * Returns null otherwise, or when no earlier body is found.
     */
    public static String checkOpenPage(Template model, MainPageStackItem pageItem, OpenPageBody openPageBody) {
        String article = openPageBody.baseArticle;
        String collection = openPageBody.isScrollCollection ? openPageBody.baseCollection : null;

        if (isSecondHalfOfDualPage(pageItem, article)) {
            // Built with the article and collection being opened, so the walk searches from that
            // article rather than the stack item's current one.
            SiblingPages sp = new SiblingPages(model, pageItem, article, collection);
            DirectionSiblingPages dsp = sp.new DirectionSiblingPages(pageItem.page, SiblingPages.PREVIOUS, SiblingPages.ALL, 1, false);
            if (dsp.getPage() != null) {
                return dsp.getPage().baseArticle;
            }
        }
        return null;
    }

    private static PagePosition getPagePosition(MainPageStackItem pageItem) {
        return getPagePosition(pageItem, pageItem.article);
    }

    /**
     * Finds the 1-based position of the menu-panel entry that links to the stack item's page and
     * carries the given article, together with the entry count. Returns null when the page has no
     * menu panel, the items are null, or no entry matches.
     */
    private static PagePosition getPagePosition(MainPageStackItem pageItem, String article) {
        if (pageItem.page.m.menuPanel != -1) {
            List<Article> subMenu = pageItem.getMenuPanelItems();
            if (subMenu != null) {
                int index = 0;
                int count = subMenu.size();
                for (Iterator<Article> i = subMenu.iterator(); i.hasNext(); ) {
                    Article menuArticle = i.next();
                    // Raised before the match test, so the first entry is position 1.
                    index++;
                    if (menuArticle.link == pageItem.pageId && TextUtils.equals(menuArticle.id, article)) {
                        return new PagePosition(index, count);
                    }
                }
            }
        }
        return null;
    }


    private static class PagePosition {
        public int index;
        public int count;

        private PagePosition(int index, int count) {
            this.index = index;
            this.count = count;
        }
    }

    /**
     * Walk in one direction from a start page. It keeps the bodies found, in order, and, if it
     * reaches a collection that must be loaded first, that collection's name.
     */
    public class DirectionSiblingPages {

        private List<OpenPageBody> mPages;

        private String mCollectionToLoad;

        // article the article searches step from; it moves on with each page the walk reaches
        private String mSearchArticle = mArticle;

        /**
         * plainDepth counts the bodies still wanted; it drops only when a body is kept.
         */
        private DirectionSiblingPages(Page startPage, int direction, int searchMask, int plainDepth, boolean firstPageDisabledPaging) {

            Page currentPage = startPage;

            // isBack is true when the walk heads to the screen's left side: PREVIOUS on a
            // left-to-right page or NEXT on a right-to-left one.
            boolean isBack = (startPage.m.isLeftToRight && direction == PREVIOUS)
                    || (!startPage.m.isLeftToRight && direction == NEXT);

            // Step count from the start page, used only as the offset into the menu panel, which
            // is always searched from startPage rather than from the page last reached.
            int depth = 1;

            while (plainDepth > 0 //we still need pages
                    && currentPage != null //we found page
                    && mCollectionToLoad == null //we have not collection to load asynchronously
                    && currentPage.m.id != mModel.m.internetPage) { //we not need search out of magazine

                // disablePaging 3 blocks both sides, 1 blocks only the left-side walk and 2 only
                // the right-side walk.
                boolean currentSideOfPageDisabledPaging =
                        currentPage.m.disablePaging == 3
                                || currentPage.m.disablePaging == 1 && isBack
                                || currentPage.m.disablePaging == 2 && !isBack;

                // firstPageDisabledPaging is never reset inside the loop, so when it is true the
                // disabled-paging setting never stops this walk.
                if(!firstPageDisabledPaging && currentSideOfPageDisabledPaging){
                    break;
                }

                OpenPageBody body = null;
                boolean nextIsMask = true;
                // set when an article search was done, so the same article is skipped
                boolean articleSearched = false;

                // The finders run in a fixed order, and each later one runs only when every
                // earlier one found nothing.
                if ((searchMask & MENU_PANEL) > 0) { // if need check menu panel
                    if (startPage.m.menuPanel != -1) { //if page has menu panel
                        // find page in menu panel
                        body = getMenuPanelPage(startPage, depth, direction);
                        nextIsMask = body == null;
                    }
                }

                if (nextIsMask && (searchMask & PAGE) > 0) {
                    body = getStandartPage(currentPage, direction);
                    nextIsMask = body == null;
                }

                if (nextIsMask && (searchMask & ARTICLE_IN_COLLECTION) > 0) {
                    body = getArticlePageInCollection(currentPage, direction);
                    // A body with an empty base article names a collection to load; its name is
                    // kept and the walk ends without adding a body, which needLoadCollection then
                    // reports.
                    if (body != null && "".equals(body.baseArticle)) {
                        mCollectionToLoad = body.baseCollection;
                        break;
                    }
                    nextIsMask = body == null;
                    articleSearched = true;
                }

                if (nextIsMask && (searchMask & ARTICLE) > 0) {
                    body = getArticlePage(currentPage, direction);
                    articleSearched = true;
                }

                // The comparison is with the walk's starting article, not the last one reached, so
                // a search that wraps round to the starting article yields no body and ends the
                // walk.
                if (body != null && articleSearched) {
                    if (TextUtils.equals(mArticle, body.baseArticle)) {
                        body = null;
                    }
                }

                if (body != null) {
                    // slideDirection is 1 for a body found by a left-side walk and 0 for one found
                    // by a right-side walk.
                    if(isBack) {
                        body.slideDirection = 1;
                    }else{
                        body.slideDirection = 0;
                    }
                    body.isSliding = true;
                    // Bodies from the link and article finders carry only a page id. The page is
                    // resolved here for the stack item's group and orientation, and if none is
                    // found the walk ends.
                    if (body.page == null) {
                        body.page = mModel.findPageById(body.pageId, mStackItem.group, mStackItem.orientation);
                        if (body.page == null) {
                            body = null;
                        }
                    }
                    if (body != null) {

                        body.disablePaging = currentSideOfPageDisabledPaging;
                        // The second half of a spread is not kept and does not use up depth, but
                        // the walk still moves on from it, so the next step reaches the page
                        // beyond the spread.
                        if(!isSecondHalfOfDualPage(mStackItem, body.baseArticle)) {
                            addPage(body);
                            plainDepth--;
                        }
                        // Later collection and parent searches continue from this article.
                        if (articleSearched) {
                            mSearchArticle = body.baseArticle;
                        }
                        currentPage = body.page;
                    } else {
                        currentPage = null;
                    }
                } else {
                    currentPage = null;
                }
                // depth rises on every pass, including passes whose body was skipped as a spread
                // half.
                depth++;
            }
        }

        public OpenPageBody getPage() {
            return (mPages != null && mPages.size() > 0) ? mPages.get(0) : null;
        }

        public String getCollectionToLoad() {
            return mCollectionToLoad;
        }

        private void addPage(OpenPageBody body) {
            if (mPages == null) {
                mPages = new ArrayList<>();
            }
            mPages.add(body);
        }

        /**
         * Only type-0 pages have link-based neighbours. The link follows the screen side:
         * pageRight for NEXT on a left-to-right page or PREVIOUS on a right-to-left one, pageLeft
         * otherwise.
         */
        private OpenPageBody getStandartPage(Page currentPage, int direction) {
            if (currentPage.m.type == 0) {
                int _nextPage;
                if (currentPage.m.isLeftToRight && direction == NEXT || !currentPage.m.isLeftToRight && direction == PREVIOUS) {
                    _nextPage = currentPage.m.pageRight;
                } else {
                    _nextPage = currentPage.m.pageLeft;
                }

                // With no usable link and no duplicateOnScroll, falls back to the model's magazine
                // order, chosen by direction rather than by side.
                if (_nextPage <= 0 && !currentPage.m.duplicateOnScroll) {
                    if (direction == PREVIOUS) {
                        _nextPage = mModel.findPrevMagazinePageById(currentPage.m.id, mStackItem.group, mStackItem.orientation);
                    } else {
                        _nextPage = mModel.findNextMagazinePageById(currentPage.m.id, mStackItem.group, mStackItem.orientation);
                    }
                }
                // An id of zero or below, or one equal to the current page, means there is no
                // neighbour.
                if (_nextPage > 0 && _nextPage != currentPage.m.id) {
                    OpenPageBody.Builder builder = OpenPageBody.newBuilder(_nextPage);
                    return builder.build();
                }
            }
            return null;
        }

        /**
         * For a type-0 duplicateOnScroll page, steps through the scroll collection and keeps the
         * same page id. For a type-1 page, steps through the stack item's own list of scroll items
         * when it has one, otherwise through the scroll collection. Searches start from
         * mSearchArticle, and null is returned when nothing is found.
         */
        private OpenPageBody getArticlePageInCollection(Page currentPage, int direction) {
            String _nextArticle = null;

            if (currentPage.m.type == 0 && currentPage.m.duplicateOnScroll) {
                if (currentPage.m.defCollection != null && mSearchArticle != null && mScrollCollection != null) {
                    if (direction == PREVIOUS) {
                        _nextArticle = mModel.findPrevArticleInCollection(mSearchArticle, mScrollCollection, true);
                    } else {
                        _nextArticle = mModel.findNextArticleInCollection(mSearchArticle, mScrollCollection, true);
                    }

                    if (_nextArticle != null) {
                        return OpenPageBody.newBuilder(currentPage.m.id)
                                .updateArticle(_nextArticle)
                                .updateCollection(mScrollCollection)
                                .build();
                    }
                }
            } else if (currentPage.m.type == 1) {
                OpenPageBody.Builder b = OpenPageBody.newBuilder(currentPage.m.id);
                if (mStackItem.scrollCollectionItems != null) {
                    if (direction == PREVIOUS) {
                        _nextArticle = mModel.findPrevArticleInList(mSearchArticle, mStackItem.scrollCollectionItems, true);
                    } else {
                        _nextArticle = mModel.findNextArticleInList(mSearchArticle, mStackItem.scrollCollectionItems, true);
                    }
                    // Makes the new body carry the same list of scroll items.
                    b.copyScrollCollectionItems();
                } else if (mScrollCollection != null) {
                    // The last argument is false only for the EpubBook page collection.
                    boolean isNotPage = !EpubBook.COLLECTION_PAGE.equals(mScrollCollection);
                    if (direction == PREVIOUS) {
                        _nextArticle = mModel.findPrevArticleInCollection(mSearchArticle, mScrollCollection, isNotPage);
                    } else {
                        _nextArticle = mModel.findNextArticleInCollection(mSearchArticle, mScrollCollection, isNotPage);
                    }
                }

                if (_nextArticle != null) {
                    b.updateArticle(_nextArticle);

                    if (mScrollCollection != null) {
                        b.updateCollection(mScrollCollection);
                    } else if (mSearchArticle != null) {
                        // With no scroll collection, the body gets the first collection of the
                        // article the search started from, not of the article found.
                        b.updateNonScrollCollection(mModel.getFirstCollection(mSearchArticle));
                    }

                    return b.build();
                }
            }

            return null;
        }

        /**
         * For duplicateOnScroll type-0 pages and all type-1 pages, steps to the previous or next
         * article under the same parent as mSearchArticle and reuses the current page id.
         */
        private OpenPageBody getArticlePage(Page currentPage, int direction) {
            String nextArticle = null;

            if (currentPage.m.type == 0 && currentPage.m.duplicateOnScroll
                    || currentPage.m.type == 1) {
                if (direction == PREVIOUS) {
                    nextArticle = mModel.findPrevArticleInParent(mSearchArticle, true);
                } else {
                    nextArticle = mModel.findNextArticleInParent(mSearchArticle, true);
                }

                if (nextArticle != null) {
                    return OpenPageBody.newBuilder(currentPage.m.id).updateArticle(nextArticle).build();

                }
            }

            return null;
        }

        /**
         * Finds the entry for currentPage in the menu panel and returns the entry depth steps
         * away, wrapping round the list. An entry matches when its link equals the page id and,
         * unless the page cannot have a base article, its id equals the walk's starting article.
         * Example: with 4 entries and a match at index 0, PREVIOUS at depth 1 gives -1, wrapped to
         * 3; NEXT from index 3 gives 4, wrapped to 0. With one entry or none there is no sibling.
         */
        private OpenPageBody getMenuPanelPage(Page currentPage, int depth, int direction) {
            List<Article> subMenu = mStackItem.getMenuPanelItems();
            if (subMenu != null) {
                int n = subMenu.size();
                if (n > 1) {
                    int index = 0;
                    for (Article menuArticle : subMenu) {
                        if (menuArticle.link == currentPage.m.id
                                && (currentPage.cantHaveBaseArticle()
                                || TextUtils.equals(menuArticle.id, mArticle)/*has base article*/)) {
                            if (direction == PREVIOUS) {
                                index = index - depth;
                                if (index < 0) {
                                    index = n + index;
                                }
                            } else {
                                index = index + depth;
                                if (index > n - 1) {
                                    index = index - n;
                                }
                            }
                            return createOpenPageForMenuPanel(subMenu.get(index));
                        }
                        index++;
                    }
                }
            }
            return null;
        }

        /**
         * Turns a menu entry into a body with its page already set, so the walk does not look it
         * up again. Returns null when the linked page is not found for the stack item's group and
         * orientation.
         */
        private OpenPageBody createOpenPageForMenuPanel(Article menuArticle) {
            OpenPageBody op = null;
            Page page = mModel.findPageById(menuArticle.link, mStackItem.group, mStackItem.orientation);
            if (page != null) {
                OpenPageBody.Builder builder = OpenPageBody.newBuilder(menuArticle.link);
                // Pages that are neither type 1 nor duplicateOnScroll get only their default
                // collection.
                if (page.m.type != 1 && !page.m.duplicateOnScroll) {
                    builder.updateCollection(page.m.defCollection);
                } else {
                    String article = menuArticle.id;
                    String collection = menuArticle.getFirstCollection();
                    // On a duplicateOnScroll page, an entry without an article falls back to the
                    // page's default article, then to the first article of its default collection.
                    if (page.m.duplicateOnScroll && article == null) {
                        article = page.m.defArticleId;
                        if (article == null && page.m.defCollection != null) {
                            article = mModel.getFirstArticleOfCollection(page.m.defCollection);
                        }
                    }
                    // Collection fallback order: the entry's first collection, then the article's
                    // first collection, then the page's default collection.
                    if (collection == null) {
                        if (article != null) {
                            collection = mModel.getFirstCollection(article);
                        }
                        if (collection == null) {
                            collection = page.m.defCollection;
                        }
                    }
                    builder.updateArticle(article)
                            .updateCollection(collection);
                }
                op = builder.build();
                op.setPage(page);
            }
            return op;
        }

    }

}
