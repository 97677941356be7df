/*
 * Panel container for a flipper that copies its starting child, its paging mode flags and whether
 * sliding is enabled from the panel.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.Panel;

public class UINodeContainerFlipper extends UINodeContainerPanel {
	public int displayChild;
	public boolean continuous;
	public boolean cyclic;
	public boolean smart;
	public boolean pageSliding;
	public int playTime;
	public int type;
	
	public UINodeContainerFlipper(Rect rect, UINodeContainer parentNode, int deep, Panel base) {
		super(rect, parentNode, deep, base);
	}

	protected void initFromPanel(Panel base) {
		super.initFromPanel(base);
		// The starting child is the panel's start value minus one. For example, a start of 3 gives
		// child 2, and a start of 0 gives -1.
		displayChild = base.b.startScroll - 1;
		continuous = base.isContPagePanel();
		cyclic = base.isCyclicPagePanel();
		smart = base.isSmartPagePanel();
		// Sliding is on only when the panel's scroll type equals ST_SLIDEPAGE.
		pageSliding = (base.scrollType == Panel.ST_SLIDEPAGE);
	}
}
