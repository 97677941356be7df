/*
 * Abstract base holding the layout and styling settings shared by the text-like nodes. All fields
 * are public, and only spacing and textZoom start away from Java's zero defaults, at 1.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Offsets;
import com.cybetec.model.template.FontStyle;
import com.cybetec.model.template.article.BasePanel;

public abstract class UINodeTextBase extends UINodeView {
	
	public float spacing = 1;
	public int alignment;
	public FontStyle textStyle;
	public Offsets paddings;
	public int rotation;
	
	public float textZoom = 1;
	
	public boolean ellipsis;
	
	public boolean scroll;
	public boolean truncate;
	public boolean wrapToHeight;
	
	public boolean isHtmlText;
	
	public UINodeTextBase( Rect screenRect, UINodeContainer parent, int pageNummber, BasePanel panel) {
		super( screenRect, parent, pageNummber, panel);
	}
}
