/*
 * Holds a document node's two pictures and its fit-width flag, which are filled from an article
 * when the node is initialised; the rest of its state comes from the inherited constructor.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;

public class UINodePdf extends UINodeView {
	
	public ScreenPicture pdf;
	public ScreenPicture rightPdf;
	
	/**
	 * Stays false unless the article's picture mode equals one of the two values tested below.
	 */
	public boolean fitWidth = false;
	
	public UINodePdf( Rect screenRect, UINodeContainer parent,
			int pageNummber, BasePanel panel) {
		super( screenRect, parent, pageNummber, panel);
	}

	@Override
	protected void initFromArticle( Article article) {
		super.initFromArticle( article);
		pdf = article.b.screenPicture;
		rightPdf = article.b.focusedScreenPicture;
		// picture modes 0 and 14 fit the document to the width
		fitWidth = article.m.pictureMode == 0 || 
				article.m.pictureMode == 14;
	}

}
