/*
 * Returns a collection's articles in random order, keeping one shuffled list per collection so
 * repeated calls show a stable order. The plug-in parameter picks the source: "#" is the parent's
 * first collection, "?" is its child articles, a leading "~" means a collection lookup with false
 * instead of true, and anything else is the named collection. The cache is dropped when the parent
 * changes or clearCache is called.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GMPlugInRandomArticles extends GMPlugIn
{
	private String lastParentArticle;
	private int lastPageId;
	private Map<String, List<Data>> cache;
	
	@Override
	public GetArticlesResult getArticles(Article parentArticle)
	{		
		if (cache == null)
			cache = new HashMap<String, List<Data>>();

		GetArticlesResult result = new GetArticlesResult();
		
		// NOTE: When parentArticle has been changed, clear the cache 
		if (!TextUtils.equals(parentArticle.id, lastParentArticle))
		{
			cache.clear();
			lastParentArticle = parentArticle.id;
		}
		
		lastPageId = parentArticle.page.m.id;
		
		if (parentArticle.m.plugInParameter != null)
		{
			String queryCollection = parentArticle.m.plugInParameter.toLowerCase();
			
			// Check special '#' mark
			if (queryCollection.equals("#"))
			{
				// Replace it with the first collection of the parentArticle
				Data data = mTemplate.getData(parentArticle.id);
				if (data != null)
					queryCollection = data.firstCollection;
			}
			
			List<Data> datas;
			if ("?".equals(queryCollection))
			{
				datas = mTemplate.getChildArticles(parentArticle.id);
			}
			else if (queryCollection.startsWith("~"))
			{
				queryCollection = queryCollection.substring(1);
				datas = mTemplate.getArticlesByCollection(queryCollection, false);
			}
			else
			{
				datas = mTemplate.getArticlesByCollection(queryCollection, true);
			}
			
			// Removing the parent keeps it out of its own list.
			datas.remove(mTemplate.getData(parentArticle.id));
			
			Collections.shuffle(datas, new Random(System.nanoTime()));
			
			// NOTE: Keep the cached order unless the list size has changed
			List<Data> curCacheList = cache.get(queryCollection);
			// A new shuffle replaces the cached list only when the count differs. If there are 12
			// articles before and after, the earlier order stays.
			if (curCacheList == null || curCacheList.size() != datas.size())
			{
				cache.put(queryCollection, datas);
				curCacheList = datas;
			}
			
			if (!TextUtils.isEmpty(queryCollection))
				result.collection = queryCollection;
			result.setData(curCacheList);
		}
		
		return result;
	}
	
	public void clearCache(int pageId)
	{
		// Clears only when the given page is the one that last loaded articles.
		if (lastPageId == pageId)
			clearCache();
	}
	
	public void clearCache()
	{
		if (cache != null)
			cache.clear();
	}
}
