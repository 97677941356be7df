/*
 * Favorites list kept in Preferences as an encoded string; tokens are turned back into items
 * through newItem.
 */
package com.cybetec.model.data;

import android.text.TextUtils;

import com.cybetec.cart.CacheDataItems;
import com.cybetec.module.application.Preferences;

public class Favorites extends CacheDataItems<FavoriteItem>
{
    @Override
    protected FavoriteItem newItem(String token)
    {
        return new FavoriteItem(token);
    }

    @Override
    protected void saveInPrefs(String encoded)
    {
        Preferences.getInstance().setFavorites(encoded);
    }

    @Override
    protected String restoreFromPrefs()
    {
        return Preferences.getInstance().getFavorites();
    }

    public boolean addItem(Data data)
    {
        return addItem(new FavoriteItem(data));
    }

    /**
     * Returns the new state: false after removing an existing favorite with this id, true after
     * adding one.
     */
    public boolean toggle(Data data)
    {
		FavoriteItem item = getItem(data.id);
		if (item != null)
        {
            removeItem(item);
            return false;
        }

		addItem(new FavoriteItem(data));
		return true;
    }

	/**
	 * Scans the ready items for the id and returns the next item's id. Example with three items
	 * and the id at index 2: cyclic gives index 0, otherwise null. An unknown id also gives null.
	 */
	public String getNextItem(String id, boolean cyclic)
    {
		int result = -1;
		int size = mReadyItems.size();

		for(int i = 0; i < size; i++)
		{
			FavoriteItem item = mReadyItems.get(i);
			if (TextUtils.equals(item.getId(), id))
			{
				if (i < size - 1)
				{
					result = i + 1;
				}
				else if (cyclic)
				{
					result = 0;
				}
				break;
			}
		}

		return result >= 0? mReadyItems.get(result).getId() : null;
	}

}
