/*
 * Keeps a list of items in one stored string. The constructor reads the string back through
 * restoreFromPrefs and newItem, and every change writes it again through save and saveInPrefs.
 * Items in mAllItems but not in mReadyItems are kept and saved without being listed or found, so
 * entries whose content is missing now are not lost. Subclasses supply newItem, saveInPrefs and
 * restoreFromPrefs.
 */
package com.cybetec.cart;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A list of items kept across launches. Every item is stored as its token, the tokens joined by
 * separator(), through the subclass's saveInPrefs/restoreFromPrefs. mAllItems holds every stored
 * item; mReadyItems the ones that can be used now (restored against their content), and only those
 * are listed and looked up. The stored list is read back when the list is created.
 */
public abstract class CacheItems<T extends CacheItem> {

    protected final List<T> mAllItems = new ArrayList<T>();
    protected final List<T> mReadyItems = new ArrayList<T>();

    protected CacheItems() {
        String stored = restoreFromPrefs();
        if (!TextUtils.isEmpty(stored)) {
            // Pattern.quote is needed because split takes a regex, and "|" alone would split
            // between every character. Empty tokens, such as the one in "a||b", are skipped.
            for (String token : stored.split(Pattern.quote(separator()))) {
                if (!token.isEmpty()) {
                    mAllItems.add(newItem(token));
                }
            }
        }
    }

    protected abstract T newItem(String token);

    protected abstract void saveInPrefs(String encoded);

    protected abstract String restoreFromPrefs();

    /**
     * Joins the stored tokens; a subclass whose tokens may hold "|" gives another one.
     */
    protected String separator() {
        return "|";
    }

    public List<T> getItems() {
        return mReadyItems;
    }

    /**
     * Only ready items are searched; null when none has this id.
     */
    public T getItem(String id) {
        for (T item : mReadyItems) {
            if (TextUtils.equals(item.getId(), id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Adds the item as ready and saves; false, with nothing added, when a ready item already has
     * its id.
     */
    public boolean addItem(T item) {
        // Ids are checked only among ready items, so an id held by a stored item that is not ready
        // can still be added.
        if (getItem(item.getId()) != null) {
            return false;
        }
        mAllItems.add(item);
        mReadyItems.add(item);
        save();
        return true;
    }

    public void removeItem(T item) {
        mAllItems.remove(item);
        mReadyItems.remove(item);
        save();
    }

    /**
     * Writes every stored item, ready or not, in the order they were added.
     */
    public void save() {
        StringBuilder sb = new StringBuilder();
        for (T item : mAllItems) {
            // The separator goes only between tokens, so a single item is saved without one and an
            // empty list is saved as "".
            if (sb.length() > 0) {
                sb.append(separator());
            }
            sb.append(item.toToken());
        }
        saveInPrefs(sb.toString());
    }
}
