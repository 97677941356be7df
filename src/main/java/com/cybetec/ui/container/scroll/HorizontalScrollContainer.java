/*
 * Horizontal scroller that starts at node.startScroll and reports scroll and touch activity to its
 * ScrollContainerView. onLayout jumps to the start offset on the first layout only.
 * onScrollChanged forwards the visible rect on every change and, when the x offset actually moved,
 * also forwards the delta and whether the end was reached. Touch interception and handling keep
 * mIsInTouch in step and report drag start and finish to the parent, while children that
 * ContainerUtils flags with bit 8 keep their gestures. The IScreenPosition methods report the
 * node's rect and its configured start offset.
 */
package com.cybetec.ui.container.scroll;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.interfaces.IScreenPosition;
import com.cybetec.ui.container.interfaces.IScrollContainer;

public class HorizontalScrollContainer extends HorizontalScrollView implements IScreenPosition, IScrollContainer {
    /**
     * Receives every scroll and drag report from this view.
     */
    private ScrollContainerView parent;
    private UINodeContainerScroll node;
    /**
     * Makes the initial jump happen once, so later layouts keep the user's position.
     */
    private boolean wasFirstLayout;
    /**
     * Set the first time the offset equals startScroll, so that only this arrival is reported as
     * non-user.
     */
    private boolean wasStartScroll;
    /**
     * Last x offset seen; it starts at 0, so the first delta is measured from 0.
     */
    private int lastScroll;

    /**
     * Package-visible touch state, passed to the parent with each scroll change.
     */
    boolean mIsInTouch;

    public HorizontalScrollContainer(final Context context, ScrollContainerView parent, UINodeContainerScroll node) {
        super(context);
        this.parent = parent;
        this.node = node;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!wasFirstLayout) {
            scrollTo(node.startScroll, 0);
            wasFirstLayout = true;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        boolean scrolled = false;
        int dxNew = 0;
        // Only horizontal movement counts, so a change in t alone leaves scrolled false. Example:
        // a lastScroll of 0 and an l of 120 give a dxNew of 120.
        if (lastScroll != l) {
            dxNew = l - lastScroll;
            lastScroll = l;
            scrolled = true;
        }
        // the first arrival at the start position is not reported as a user scroll
        boolean userScroll = true;
        if (l == node.startScroll && !wasStartScroll) {
            wasStartScroll = true;
            userScroll = false;
        }

        // Called for every change, whether user or not; an l of 120, a t of 0 and a 300 by 200
        // view pass the rect 120, 0, 420, 200.
        parent.onScroll(userScroll, l, l, t, l + getWidth(), t + getHeight());

        if (scrolled) {
            boolean finalPositionReached;
            // With inverse set, the end is offset zero; otherwise the end is reached when the
            // parent's right edge equals this view's width plus its scroll x.
            if (this.node.inverse) {
                finalPositionReached = l == 0;
            } else {
                finalPositionReached = parent.getRight() - (getWidth() + getScrollX()) == 0;
            }
            parent.onScrollChanged(this, dxNew, l, finalPositionReached, mIsInTouch);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // getAction is not masked, so actions from a second pointer match no case and leave the
        // drag state alone.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsInTouch = true;
                parent.onDragStarted();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onTouchEvent also reports the finish; this check stops onDragFinished from being
                // sent twice for one gesture.
                if (mIsInTouch) {
                    mIsInTouch = false;
                    parent.onDragFinished();
                }
                break;
        }
        int res = ContainerUtils.getChildrenTouchEvents(this,
                (int) ev.getX(), (int) ev.getY());
        // a child under the touch handles swipes itself
        if ((res & 8) != 0) {
            // Returning false skips the base class interception for this event entirely.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the flag is set here; onDragStarted is sent solely from
                // onInterceptTouchEvent.
                mIsInTouch = true;
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsInTouch) {
                    mIsInTouch = false;
                    parent.onDragFinished();
                }
                return super.onTouchEvent(ev);
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    public Rect getSizeRect() {
        return node.rect;
    }

    @Override
    public int getScrollXPos() {
        // Returns the configured start offset, not the live scroll position, and the vertical
        // position is always 0.
        return node.startScroll;
    }

    @Override
    public int getScrollYPos() {
        return 0;
    }

    @Override
    public ScrollContainerView getScrollContainerView() {
        return parent;
    }
}
