/*
 * Abstract layer that the view nodes in this package extend; it adds nothing but a pass-through
 * constructor.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.BasePanel;

public abstract class UINodeView extends UINode {
	
	public UINodeView(Rect screenRect, UINodeContainer parent, int pageNummber, BasePanel panel) {
		super(screenRect, parent, pageNummber, panel);
	}
}
