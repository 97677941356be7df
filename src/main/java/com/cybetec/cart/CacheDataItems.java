/*
 * Adds matching against the template to the persisted list. Items are read back holding only their
 * base id, and checkDatas decides which of them are ready by finding their articles. removeItem by
 * id and isEmpty look only at ready items, while clearAll empties both lists and saves.
 */
package com.cybetec.cart;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;

import java.util.Set;

/**
 * A stored list of article items (favourites, media downloads, cart products). An item is ready
 * once checkDatas has found its article in the template.
 */
public abstract class CacheDataItems<T extends CacheDataItem> extends CacheItems<T> {

    /**
     * Attaches each stored item to its article in the template, by base id, and rebuilds the ready
     * list in stored order. Base ids not found are added to missingIds when it is given.
     */
    public void checkDatas(Template template, Set<String> missingIds) {
        // The ready list is cleared first, so an item whose article has left the template is no
        // longer ready. It stays in mAllItems and is still saved.
        mReadyItems.clear();
        for (T item : mAllItems) {
            Data data = template.getDataByBaseId(item.dataBaseId);
            if (data != null) {
                item.setData(data);
                mReadyItems.add(item);
            } else if (missingIds != null) {
                missingIds.add(item.dataBaseId);
            }
        }
    }

    /**
     * Removes the ready item with this id; false when there is none.
     */
    public boolean removeItem(String id) {
        T item = getItem(id);
        if (item == null) {
            return false;
        }
        removeItem(item);
        return true;
    }

    public void clearAll() {
        mAllItems.clear();
        mReadyItems.clear();
        save();
    }

    public boolean isEmpty() {
        return mReadyItems.isEmpty();
    }
}
