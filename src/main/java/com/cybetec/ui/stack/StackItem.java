/*
 * Describes one page-stack entry, identified by page id, article and collection, and keeps scroll
 * positions per external index, each index owning a SaveScrollItem created on its first save.
 * Reads fall back to ScrollPosition.DEFAULT, so an unsaved position gives scroll -1. A non-null
 * PreBuild marks the item as prebuilt and carries its update flags.
 */
package com.cybetec.ui.stack;

import android.text.TextUtils;
import android.util.SparseArray;

import com.cybetec.model.template.page.Page;

public class StackItem {
    public int pageId;
    public String article;
    public String collection;
    public boolean fromUser;
    private SparseArray<SaveScrollItem> mSavedScrollPositions = new SparseArray<>();
    public Page page;
    public PreBuild preBuild;
    public boolean visible;
    public boolean isInterstitial;


    public class PreBuild {
        public boolean wereArticlesRemoved;
        public boolean needUpdateSiblingPages;
    }

    public StackItem(Page page) {
        this.page = page;
        this.pageId = page.m.id;
    }

    public int getSavedScroll(int externalIndex, String article) {
        return getSavedScrollPosition(externalIndex, article).scroll;
    }

    public ScrollPosition getSavedScrollPosition(int externalIndex, String article) {
        ScrollPosition scroll = getScrollPosition(externalIndex, article);
        return scroll != null ? scroll : ScrollPosition.DEFAULT;
    }

    /**
     * Unlike the public getters, returns null when this index has no holder; an index with a
     * holder still yields DEFAULT for an unknown article.
     */
    ScrollPosition getScrollPosition(int externalIndex, String article) {
        SaveScrollItem savedPositions = mSavedScrollPositions.get(externalIndex, null);
        if (null != savedPositions) {
            return savedPositions.getScroll(article);
        }
        return null;
    }

    public void saveScroll(int externalIndex, String article, ScrollPosition scrollPos) {
        SaveScrollItem savedPositions = mSavedScrollPositions.get(externalIndex, null);
        if (null == savedPositions) {
            savedPositions = new SaveScrollItem();
            mSavedScrollPositions.put(externalIndex, savedPositions);
        }
        savedPositions.saveScroll(article, scrollPos);
    }

    /**
     * Does nothing for an index never saved; otherwise every article entry of that index is
     * overwritten, as SaveScrollItem.saveScroll(ScrollPosition) does.
     */
    protected void saveScroll(int externalIndex, ScrollPosition scroll) {
        SaveScrollItem savedPositions = mSavedScrollPositions.get(externalIndex, null);
        if (null != savedPositions) {
            savedPositions.saveScroll(scroll);
        }
    }

    public void clearScroll() {
        mSavedScrollPositions.clear();
    }

    /**
     * Matches another item or an OpenPageBody, comparing its baseArticle and baseCollection with
     * this item's article and collection; two null strings count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof StackItem) {
            StackItem i = (StackItem) o;
            return pageId == i.pageId && TextUtils.equals(article, i.article) &&
                    TextUtils.equals(collection, i.collection);
        } else if (o instanceof OpenPageBody) {
            final OpenPageBody body = (OpenPageBody) o;
            return pageId == body.pageId && TextUtils.equals(article, body.baseArticle) &&
                    TextUtils.equals(collection, body.baseCollection);
        }
        return false;
    }

    /**
     * Passing true always replaces existing flags with a fresh PreBuild whose flags are both
     * false.
     */
    public void setPreBuild(boolean isPreBuild) {
        preBuild = isPreBuild ? new PreBuild() : null;
    }

    public boolean isPreBuild() {
        return preBuild != null;
    }
}
