/*
 * Exposes one external article that mirrors the parent article's data, except that tag 30, a
 * location, is replaced by a random location derived from it. getArticles refreshes the parent
 * data and the fixed location. The external article is created once and reads both whenever a tag
 * is requested.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.Utils;
import com.cybetec.util.device.LocationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GMPlugInRandomLocation extends GMPlugIn
{
	private Map<String, String> map = new HashMap<String, String>();

	private String fixedLocation;
	
	private Data currentData;
	private ExternalData data;
	
	@Override
	public GetArticlesResult getArticles(Article parentArticle)
	{
		currentData = mTemplate.getData(parentArticle.id);
		fixedLocation = fixLocation(parentArticle.id, currentData.getTagValue(30));
		
		if (data == null)
		{
			data = new ExternalData(ExternalManagers.getNextArticleId()) {
	
				@Override
				protected String getExternalTagData(int tagIndex)
				{
					return getFixedTagData(tagIndex);
				}
				
			};
			ExternalManagers.addExternalData(data);
		}
		
		List<Data> datas = Utils.createList(new ExternalData[]{data});
		GetArticlesResult result = new GetArticlesResult(datas);
		
		return result;
	}
	
	private String getFixedTagData(int tagIndex)
	{
		String value = null;
		switch (tagIndex)
		{
		case 30:
			value = fixedLocation;
			break;
		default:
			// Every other tag is read live from the parent's current data.
			value = currentData.getTagValue(tagIndex);
			break;
		}
		return value;
	}
	
	
	/**
	 * The random location is computed once per article id and then reused, so repeated calls
	 * return the same value. A null location yields null and is not cached.
	 */
	public String fixLocation(String articleId, String location)
	{
		String fixedLocation = null;
		if (location != null)
		{
			fixedLocation = map.get(articleId);
			if (fixedLocation == null)
			{
				fixedLocation = LocationUtils.getRandomLocation(location, 500.0);
				map.put(articleId, fixedLocation);
			}
		}
		
		return fixedLocation;
	}
}
