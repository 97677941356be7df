/*
 * Position indicator node that reads the count and current position from the article and turns
 * them into display text.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;

public class UINodeTextIndicator extends UINodeTextBase {
	
	public boolean withTotal;
	public int count;
	public int current;
	
	public UINodeTextIndicator(Rect screenRect, UINodeContainer parent, int pageNummber, BasePanel panel) {
		super(screenRect, parent, pageNummber, panel);
	}
	
	/**
	 * With current 3 and count 10, this gives "3 / 10" when withTotal is set and "3" when it is
	 * not; no range check is made.
	 */
	public String buildText() {
		String text = null;
		if( withTotal) {
			text = current + " / " + count;
		} else {
			text = String.valueOf(current);
		}
		return text;
	}
	
	@Override
	protected void initFromArticle( Article article) {
		super.initFromArticle( article);
		this.count = article.b.indicatorCount;
		this.current = article.b.indicatorPosition;
	}

}
