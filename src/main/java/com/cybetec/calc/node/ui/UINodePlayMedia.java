/*
 * Media-play node that stores the touch node given to its constructor; its article initialisation
 * adds nothing to the inherited behaviour.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.calc.node.touch.TouchNodeMediaPlay;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;

public class UINodePlayMedia extends UINodeDrawObject {
	
	/**
	 * Same object as the constructor's clickNode argument, kept by reference.
	 */
	public TouchNodeMediaPlay touchNode;
	
	public UINodePlayMedia( Rect screenRect, UINodeContainer parent,
			int pageNummber, BasePanel panel, TouchNodeMediaPlay clickNode) {
		super( screenRect, parent, pageNummber, panel);
		touchNode = clickNode;
	}
	
	@Override
	protected void initFromArticle( Article article) {
		super.initFromArticle( article);
	}
}
