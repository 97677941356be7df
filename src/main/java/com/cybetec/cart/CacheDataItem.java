/*
 * Links a stored item to an article. setData keeps the article and copies its current id and base
 * id, so after the call both ids match the attached article.
 */
package com.cybetec.cart;

import com.cybetec.model.data.Data;

/**
 * A stored item that stands for one article: it is stored by the article's base id, which lasts
 * across template updates, and holds the article's data and current id once they are found.
 */
public abstract class CacheDataItem extends CacheItem {

    public Data data;
    public String dataId;
    public String dataBaseId;

    public void setData(Data data) {
        this.data = data;
        dataId = data.id;
        dataBaseId = data.baseId;
    }
}
