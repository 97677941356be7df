/*
 * A FrameLayout that holds one PageContainerView, built from the first child of a UINodeContainer.
 * It places itself using the node's rect and the page's gravity, and it forwards drag and fling
 * gestures from a ClickDetector to the parent's mag container. New page content replaces the old
 * in one of three ways: a full rebuild, a rebuild that keeps the video views, or a rebuild that
 * keeps the epub views. The drag offset is kept in mDragX/mDragY as the negation of the view's
 * scroll position, and computeScroll animates it with a Scroller. A FlashThread fades a highlight
 * rectangle, which dispatchDraw paints over the children.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;

import com.cybetec.calc.ClickDetector;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeScrollPage;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeEpub;
import com.cybetec.calc.node.ui.UINodeSlider;
import com.cybetec.calc.node.ui.UINodeVideoOutput;
import com.cybetec.model.template.page.Page;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.DragInfo;
import com.cybetec.ui.SimplePageContainer;
import com.cybetec.ui.container.view.ViewEpub;
import com.cybetec.ui.container.view.ViewSlider;
import com.cybetec.ui.container.view.ViewVideoOutput;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.thread.BackgroundThread;

import java.util.ArrayList;
import java.util.List;

public class BasePageContainerView extends FrameLayout {

    /**
     * The only child view; updateChildView replaces it only after the replacement's static images
     * have loaded.
     */
    private PageContainerView mChildView;
    private Page mPage;
    private SimplePageContainer mParentView;
    private UINodeContainer mNodeContainer;
    /**
     * The first child of mNodeContainer; each update method clears mNodeContainer.childs and
     * leaves this node as its only child.
     */
    private UINodeContainer mChildNodeContainer;
    private ClickDetector mClickDetector;
    private FlashThread mFlashThread;

    /**
     * Read in updateChildView's load callback, so a view deleted while images load discards the
     * new child instead of showing it.
     */
    private boolean mIsDeleted;
    /**
     * When false, both touch methods consume every event without running the detector or the
     * children.
     */
    private boolean mActive = true;

    private boolean mIsDragged;
    private Scroller mScroller;
    private CompleteListener mDragCompleteListener;
    /**
     * The drag offset before the last drag start or instant move; isVisibleOnDragEnd compares it
     * with the current offset.
     */
    private int mLastDragX;
    private int mLastDragY;
    /**
     * The current drag offset, kept equal to the negated scroll position, so a drag of -300 means
     * scrollX is 300.
     */
    private int mDragX;
    private int mDragY;

    /**
     * True only while computeScroll is moving the view with mScroller; dragToX and dragToY reset
     * it.
     */
    private boolean mIsPageDragAnim;

    public BasePageContainerView(Context context, SimplePageContainer view, UINodeContainer uiNodeContainer, Page page) {
        super(context);

        mPage = page;
        mParentView = view;
       	mNodeContainer = uiNodeContainer;
        // Requires the container to have at least one child and the first child to be a
        // UINodeContainer; otherwise the get or the cast throws.
        mChildNodeContainer = (UINodeContainer)uiNodeContainer.childs.get(0);

        // The size and margins come from the node rect; for example, a rect of (10,20,110,220)
        // gives a 100x200 view at left 10 and top 20.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            mNodeContainer.rect.width(),
            mNodeContainer.rect.height());
        layoutParams.gravity = mPage.b.gravity;
        layoutParams.topMargin = mNodeContainer.rect.top;
        layoutParams.leftMargin = mNodeContainer.rect.left;
		setLayoutParams(layoutParams);
		
		// Only the fling and drag callbacks do anything here, and each goes to the mag container;
		// tap, long touch and pinch are ignored.
		mClickDetector = new ClickDetector(new ClickDetector.OnClickListener() {
			
			@Override
			public void touchEvent(TouchNode node, Point point) {
			}
			
			@Override
			public void longTouchEvent(TouchNode node, Point point) {
				
			}
			@Override
			public void flingEvent(TouchNode node, int dx, int dy) {
				mParentView.getMagContainer().handleFlingTouchNode(node, dx, dy);
			}
			@Override
			public boolean onDragStart(TouchNode node, int dx) {
				return mParentView.getMagContainer().onDragStart(node, dx);
			}
			@Override
			public void onDrag(int dx, int dy) {
				mParentView.getMagContainer().onDrag(dx, dy);
			}
			@Override
			public void onDragEnd(float vx, float vy) {
				mParentView.getMagContainer().onDragEnd(vx,vy);
			}
			@Override
			public void spreadPinch(TouchNode node, boolean spread) {
				
			}
		}, mNodeContainer.bindedEvents, mNodeContainer);
        
        mChildView = new PageContainerView(context, mChildNodeContainer, this);
        addView(mChildView);
        
        // The linear interpolator makes animated drags move at a constant speed.
        mScroller = new Scroller(context, new LinearInterpolator());
    }

    public void create() {
        mChildView.createViews();
    }

    public void delete() {
        mIsDeleted = true;
        ContainerUtils.delete(this);
    }

    /**
     * Compares the event's coordinates with this view's bounds in its parent's coordinates; a
     * point exactly on an edge counts as inside.
     */
    public boolean checkOutside(MotionEvent event) {
    	int x = (int)event.getX();
    	int y = (int)event.getY();
		return x < getLeft()
				|| x > getRight()
				|| y < getTop()
				|| y > getBottom();
		 
	}
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true intercepts the gesture, so while the view is inactive or being dragged
        // the children receive no events.
        if (!mActive || mIsDragged) return true;
        // Builds the bitmask of events bound at the touch point from the touch nodes, so the
        // detector only reacts to gestures this page supports.
        int bindedEvents = ContainerUtils.getBindedEvents(this, mNodeContainer.touchChilds, (int)event.getX(), (int)event.getY());
        mClickDetector.onTouch(event, bindedEvents);
        // Checked again after the detector has run, so state changed by its callbacks during this
        // event takes effect on this same event.
        if (mActive == false || mIsDragged) return true;
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mActive) return true;
        mClickDetector.onTouch(event);
        return super.onTouchEvent(event);
    }
    
    /**
     * Builds the new child view while the old one stays on screen, and swaps them only after the
     * static images have loaded. Pages with an epub node are updated in place instead. The
     * listener is called after the swap, and also when the view was deleted during loading.
     */
    public void updateChildView(UINodeContainer uiChildNodeContainer, Page page, CompleteListener listener) {
        mPage = page;
        mChildNodeContainer = (UINodeContainer)uiChildNodeContainer.childs.get(0);
        mNodeContainer.childs.clear();
        mNodeContainer.childs.add(mChildNodeContainer);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
        layoutParams.width = uiChildNodeContainer.rect.width();
        layoutParams.height = uiChildNodeContainer.rect.height();
        layoutParams.gravity = mPage.b.gravity;
        layoutParams.topMargin = uiChildNodeContainer.rect.top;
        layoutParams.leftMargin = uiChildNodeContainer.rect.left;
		setLayoutParams(layoutParams);

        UINode epubNode = null;
        UINode sliderNode = null;
        // If several epub or slider nodes exist, the last one of each kind wins.
        for (UINode uiNode : mChildNodeContainer.childs) {
            if (uiNode instanceof UINodeEpub) {
                epubNode = uiNode;
            }
            else if (uiNode instanceof UINodeSlider) {
                sliderNode = uiNode;
            }
        }

        if (epubNode != null) {
            updateEpubChildView(epubNode, sliderNode);
            return;
        }

        TouchNodeScrollPage oldScroll = null;
        // Only the first TouchNodeScrollPage of the old page is removed, and only the first one of
        // the new page is added.
        for (TouchNode touchNode : this.mNodeContainer.touchChilds) {
            if (touchNode instanceof TouchNodeScrollPage) {
                oldScroll = (TouchNodeScrollPage)touchNode;
                break;
            }
        }

        if (oldScroll != null) {
        	this.mNodeContainer.touchChilds.remove(oldScroll);
        }

        for (TouchNode touchNode : uiChildNodeContainer.touchChilds) {
	        if (touchNode instanceof TouchNodeScrollPage) {
	        	this.mNodeContainer.touchChilds.add(touchNode);
	            break;
	        }
	    }

        // The container's mask is OR-ed, so events bound by earlier pages stay set, but the
        // detector gets only the new page's events.
        this.mNodeContainer.bindedEvents |= uiChildNodeContainer.bindedEvents;
        mClickDetector.setEvents(uiChildNodeContainer.bindedEvents);
        PageContainerView newChildView = new PageContainerView(getContext(), mChildNodeContainer, this);
        newChildView.createViews();

        loadImages(newChildView, new CompleteListener() {

            @Override
            public void complete() {
                // If delete() ran during loading, the new view is destroyed and the old one is
                // left as it is.
                if (mIsDeleted) {
                    ContainerUtils.delete(newChildView);
                } else {
                    // The new view is added before the old one is removed, so no frame is drawn
                    // without content.
                    addView(newChildView);
                    ContainerUtils.delete(mChildView);
                    removeView(mChildView);
                    mChildView = newChildView;
                }

                if (listener != null) listener.complete();
            }
        });
    }

    /**
     * Unlike updateChildView, this reuses the current child view. ViewVideoOutput children are
     * kept and only re-laid out to the video node's rect, and every other child view is deleted
     * and rebuilt. If the page has no video output node, the node tree is updated but the views
     * are untouched.
     */
    public void updateVideoChildView(UINodeContainer uiChildNodeContainer, Page page) {
        mPage = page;
        mNodeContainer.rect = uiChildNodeContainer.rect;
        mChildNodeContainer = (UINodeContainer)uiChildNodeContainer.childs.get(0);
        mNodeContainer.childs.clear();
        mNodeContainer.childs.add(mChildNodeContainer);

    	UINode videoOutputNode = null;
        for (UINode uiNode : mChildNodeContainer.childs) {
            if (uiNode instanceof UINodeVideoOutput) {
            	videoOutputNode = uiNode;
            }
        }

        if (videoOutputNode == null) {
        	return;
        }
    	
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
        layoutParams.width = uiChildNodeContainer.rect.width();
        layoutParams.height = uiChildNodeContainer.rect.height();
        layoutParams.topMargin = uiChildNodeContainer.rect.top;
        layoutParams.leftMargin = uiChildNodeContainer.rect.left;
		setLayoutParams(layoutParams);

        mChildView.clearPainters();
        // The views are collected first and removed afterwards, because removing them during the
        // index loop would skip the following child.
        List<View> removedViews = new ArrayList<View>();
		for (int i = 0; i < mChildView.getChildCount(); i++ ) {
        	View v = mChildView.getChildAt(i);
        	if (v instanceof ViewVideoOutput) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
                lp.width = videoOutputNode.rect.width();
                lp.height = videoOutputNode.rect.height();
                lp.topMargin = videoOutputNode.rect.top;
                lp.leftMargin = videoOutputNode.rect.left;
                v.setLayoutParams(lp);
            } else {
        		removedViews.add(v);
        	}
        }
        
        for (View rView : removedViews) {
        	ContainerUtils.delete(rView);
        	mChildView.removeView(rView);
        }
        
        mChildView.setNodeContainer(mChildNodeContainer);
        // The video node is taken out while createViews runs so that no second video view is
        // built, then reinserted at index 0, so it ends up first in the list wherever it was
        // before.
        mChildNodeContainer.childs.remove(videoOutputNode);
        mChildView.createViews();
        mChildNodeContainer.childs.add(0, videoOutputNode);
        
        loadImages(mChildView, null);
    }

    /**
     * Keeps ViewEpub children untouched and refreshes the progress of ViewSlider children; every
     * other child view is deleted and rebuilt from mChildNodeContainer.
     */
    public void updateEpubChildView(UINode epubNode, UINode sliderNode) {
        mChildView.clearPainters();
        List<View> removedViews = new ArrayList<View>();
        for (int i = 0; i < mChildView.getChildCount(); i++) {
            View v = mChildView.getChildAt(i);
            if (v instanceof ViewEpub) {
                // the epub view is kept as it is
            }
            else if (v instanceof ViewSlider) {
                ((ViewSlider) v).updateProgress();
            }
            else {
                removedViews.add(v);
            }
        }

        for (View rView : removedViews) {
            ContainerUtils.delete(rView);
            mChildView.removeView(rView);
        }

        mChildView.setNodeContainer(mChildNodeContainer);
        // The slider and epub nodes are left out of createViews so their existing views are not
        // duplicated, then appended at the end, with the slider before the epub.
        if (sliderNode != null) {
            mChildNodeContainer.childs.remove(sliderNode);
        }
        mChildNodeContainer.childs.remove(epubNode);
        mChildView.createViews();
        if (sliderNode != null) {
            mChildNodeContainer.childs.add(sliderNode);
        }
        mChildNodeContainer.childs.add(epubNode);
        loadImages(mChildView, null);
    }

    public SimplePageContainer getParentView() {
        return mParentView;
    }

    public void handleTouchNode(TouchNode touchNode, View view) {
        mParentView.getMagContainer().handleTouchNode(touchNode, view, this);
    }

    public void handleTouchNode(TouchNode touchNode, Point point, Rect rect, View view) {
        mParentView.getMagContainer().handleTouchNode(touchNode, point, rect, view, this);
    }

    public Page getPage() {
        return mPage;
    }

    public UINodeContainer getNode() {
        return mNodeContainer;
    }

	/**
	 * Each frame, applies the Scroller's position and stores its negation as the drag offset. For
	 * example, an animation from scrollX 0 to 300 leaves mDragX at -300.
	 */
	@Override
    public void computeScroll() {
        if (!mScroller.isFinished()) {
        	mIsPageDragAnim = true;
            if (mScroller.computeScrollOffset()) {
                int oldX = getScrollX();
                int oldY = getScrollY();
                int x = mScroller.getCurrX();
                int y = mScroller.getCurrY();
                
                if (oldX != x || oldY != y) {
                    scrollTo(x, y);
                    setDragX(-x);
                    setDragY(-y);
                }
                
                // Keep on drawing until the animation has finished.
                ViewCompat.postInvalidateOnAnimation(this);
                
                // The listener is posted 100 ms after the end, and it is cleared so that it runs
                // only once.
                if (mScroller.isFinished()) {
                	// Notify the drag listener shortly after the scroll has finished.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        	if (mDragCompleteListener != null) {
                                mDragCompleteListener.complete();
                                mDragCompleteListener = null;
                            }
                        }
                    }, 100);
                    
                	mIsPageDragAnim = false;
                }
            }
        }
    }

    public void setDragged(boolean dragged) {
        mIsDragged = dragged;
    }

    /**
     * Records the offset at drag start, which isVisibleOnDragEnd uses together with the offset at
     * release.
     */
    public void onDragStart() {
    	setDragged(true);
    	mLastDragX = mDragX;
    	mLastDragY = mDragY;
    }

    public boolean isVisibleOnDragEnd(DragInfo dragInfo) {
    	return dragInfo.checkVisibilityOnFinish(dragInfo.vertical() ? mDragY : mDragX, 
        		                                dragInfo.vertical() ? mLastDragY : mLastDragX);
                                                
    }

    /**
     * DragInfo turns the current offset on the drag axis into a target and a duration. mIsDragged
     * is cleared as soon as the move starts, not when the animation ends.
     */
    public void onDragEnd(DragInfo dragInfo, boolean forced, int duration, CompleteListener completeListener) {
    	if (dragInfo.vertical()) {
    		Pair<Integer, Integer> pair =  dragInfo.onDragEnd(mDragY, forced, duration);
    		dragToY(pair.first, pair.second, completeListener);
    	} else {
    		Pair<Integer, Integer> pair = dragInfo.onDragEnd(mDragX, forced, duration);
    		dragToX(pair.first, pair.second, completeListener);
    	}
    	setDragged(false);
    }

    /**
     * Moves to drag offset dragY. With a positive duration the move is animated and the listener
     * waits for computeScroll. Otherwise the scroll is set at once, mLastDragY is updated and the
     * listener runs before this method returns.
     */
    public void dragToY(int dragY, int duration, CompleteListener completeListener) {
    	mIsPageDragAnim = false;
    	if (duration > 0) {
    		mDragCompleteListener = completeListener;
    		// Starts from the current scrollY and moves by mDragY - dragY. For example, mDragY 0
    		// and dragY 500 scroll from 0 to -500, leaving mDragY at 500.
    		mScroller.startScroll(0, getScrollY(), 0, mDragY - dragY, duration);
    		ViewCompat.postInvalidateOnAnimation(this);
    	} else {
    		scrollTo(0, -dragY);
        	mLastDragY = mDragY;
    		setDragY(dragY);
        	if (completeListener != null) completeListener.complete();
    	}
    }

    public void dragToY(int dragY) {
    	dragToY(dragY, 0, null);
    }

    public int getDragY() {
    	return mDragY;
    }

    private void setDragY(int dragY) {
    	mDragY = dragY;
    }

    /**
     * Same as dragToY on the horizontal axis: it animates when duration is positive and otherwise
     * scrolls to -dragX and calls the listener right away.
     */
    public void dragToX(int dragX, int duration, CompleteListener completeListener) {
    	mIsPageDragAnim = false;
    	if (duration > 0) {
    		mDragCompleteListener = completeListener;
    		mScroller.startScroll(getScrollX(), 0, mDragX - dragX, 0, duration);
    		ViewCompat.postInvalidateOnAnimation(this);
    	} else {
    		scrollTo(-dragX, 0);
        	mLastDragX = mDragX;
    		setDragX(dragX);
        	if (completeListener != null) completeListener.complete();
    	}
    }

    public void dragToX(int dragX) {
    	dragToX(dragX, 0, null);
    }

    public int getDragX() {
    	return mDragX;
    }

    private void setDragX(int dragX) {
    	mDragX = dragX;
    }

    public boolean isTherePageDragAnim() {
    	return mIsPageDragAnim;
    }


    /**
     * Cancels any running flash and starts a new one. The caller's rect is changed in place by
     * subtracting the drag offset, which moves it into the scrolled canvas's coordinates; with
     * mDragX -300, a left edge of 50 becomes 350.
     */
    public void flashArea(Rect rect) {
        if (mFlashThread != null && !mFlashThread.isStopped()) {
        	mFlashThread.cancel();
        }
        rect.left -= mDragX;
        rect.right -= mDragX;
        rect.top -= mDragY;
        rect.bottom -= mDragY;
        mFlashThread = new FlashThread(rect);
        mFlashThread.start();
    }

    /**
     * The flash is painted after the children, so it covers them.
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mFlashThread != null && !mFlashThread.isStopped()) {
        	mFlashThread.drawOnCanvas(canvas);
        }
    }

    public void setActive(boolean isActive) {
        mActive = isActive;
    }
    
    /**
     * After the container recomputes its drag touch nodes, the detector is given the container's
     * updated event mask.
     */
    public void updateDragTouchNodes(Page page) {
		this.mNodeContainer.updateDragTouchNodes(page);
		if (mClickDetector != null && mNodeContainer != null) {
			mClickDetector.setEvents(mNodeContainer.bindedEvents);
		}
	}
    
    public void loadDataImages() {
        mChildView.loadDataImages();
    }

    public void unloadDataImages() {
        mChildView.unloadDataImages();
    }

    public void loadStaticImages(BackgroundThread thread, CompleteListener listener) {
        mChildView.loadStaticImages(thread, listener);
    }

    public void unloadStaticImages() {
        mChildView.unloadStaticImages();
    }

    /**
     * Starts the static-image loads on a new BackgroundThread and then requests the data images.
     * The listener is called through the monitor, which counts the static-image listener it
     * creates; the increment and decrement pair brackets that registration.
     */
    public void loadImages(PageContainerView childView, CompleteListener listener) {
        BackgroundThread backgroundThread = new BackgroundThread();

        CreationMonitor monitor = new CreationMonitor();
        monitor.setCompleteListener(new CompleteListener() {
            @Override
            public void complete() {
                if (listener != null) listener.complete();
            }
        });
        monitor.increment();
        childView.loadStaticImages(backgroundThread, monitor.createNewListener());
        monitor.decrement();
        backgroundThread.start(true);

        childView.loadDataImages();
    }

    public void loadImages(CompleteListener listener) {
        loadImages(mChildView, listener);
    }

    /**
     * Recomputes mAlpha about every 33 ms on its own thread and asks for a redraw each time. The
     * page's flash color fades from its alpha to 0 over 700 ms with an accelerating curve, and
     * drawOnCanvas reads mAlpha on the UI thread.
     */
    private class FlashThread extends Thread {
        /**
         * The flashed area is grown by 5 px on every side.
         */
        private static final int PADDING = 5;
        private static final int FLASH_TIME = 700;
        private static final long DELAY = 33;

        private final Rect mArea;
        private final Paint mPaint;
        private final int mMaxAlpha;
        private final Interpolator mInterpolator;

        private int mAlpha;

        private long mStartTime;
        private boolean mStop;

        FlashThread(Rect area) {
            mArea = new Rect(area.left - PADDING, area.top - PADDING, 
                             area.right + PADDING, area.bottom + PADDING);
            mPaint = new Paint();
            mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(mPage.m.flash);
            // The starting alpha is the alpha channel of the flash color; for example, 0x80 starts
            // the fade at 128.
            mMaxAlpha = Color.alpha(mPage.m.flash);
            mAlpha = 0;
            mInterpolator = new AccelerateInterpolator();
        }

        public void drawOnCanvas(Canvas canvas) {
            if (!mStop) {
                mPaint.setAlpha(mAlpha);
                canvas.drawRect(mArea, mPaint);
                // Asks for another frame while the flash is running, so the fade keeps being
                // drawn.
                postInvalidate();
            }
        }

        @Override public void run() {
            if (mStartTime == 0) {
                mStartTime = SystemClock.uptimeMillis();
            }

            while (!mStop) {
                long now = AnimationUtils.currentAnimationTimeMillis();
                float normalizedTime = normalizedTime(now);
                // Once 700 ms have passed, cancel stops the loop, but this pass still runs with
                // the time clamped to 1, which gives alpha 0.
                if (normalizedTime > 1.0f) cancel();
                transform(mInterpolator.getInterpolation(Math.min(1.0f, normalizedTime)));
                try {
                    // Sleeps for whatever is left of the 33 ms frame; if the work took 5 ms, it
                    // sleeps 28 ms, and never less than 0.
                    Thread.sleep(Math.max(0, DELAY - (SystemClock.uptimeMillis() - now)));
                } catch (InterruptedException ex) {
                    cancel();
                    return;
                }

            }
            mAlpha = 0;
        }

        private void transform(float normalizedTime) {
            // Example: at half time the accelerate curve gives 0.25, so a max alpha of 128 becomes
            // (1 - 0.25) * 128 = 96.
            mAlpha = (int)((1.0f - normalizedTime) * (float)mMaxAlpha);
            postInvalidate();
        }

        private float normalizedTime(long now) {
            return (float)(now - mStartTime) / (float)FLASH_TIME;
        }

        public void cancel() {
            mStop = true;
            mAlpha = 0;
            postInvalidate();
        }

        public boolean isStopped() {
            return mStop;
        }
    }


}
