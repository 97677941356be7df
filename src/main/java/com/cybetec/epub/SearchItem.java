/*
 * A search hit: a cached page position plus the matching region and a numeric id.
 */
package com.cybetec.epub;

public class SearchItem extends CachePageItem {
    public BookRegion region;
    int id;
}
