/*
 * Scroll container that classifies its scroll type and copies the scrollbar mode and ticker
 * settings from a panel.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.TickerScroll;
import com.cybetec.model.template.article.BasePanel;
import com.cybetec.model.template.article.Panel;

public class UINodeContainerScroll extends UINodeContainerPanel {
	
 	/**
 	 * Types 0 to 3 are the carousel kinds, and isCarousel depends on them staying at or below
 	 * SCROLL_TYPE_DISCO.
 	 */
 	public static final int SCROLL_TYPE_CAROUSEL = 0;
 	public static final int SCROLL_TYPE_CYCLIC_CAROUSEL = 1;
 	public static final int SCROLL_TYPE_CENTER_FOCUS = 2;
    public static final int SCROLL_TYPE_DISCO = 3;
	
	/**
	 * Values 4 and 5 are above SCROLL_TYPE_DISCO, so they count as non-carousel.
	 */
	public static final int SCROLL_TYPE_VER = 4;
	public static final int SCROLL_TYPE_HOR = 5;
	
	/**
	 * Nothing here assigns scrollType, so it stays 0 and isCarousel returns true until a caller
	 * sets it.
	 */
	public int scrollType;
	public boolean flip;
	public int scrollbar; 
	public TickerScroll tickerScroll;
	public String externalCollection;
	public boolean pullToClose;
	public boolean pullToRefresh;
	public boolean containsDynamicWebView;
	public int start;
	public int startScroll;
	public Rect scrollRect;
	
	public boolean isCarousel() {
		// This relies on the constant order: any type up to 3 counts. For example, 2 is a carousel
		// and 5 is not.
		return scrollType <= SCROLL_TYPE_DISCO;
	}
	
	public boolean childrenInSeparateContainer() {
		// Children go into a separate container for every carousel type, and also for other types
		// when a dynamic web view is present.
		return isCarousel() || containsDynamicWebView; 
	}
	
	public UINodeContainerScroll(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}
	
	protected void initFromPanel(Panel base) {
		super.initFromPanel(base);
		scrollbar = base.m.scrollbarMode;
		tickerScroll = base.m.tickerScroll;
	}
}
