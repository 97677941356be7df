/*
 * Keeps the saved list of media downloads. Items are rebuilt from their tokens, and the descriptor
 * is stored in app preferences. On top of that it adds circular next and previous navigation over
 * the ready items that skips tag 6, shuffles in place, and deletes an item's local file when the
 * item is removed.
 */
package com.cybetec.services.media.download;

import com.cybetec.cart.CacheDataItems;
import com.cybetec.module.application.Preferences;

import java.util.Collections;

public class MediaDownloads extends CacheDataItems<MediaDownloadItem> {
    @Override
    protected MediaDownloadItem newItem(String itemDesc) {
        return new MediaDownloadItem(itemDesc);
    }

    @Override
    protected void saveInPrefs(String descriptor) {
        Preferences.getInstance().setMediaDownloads(descriptor);
    }

    @Override
    protected String restoreFromPrefs() {
        return Preferences.getInstance().getMediaDownloads();
    }

    public MediaDownloadItem getNextAudioItem(String dataId) {
        MediaDownloadItem firstItem = getItem(dataId);
        MediaDownloadItem item = null;
        if (firstItem != null) {
            // Walks forward from the given item, wrapping to the start, and skips items whose
            // tagId is 6. If every item has tag 6, null is returned.
            int next = mReadyItems.indexOf(firstItem) + 1;
            int checked = 0;
            while (item == null && checked++ < mReadyItems.size()) {
                if (next >= mReadyItems.size()) {
                    next = 0;
                }
                item = mReadyItems.get(next);
                // items with tag 6 are skipped when looking for audio
                if (item.tagId == 6) {
                    item = null;
                    next++;
                }
            }
        }
        return item;
    }

    /**
     * Walks backwards in the same way: from the first item it wraps to the last. It returns null
     * for an unknown id or when every item has tag 6.
     */
    public MediaDownloadItem getPrevAudioItem(String dataId) {
        MediaDownloadItem firstItem = getItem(dataId);
        MediaDownloadItem item = null;
        if (firstItem != null) {
            int next = mReadyItems.indexOf(firstItem) - 1;
            int checked = 0;
            while (item == null && checked++ < mReadyItems.size()) {
                if (next < 0) {
                    next = mReadyItems.size() - 1;
                }
                item = mReadyItems.get(next);
                // items with tag 6 are skipped when looking for audio
                if (item.tagId == 6) {
                    item = null;
                    next--;
                }
            }
        }
        return item;
    }

    /**
     * Returns false for zero or one item, so the manager skips the change notification.
     */
    public boolean shuffle() {
        if (mReadyItems.size() > 1) {
            Collections.shuffle(mReadyItems);
            return true;
        }
        return false;
    }

    /**
     * Deletes the local file after removing the item. The result of the delete is not checked.
     */
    @Override
    public void removeItem(MediaDownloadItem item) {
        super.removeItem(item);
        if (item.file != null) {
            item.file.delete();
        }
    }
}
