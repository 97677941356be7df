/*
 * Abstract draw node for an indicator that shows a current position out of a count.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;

public abstract class UINodeIndicator extends UINodeDrawObject {
	public int current;
	public int count;
	
	public UINodeIndicator(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}
	
	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		// Both values come only from an article. Panel-based indicators keep count 0 and current
		// 0.
		count = article.b.indicatorCount;
		current = article.b.indicatorPosition;
	}
}
