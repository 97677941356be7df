/*
 * View node whose type is one of two constants, plus a cropped flag.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.BasePanel;

public class UINodeFacebook extends UINodeView {

	public static final int LOGIN_BUTTON = 0;
	public static final int USER_ICON = 1;
	
	public int type;
	public boolean cropped;

	public UINodeFacebook(Rect rect, UINodeContainer parentNode, int deep, BasePanel base, int type) {
		super(rect, parentNode, deep, base);
		// Type is assigned after the super constructor, so it is unset while init runs.
		this.type = type;
	}
}
