package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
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
		
		LiveTimeManager liveTimeManager = (LiveTimeManager) getExternalManager(9);
		List<Data> datas = liveTimeManager.getMeetings();
		if (datas == null)
		{
			FetchRequest fr = new FetchRequest(9, LiveTimeManager.RECOGNISE, TaskRunMode.DIM);
			result.fetchRequest = fr;
		}
		
		result.setData(datas);
		
		return result;
	}
	
	@Override
	public void action(String articleId, String parameter, int button)
	{
		LiveTimeManager liveTimeManager = (LiveTimeManager) getExternalManager(9);
		liveTimeManager.updateMeetings();
	}
}
