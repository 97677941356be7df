/*
 * Turns an HTML string into styled text in four steps: li tags are renamed, Html.fromHtml parses
 * the result while ListTagHandler writes bullet lines, trailing line breaks are cut, and URLSpans
 * are optionally swapped for LinkSpans. ListTagHandler keeps a stack of item start offsets, so
 * each closing tag spans back to its own opening tag, nested items included.
 */
package com.cybetec.util.parser;

import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Html.fromHtml with the fixes the app's texts need: list items become a bullet line marked with
 * ListItemSpan on every Android version, the trailing line breaks of the last block are dropped,
 * and links become LinkSpans that the app opens itself.
 */
public class HtmlFixedParser {

    /**
     * Html.fromHtml hands only tags it does not know to the tag handler, so this name must stay
     * one that Html does not handle itself.
     */
    private static final String LIST_ITEM_TAG = "listitem";
    /**
     * Tab, bullet, tab: three characters that the ListItemSpan covers too.
     */
    private static final String BULLET = "\t\u2022\t";

    /**
     * No image getter, so img tags stay placeholders, and links become LinkSpans.
     */
    public static CharSequence fromHtml(String source) {
        return fromHtml(source, null, true);
    }

    /**
     * @param imageGetter gives the pictures of img tags; null leaves them as placeholders
     * @param appLinks true to turn links into LinkSpans, false to keep the standard URLSpans
     *                 (for text handed to other apps)
     */
    public static CharSequence fromHtml(String source, HtmlImageGetter imageGetter, boolean appLinks) {
        // li is renamed so that every version hands it to the tag handler (newer ones draw their
        // own bullets for li).
        String html = source.replaceAll("(?i)<(/?)li\\b", "<$1" + LIST_ITEM_TAG);
        // Copied into a builder so that the text can be trimmed and its spans replaced in place.
        SpannableStringBuilder text = new SpannableStringBuilder(
                Html.fromHtml(html, imageGetter, new ListTagHandler()));

        // Every trailing '\n' goes, not just one, so "a\n\n" gives "a"; an empty result stays
        // empty.
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\n') {
            end--;
        }
        text.delete(end, text.length());

        if (appLinks) {
            // getSpans returns an array, so spans can be removed and added while looping; the new
            // LinkSpans are not URLSpans and are not found again.
            for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                int start = text.getSpanStart(span);
                int stop = text.getSpanEnd(span);
                text.removeSpan(span);
                // The span keeps the link and the text it covers, so an anchor with href "x"
                // around "Go" gives LinkSpan("x", "Go").
                text.setSpan(new LinkSpan(span.getURL(), text.subSequence(start, stop).toString()),
                        start, stop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /**
     * Writes each list item on its own line after a bullet and marks it with a ListItemSpan.
     */
    private static class ListTagHandler implements Html.TagHandler {
        /**
         * Output offsets where each open item's bullet starts, popped in reverse order, so nested
         * items each get their own range.
         */
        private final Deque<Integer> mStarts = new ArrayDeque<Integer>();

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // Every other tag Html passes here is dropped without output.
            if (!LIST_ITEM_TAG.equalsIgnoreCase(tag)) {
                return;
            }
            int length = output.length();
            if (opening) {
                // Unless the output is empty or already ends a line, the item starts on a new
                // line.
                if (length > 0 && output.charAt(length - 1) != '\n') {
                    output.append('\n');
                }
                mStarts.push(output.length());
                output.append(BULLET);
            } else if (!mStarts.isEmpty()) {
                // The span ends at the length taken before the newline is appended, so it leaves
                // out that line break; for "A" then an item "x" it covers [2,6). A closing tag
                // with no open item does nothing.
                output.setSpan(new ListItemSpan(), mStarts.pop(), length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                output.append('\n');
            }
        }
    }
}
