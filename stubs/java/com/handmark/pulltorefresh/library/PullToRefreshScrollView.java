/* Stand-in for handmark's Android-PullToRefresh PullToRefreshScrollView (com.handmark.pulltorefresh.library): a small working replacement. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A pull-to-refresh view around a vertical ScrollView.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, Mode mode, PullStyle style) {
        super(context, mode, style);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        // This is a plain ScrollView, whereas the library uses its own ScrollView subclass that
        // also feeds overscroll into the pull.
        return new ScrollView(context, attrs);
    }
}
