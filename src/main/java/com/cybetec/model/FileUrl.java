/*
 * Keeps a URL and its name, the text after the last slash (the whole URL if none); equality
 * compares url only, and create maps null to null.
 */
package com.cybetec.model;

public class FileUrl {

    public final String url;
    public final String name;

    public FileUrl(final String url) {
        this.url = url;
        this.name = url.substring(url.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof FileUrl) && ((FileUrl) o).url.equals(url);
    }

    public static FileUrl create(String url) {
        if (url != null) {
            return new FileUrl(url);
        }
        return null;
    }
}
