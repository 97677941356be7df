/*
 * Keeps replacement article names: a base replacement used when the article key is null, and
 * per-article replacements in a map created on first write. Reads return null when nothing is
 * stored for the key.
 */
package com.cybetec.ui.stack;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ReplacePanelItem {
    private String mReplaceArticle;
    private Map<String, String> mReplaceArticles;

    public String getReplaceArticle(String article) {
        if (null == article) {
            return mReplaceArticle;
        }

        if (null != mReplaceArticles) {
            String replaceArticle = mReplaceArticles.get(article);
            if (null != replaceArticle) {
                return replaceArticle;
            }
        }

        return null;
    }

    /**
     * Returns true only when the stored value actually changes, with TextUtils.equals treating two
     * nulls as equal; e.g. writing "b" for key "a" twice returns true, then false.
     */
    public boolean replaceArticle(String article, String replaceArticle) {
        // reset base article
        if (null == article) {
            if (! TextUtils.equals(replaceArticle, mReplaceArticle)) {
                mReplaceArticle = replaceArticle;
                return true;
            }
        }
        // update child article
        else {
            if (null == mReplaceArticles) {
                mReplaceArticles = new HashMap<>();
            }

            if (! TextUtils.equals(replaceArticle, mReplaceArticles.get(article))) {
                mReplaceArticles.put(article, replaceArticle);
                return true;
            }
        }
        return false;
    }
}
