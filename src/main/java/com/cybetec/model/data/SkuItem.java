/*
 * Holds a SKU string together with a public array of related values.
 */
package com.cybetec.model.data;

public class SkuItem
{
    private String mSku;
    public String[] values;

    public SkuItem(String sku)
    {
        mSku = sku;
    }

    public String getSku()
    {
        return mSku;
    }
}
