/*
 * Built by HtmlFixedParser for each link in parsed text. It extends ClickableSpan so that text
 * views treat it as a link, and its address and covered text are fixed at construction.
 */
package com.cybetec.util.parser;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in a text, with its address and the text it covers. The text view that shows it finds
 * the span under a tap (TextViewUtils.findLinkSpan) and opens the link itself, so a click on the
 * span does nothing more.
 */
public class LinkSpan extends ClickableSpan {

    private final String mLink;
    private final String mText;

    public LinkSpan(String link, String text) {
        mLink = link;
        mText = text;
    }

    public String getLink() {
        return mLink;
    }

    public String getText() {
        return mText;
    }

    @Override
    public void onClick(View widget) {
    }
}
