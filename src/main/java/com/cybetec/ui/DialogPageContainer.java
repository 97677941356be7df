/*
 * Shows a page as a dialog over other content. The constructor builds the page view, sizes it from
 * the page rectangle, and wraps it in a parent layout that adds a dimmed shadow behind modal
 * pages. For modal pages, touches outside the dialog's bounds go to a click detector whose single
 * empty touch node turns a tap into cancelling the message box or page dialog. open and cancel run
 * the shadow fade and the page's open or close animation, then call the given listener. Drag calls
 * must come in the order onDragStart, onDrag, onDragEnd, because the drag state exists only
 * between start and end.
 */
package com.cybetec.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cybetec.R;
import com.cybetec.calc.CalcPage;
import com.cybetec.calc.ClickDetector;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeEmpty;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.model.template.page.Page;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;

public class DialogPageContainer extends SimplePageContainer {

	/**
	 * Outer layout returned by getViewToAttach; it holds this container and, for modal pages, the
	 * shadow beneath it.
	 */
	private DialogParentContainer 	mParentView;
	/**
	 * Non-null only between onDragStart and onDragEnd, which is what isDragged reports.
	 */
	private DragInfo 				mDragInfo;
	
	/**
	 * Built only for modal pages and null otherwise, so every touch path checks isModal before
	 * using it.
	 */
	private UINodeContainer		mDialogNodeContainer;
	private ClickDetector		mDialogClickDetector;

    public DialogPageContainer(Context context, MagPageViewContainer magPageContainer, CalcPage calcPage) {
        super(context, magPageContainer, calcPage);
        
        mPageView = new BasePageContainerView(mContext, this, calcPage.main.container, calcPage.main.page);
        addView(mPageView);
        
        // A zero width or height leaves that axis at MATCH_PARENT with no margin; for example, a
        // pageRect of (10,20,310,20) gives width 300 at left margin 10 but full height.
        if (calcPage.pageRect != null) {
        	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        	if (calcPage.pageRect.width() > 0) {
        		lp.width = calcPage.pageRect.width();
        		lp.leftMargin = calcPage.pageRect.left;
        	}
        	if (calcPage.pageRect.height() > 0) {
        		lp.height = calcPage.pageRect.height();
        		lp.topMargin = calcPage.pageRect.top;
           	}
        	setLayoutParams(lp);
        }
        mPageView.setActive(true);

        mParentView = new DialogParentContainer(context);
        mParentView.addView(this);
        
        if (isModal()) {
        	mDialogNodeContainer = new UINodeContainer(new Rect(), null, 0, null);
    		mDialogNodeContainer.bindedEvents = 1;

    		// One empty touch node covers the whole environment width and height, so any tap the
    		// detector receives lands on it.
    		TouchNodeEmpty emptyNode = new TouchNodeEmpty(new Rect(0,0,mEnv.width,mEnv.height), 1, 0);
    		mDialogNodeContainer.touchChilds.add(emptyNode);

    		mDialogClickDetector = new ClickDetector(new ClickDetector.OnClickListener() {

				@Override
				public void touchEvent(TouchNode node, Point point) {
					// A tap outside a modal dialog closes it, taking the message-box or the
					// page-dialog cancel path according to the page type.
					if (getPage().isMessageBox())
						mMagContainer.getMagDialogs().cancelMessageBox(false);
					else
						mMagContainer.getMagDialogs().cancelPageDialog(false);
				}

    			@Override
				public boolean onDragStart(TouchNode node, int opes) {
					// Every drag start is refused, and the remaining callbacks ignore their
					// events.
					return false;
				}

				@Override
				public void onDrag(int dx, int dy) {
					}

				@Override
				public void onDragEnd(float velocityX, float velocityY) {
				}

				@Override
				public void longTouchEvent(TouchNode node, Point point) {
				}

				@Override
				public void flingEvent(TouchNode node, int x, int y) {
				}

				@Override
				public void spreadPinch(TouchNode node, boolean spreading) {
				}
			}, mDialogNodeContainer.bindedEvents, mDialogNodeContainer);
        }
    }

	public View getViewToAttach() {
		return mParentView;
	}
    
    /**
     * The shadow fade starts first. When instant, the listener completes at once; otherwise it
     * goes to the page view's open animation, whose kind comes from the page and whose length is
     * the page's animation speed.
     */
    public void open(boolean instant, final CompleteListener completeListener) {
    	mParentView.onOpen(instant);
    	if (instant) {
    		completeListener.complete();
    	} else {
    		int duration = getPage().getAnimationSpeed();
    		int animId = PageAnimationLauncher.createOpenAnimation(getPage());
    		Animation animation = PageAnimationLauncher.createAnimation(mContext, animId, duration);
    		PageAnimationLauncher.startAnimationForView(mPageView, animation, completeListener);
    	}
    }

	public void cancel(boolean instant, final CompleteListener completeListener) {
		mParentView.onCancel(instant);
		if (instant) {
			completeListener.complete();
		} else {
    		int duration = getPage().getAnimationSpeed();
    		int animId = PageAnimationLauncher.createCloseAnimation(getPage());
    		Animation animation = PageAnimationLauncher.createAnimation(mContext, animId, duration);
    		// Fill-after keeps the page at the animation's end state instead of snapping back; the
    		// null check skips this when no animation was created.
    		if (animation != null)
    			animation.setFillAfter(true);
    		PageAnimationLauncher.startAnimationForView(mPageView, animation, new CompleteListener() {
    			@Override
    			public void complete() {
    				completeListener.complete(); 
    			}
    		});
		}
	}
	
