/* Stand-in for handmark's Android-PullToRefresh PullToRefreshBase (com.handmark.pulltorefresh.library): a small working replacement. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Wraps a scrolling view so that pulling it on past its top (PULL_FROM_START) or its bottom
 * (PULL_FROM_END) moves the whole view with the finger, at half the finger's speed. Letting go
 * after a pull of at least 64dp reports the pull to the OnRefreshListener; the view then counts as
 * refreshing until onRefreshComplete(). No indicator is drawn in the space the pull opens.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** The edge of the content the view can be pulled past. */
    public enum Mode {
        PULL_FROM_START,
        PULL_FROM_END
    }

    /** What a pull is for; it only picks the indicator, which this replacement doesn't draw. */
    public enum PullStyle {
        REFRESH,
        CLOSE
    }

    /** Told when the user lets go of a pull that went far enough. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The pull moves the view by the finger's distance divided by this. */
    static final int FRICTION = 2;
    /**
     * A fixed distance here, whereas the library takes the height of its indicator layout as the
     * distance a pull must reach.
     */
    private static final int REFRESH_DISTANCE_DP = 64;

    private final Mode mMode;
    private final T mRefreshableView;
    private final int mTouchSlop;
    private final int mRefreshDistance;
    private OnRefreshListener<T> mListener;
    private boolean mScrollingWhileRefreshing;
    private boolean mRefreshing;
    private boolean mPulling;
    private float mStartY;

    public PullToRefreshBase(Context context, Mode mode, PullStyle style) {
        super(context);
        setOrientation(VERTICAL);
        mMode = mode;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshDistance = Math.round(REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density);
        mRefreshableView = createRefreshableView(context, null);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Makes the scrolling view that is wrapped; called once, from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    /** Whether the content can still be scrolled while a refresh runs; it can't by default. */
    public void setScrollingWhileRefreshingEnabled(boolean enabled) {
        mScrollingWhileRefreshing = enabled;
    }

    /** Ends the refresh that the last pull started. */
    public void onRefreshComplete() {
        mRefreshing = false;
        // This jumps straight back to rest, whereas the library smooth-scrolls its indicator out
        // of sight when the refresh completes.
        scrollTo(0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mRefreshing && !mScrollingWhileRefreshing) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = event.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mStartY;
                // The pull starts once the content is at the pulled edge and the finger goes on
                // past it.
                if (mMode == Mode.PULL_FROM_START
                        ? dy > mTouchSlop && !mRefreshableView.canScrollVertically(-1)
                        : dy < -mTouchSlop && !mRefreshableView.canScrollVertically(1)) {
                    mPulling = true;
                    mStartY = event.getY();
                }
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPulling && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scrollTo(0, clampPull(-Math.round((event.getY() - mStartY) / FRICTION)));
        }
        // While refreshing without scrolling every touch is taken here, so the content stays put.
        return mPulling || (mRefreshing && !mScrollingWhileRefreshing);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mPulling = false;
            release(action == MotionEvent.ACTION_UP);
        }
        return handled;
    }

    /** Moves the pull on by delta pixels (negative: down, from the start). */
    void pullBy(int delta) {
        scrollTo(0, clampPull(getScrollY() + delta));
    }

    /** Keeps a pull to the side the mode pulls from. */
    private int clampPull(int scrollY) {
        return mMode == Mode.PULL_FROM_START ? Math.min(scrollY, 0) : Math.max(scrollY, 0);
    }

    /** Puts the view back; a pull let go far enough starts a refresh unless one is running. */
    private void release(boolean letGo) {
        if (getScrollY() == 0) {
            return;
        }
        boolean refresh = letGo && !mRefreshing && Math.abs(getScrollY()) >= mRefreshDistance;
        // The view always snaps back to rest, even when a refresh starts. The library animates to
        // a position that keeps its indicator in view until onRefreshComplete().
        scrollTo(0, 0);
        if (refresh) {
            mRefreshing = true;
            if (mListener != null) {
                mListener.onRefresh(this);
            }
        }
    }
}
