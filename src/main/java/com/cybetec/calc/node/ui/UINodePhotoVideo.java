/*
 * Photo or video node: the constructor stores the field and the photo flag, while the zoom,
 * scaling and corner settings start at Java's zero and false defaults because nothing in this
 * class assigns them.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.template.article.BasePanel;

public class UINodePhotoVideo extends UINodeView {
	
	public FieldCommon field;
	public int defaultZoom;
	public int scaleType;
	public int roundCorners;
	public boolean zoomEnabled;
	
	public int minZoom;
	public int maxZoom;
	
	public boolean photo;
	
	public UINodePhotoVideo( Rect screenRect, UINodeContainer parent,
			int pageNummber, BasePanel panel, FieldCommon field, boolean photo) {
		super( screenRect, parent, pageNummber, panel);
		this.field = field;
		this.photo = photo;
	}
}
