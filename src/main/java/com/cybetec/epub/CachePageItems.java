/*
 * Keeps, among all loaded items, a ready list of those whose page could be restored. getItems
 * exposes only that ready list.
 */
package com.cybetec.epub;

import com.cybetec.cart.CacheItems;

import java.util.List;

abstract class CachePageItems<T extends CachePageItem> extends CacheItems<T> {
    @Override
    public List<T> getItems() {
        return mReadyItems;
    }

    /**
     * Rebuilds the ready list from every item against the given files before saving.
     */
    void restore(List<PageFile> pageFiles) {
        mReadyItems.clear();
        for (int i = 0; i < mAllItems.size(); i++) {
            CachePageItem item = mAllItems.get(i);
            item.restore(pageFiles);
            if (item.page != null) {
                mReadyItems.add((T) item);
            }
        }
        save();
    }

    /**
     * Only ready items are reset. Items in mAllItems keep their file position for the next
     * restore.
     */
    void reset() {
        for (T item : getItems()) {
            item.reset();
        }
        mReadyItems.clear();
    }
}
