/*
 * Keeps the list of items shown for a template collection, built from an initial list plus
 * numbered pages (parts) that may arrive in any order. Parts are stored by index, and each one is
 * added to the ready list only after every earlier part is present, so page data lands in part
 * order. Prev/next lookups either walk the ready list, wrapping when asked, or walk the initial
 * list and the parts as a ring, returning an empty string when the neighbour lies in a part not
 * yet loaded. clearParts and clearInitData rebuild the ready list from the initial items.
 */
package com.cybetec.model.data;

import android.text.TextUtils;

import com.cybetec.util.LogSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of DataCollection for Template
 * Calculate articles count and store initCollection (minor collection)
 */
class TemplateDataCollection extends DataCollection {

    /**
     * Sentinel part numbers: INIT_DATA stands for the initial list, and LOAD_PART tells the caller
     * that the neighbouring part is missing.
     */
    private static final int INIT_DATA = -1;
    private static final int LOAD_PART = -2;

    private List<Data> mInitData; //minor collection
    private List<Data> mReadyData; //data for view

    private Part[] mParts;
    /**
     * -1 means unknown; it is set from the count passed to the first addPartData call that gets
     * past the total check.
     */
    private int mArticlesCount = -1;

    TemplateDataCollection(Template collection) {
        super(collection);
        mInitData = new ArrayList<Data>();
        mReadyData = new ArrayList<Data>(mInitData);
    }

    /**
     * initData is kept as given, while the ready list is a separate ArrayList copy of it.
     */
    TemplateDataCollection(Template collection, List<Data> initData) {
        super(collection);
        mInitData = initData;
        mReadyData = new ArrayList<Data>(mInitData);
    }

    @Override
    List<Data> getReadyData() {
        return mReadyData;
    }

    /**
     * Takes the initial items out of the ready list, keeps in the initial list only items with a
     * parentId, and puts those back at the front of the ready list.
     */
    void clearInitData() {
        mReadyData.removeAll(mInitData);
        Iterator<Data> iterator = mInitData.iterator();
        while (iterator.hasNext()) {
            Data data = iterator.next();
            if (data.parentId == null) { //save only children in series
                iterator.remove();
            }
        }
        mReadyData.addAll(0, mInitData);
    }

