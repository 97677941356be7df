/*
 * Stores scroll positions for one slot: one base position for the null article and one per named
 * article in a lazily created map, with unknown articles reading as ScrollPosition.DEFAULT.
 */
package com.cybetec.ui.stack;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SaveScrollItem {
    private ScrollPosition mScroll = ScrollPosition.DEFAULT;
    private Map<String, ScrollPosition> mArticleScrolls;

    public ScrollPosition getScroll(String article) {
        if (null == article) {
            return mScroll;
        }
        if (null != mArticleScrolls && null != mArticleScrolls.get(article)) {
            return mArticleScrolls.get(article);
        }
        return ScrollPosition.DEFAULT;
    }

    public void saveScroll(String article, ScrollPosition scroll) {
        if (null == article) {
            mScroll = scroll;
        } else {
            if (null == mArticleScrolls) {
                mArticleScrolls = new HashMap<>();
            }
            mArticleScrolls.put(article, scroll);
        }
    }

    /**
     * Once any article entry exists, this overwrites every article entry and leaves the base
     * position untouched; the base position is set only while the map has never been created.
     */
    public void saveScroll(ScrollPosition scroll) {
        if (null != mArticleScrolls) {
            Set<String> keys = mArticleScrolls.keySet();
            for (String articleKey : keys) {
                mArticleScrolls.put(articleKey, scroll);
            }
        } else {
            mScroll = scroll;
        }
    }
}
