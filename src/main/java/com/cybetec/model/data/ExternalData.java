/*
 * Read-only record whose tag values come from an external source. Only tag 17 gets extra handling:
 * it falls back to a Portal price lookup by the SKU in tag 18, and the result is cached.
 */
package com.cybetec.model.data;

import com.cybetec.services.portal.Portal;

import java.util.Collection;
import java.util.HashSet;

public abstract class ExternalData extends Data
{
	private String mPrice;

	public ExternalData(String id)
	{
		this.id = id;
	}

	@Override
	public void putTagValue(int tagId, String value)
	{
		// do nothing
	}

	@Override
	protected String getTagData(int tagId)
	{
		String result = getExternalTagData(tagId);

		// Tag 18 is not 17, so its lookup only reaches getExternalTagData and cannot recurse
		// again. If no SKU or no price is found, mPrice stays null and the lookup repeats on the
		// next read.
		if (result == null && tagId == 17)
		{
			if (mPrice == null)
			{
				String sku = getTagData(18);

				if (sku != null)
				{
					mPrice = Portal.getInstance().getProductPrice(sku);
				}
			}

			result = mPrice;
		}

		return result;
	}

	protected abstract String getExternalTagData(int tagId);

	@Override
	protected Collection<Integer> getTagIds()
	{
		// An empty set means isPatternMatched returns false and getFirstMediaTag returns -1 for
		// these records.
		return new HashSet<Integer>();
	}

	public void addCollection(String id)
	{
		// firstCollection is set when the first id is added.
		if (collections.size() == 0)
		{
			firstCollection = id;
		}
		collections.add(id);
	}

	@Override
	public ListData getListData(int s)
	{
		return null;
	}

	@Override
	public SkuResponse getSku()
	{
		return null;
	}

}
