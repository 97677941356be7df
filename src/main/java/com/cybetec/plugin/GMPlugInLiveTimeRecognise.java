/*
 * Lists the LiveTime manager's meetings as articles and asks the manager to update them on a
 * click.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.LiveTimeManager;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import java.util.List;

public class GMPlugInLiveTimeRecognise extends GMPlugIn
{
	@Override
	public GetArticlesResult getArticles(Article parentArticle)
	{
		GetArticlesResult result = new GetArticlesResult();
		
		LiveTimeManager liveTimeManager = (LiveTimeManager) getExternalManager(ExternalManagers.LIVE_TIME);
		List<Data> datas = liveTimeManager.getMeetings();
		// A null list means the meetings are not loaded, so a dimmed RECOGNISE fetch is attached;
		// setData still receives null.
		if (datas == null)
		{
			FetchRequest fr = new FetchRequest(ExternalManagers.LIVE_TIME, LiveTimeManager.RECOGNISE, TaskRunMode.DIM);
			result.fetchRequest = fr;
		}
		
		result.setData(datas);
		
		return result;
	}
	
	@Override
	public void action(String articleId, String parameter, int button)
	{
		LiveTimeManager liveTimeManager = (LiveTimeManager) getExternalManager(ExternalManagers.LIVE_TIME);
		// The click only triggers the manager's update; nothing is returned to the page from here.
		liveTimeManager.updateMeetings();
	}
}
