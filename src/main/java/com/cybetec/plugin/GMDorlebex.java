/*
 * Declares itself a non-data plugin that returns no articles.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;

public class GMDorlebex extends GMPlugIn {
	@Override
	public boolean isDataPlugin() {return false;}
	@Override
	public GetArticlesResult getArticles(Article a) {return null;}
}