	public boolean isDragged() {
		return mDragInfo != null;
	}
	
	public void onDragStart() {
		mDragInfo = new DragInfo();
		Page page = mPageView.getPage();
		// scrollFrom picks the side and travel distance: 0 is bottom with page height, 1 is right
		// and 2 is left with page width, and any other value is top with page height.
		switch (page.m.scrollFrom) {
			case 0: {
				mDragInfo.side = DragInfo.BOTTOM;
				mDragInfo.distance = page.b.height;
				break;
			}				
			case 1: {
				mDragInfo.side = DragInfo.RIGHT;
				mDragInfo.distance = page.b.width;
				break;
			}				
			case 2: {
				mDragInfo.side = DragInfo.LEFT;
				mDragInfo.distance = page.b.width;
				break;
			}				
			default: {
				mDragInfo.side = DragInfo.TOP;
				mDragInfo.distance = page.b.height;
				break;
			}				
		}
		mPageView.onDragStart();
	}
	
	/**
	 * Moves the offset opposite to the finger delta and clamps it; for side BOTTOM with height 400
	 * the range is -400..0, so y = -20 and dy = -50 gives 30, clamped to 0. A redraw happens only
	 * when the clamped value changed.
	 */
	public void onDrag(int dx, int dy) {
		if (mDragInfo.vertical()) {
			int y = mPageView.getDragY();
			y = y - dy;
			y = mDragInfo.checkValue(y);
			if (y != mPageView.getDragY()) {
				mPageView.dragToY(y);
				invalidate();
			}
		} else {
			int x = mPageView.getDragX();
			x = x - dx;
			x = mDragInfo.checkValue(x);
			if (x != mPageView.getDragX()) {
				mPageView.dragToX(x);
				invalidate();
			}
		}
	}
	
	public void onDragEnd(final CompleteListener completeListener) {
		// When the page stays visible it springs back and the listener is not passed on; only a
		// dismissal hands completeListener to the page view.
		boolean visible = mPageView.isVisibleOnDragEnd(mDragInfo);
		int velocity = mPageView.getPage().getAnimationSpeed();
		mPageView.onDragEnd(mDragInfo, visible, velocity, visible ? null : completeListener);
		// Cleared right after hand-off so isDragged reports false at once.
		mDragInfo = null;
	}
	
	public boolean isModal() {
		// Every floating mode except 2 counts as modal.
		return getPage().m.floating != 2;
	}

	public MainPageStackItem getStackItem() {
		return mMainStackItem;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Outside touches reach the detector here, before children see them, while interception
		// still follows the normal result.
		if (isModal() && mPageView.checkOutside(event)) {
			mDialogClickDetector.onTouch(event, mDialogNodeContainer.bindedEvents);
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes the event only for a modal page, outside its bounds, when the detector reports
		// it handled.
		return isModal() && mPageView.checkOutside(event) && mDialogClickDetector.onTouch(event);
	}

	/**
	 * View handed to the window; it repeats the outside-touch handling, using the enclosing
	 * container's frame for the bounds test.
	 */
	class DialogParentContainer extends FrameLayout {
		
		private View		mShadow;
	
		public DialogParentContainer(Context context) {
			super(context);
			if (isModal()) {
				mShadow = new FrameLayout(DialogPageContainer.this.mContext);
				// Added at index 0 so the dialog draws above it; it stays invisible until onOpen.
				mShadow.setBackgroundColor(Color.parseColor("#88000000"));
				addView(mShadow, 0);
				mShadow.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			if (isModal() && checkOutside(event)) {
				mDialogClickDetector.onTouch(event, mDialogNodeContainer.bindedEvents);
			}
			return super.onInterceptTouchEvent(event);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (isModal() && checkOutside(event)) {
				boolean res = mDialogClickDetector.onTouch(event);
				return res;
			}
			return false;
		}
		
		/**
		 * The instant flag is ignored here: the shadow is shown and given a fade-in of the page's
		 * animation speed either way.
		 */
		private void onOpen(boolean instant) {
			if (mShadow != null)
				mShadow.setVisibility(View.VISIBLE);
	    	int duration = getPage().getAnimationSpeed(); 
			if (mShadow != null) {
				Animation hideAnim = AnimationUtils.loadAnimation(DialogPageContainer.this.mContext, R.anim.fade_in);
		    	hideAnim.setDuration(duration);
		    	mShadow.setAnimation(hideAnim);
			}
		}

		private void onCancel(boolean instant) {
			// An instant cancel removes the shadow outright; otherwise it fades out and is made
			// invisible but stays a child.
			if (instant) {
				if (mShadow != null)
					removeView(mShadow);
			} else {
		    	int duration = getPage().getAnimationSpeed(); 
				if (mShadow != null) {
					Animation hideAnim = AnimationUtils.loadAnimation(DialogPageContainer.this.mContext, R.anim.fade_out);
			    	hideAnim.setDuration(duration);
			    	mShadow.setAnimation(hideAnim);
					mShadow.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	private boolean checkOutside(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		// Compares the event coordinates with this container's frame in its parent; points exactly
		// on an edge count as inside.
		return x < getLeft() || x > getRight() || y < getTop() || y > getBottom();
	}

	@Override
	public void recreate(TaskRunMode sceneMode) {
		LogSystem.d("Refresh dialog page");
		super.recreate(sceneMode);
	}

	@Override
	protected boolean isInFocus() {
		// Focused only when the stack's opened page is this dialog's stack item, compared by
		// identity.
		return mEnv.getPageStack().getOpenedPage() == mMainStackItem;
	}
}
