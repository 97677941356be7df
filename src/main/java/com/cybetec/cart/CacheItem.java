/*
 * Abstract base of a stored entry: getId identifies it within its list, and toToken gives the text
 * it is stored as.
 */
package com.cybetec.cart;

/**
 * One entry of a persisted list (see CacheItems): it is stored as a text token and looked up by
 * its id.
 */
public abstract class CacheItem {

    public abstract String getId();

    /**
     * The text this item is stored as; the list's newItem(token) rebuilds the item from it.
     */
    public abstract String toToken();
}
