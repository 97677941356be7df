/*
 * Text node tied to a combo source and a product id.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.field.type.combo.ICombo;
import com.cybetec.model.template.article.BasePanel;

public class UINodeComboBox extends UINodeTextBase {
	
	public ICombo combo;
	public String productId;

	public UINodeComboBox(Rect rect, UINodeContainer parentNode, int deep, BasePanel base, ICombo combo) {
		super(rect, parentNode, deep, base);
		// Combo is stored after super, so it is still null while init runs.
		this.combo = combo;
	}
}
