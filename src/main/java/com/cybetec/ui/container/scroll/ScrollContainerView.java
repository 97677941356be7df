/*
 * Builds a scrollable page panel from a scroll node, with the panel itself as the content. It
 * wraps that content in a vertical or horizontal scroll view, optionally inside a pull-to-refresh
 * or pull-to-close wrapper, and, for vertical panels with sticky children, inside a
 * StickyContainer; the outermost wrapper is what gets attached to the page. The scroll views call
 * back into onScroll and onScrollChanged, which save the offset, invalidate, track analytics,
 * reload images on demand and pass the offset to floating panels, a responsive child and the
 * sticky layer. A horizontal panel with ticker settings runs a Ticker that is started on focus and
 * paused during drags and on deletion.
 */
package com.cybetec.ui.container.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.Environment;
import com.cybetec.ui.container.PageContainerView;
import com.cybetec.ui.container.ResponsiveContainerView;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.draw.DrawObjectBase;
import com.cybetec.ui.container.interfaces.IFocus;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.thread.BackgroundThread;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

public class ScrollContainerView extends UIContainerView implements ILifeCycle, IFocus {

	/**
	 * Set while static images are loaded; when true, each scroll change tells the scrolled content
	 * again that it is on screen.
	 */
	protected boolean mNeedLoadImages;
	private PullToRefreshScrollView mPullView;
	private FloatingPanels mFloatingPanels = new FloatingPanels();
	private final UINodeContainerScroll mNode;
	private ResponsiveContainerView mResponsiveContainer;
	
	/**
	 * Outermost wrapper built in createViews; it carries the node's position and is what
	 * getViewToAttach returns.
	 */
	private ViewGroup mToAttach;
	private HorizontalScrollView mHorScrollView;
	private ScrollView mScrollView;
	/**
	 * Makes the external collection download happen at most once per instance, however often the
	 * end of the scroll is reached.
	 */
	private boolean mWasExternalCollectionRequest;
	private Ticker mTicker;
	private StickyContainer mStickyContainer;
	
	public ScrollContainerView(Context context, UINodeContainerScroll node, PageContainerView cont) {
		super(context, node, cont);
		mNode = node;
	}

