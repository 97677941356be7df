/*
 * Pull-to-refresh scroll view from the handmark library that stores a given ScrollView and its
 * ScrollContainerView. overScrollBy keeps the base class result but also passes the deltas and
 * this view's vertical scroll range to OverscrollHelper. getScrollRange measures how far the first
 * child extends past the padded inner height.
 */
package com.cybetec.ui.container.scroll;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.cybetec.ui.container.interfaces.IScrollContainer;
import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

public class PullToRefreshContainer extends PullToRefreshScrollView implements IScrollContainer {
    private ScrollContainerView parent;
    private ScrollView scrollView;

    /**
     * The mode and pull style go straight to the library base class; parent and scrollView are
     * only stored.
     */
    public PullToRefreshContainer(Context context,
            ScrollContainerView parent,
            ScrollView scrollView,
            PullToRefreshBase.Mode mode,
            PullToRefreshBase.PullStyle getPullStyle) {
        super(context, mode, getPullStyle);
        this.parent = parent;
        this.scrollView = scrollView;
    }

    /**
     * Returns the ScrollView given at construction.
     */
    public ViewGroup getScrollView() {
        return scrollView;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {

        // This base class result is what gets returned; the helper call runs afterwards with the
        // same deltas.
        final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX,scrollY,
                scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

        // Does all of the hard work...
        OverscrollHelper.overScrollBy(this, deltaX, scrollX, deltaY, scrollY, getScrollRange(),
                isTouchEvent);

        return returnValue;
    }
    /**
     * Example: a child height of 1500, a view height of 1000 and padding of 20 at top and bottom
     * leave 960 inside, so the range is 540; a shorter child or no child gives 0.
     */
    private int getScrollRange() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            scrollRange = Math.max(0, child.getHeight()
                    - (getHeight() - getPaddingBottom() - getPaddingTop()));
        }
        return scrollRange;
    }

    @Override
    public ScrollContainerView getScrollContainerView() {
        return parent;
    }


}
