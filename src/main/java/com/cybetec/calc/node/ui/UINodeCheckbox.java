/*
 * Draw node for a checkbox that takes its field and a group number from an article.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;

public class UINodeCheckbox extends UINodeDrawObject {
	public int group;
	public FieldCheckBox field;

	public UINodeCheckbox(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}
	
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		// This cast throws if the single user field is not a FieldCheckBox.
		field = (FieldCheckBox) article.m.singleUserField;
		// The group is taken from the article's page number. Panel-based nodes keep group 0 and a
		// null field.
		group = article.m.pageNumber;
	}
}