	@Override
	public void createViews() {
		super.createViews();
		
		// The outermost wrapper is placed at the node's offset, while the content gets the same
		// size with no margins, so viewport and content start out equally sized.
		FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(mNode.rect.width(), mNode.rect.height());
		viewParams.gravity = Gravity.TOP;
		viewParams.leftMargin = mNode.rect.left;
		viewParams.topMargin = mNode.rect.top;
		
		FrameLayout.LayoutParams contParams = new FrameLayout.LayoutParams(mNode.rect.width(), mNode.rect.height());
		
		if(isHorizontal()){
			mHorScrollView = new HorizontalScrollContainer(getContext(), this, mNode);
			mHorScrollView.addView(this, contParams);
			// scrollbar mode 1: hidden, 3: always visible
			if(mNode.scrollbar == 1){
				mHorScrollView.setHorizontalScrollBarEnabled(false);
			}else if(mNode.scrollbar == 3){
				mHorScrollView.setScrollbarFadingEnabled(false);
			}
			mToAttach = mHorScrollView;
		}else{
			mScrollView = new VerticalScrollContainer(getContext(), this, mNode);
			mScrollView.addView(this, contParams);
			if(mNode.scrollbar == 1){
				mScrollView.setVerticalScrollBarEnabled(false);
			}else if(mNode.scrollbar == 3){
				mScrollView.setScrollbarFadingEnabled(false);
			}
			// Pull-to-close wins over pull-to-refresh; both hand the library the scroll view
			// already built here instead of letting it create its own.
			if(mNode.pullToClose){
				mPullView = new PullToRefreshContainer(mContext, this, mScrollView, PullToRefreshBase.Mode.PULL_FROM_END, PullToRefreshBase.PullStyle.CLOSE){
					@Override
					protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
						return ScrollContainerView.this.mScrollView;
					}
				};
				mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
						getMagContainer().backPage();
					}
				});
				mToAttach = mPullView;
			}else if(mNode.pullToRefresh){
				mPullView = new PullToRefreshContainer(mContext, this, mScrollView, PullToRefreshBase.Mode.PULL_FROM_START, PullToRefreshBase.PullStyle.REFRESH){
					@Override
					protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
						return ScrollContainerView.this.mScrollView;
					}
				};
				mPullView.setScrollingWhileRefreshingEnabled(true);
				mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
						// Completes the refresh at once, then reloads the whole template on the
						// root page or does a quick update on any other page.
						mPullView.onRefreshComplete();
						if(Environment.getInstance().getPageStack().isRootPageOpened()){
							mManager.updateCurrentTemplate();
						}else{
							mManager.quickUpdateTemplate();
						}
					}
				});
				mToAttach = mPullView;
			}else{
				mToAttach = mScrollView;
			}
		}

		// Children must exist before the scans below for a responsive container and for sticky
		// children.
		fillNodes();
		
		// Only direct children are checked; if several are responsive containers, the last one
		// found is kept.
		for(int i = 0; i < getChildCount(); i++){
			View view = getChildAt(i);
			if(view instanceof UIContainerView){
				if(view instanceof ResponsiveContainerView){
					mResponsiveContainer = (ResponsiveContainerView) view;
				}
			}
		}
		
		if(isVertical()){
			List<UIContainerView> list = new ArrayList<UIContainerView>();
			findSticky(this, list);
			if(list.size() > 0){
				mStickyContainer = new StickyContainer(mContext, this, mNode, list);
				// The sticky layer wraps whatever was outermost so far, including a pull wrapper,
				// and takes over as the attached view.
				mStickyContainer.addView(mToAttach, contParams);
				mToAttach = mStickyContainer;
			}
		}
		
		if(mNode.tickerScroll != null && isHorizontal()){
			mTicker = new Ticker(mHorScrollView, mNode.tickerScroll, mNode.inverse);
			// With no end delay, smooth scrolling is switched off so the ticker's fullScroll back
			// to the start jumps instantly.
			if(mNode.tickerScroll.endDelay == 0)
				mHorScrollView.setSmoothScrollingEnabled(false);
		}
		
		// The margins go on the final outermost view, whichever wrapper that turned out to be.
		mToAttach.setLayoutParams(viewParams);
	}
	
	/**
	 * Depth-first search for sticky containers; the subtree of a sticky container is not searched,
	 * so a sticky nested inside another sticky is not collected.
	 */
	private void findSticky(ViewGroup group, List<UIContainerView> list){
		for(int i = 0; i < group.getChildCount(); i++){
			View child = group.getChildAt(i);
			if(child instanceof ViewGroup){
				boolean isSticky = false;
				if(child instanceof UIContainerView){
					UIContainerView container = (UIContainerView) child;
					if(isSticky = container.getNode().sticky)
						list.add(container);
				}
				if(!isSticky){
					findSticky((ViewGroup) child, list);
				}
			}
		}
	}
	
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
	
	@Override
	public void onDelete() {
		if(mTicker != null)
			mTicker.pauseTicker();
	}
	
	/**
	 * Starts the ticker on focus; Ticker.start ignores later calls, so refocusing does not restart
	 * it.
	 */
	@Override
	public void onFocusObtained(boolean activated, boolean fromFullscreen) {
		if(mTicker != null)
			mTicker.start();
	}

	/**
	 * Pauses the ticker for a drag; onDragFinished resumes it with a fresh timestamp so the paused
	 * time is not scrolled off at once.
	 */
	void onDragStarted(){
		if(mTicker != null)
			mTicker.pauseTicker();
	}
	
	void onDragFinished(){
		if(mTicker != null)
			mTicker.continueTicker();
	}
	
	/**
	 * Registers the direct children whose align type is auto hide or snap; other children and
	 * deeper descendants are not registered.
	 */
	public void fillFloatingPanels(UIContainerView cont){
		for(int i = 0; i < cont.getChildCount(); i++){
			View view = cont.getChildAt(i);
			if(view instanceof UIContainerView){
				UIContainerView child = (UIContainerView) view;
				// align type 2: auto hide, 3: snap
				if(child.getNode().alignType == 2){
					mFloatingPanels.addAutoHideView(cont, child, child.getNode().align);
				}else if(child.getNode().alignType == 3){
					mFloatingPanels.addSnapView(cont, child, child.getNode().align);
				}
			}
		}
	}
	
	/**
	 * The visible window along the scrolling axis comes from the current offset plus the viewport
	 * size, e.g. scrollY 300 and height 800 give 300 to 1100, and each painter's rect is tested
	 * against it before drawing.
	 */
	@Override
	public void drawPainters(Canvas canvas, List<DrawObjectBase> painters) {
		if(mScrollView != null){
			int top = mScrollView.getScrollY();
			int bottom = top + mScrollView.getHeight();
			for (DrawObjectBase obj : painters) {
				if((obj.getRect().bottom >= top || obj.getRect().top > bottom))
					obj.drawOnCanvas(canvas);
			}
		}else if(mHorScrollView != null){
			int left = mHorScrollView.getScrollX();
			int right = left + mHorScrollView.getWidth();
			for (DrawObjectBase obj : painters) {
				if((obj.getRect().right >= left || obj.getRect().left > right))
					obj.drawOnCanvas(canvas);
			}
		}
	}
	
	@Override
	public ViewGroup getViewToAttach(){
		return mToAttach;
	}
	
	public int getPanelId(){
		return mNode.panelId;
	}
	
	// gesture 0: right, 1: left, 2: up, 3: down
	public void simulateTouch(int gesture){
		// Moves by one viewport: up and down scroll by the node's height, left and right by its
		// width; gestures off the panel's axis do nothing.
		if(mNode.scrollType == UINodeContainerScroll.SCROLL_TYPE_VER){
			if(gesture == 2){
				mScrollView.scrollBy(0, -mNode.rect.height());
			}else if(gesture == 3){
				mScrollView.scrollBy(0, mNode.rect.height());
			}
		}else{
			if(gesture == 1){
				mHorScrollView.scrollBy(-mNode.rect.width(), 0);
			}else if(gesture == 0){
				mHorScrollView.scrollBy(mNode.rect.width(), 0);
			}
		}
	}

	public boolean isVertical(){
		return mNode.scrollType == UINodeContainerScroll.SCROLL_TYPE_VER;
	}
	
	public boolean isHorizontal(){
		return mNode.scrollType == UINodeContainerScroll.SCROLL_TYPE_HOR;
	}

	/**
	 * Lets the vertical scroll view yield to a horizontal fling seen by the click detector.
	 */
	boolean isHorFling(){
		return mClickDetector.isHorFling();
	}

	/**
	 * Moves the vertical scroll by dy pixels; does nothing for horizontal panels.
	 */
	public void scrollUpBy(int dy){
		if(isVertical()){
			mScrollView.scrollBy(0, dy);
		}
	}
	
	public void scrollUp(){
		if(isVertical()){
			mScrollView.scrollTo(0, 0);
		}
	}

	@Override
	public void loadStaticImages(BackgroundThread thread, CompleteListener listener) {
		super.loadStaticImages(thread, listener);
		mNeedLoadImages = true;
	}

	@Override
	public void unloadStaticImages() {
		super.unloadStaticImages();
		mNeedLoadImages = false;
	}

	@Override
	protected void onScreenChanged(boolean isOnScreen) {
		super.onScreenChanged(isOnScreen);
	}

	/**
	 * Reports the content size from the node's scroll rect rather than the viewport rect.
	 */
	@Override
	public Rect getSizeRect() {
		return mNode.scrollRect;
	}

	/**
	 * When fromOnDraw is true, the new offset is stored in the page stack under the page, panel
	 * and article ids; the given rect is invalidated either way.
	 */
	void onScroll(boolean fromOnDraw, int newScroll, int l, int t, int r, int b) {
		if(fromOnDraw){
			Environment.getInstance().getPageStack().saveScroll(mNode.pageId, mNode.panelId, mNode.articleId, newScroll);
		}
		invalidate(l, t, r, b);
	}
	
	/**
	 * With a ticker, only the end of the scroll is handled, so the ticker can rewind; analytics,
	 * image loading, floating panels and the responsive and sticky updates are all skipped.
	 */
	void onScrollChanged(ViewGroup child, int dy, int newScroll, boolean ended, boolean isTouchDragging) {
		if(mTicker != null){
			if(ended)
				mTicker.onEnd();
		}else{
			if(mNode.analyticsScroll != null){
				getMagContainer().trackEvent(mNode.analyticsScroll, mNode.articleId);
			}
			if(ended){
				onScrollEnd();
			}
			if(mNeedLoadImages){
				ContainerUtils.onScreenChanged(child, true);
			}
			// Floating panels only move while a finger is down; dy is the change since the last
			// reported offset.
			if(isTouchDragging)
				mFloatingPanels.onScroll(!isHorizontal(), dy);
			if(isVertical() && mResponsiveContainer != null)
				mResponsiveContainer.onScroll(newScroll);
			if(null != mStickyContainer) 
				mStickyContainer.onScroll(newScroll);
		}
	}
	
	/**
	 * Runs on every arrival at the end: the analytics event can fire repeatedly, but the
	 * collection download only the first time.
	 */
	private void onScrollEnd() {
		if(mNode.analyticsToEnd != null){
			getMagContainer().trackEvent(mNode.analyticsToEnd, mNode.articleId);
		}
		if(mNode.externalCollection != null && !mWasExternalCollectionRequest){
			mWasExternalCollectionRequest = true;
			getPageContainer().downloadCollection(mNode.externalCollection);
		}
	}

}
