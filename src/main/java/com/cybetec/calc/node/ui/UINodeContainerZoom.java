/*
 * Zoom panel container holding start scroll offsets and an external collection name. Only a Panel
 * can be passed in.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.Panel;

public class UINodeContainerZoom extends UINodeContainerPanel {

	public int startScrollX;
	public int startScrollY;
	public String externalCollection;

	public UINodeContainerZoom(Rect rect, UINodeContainer parentNode, int deep, Panel base) {
		super(rect, parentNode, deep, base);
	}
}
