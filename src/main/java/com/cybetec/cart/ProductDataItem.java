/*
 * Represents one cart line, stored as the token "baseId~sku~quantity~summary". A line read back
 * from its token has no article or price until checkDatas attaches one through setData.
 */
package com.cybetec.cart;

import com.cybetec.model.data.Data;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;

/**
 * One cart line: a product article, the SKU of the chosen variant (the line's id), the selection
 * summary shown for it, the quantity and the unit price read from the article.
 */
public class ProductDataItem extends CacheDataItem {

    public String sku;
    public String summary;
    public int quantity;
    public float price;

    ProductDataItem(Data data, String summary, String sku, int quantity) {
        this.summary = summary;
        this.sku = sku;
        this.quantity = quantity;
        setData(data);
    }

    /**
     * Parses the token written by toToken: base id, SKU, quantity, then the summary, which may
     * hold "~" itself.
     */
    ProductDataItem(String token) {
        // The limit of 4 keeps any "~" in the summary inside the last part, e.g.
        // "b1~s1~2~red~large" gives the summary "red~large". A token with no fourth part gives an
        // empty summary.
        String[] parts = token.split("~", 4);
        dataBaseId = parts[0];
        sku = parts[1];
        quantity = ParseUtils.parseInteger(parts[2], 1);
        summary = parts.length > 3 ? parts[3] : "";
    }

    /**
     * The price follows the article, so it is read again whenever the article is attached.
     */
    @Override
    public void setData(Data data) {
        super.setData(data);
        price = data.getPrice();
    }

    @Override
    public String getId() {
        return sku;
    }

    @Override
    public String toToken() {
        // A null summary is written as empty, so reading the token back gives "" rather than null.
        return dataBaseId + "~" + sku + "~" + quantity + "~" + StringUtils.getEmptyIfNull(summary);
    }
}
