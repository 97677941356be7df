/*
 * Holds the article id of the sort option the user picked, which GMPlugInSteimatzky reads to
 * choose its sort tag; it supplies no data itself. A tap on a different option stores it, resets
 * scroll and reloads the page, and setDefault seeds it from a base id.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.model.template.article.Article;
import com.cybetec.ui.Environment;
import com.cybetec.util.TaskRunMode;

public class GMPlugInSteimatzkySort extends GMPlugIn {

	String sortArticle;
	
	@Override
	public GetArticlesResult getArticles(final Article article) {
		return null;
	}

	@Override
	public boolean isDataPlugin() {
		return false;
	}

	@Override
	public void action(String articleId, String targetArticleId, int direction) {

		if (!TextUtils.equals(articleId, this.sortArticle)) {
			this.sortArticle = articleId;
			Environment.getInstance().getPageStack().clearScroll();
			getUI().refreshNormalPage(TaskRunMode.HOUR_GLASS);
		}
	}

	@Override
	public boolean isButtonFocused(String actionArticleId, String tapArticleId) {
		return actionArticleId != null && actionArticleId.equals(this.sortArticle);
	}

	@Override
	public void setDefault(String defaultArticle) {
		this.sortArticle = mTemplate.getArticleIdByBaseId(defaultArticle);
	}
	

}
