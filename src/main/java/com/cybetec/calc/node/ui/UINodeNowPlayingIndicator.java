/*
 * Text node for a now-playing indicator that adds no state of its own.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.BasePanel;

public class UINodeNowPlayingIndicator extends UINodeTextBase {
	
	public UINodeNowPlayingIndicator(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}
}
