/*
 * View node that keeps its article's id as a page id string.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;

public class UINodeEpub extends UINodeView {

	public String pageId;

	public UINodeEpub(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}
	
	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		// Panel-based nodes skip this hook, so their pageId stays null.
		pageId = article.id;
	}
}
