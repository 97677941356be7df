/*
 * Base for drawn nodes, adding only an overlap flag.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.BasePanel;

public class UINodeDrawObject extends UINode {
	
	public boolean overlap;
	
	public UINodeDrawObject(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}
	
}
