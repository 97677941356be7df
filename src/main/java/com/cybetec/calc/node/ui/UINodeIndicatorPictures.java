/*
 * Indicator drawn with a normal picture and a focused picture taken from its article.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;

public class UINodeIndicatorPictures extends UINodeIndicator {
	public ScreenPicture picture;
	public ScreenPicture focusedPicture;

	public UINodeIndicatorPictures(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}

	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		// Panel-based indicators skip this hook and keep both pictures null.
		picture = article.b.screenPicture;
		focusedPicture = article.b.focusedScreenPicture;
	}
}
