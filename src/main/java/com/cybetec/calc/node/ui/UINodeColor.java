/*
 * Draw node holding fill color, width, corner rounding, focus color and shadow settings.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.BasePanel;

public class UINodeColor extends UINodeDrawObject {
	public int color;
	/**
	 * This initializer runs after init, so width is -1 on every new node until a caller changes
	 * it.
	 */
	public int width = -1;
	public int roundCorners;
	public int focusColor;
	public boolean isShadow;
	public int shadowOffsetX;
	public int shadowOffsetY;

	public UINodeColor(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}
}
