/*
 * Base type for a record of tag values keyed by integer tag id, attached to a Template model and a
 * list of collection ids. Subclasses supply the raw storage through getTagData and getTagIds.
 * Reads go through getTagValue, which returns null when the Portal reports the tag as secured, and
 * otherwise falls back to a plugin value when storage has nothing. Typed helpers build on that
 * path for floats, prices, distances, pattern search and media lookup.
 */
package com.cybetec.model.data;

import android.text.TextUtils;

import com.cybetec.model.AppMessage;
import com.cybetec.model.template.Tag;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.device.LocationUtils;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class Data
{
    public static final int STATIC_RECORD = 2;
    public static final int DYNAMIC_RECORD = 0;
    public static final int CONTROL_RECORD = 1;

    public String baseId;
    public String parentId;
	public String id;
	public List<String> collections = new ArrayList<String>();
	public Template model;
	public String firstCollection;
	public int type = DYNAMIC_RECORD;

	@Override
	public boolean equals(Object o)
	{
		// Records are equal when their ids match, and TextUtils.equals treats two null ids as
		// equal. List lookups such as indexOf in collections rely on this.
		return o instanceof Data && TextUtils.equals(((Data) o).id, id);
	}

	public String getTagValue(int tagId)
	{
		return getTagValue(tagId, true);
	}

	public String getTagValue(int tagId, boolean skipPlugins)
	{
		if (Portal.getInstance().isDataSecured(tagId, this))
		{
			return null;
		}

		return getTagData(tagId, skipPlugins);
	}

	/**
	 * Skips the security check; getTitle and getUrl read through here.
	 */
	public String getTagValueEvenIfSecured(int tagId, boolean skipPlugins)
	{
		return getTagData(tagId, skipPlugins);
	}

	public String getTagValueEvenIfSecured(int tagId)
	{
		return getTagValueEvenIfSecured(tagId, true);
	}

	private String getTagData(int tagId, boolean skipPlugins)
	{
		String result = getTagData(tagId);
		// When the flag is true, a null stored value falls back to the plugin value; both
		// one-argument overloads pass true.
		if (result == null && skipPlugins)
		{
			return ExternalManagers.getPluginTagValue(this, tagId);
		}
		return result;
	}

	public abstract void putTagValue(int tagId, String value);

	protected abstract String getTagData(int tagId);

	protected abstract Collection<Integer> getTagIds();

	public float getTagFloatValue(int tagId)
	{
		String s = getTagValue(tagId);
		// A secured or missing tag yields 0.
		return s != null ? ParseUtils.parseFloat(s, 0) : 0;
	}

	public String getTitle()
	{
		return getTagValueEvenIfSecured(3);
	}

    public String getUrl()
    {
        return getTagValueEvenIfSecured(15);
    }

    public float getPrice()
	{
		float value = getTagFloatValue(21);
        // Tag 21 is used unless it reads as 0, in which case tag 20 is used; a genuine zero in tag
        // 21 therefore also falls through.
        if (value == 0)
        {
            value = getTagFloatValue(20);
        }

        return value;
	}


    public static class SkuResponse
    {
        public AppMessage errorMessage;
        public String value;
        public String summary;
        public String errorExtra;
    }

	public abstract SkuResponse getSku();



	public List<String> getTagValues(Set<Integer> tags)
	{
		List<String> result = new ArrayList<String>();
		for(int tagId: tags)
		{
			String tagValue = getTagValue(tagId);
			if (tagValue != null)
			{
				result.add(tagValue);
			}
		}
        // Values are gathered in the set's iteration order with nulls skipped, then reversed: tags
        // iterating 1, 2, 3 with tag 2 empty give [value3, value1].
        Collections.reverse(result);

		return result;
	}

	/**
	 * True when a single tag of type 0 or 5 has a value matched by every pattern. The inner loop
	 * stops at the first miss, and then the next tag is tried. An empty pattern list leaves result
	 * false. The model must be set.
	 */
	public boolean isPatternMatched(List<Pattern> patterns)
	{
		boolean result = false;
		for (int tagId: getTagIds())
		{
			Tag tag = model.findTagById(tagId);
			if (tag != null && (tag.type == 0 || tag.type == 5))
			{
				String tagValue = getTagValue(tagId);
				if (tagValue != null)
				{
					for(Pattern pattern: patterns)
					{
						result = pattern.matcher(tagValue).find();
						if (!result) break;
					}
					if (result) break;
				}
			}
		}
		return result;
	}

	public boolean belongsToCollection(List<String> collections)
	{
		return StringUtils.intersect(this.collections, collections);
	}

	public boolean belongsToCollection(String id)
	{
		return collections.contains(id);
	}

	public abstract ListData getListData(int s);

	/**
	 * Returns the first tag, in getTagIds order, whose type is 2 or 3 and whose value is readable,
	 * or -1 if there is none.
	 */
	public int getFirstMediaTag()
	{
		for (int tagId: getTagIds())
		{
			Tag tag = model.findTagById(tagId);

			if (tag != null && (tag.type == 3 || tag.type == 2)  && getTagValue(tagId) != null)
			{
				return tagId;
			}
		}

		return -1;
	}

	public float getDistance(String searchLocation, boolean isMetricRequired)
	{
		// Without a search location, the one-argument LocationUtils overload is used; tag 30
		// supplies this record's location in both cases.
		if (searchLocation == null)
			return getDistance(isMetricRequired);
		else
			return LocationUtils.distanceToObject(searchLocation, getTagValue(30), isMetricRequired);
	}

	public float getDistance(boolean isMetricRequired)
	{
		return LocationUtils.distanceToObject(getTagValue(30), isMetricRequired);
	}

	public Data getParentData()
	{
		return parentId != null ? model.getData(parentId) : null;
	}

}
