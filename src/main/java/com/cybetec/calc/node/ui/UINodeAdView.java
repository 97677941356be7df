/*
 * View node that carries an ad object and a bottom flag.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.LoadAd;
import com.cybetec.model.template.article.BasePanel;

public class UINodeAdView extends UINodeView {
	public LoadAd ad;
	public boolean isBottom;
	
	public UINodeAdView(Rect rect, UINodeContainer parentNode, int deep, BasePanel base, LoadAd ad) {
		super(rect, parentNode, deep, base);
		// This is assigned after the super constructor has returned, so ad is still null while
		// init runs.
		this.ad = ad;
	}
}
