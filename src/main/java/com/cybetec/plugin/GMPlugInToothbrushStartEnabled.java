/*
 * Toggle button for the start reminder. It shows as focused while the start flag is set, and a tap
 * flips the flag and refreshes the page. It then has GMPlugInToothbrushStartTime schedule or
 * cancel its alarm to match the new flag.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;
import com.cybetec.util.TaskRunMode;

public class GMPlugInToothbrushStartEnabled extends GMPlugInToothbrush {


	@Override
	public boolean isButtonFocused(String actionArticleId, String tapArticleId) {
		return isTBStartEnabled();
	}

	@Override
	public void action(String actionArticleId, String tapArticleId,
			int tapOperationType) {
		setTBStartEnabled(!isTBStartEnabled());
		getUI().refreshNormalPage(TaskRunMode.BG);
		
		getPlugIn(GMPlugInToothbrushStartTime.class).updateAlarm();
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