    boolean contains(Data item) {
        for (Data data : mReadyData) {
            if (data.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Before any part exists, new items are appended to both lists; once parts exist, the initial
     * items are taken out and reinserted with the new ones at the front, so they stay ahead of the
     * part data.
     */
    void addData(List<Data> data) {
        if (mParts == null) {
            mInitData.addAll(data);
            mReadyData.addAll(data);
        } else {
            mReadyData.removeAll(mInitData);
            mInitData.addAll(data);
            mReadyData.addAll(0, mInitData);
        }
    }

    /**
     * index Integer.MAX_VALUE replaces the parts with a single part and appends its data without
     * clearing the ready list. A first call with a negative total is ignored, total fixes the
     * number of slots, and an index out of range or already filled is ignored.
     */
    void addPartData(List<Data> data, int index, int total, int count) {
        if (index == Integer.MAX_VALUE) { //force set data
            mParts = new Part[1];
            mParts[0] = new Part(data);
            mReadyData.addAll(data);
            return;
        }
        if (mParts == null) {
            if (total < 0) {
                return;
            }
            mParts = new Part[total];
        }
        if (mArticlesCount == -1) { //set total articles count
            mArticlesCount = count;
        }
        if ((0 <= index && index < mParts.length)) {
            if (mParts[index] == null) {
                mParts[index] = new Part(data);
                int loaded = 0;
                // Counts how many parts from 0 onward are loaded without a gap; with parts 0 and 2
                // loaded, part 1 arriving gives loaded = 1 = index, so parts 1 and 2 are appended
                // and the loop stops at the missing part 3.
                while (loaded < index && mParts[loaded] != null) {
                    ++loaded;
                }
                if (loaded == index) { //all previous parts are loaded, add all next valid data
                    mReadyData.addAll(data);
                    for (int i = index + 1; i < mParts.length; i++) {
                        if (mParts[i] != null) {
                            mReadyData.addAll(mParts[i].data);
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every loaded part's articles from the model map before dropping the parts;
     * mArticlesCount is not reset.
     */
    void clearParts() {
        if (mParts != null) {
            for (int i = 0; i < mParts.length; ++i) {
                if (mParts[i] != null) {
                    mParts[i].removeData();
                }
            }
            mParts = null;
        }
        mReadyData.clear();
        mReadyData.addAll(mInitData);
    }

    @Override
    int getArticlesCount() {
        if (mArticlesCount != -1) {
            return mArticlesCount;
        }
        int count = 0;
        for (Data data : mReadyData) {
            if (data.parentId == null) {
                ++count;
            }
        }
        return count;
    }

    /**
     * First unloaded part, 0 before any part exists, and -1 when all are loaded.
     */
    int getNextPartToLoad() {
        if (mParts == null) {
            return 0;
        }
        for (int i = 0; i < mParts.length; ++i) {
            if (mParts[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Last unloaded part, with the same 0 and -1 results as getNextPartToLoad.
     */
    int getPrevPartToLoad() {
        if (mParts == null) {
            return 0;
        }
        for (int i = mParts.length - 1; i >= 0; --i) {
            if (mParts[i] == null) {
                return i;
            }
        }
        return -1;
    }

    private List<Data> getSourceByPart(int part) {
        if (part == INIT_DATA) {
            return mInitData;
        }
        if (mParts != null && (0 <= part && part < mParts.length)) {
            return mParts[part] != null ? mParts[part].data : null;
        }
        return null;
    }

    /**
     * With 3 parts, stepping back from 0 gives INIT_DATA and from INIT_DATA gives 2; a target part
     * not yet loaded gives LOAD_PART, as does having no parts at all.
     */
    private int getPrevPart(int part) {
        if (mParts == null) {
            return LOAD_PART;
        }
        if (part == 0 || mParts.length == 0) {
            return INIT_DATA;
        }
        if (part == INIT_DATA) { 
            part = mParts.length;
        }
        --part;
        return (mParts[part] == null) ? LOAD_PART : part;
    }

    /**
     * From INIT_DATA (-1) the increment gives 0, and from the last part the walk returns to
     * INIT_DATA.
     */
    private int getNextPart(int part) {
        if (mParts == null) {
            return LOAD_PART;
        }
        if (mParts.length == 0 || part == mParts.length - 1) {
            return INIT_DATA;
        }
        ++part;
        return (mParts[part] == null) ? LOAD_PART : part;
    }

    @Override
    String findPrevArticle(String itemId, boolean loop) {
        Data item = model.getData(itemId);
        if (item == null) {
            return null;
        }
        int index = mInitData.indexOf(item);
        int part = INIT_DATA;
        if (index == -1 && mParts != null) {
            for (int i = 0; i < mParts.length; ++i) {
                if (mParts[i] != null) {
                    if ((index = mParts[i].data.indexOf(item)) != -1) {
                        part = i;
                        break;
                    }
                }
            }
        }
        if (index != -1) {
            List<Data> source = getSourceByPart(part);
            --index; 
            while (true) {
                String id = null;
                for (; index >= 0; --index) {
                    Data data = source.get(index);
                    if (TextUtils.equals(item.parentId, data.parentId)) {
                        id = data.id;
                        break;
                    }
                }
                if (id != null) {
                    // Coming back round to the item itself means it has no other sibling, so null
                    // is returned.
                    return TextUtils.equals(itemId, id) ? null : id;
                }
                //switch to prev part, passing through init data
                part = getPrevPart(part);
                if (part == LOAD_PART) {
                    LogSystem.d("Need to load prev part");
                    // An empty string, unlike null, marks that the walk reached a part that is not
                    // yet loaded.
                    return "";
                }
                source = getSourceByPart(part);
                index = source.size() - 1;
            }
        }
        return null;
    }

    @Override
    String findPrevReadyArticle(String itemId, boolean loop) {
        String id = null;
        Data item = model.getData(itemId);
        if (item == null) {
            return null;
        }
        int index = mReadyData.indexOf(item);
        if (index == -1) {
            return null;
        }
        --index;
        for (int i = index; i >= 0; --i) {
            Data data = mReadyData.get(i);
            if (TextUtils.equals(item.parentId, data.parentId)) {
                id = data.id;
                break;
            }
        }
        if (id == null && loop) {
            for (int i = mReadyData.size() - 1; i > index; --i) {
                Data data = mReadyData.get(i);
                if (TextUtils.equals(item.parentId, data.parentId)) {
                    return data.id;
                }
            }
        }
        return id; 
    }

    @Override
    String findNextArticle(String itemId, boolean loop) {
        Data item = model.getData(itemId);
        if (item == null) {
            return null;
        }
        int index = mInitData.indexOf(item);
        int part = INIT_DATA;
        if (index == -1 && mParts != null) {
            for (int i = 0; i < mParts.length; ++i) {
                if (mParts[i] != null) {
                    if ((index = mParts[i].data.indexOf(item)) != -1) {
                        part = i;
                        break;
                    }
                }
            }
        }
        if (index != -1) {
            List<Data> source = getSourceByPart(part);
            ++index; //find index from index of item
            while (true) {
                String id = null;
                for (; index < source.size(); ++index) {
                    Data data = source.get(index);
                    if (TextUtils.equals(item.parentId, data.parentId)) {
                        id = data.id;
                        break;
                    }
                }
                if (id != null) {
                    return TextUtils.equals(itemId, id) ? null : id;
                }
                //switch to next part, passing through init data
                part = getNextPart(part);
                if (part == LOAD_PART) {
                    LogSystem.d("Need to load next part");
                    return "";
                }
                source = getSourceByPart(part);
                index = 0;
            }
        }
        return null; 
    }

    @Override
    String findNextReadyArticle(String itemId, boolean loop) {
        String id = null;
        Data item = model.getData(itemId);
        if (item == null) {
            return null;
        }
        int index = mReadyData.indexOf(item);
        if (index == -1) {
            return null;
        }
        ++index;
        int end = mReadyData.size();
        for (int i = index; i < end; ++i) {
            Data data = mReadyData.get(i);
            if (TextUtils.equals(item.parentId, data.parentId)) {
                id = data.id;
                break;
            }
        }
        if (id == null && loop) {
            for (int i = 0; i < index; ++i) {
                Data data = mReadyData.get(i);
                if (TextUtils.equals(item.parentId, data.parentId)) {
                    return data.id;
                }
            }
        }
        return id; 
    }

    private class Part {

        List<Data> data;

        Part(List<Data> data) {
            this.data = data;
        }

        /**
         * Removes each of this part's articles from the model's map so that they no longer resolve
         * by id.
         */
        void removeData() {
            if (data != null) {
                for (Data article : data) {
                    model.removeDataFromMap(article);
                }
            }
        }

    }

}
