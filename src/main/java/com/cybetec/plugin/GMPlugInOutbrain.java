/*
 * Shows recommendations for the parent article, looked up by its id and by the page URL stored in
 * its tag 11.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.OutbrainManager;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import java.util.List;

public class GMPlugInOutbrain extends GMPlugIn
{
	@Override
	public GetArticlesResult getArticles(Article parentArticle)
	{
		GetArticlesResult result = new GetArticlesResult();
		if (parentArticle.id != null)
		{
			Data data = mTemplate.getData(parentArticle.id);
			if (data != null)
			{
				String url = data.getTagValue(11);
				// Without a parent id, its data or a tag-11 URL, the result is empty and no fetch
				// is made.
				if (url != null)
				{
					OutbrainManager outbrainManager = (OutbrainManager) getExternalManager(ExternalManagers.OUTBRAIN);
					List<Data> recommendations = outbrainManager.getRecommendations(parentArticle.id, url);
					// Null means not yet loaded, so a background fetch keyed by the article id is
					// attached; setData still gets null.
					if (recommendations == null)
					{
						FetchRequest fr = new FetchRequest(ExternalManagers.OUTBRAIN, OutbrainManager.FETCH_RECOMMENDATIONS, TaskRunMode.BG, parentArticle.id);
						result.fetchRequest =  fr;
					}
					result.setData(recommendations);		
				}
			}
		}
		return result;
	}
}
