/*
 * Pans a viewport over one larger child. createViews derives the scroll limits from the size
 * difference between the child's node rect and its own. The first layout jumps to the node's start
 * position. Drag callbacks clamp manual scrolling and start a fling from the velocity that the
 * touch handlers collect, and computeScroll advances that fling. Each scrollTo stores the X and Y
 * positions in the page stack. Reaching the bottom requests the node's external collection once.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;

import com.cybetec.calc.node.ui.UINodeContainerZoom;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.Environment;

public class ZoomContainerView extends SimpleContainerView {
    private UINodeContainerZoom mNode;
    private int mMaxScrollX, mMaxScrollY;
    private Scroller mScroller;
    private boolean mIsDragged;
    private VelocityTracker mVelocityTracker;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private boolean mWasExternalCollectionRequest;
    private int mLastScroll;
    private boolean mWasFirstLayout;

    public ZoomContainerView(Context context, UINodeContainerZoom node, PageContainerView pageView) {
        super(context, node, pageView);

        mNode = node;
        mScroller = new Scroller(context, new DecelerateInterpolator(2.0f));
        final ViewConfiguration viewConfiguration = ViewConfiguration.get(mContext);
        mMinimumVelocity = viewConfiguration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
    }

    @Override
    public void createViews() {
        super.createViews();

        // Child 0 must be a UIContainerView holding the content. Example: a child 1200 wide in a
        // 400-wide view gives mMaxScrollX 800, and a smaller child gives 0, which means no
        // horizontal scrolling.
        UIContainerView imageView = (UIContainerView) getChildAt(0);
        int scrollX = imageView.getNode().rect.width() - getNode().rect.width();
        mMaxScrollX = scrollX >= 0 ? scrollX : 0;
        int scrollY = imageView.getNode().rect.height() - getNode().rect.height();
        mMaxScrollY = scrollY >= 0 ? scrollY : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the first layout applies the start scroll, so later layouts keep the user's
        // position.
        if (!mWasFirstLayout) {
            scrollTo(mNode.startScrollX, mNode.startScrollY);
            mWasFirstLayout = true;
        }
    }

    public boolean onDragStart() {
        // Stopping any running fling keeps it from fighting the drag. Setting mIsDragged makes
        // onInterceptTouchEvent take the following events from the children.
        mScroller.forceFinished(true);
        mIsDragged = true;
        return true;
    }

    public void onDrag(int dx, int dy) {
        final int oldX = getScrollX();
        // Example: scrollX 790 plus dx 30 clamps to 800 when mMaxScrollX is 800.
        final int x = checkValue(oldX + dx, 0, mMaxScrollX);
        final int oldY = getScrollY();
        final int y = checkValue(oldY + dy, 0, mMaxScrollY);

        if (x != oldX || y != oldY) {
            scrollTo(x, y);
        }
    }

    public void onDragEnd() {
        mIsDragged = false;

        final VelocityTracker velocityTracker = mVelocityTracker;
        // Units of 1000 give pixels per second, capped at the system's maximum fling velocity. The
        // tracker must have been filled by the touch handlers before this runs.
        velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
        final int initialVelocityX = (int) velocityTracker.getXVelocity();
        final int initialVelocityY = (int) velocityTracker.getYVelocity();

        if (Math.abs(initialVelocityX) > mMinimumVelocity ||
            Math.abs(initialVelocityY) > mMinimumVelocity) {
            // Velocities are negated because a finger moving right or down should move the scroll
            // position toward 0.
            mScroller.fling(getScrollX(), getScrollY(), -initialVelocityX, -initialVelocityY, 0, mMaxScrollX, 0, mMaxScrollY);
            ViewCompat.postInvalidateOnAnimation(this);
        }
        recycleVelocityTracker();
    }

    @Override
    public void computeScroll() {
        if (!mScroller.isFinished()) {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);

        ContainerUtils.onScreenChanged(this, true);
        // X is stored under the panel id and Y under the negated panel id, so both positions share
        // one keyed store.
        Environment.getInstance().getPageStack().saveScroll(
                mNode.pageId, mNode.panelId, mNode.articleId, x);

        Environment.getInstance().getPageStack().saveScroll(
                mNode.pageId, -mNode.panelId, mNode.articleId, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        initVelocityTrackerIfNotExists();
        mVelocityTracker.addMovement(ev);
        super.onTouchEvent(ev);
        // Always returning true keeps the rest of the gesture coming here after the first event is
        // handled.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            initVelocityTrackerIfNotExists();
            mVelocityTracker.addMovement(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            initOrResetVelocityTracker();
            mVelocityTracker.addMovement(ev);
        }
        super.onInterceptTouchEvent(ev);
        // Events pass to the children until a drag has started.
        return mIsDragged;
    }

    private void initOrResetVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
    }

    private void initVelocityTrackerIfNotExists() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        boolean isScrollChanged = false;
        // Only vertical changes count. onScrollEnd fires when a new Y offset reaches or passes
        // mMaxScrollY.
        if (mLastScroll != t) {
            mLastScroll = t;
            isScrollChanged = true;
        }
        boolean isLastScroll = getScrollY() >= mMaxScrollY;
        if (isScrollChanged) {
            if (isLastScroll) {
                onScrollEnd();
            }
        }
    }

    /**
     * Clamps to the range, for example (900, 0, 800) gives 800. If borderDown exceeds borderUp,
     * the result is borderUp.
     */
    public int checkValue(int tok, int borderDown, int borderUp) {
        if (tok < borderDown) {
            tok = borderDown;
        }
        if (tok > borderUp) {
            tok = borderUp;
        }
        return tok;
    }

    private void onScrollEnd() {
        // The flag makes the download request at most once per view instance, even if the bottom
        // is reached again.
        if (mNode.externalCollection != null && !mWasExternalCollectionRequest) {
            mWasExternalCollectionRequest = true;
            this.getPageContainer().downloadCollection(mNode.externalCollection);
        }
    }
}
