/*
 * Computes a money amount as a signed sum of several tag fields' float values, where each added
 * item either adds or subtracts its tag. For product items, the type sets the scope: every cart
 * product weighted by quantity, one product times its quantity, or one unit of the item.
 * getDataValue sums over a data record and formats the result with the record's currency. Nothing
 * is stored, so clear and getServerString do nothing.
 */
package com.cybetec.field.type;

import com.cybetec.NewManager;
import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.model.data.Data;
import com.cybetec.module.application.Preferences;

import java.util.ArrayList;
import java.util.List;

public class FieldTagComplex extends FieldBase {

    private class Item   {
        FieldTag field;
        /**
         * When true, this tag's value is subtracted from the sum instead of added.
         */
        boolean negative;
        public Item(FieldTag field, boolean negative) {
            this.field = field;
            this.negative = negative;
        }
    }

    /**
     * TYPE_NONE and TYPE_ARTICLE_CURRENCY both take the unweighted branch in getValue.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_PRODUCTS = 1;
    public static final int TYPE_ALL_PRODUCTS = 2;
    public static final int TYPE_ARTICLE_CURRENCY = 3;

    private List<Item> mItems = new ArrayList<Item>();
    private int type;

    public FieldTagComplex(String name, int type)
    {
        super(name);
        this.type = type;
    }

    public void addItem(FieldTag field, boolean negative)
    {
        mItems.add(new Item(field, negative));

    }

    private float getValue(ProductDataItem productData)
    {
        float value = 0;
        if(type == TYPE_ALL_PRODUCTS)
        {
            // Ignores the given item and walks the cart singleton. For example, lines with
            // per-unit sums of 3.0 and 1.5 and quantities of 2 and 4 give 6 + 6 = 12.
            for(ProductDataItem itemData : Cart.getInstance().getProducts().getItems())
            {
                value += getValueForProduct(itemData) * itemData.quantity;
            }
        }
        else if(type == TYPE_PRODUCTS)
        {
            // With no product, the value stays 0.
            if(productData != null)
                value = getValueForProduct(productData) * productData.quantity;
        }
        else
        {
            // Uses a single unit and ignores quantity. A null item gives 0, because
            // getValueForProduct checks for it.
            value = getValueForProduct(productData);
        }
        return value;
    }

    @Override
    public String getValueString(ProductDataItem item) {
        float value = getValue(item);
        return NewManager.getInstance().getTemplateModel().formatMoney(value);
    }

    private float getValueForProduct(ProductDataItem productData)
    {
        float value = 0f;
        for(Item item : mItems)
        {
            // A missing product or missing data counts each tag as 0.
            float itemValue = productData!=null && productData.data!=null ?
                    productData.data.getTagFloatValue(item.field.tagId) : 0;
            if(item.negative)
                value -= itemValue;
            else
                value += itemValue;
        }
        return value;
    }

    public String getDataValue(Data data)
    {
        // Unlike the product path, this path has no null check, so data must be non-null.
        float value = getValueForData(data);

        String dataCurrency = data.getTagValue(33);
        boolean showForeignCurrency = !Preferences.getInstance().isLocalCurrency();

        // For the article-currency type, the method returns null when the record's currency
        // matches the app currency. Otherwise it flips the preference and shows the opposite
        // currency from the other types. With the local currency preferred, other types show local
        // amounts and this one shows foreign amounts.
        if(type == TYPE_ARTICLE_CURRENCY)
        {
            if(data.model.isMatchAppCurrency(dataCurrency))
                return null;

            showForeignCurrency = !showForeignCurrency;
        }
        return data.model.formatMoneyWithCurrency(value,dataCurrency,showForeignCurrency);
    }

    private float getValueForData(Data data)
    {
        float value = 0f;
        for(Item item : mItems)
        {
             float itemValue = data.getTagFloatValue(item.field.tagId);
             if(item.negative)
                value -= itemValue;
             else
                value += itemValue;
        }
        return value;
    }

    public void clear() {
    }

    @Override
    public String getServerString() {
        return "";
    }
}
