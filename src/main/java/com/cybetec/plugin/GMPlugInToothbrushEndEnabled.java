/*
 * Toggle button for the end reminder. It shows as focused while the end flag is set, and a tap
 * flips the flag and refreshes the page. It then has GMPlugInToothbrushEndTime schedule or cancel
 * its alarm to match the new flag.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;
import com.cybetec.util.TaskRunMode;

public class GMPlugInToothbrushEndEnabled extends GMPlugInToothbrush {


	@Override
	public boolean isButtonFocused(String actionArticleId, String tapArticleId) {
		return isTBEndEnabled();
	}

	@Override
	public void action(String actionArticleId, String tapArticleId,
			int tapOperationType) {
		setTBEndEnabled(!isTBEndEnabled());
		getUI().refreshNormalPage(TaskRunMode.BG);
		
		getPlugIn(GMPlugInToothbrushEndTime.class).updateAlarm();
	}

	@Override
	public GetArticlesResult getArticles(Article article) {
		return null;
	}

	@Override
	public boolean isDataPlugin() {
		return false;
	}
	

}
