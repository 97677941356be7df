/*
 * View node whose type is one of three constants.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.BasePanel;

public class UINodeDorlebex extends UINodeView {
	public static final int FEED_BUTTON = 0;
	public static final int PANEL_VIEW = 1;
	public static final int BANNER = 2;
	
	public int type;
	
	public UINodeDorlebex(Rect rect, UINodeContainer parentNode, int deep, BasePanel base, int type) {
		super(rect, parentNode, deep, base);
		// Type is set after super, so init cannot use it.
		this.type = type;
	}
}
