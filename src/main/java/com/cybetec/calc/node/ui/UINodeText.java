/*
 * Text node that adds the text to show and a style for the focused state on top of the shared text
 * settings; this class sets neither of them.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.FontStyle;
import com.cybetec.model.template.article.BasePanel;

public class UINodeText extends UINodeTextBase {
	
	public CharSequence text;
	public FontStyle focusedTextStyle;
	
	public UINodeText( Rect screenRect, UINodeContainer parent, int pageNummber, BasePanel panel) {
		super( screenRect, parent, pageNummber, panel);
	}
}
