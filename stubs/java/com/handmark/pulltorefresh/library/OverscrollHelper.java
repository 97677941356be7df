/* Stand-in for handmark's Android-PullToRefresh OverscrollHelper (com.handmark.pulltorefresh.library): a small working replacement. */
package com.handmark.pulltorefresh.library;

/**
 * Turns a touch scroll that runs past the content's edges into pull on a pull-to-refresh view.
 */
public class OverscrollHelper {

    /**
     * The part of the scroll beyond the top (below 0) or beyond the end (past scrollRange) pulls
     * the view, at the view's friction, if its mode pulls from that edge. A fling (not a touch) just
     * stops at the edge. Letting go is handled by the view.
     */
    public static void overScrollBy(PullToRefreshBase<?> view, int deltaX, int scrollX, int deltaY, int scrollY,
            int scrollRange, boolean isTouchEvent) {
        if (!isTouchEvent) {
            return;
        }
        int newY = scrollY + deltaY;
        int overshoot = newY < 0 ? newY : Math.max(newY - scrollRange, 0);
        if (overshoot != 0) {
            view.pullBy(overshoot / PullToRefreshBase.FRICTION);
        }
    }
}
