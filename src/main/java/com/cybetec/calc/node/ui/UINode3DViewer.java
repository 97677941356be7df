/*
 * Viewer node that also records the id of the page its panel belongs to.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.BasePanel;

public class UINode3DViewer extends UINodeView {
	
	public int pageId;

	public UINode3DViewer(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}

	@Override
	protected void init(BasePanel base) {
		super.init(base);
		// This runs after super.init, so base.page must be non-null. With a null base, init never
		// runs and pageId stays 0.
		pageId = base.page.m.id;
	}
}
