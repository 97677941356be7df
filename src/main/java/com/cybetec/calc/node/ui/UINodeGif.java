/*
 * Draw node for an animated picture with default gravity and scale settings.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.template.article.BasePanel;

public class UINodeGif extends UINodeDrawObject {

	public ScreenPicture picture;
	/**
	 * These defaults match UINodeImage's CENTER and NONE values. They are applied after init, so
	 * init cannot override them.
	 */
	public int vertGravity = 2;
	public int horGravity = 2;
	public int scaleType = 3;

	public UINodeGif(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}
}
