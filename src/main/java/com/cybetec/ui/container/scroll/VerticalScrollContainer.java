/*
 * Vertical ScrollView that holds a ScrollContainerView's content and reports each scroll back to
 * it. Each report carries the offset, the change since the last report, whether the end was
 * reached and whether a finger is down. It applies the node's start scroll on the first layout. It
 * also declines to take touches when children claim vertical swipes or the parent sees a
 * horizontal fling.
 */
package com.cybetec.ui.container.scroll;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.interfaces.IScreenPosition;
import com.cybetec.ui.container.interfaces.IScrollContainer;

public class VerticalScrollContainer extends ScrollView implements IScreenPosition, IScrollContainer{

	private boolean wasFirstLayout;
	private UINodeContainerScroll node;
	private ScrollContainerView parent;
	boolean mIsInTouch;
	
	public VerticalScrollContainer(Context context, ScrollContainerView parent, UINodeContainerScroll node) {
		super(context);
		this.parent = parent;
		this.node = node;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Done on the first layout, once the child has a size so scrollTo is not clamped to zero;
		// later layouts keep the user's position.
		if(!wasFirstLayout){
			scrollTo(0, node.startScroll);
			wasFirstLayout = true;
		}
	}
	
	private int lastScroll;
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// lastScroll filters callbacks that repeat the same offset, so the parent's
		// onScrollChanged only sees real moves.
		int dy = t - lastScroll;
		boolean scrolled = false;
		if(lastScroll != t){
			scrolled = true;
			lastScroll = t;
		}

		for(int i = 0; i < getChildCount(); i++){
			if(getChildAt(i) instanceof WebView)
				getChildAt(i).requestLayout();
		}
		
		parent.onScroll(true, t, l, t , l + getWidth(), t + getHeight());

		if(scrolled){
			// For inverse or flipped panels the end is the top; otherwise it is reached when the
			// content bottom equals viewport height plus scroll, e.g. bottom 2000, height 800,
			// scroll 1200.
			boolean ended = node.inverse || node.flip ? getScrollY() == 0 : parent.getBottom() - (getHeight() + getScrollY()) == 0;
			parent.onScrollChanged(this, dy, t, ended, mIsInTouch);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int forbiddenGestures = 0;
		switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				mIsInTouch = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				mIsInTouch = false;
				break;
			case MotionEvent.ACTION_UP:
				mIsInTouch = false;
		}
		
		// The touch Y is shifted by the scroll offset into content coordinates before children are
		// asked which gestures they bind.
		forbiddenGestures = ContainerUtils.getChildrenTouchEvents(this, (int) ev.getX(), (int) ev.getY() + getScrollY());
		
		// 8: horizontal swipe is bound, 0x10: vertical swipe is bound
		if(parent.isHorFling() && ((forbiddenGestures | node.bindedEvents) & 8) != 0)
			return false;
		// Returning false leaves the vertical swipe to the child that binds it.
		if((forbiddenGestures & 0x10) != 0){
			return false;
		}
		// A horizontal fling is never intercepted here, and onTouchEvent consumes it, so the
		// vertical scroll does not move during it.
		if(parent.isHorFling())
			return false;
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				mIsInTouch = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				mIsInTouch = false;
				break;
			case MotionEvent.ACTION_UP:
				mIsInTouch = false;
		}
		
		if(parent.isHorFling())
			return true;
		return super.onTouchEvent(event);
	}
	
	@Override
	public void requestChildFocus(View child, View focused) {
		// Focus requests from WebViews are dropped so the ScrollView does not scroll to bring them
		// into view.
		if(focused instanceof WebView)
			return;
		super.requestChildFocus(child, focused);
	}
	
	@Override
	public int getScrollYPos() {
		// Returns the configured start offset, not the current scroll.
		return node.startScroll;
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
	
}
