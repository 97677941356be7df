/*
 * Keeps a vertical panel's sticky children pinned at the top. As the panel scrolls, the header
 * that most recently passed the top edge is moved out of its own parent into this overlay, and it
 * goes back when another header takes its place. The next header below pushes the pinned one up as
 * it comes near. Positions are recomputed in a posted runnable each time ScrollContainerView
 * passes on a new offset.
 */
package com.cybetec.ui.container.scroll;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IScreenPosition;
import com.cybetec.ui.container.interfaces.IScrollContainer;

import java.util.List;

public class StickyContainer extends FrameLayout implements IScreenPosition, IScrollContainer{

	private UINodeContainerScroll node;
	private StickyItem currentItem;
	private StickyItem[] stickyHeaders;
	private ScrollContainerView parent;
	
	public StickyContainer(Context context, ScrollContainerView parent, UINodeContainerScroll node, List<UIContainerView> stickyContainers) {
		super(context);
		this.parent = parent;
		this.node = node;
		
		stickyHeaders = new StickyItem[stickyContainers.size()];
		
		for(int i = 0; i < stickyContainers.size(); i++){
			stickyHeaders[i] = new StickyItem(stickyContainers.get(i));
		}
	}

	@Override
	public int getScrollYPos() {
		return 0;
	}

	@Override
	public int getScrollXPos() {
		return 0;
	}

	@Override
	public Rect getSizeRect() {
		return node.rect;
	}

	@Override
	public ScrollContainerView getScrollContainerView() {
		return parent;
	}

	/**
	 * Posted so the work runs after the current scroll callback returns, on the UI thread.
	 */
	public void onScroll(final int scroll){
		post(new Runnable() {
			@Override
			public void run() {
				postOnScroll(scroll);
			}
		});
	}
	
	private void postOnScroll(int yScroll){
		for(StickyItem item : stickyHeaders){
			// The pinned item is skipped because it now sits in this overlay; its point keeps the
			// position measured in its original parent.
			if(item != currentItem)
				ContainerUtils.getViewPosInContainer(parent, item.view, item.point);
			item.yPos = item.point.y - yScroll;
		}
		StickyItem sticky = null;
		StickyItem stickyToOrig = null;
		int maxYPos = Integer.MIN_VALUE;
		for(StickyItem item : stickyHeaders){
			// The header picked is the one with the largest offset at or above the top edge; e.g.
			// offsets -270 and 30 pick the first, and none is picked while every header is below
			// the top.
			if(item.yPos <= 0 && item.yPos > maxYPos){
				maxYPos = item.yPos;
				sticky = item;
			}
		}
		if(sticky != currentItem)
			onStickyChanged(sticky);
		if(sticky != null){
			int stickyToOrigYPos = Integer.MAX_VALUE;
			for(StickyItem item : stickyHeaders){
				if(item != sticky && item.point.y > sticky.point.y){
					if(item.point.y < stickyToOrigYPos){
						stickyToOrigYPos = item.point.y;
						stickyToOrig = item;
					}
				}
			}
			if(stickyToOrig != null){
				// Example: a pinned header 50 px high and a next header at offset 30 give top -20,
				// so the pinned one slides up as the next one pushes it; once the next header is
				// 50 px or more down, top stays 0.
				int top = -Math.max(0, sticky.view.getHeight() - stickyToOrig.yPos);
				sticky.addScroll(top);
			}
		}
	}

	/**
	 * The old header goes back to its parent before the new one is detached, and each move is
	 * followed by an on-screen or off-screen notice.
	 */
	private void onStickyChanged(StickyItem item){
		if(currentItem != null){
			ContainerUtils.onScreenChanged(currentItem.view, false);
			currentItem.removeFromSticky();
			currentItem.addToOrigParent();
		}
		currentItem = item;
		if(currentItem != null){
			currentItem.removeFromOrigParent();
			currentItem.addToSticky();
			ContainerUtils.onScreenChanged(currentItem.view, true);
		}
	}
	
	private class StickyItem{
		
		UIContainerView view;
		boolean isSticky;
		ViewGroup.LayoutParams origParams;
		FrameLayout.LayoutParams stickyParams;
		ViewGroup origParent;
		Point point;
		int yPos;
		
		StickyItem(UIContainerView view){
			this.view = view;
			this.point = new Point();
			origParent = (ViewGroup) view.getParent();
			origParams = view.getLayoutParams();
		}
		
		void removeFromOrigParent(){
			origParent.removeView(view);
		}
		
		void addToOrigParent(){
			origParent.addView(view, origParams);
		}
		
		void addToSticky(){
			isSticky = true;
			// The pinned copy keeps its measured size and horizontal offset; its top margin is set
			// later by addScroll.
			stickyParams = new LayoutParams(view.getWidth(), view.getHeight());
			stickyParams.leftMargin = point.x;
			stickyParams.gravity = Gravity.TOP;
			addView(view, stickyParams);
		}

		void removeFromSticky(){
			isSticky = false;
			removeView(view);
		}

		/**
		 * Only changes layout while pinned and when the margin actually differs, so a scroll does
		 * not always cause a relayout.
		 */
		void addScroll(int yPos){
			if(isSticky){
				if(stickyParams.topMargin != yPos){
					stickyParams.topMargin = yPos;
					view.setLayoutParams(stickyParams);
				}
			}
		}
	}
	
}
