/*
 * Text node for cart fields that holds a field list, the original text, a product and a price.
 * Only article-based nodes get a hint.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.type.FieldBase;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;

import java.util.List;

public class UINodeCartFieldCommon extends UINodeTextBase {

	public String hint;
	public List<FieldBase> fields;
	public CharSequence originalText;
	public ProductDataItem product;
	public float price;

	/**
	 * The three extra values are stored after super, so initFromArticle cannot read them. Price is
	 * never set here and stays 0.
	 */
	public UINodeCartFieldCommon(Rect rect, UINodeContainer parentNode, int deep, BasePanel base, List<FieldBase> fields, CharSequence originalText, ProductDataItem product) {
		super(rect, parentNode, deep, base);
		this.fields = fields;
		this.originalText = originalText;
		this.product = product;
	}
	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		// Panel-based nodes skip this hook, so their hint stays null.
		hint = article.m.userFieldHint;
	}
}
