/*
 * Opens a chat from a parameter of the form "id/title" and supplies no data. For "42/Support" it
 * calls openChat("Support", "42"); without a slash the title is null, and a null parameter does
 * nothing.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;
import com.cybetec.module.application.GaiaApp;

public class GMPlugInLiveChat extends GMPlugIn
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
		String id = null;
		if (parameter != null)
		{
			String comps[] = parameter.split("/");
			id = comps[0];
			String titleTemplate = comps.length > 1 ? comps[1] : null;
			
			GaiaApp.activityModule().getChatManager().openChat(titleTemplate, id);
		}
	}
	
	@Override
	public boolean overrideClickFocus()
	{
		return true;
	}
}
