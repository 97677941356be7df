/*
 * A click records a meeting answer of 1 through the LiveTime manager for the clicked article. The
 * button shows as focused when the manager's stored flag for that article is 1.
 * GMPlugInLiveTimeDeny does the same with 2, so at most one of the two buttons is focused.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.LiveTimeManager;

public class GMPlugInLiveTimeConfirm extends GMPlugIn
{
	@Override
	public boolean isDataPlugin()
	{
		return false;
	}
	
	@Override
	public GetArticlesResult getArticles(Article parentArticle)
	{
		return null;
	}
	
	@Override
	public void action(String articleId, String parameter, int button)
	{
		LiveTimeManager liveTimeManager = (LiveTimeManager) getExternalManager(ExternalManagers.LIVE_TIME);
		liveTimeManager.createMeeting(articleId, 1);
	}
	
	@Override
	public boolean isButtonFocused(String articleId, String parameters)
	{
		LiveTimeManager liveTimeManager = (LiveTimeManager) getExternalManager(ExternalManagers.LIVE_TIME);
		int flag =liveTimeManager.getMeetingFlag(articleId);
		boolean isButtonFocused = flag == 1;
		return isButtonFocused;
	}
}
