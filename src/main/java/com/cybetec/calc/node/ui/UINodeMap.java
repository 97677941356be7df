/*
 * View node for a map holding a location string and a list of pins. Each pin has pictures, a
 * command article, a touch node and its own id and location.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;
import com.cybetec.model.template.article.Panel;

import java.util.ArrayList;
import java.util.List;

public class UINodeMap extends UINodeView {
	
	/**
	 * This starts empty after init and is filled by the code that builds the node.
	 */
	public List<MapItem> items = new ArrayList<MapItem>();
	public String location;
	
	/**
	 * One pin on the map. Each item holds a normal and a focused picture, the article it runs, its
	 * selection state, its touch node and its link, id and location.
	 */
	public static class MapItem {
		public ScreenPicture pin;
		public ScreenPicture focusedPin;
		public Article commandArticle;
		public boolean selected;
		public TouchNode touchNode;
		public int link;
		public String id;
		public String location;
	}

	public UINodeMap(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}

	@Override
	protected void initFromPanel(Panel base) {
		super.initFromPanel(base);
		// Location stays null when the panel has no single user field, and also for article-based
		// maps. Otherwise the field must be a FieldCommon or the cast throws.
		if (base.m.singleUserField != null) {
			location = ((FieldCommon)base.m.singleUserField).getString();
		}
	}
	
	
}
