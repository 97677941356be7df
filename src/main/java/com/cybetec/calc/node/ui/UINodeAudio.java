/*
 * View node holding a media Uri and an auto-play flag.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;
import android.net.Uri;

import com.cybetec.model.template.article.BasePanel;

public class UINodeAudio extends UINodeView {

	/**
	 * Neither field is set by this class, so both stay null or false until the creator assigns
	 * them.
	 */
	public Uri uri;
	public boolean autoPlay;

	public UINodeAudio(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}
}
