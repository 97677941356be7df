/*
 * Radio button node that takes its field and group number from the article during initialisation.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;

public class UINodeRadioButton extends UINodeDrawObject {
	
	public FieldRadioButton field;
	/**
	 * Set from the article's page number, so buttons whose articles share a page number get the
	 * same group value.
	 */
	public int group;
	
	public UINodeRadioButton( Rect screenRect, UINodeContainer parent, int pageNummber, BasePanel panel) {
		super( screenRect, parent, pageNummber, panel);
	}
	
	@Override
	protected void initFromArticle( Article article) {
		super.initFromArticle( article);
		FieldRadioButton field = (FieldRadioButton) article.m.singleUserField;
		this.field = field;
		this.group = article.m.pageNumber;
	}

}
