/*
 * Wraps a link ending in ".epub", in any letter case, and names it after the last path segment
 * without its extension: "dir/guide.epub" gives "book-guide".
 */
package com.cybetec.epub;

import java.net.URI;
import java.net.URISyntaxException;

public class EpubUrl {
    public String url;
    public String name;
    public boolean isValid;

    private EpubUrl(String url) {
        this.url = url;
        name = "book-" + url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
        try {
            new URI(url);
            isValid = true;
        } catch (URISyntaxException e) {
        }
    }

    /**
     * fromHtmlLink returns null unless the link has that ending and java.net.URI can parse it.
     */
    public static EpubUrl fromHtmlLink(String link) {
        if (link.toLowerCase().endsWith(".epub")) {
            EpubUrl epubUrl = new EpubUrl(link);
            return epubUrl.isValid ? epubUrl : null;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the url, and hashCode likewise.
        return o instanceof EpubUrl && ((EpubUrl)o).url.equals(url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return url;
    }
}
