/*
 * Describes a span of book text by start and end offsets, its content and the text around it, and
 * packs all five into a token joined by SEPARATOR. The public constructor trims the prefix and
 * suffix to word boundaries and builds the token. fromToken splits a stored token back into
 * fields, trimming them again only when asked. getHtmlText bolds the content between its context.
 */
package com.cybetec.epub;

import com.cybetec.util.parser.ParseUtils;

public class BookRegion {
    public static final String SEPARATOR = "§±§";
    public int start;
    public int end;
    public String content;
    public String prefix;
    public String suffix;
    public String token;

    public BookRegion(int start, int end, String content, String prefix, String suffix) {
        this.start = start;
        this.end = end;
        this.content = content;
        this.prefix = formatPrefix(prefix);
        this.suffix = formatSuffix(suffix);
        // Holds the prefix and suffix as formatted, since a stored region is read back without
        // formatting them again.
        this.token = start + SEPARATOR + end + SEPARATOR + content + SEPARATOR + this.prefix + SEPARATOR + this.suffix;
    }

    private BookRegion(String token, boolean formatted) throws Exception {
        this.token = token;
        // The -1 limit keeps trailing empty fields, so an empty suffix still yields a fifth value.
        String[] values = token.split(SEPARATOR, -1);
        start = ParseUtils.parseInteger(values[0], 0);
        end = ParseUtils.parseInteger(values[1], 0);
        content = values[2];
        if (formatted) {
            prefix = formatPrefix(values[3]);
            suffix = formatSuffix(values[4]);
        } else {
            prefix = values[3];
            suffix = values[4];
        }
    }

    public int length() {
        return end - start;
    }

    public String getHtmlText() {
        return String.format("%s<b>%s</b>%s", prefix, content, suffix);
    }

    /**
     * Drops everything up to and including the first space or line feed, whichever comes first, so
     * the context starts on a whole word, then prepends an ellipsis: "lo world" becomes
     * "...world". A prefix with neither character keeps all of its text after the ellipsis.
     */
    private String formatPrefix(String prefix) {
        int firstSpace = prefix.indexOf(" ");
        int firstLineFeed = prefix.indexOf("\n");
        if (firstSpace == -1) {
            firstSpace = firstLineFeed;
        } else if (firstLineFeed != -1) {
            firstSpace = Math.min(firstSpace, firstLineFeed);
        }
        if (firstSpace != -1) {
            prefix = "..." + prefix.substring(firstSpace + 1);
        } else {
            prefix = "..." + prefix;
        }
        return prefix;
    }

    /**
     * Cuts at the last space or line feed, dropping it and what follows, then appends an ellipsis:
     * "the quick bro" becomes "the quick...". Without a break the whole suffix is kept.
     */
    private String formatSuffix(String suffix) {
        int lastSpace = suffix.lastIndexOf(" ");
        int lastLineFeed = suffix.lastIndexOf("\n");
        lastSpace = Math.max(lastSpace, lastLineFeed);
        if (lastSpace != -1) {
            suffix = suffix.substring(0, lastSpace) + "...";
        } else {
            suffix += "...";
        }
        return suffix;
    }

    public static BookRegion fromToken(String token, boolean formatted) {
        try {
            BookRegion result = new BookRegion(token, formatted);
            // Only regions with positive length are returned. A parse failure, too few fields, or
            // an empty or reversed span gives null.
            if (result.end > result.start) {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
