/*
 * Pairs a scroll offset with an article name; DEFAULT, offset -1 with no article, is what lookups
 * return when nothing was saved.
 */
package com.cybetec.ui.stack;

public class ScrollPosition {
    public static final ScrollPosition DEFAULT = new ScrollPosition(-1, null);

    public int scroll;
    public String article;

    private ScrollPosition(int scroll, String article) {
        this.scroll = scroll;
        this.article = article;
    }

    public static ScrollPosition create(int scroll, String article) {
        ScrollPosition pos = new ScrollPosition(scroll, article);
        return pos;
    }

    /**
     * Copies both fields into a new instance, so later writes to the copy leave the source
     * unchanged.
     */
    public static ScrollPosition create(ScrollPosition position) {
        return new ScrollPosition(position.scroll, position.article);
    }

    public static ScrollPosition create(int scroll) {
        ScrollPosition pos = new ScrollPosition(scroll, null);
        return pos;
    }
}
