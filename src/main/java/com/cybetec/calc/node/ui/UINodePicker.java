/*
 * Picker node that, when initialised from an article, keeps the article's single user field and
 * its hint after the inherited text setup has run.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.field.type.FieldPicker;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;

public class UINodePicker extends UINodeTextBase {
	
	public String hint;
	public FieldPicker field;
	
	public UINodePicker( Rect screenRect, UINodeContainer parent, int pageNummber, BasePanel panel) {
		super( screenRect, parent, pageNummber, panel);
	}
	
	@Override
	protected void initFromArticle( Article article) {
		super.initFromArticle( article);
		// The cast throws ClassCastException unless the article's single user field is a
		// FieldPicker or null.
		FieldPicker field = (FieldPicker) article.m.singleUserField;
		this.field = field;
		this.hint = article.m.userFieldHint;
	}

}
