/*
 * Progress bar node with no state of its own; every value it carries comes from the inherited
 * constructor.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.BasePanel;

public class UINodeProgressBar extends UINodeView {
	
	public UINodeProgressBar( Rect screenRect, UINodeContainer parent, int pageNummber, BasePanel panel) {
		super( screenRect, parent, pageNummber, panel);
	}
}
