/*
 * Text node for one editable cart field. It copies the hint, tab order, typed field, input type
 * and the article itself from an article.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.type.FieldTyped;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;

public class UINodeCartFieldEdited extends UINodeTextBase {

	public String hint;
	public ProductDataItem product;
	public FieldTyped field;
	public int inputType;
	public int tabOrder;
	/**
	 * Article has no initializer, so the value stored during the super constructor survives. It
	 * stays null for panel-based nodes.
	 */
	public Article article; 

	public UINodeCartFieldEdited(Rect rect, UINodeContainer parentNode, int deep, BasePanel article) {
		super(rect, parentNode, deep, article);
	}
	
	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		this.article = article;
		hint = article.m.userFieldHint;
		tabOrder = article.m.tabOrder;
		// This cast throws if the article's single user field is not a FieldTyped.
		field = (FieldTyped) article.m.singleUserField;
		inputType = article.getInputType();
		
	}
}
