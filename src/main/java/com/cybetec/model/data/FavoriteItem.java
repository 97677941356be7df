/*
 * Favorite entry that is saved as its data base id token and looked up by its data id. It is built
 * from a token when restoring, or from a live record.
 */
package com.cybetec.model.data;

import com.cybetec.cart.CacheDataItem;

public class FavoriteItem extends CacheDataItem
{

	public FavoriteItem(String dataBaseId)
	{
        this.dataBaseId = dataBaseId;
    }

    public FavoriteItem(Data data)
    {
        setData(data);
    }

    @Override
    public String getId()
    {
        return dataId;
    }

    @Override
    public String toToken()
    {
        return dataBaseId;
    }
}
