/*
 * Indicator that draws with a single color.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.BasePanel;

public class UINodeIndicatorColor extends UINodeIndicator {

	public int color;
	
	public UINodeIndicatorColor(Rect rect, UINodeContainer parentNode, int deep, BasePanel base, int color) {
		super(rect, parentNode, deep, base);
		// Color is set after super, so it is 0 while init runs.
		this.color = color;
	}

}
