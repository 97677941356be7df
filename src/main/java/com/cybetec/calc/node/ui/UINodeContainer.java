/*
 * Container node that owns child UI nodes and a separate list of touch nodes. It records its
 * alignment and a mask of bound events. updateDragTouchNodes keeps exactly one drag touch node per
 * page type linked to the container's scroll node. findClickNode searches this subtree depth-first
 * for an active touch node with event 1.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeDragPage;
import com.cybetec.calc.node.touch.TouchNodeScrollPage;
import com.cybetec.model.template.article.BasePanel;
import com.cybetec.model.template.page.Page;

import java.util.ArrayList;
import java.util.List;

public class UINodeContainer extends UINodeView {
	
	/**
	 * These two initializers run after init, so init must not add entries to these lists.
	 */
	public List<UINode> childs = new ArrayList<UINode>(); 
	public List<TouchNode> touchChilds = new ArrayList<TouchNode>();
	public int align;
	/**
	 * This is a bit mask. Events are only ORed in here and never cleared, so bits accumulate: a
	 * type 3 page followed by a type 1 page leaves 128 | 64 = 192.
	 */
	public int bindedEvents = 0;
	public boolean containsScrollFloatingPanels;
	public int alignType;
	public boolean sticky;
	public boolean visible = true;
	public boolean focusable;
	public boolean responsive;
	public List<Integer> tabOrder;

	public UINodeContainer(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}

	protected void init(BasePanel base) {
		// Align values are copied before super.init, so they are already set when the
		// initFromPanel or initFromArticle overrides run.
		align = base.align;
		alignType = base.m.alignType;
		super.init(base);
	}
	
	
	public void updateDragTouchNodes(Page page) {
		// Only the first scroll touch node is used, even if there are more.
		TouchNodeScrollPage tnScrollPage = null;
		TouchNodeDragPage tnDragPage = null;
		for (TouchNode touchNode : touchChilds) {
			if (touchNode instanceof TouchNodeScrollPage) {
				tnScrollPage = (TouchNodeScrollPage) touchNode;
				break;
			}
		}
		for (TouchNode touchNode : touchChilds) {
			if (touchNode instanceof TouchNodeDragPage) {
				TouchNodeDragPage tnDragPage2 = (TouchNodeDragPage) touchNode;
				// A drag node is reused only when its page type equals the page's type, so pages
				// of a new type get their own drag node.
				if (tnDragPage2.pageType == page.m.type) { 
					tnDragPage = tnDragPage2;
					break;
				}
			}
		}
		// page types 3 and 4 bind event 128, all others event 64
		int event = (page.m.type == 3 || page.m.type == 4 ? 128 : 64);
		if (tnDragPage == null) {
			tnDragPage = new TouchNodeDragPage(rect, event, 0, page.m.id, page.m.type);
			// A new drag node is inserted at index 0, so it comes before every existing touch node
			// when the list is iterated.
			touchChilds.add(0, tnDragPage); 
		}
		else {
			// Page type is left untouched because it already matched. Rectangle, page id and event
			// are refreshed to the current values.
			tnDragPage.pageId = page.m.id;
			tnDragPage.rect = rect;
			tnDragPage.event = event;
		}
		// This link is reassigned on every call, so it becomes null when no scroll node is
		// present.
		tnDragPage.tnScrollPage = tnScrollPage;
		bindedEvents |= tnDragPage.event;
	}
	
	
	public TouchNode findClickNode() {
		// A hidden container hides its whole subtree, so none of its nested containers are
		// searched.
		if (!visible)
			return null;
		for (TouchNode touchChild : touchChilds) {
			if (touchChild.active && touchChild.event == 1)
				return touchChild;
		}
		// Only nested containers are searched, in child order. Other node kinds cannot supply a
		// touch node.
		for (UINode child : childs) {
			if (child instanceof UINodeContainer) {
				TouchNode touchNode = ((UINodeContainer)child).findClickNode(); 
				if (touchNode != null) return touchNode; 
			}
		}
		return null;
	}
}
