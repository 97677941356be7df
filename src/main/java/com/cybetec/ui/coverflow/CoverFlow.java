package com.cybetec.ui.coverflow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.cybetec.ui.container.CoverFlowItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Carousel of item views. All items are laid out in the centre; the current one is drawn there at
 * full size and the others beside it, smaller the further they are (type 2 shrinks them faster),
 * or, in disco mode (type 3), turned about the vertical axis. A horizontal drag moves the items, a
 * fling or a tap beside the current item settles on another one, and the listener hears each new
 * current index. Type 1 is cyclic: the last item is followed by the first.
 */
public class CoverFlow extends ViewGroup {

    private static final int TYPE_CYCLIC = 1;
    private static final int TYPE_CENTER_FOCUS = 2;
    private static final int TYPE_DISCO = 3;
    private static final int SETTLE_DURATION = 300;
    /** A fling moves as far as its speed would carry the items in this many seconds. */
    private static final float FLING_TIME = 0.25f;

    private final List<CoverFlowItem> mItems = new ArrayList<CoverFlowItem>();
    private final int mWidth;
    private final int mType;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;

    private OnItemChangeListener mListener;
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mAnimator;
    private Integer[] mDrawOrder = new Integer[0];
    /** Position of the centre in items; a whole number when settled. */
    private float mPosition;
    private int mCurrent;
    /** Distance in pixels between two neighbouring items. */
    private float mSpacing;
    private float mDownX, mLastX;
    private boolean mIsDragging;

    public CoverFlow(Context context, int width, List<CoverFlowItemView> views, int type, int start) {
        super(context);
        mWidth = width;
        mType = type;
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
        // Items are drawn shifted out of their own bounds.
        setClipChildren(false);
        setChildrenDrawingOrderEnabled(true);
        for (int i = 0; i < views.size(); i++) {
            CoverFlowItem item = new CoverFlowItem(views.get(i), i);
            views.get(i).setParent(item);
            mItems.add(item);
            addView(views.get(i));
        }
        mCurrent = Math.max(0, Math.min(start, views.size() - 1));
        mPosition = mCurrent;
    }

    public void setItemChangeListener(OnItemChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0, maxHeight = 0;
        for (CoverFlowItem item : mItems) {
            LayoutParams lp = item.mView.getLayoutParams();
            item.mView.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
            maxWidth = Math.max(maxWidth, item.mView.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, item.mView.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(Math.max(mWidth, maxWidth), widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = 0;
        for (CoverFlowItem item : mItems) {
            View view = item.mView;
            int left = (r - l - view.getMeasuredWidth()) / 2;
            int top = view.getLayoutParams() instanceof MarginLayoutParams ? ((MarginLayoutParams) view.getLayoutParams()).topMargin : 0;
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
            maxWidth = Math.max(maxWidth, view.getMeasuredWidth());
        }
        // E.g. items as wide as the carousel put the neighbours' centres on its edges.
        mSpacing = (mWidth + maxWidth) / 4f;
        updateItems();
    }

    /**
     * Signed distance in items from the centre to the item; in a cyclic carousel the shorter way
     * round.
     */
    private float offsetOf(int index) {
        float offset = index - mPosition;
        int count = mItems.size();
        if (mType == TYPE_CYCLIC && count > 0) {
            offset = ((offset % count) + count) % count;
            if (offset > count / 2f) {
                offset -= count;
            }
        }
        return offset;
    }

    private boolean isSettled() {
        return !mIsDragging && (mAnimator == null || !mAnimator.isRunning());
    }

    /**
     * Gives every item its place, size or turn for the current position; only the current item of
     * a settled carousel takes touches.
     */
    private void updateItems() {
        boolean settled = isSettled();
        for (CoverFlowItem item : mItems) {
            CoverFlowItemView view = item.mView;
            float offset = offsetOf(item.mIndex);
            float distance = Math.abs(offset);
            if (mType == TYPE_DISCO) {
                view.setOffset(offset < 0 ? -1 : 1);
                view.setRotation(Math.min(distance, 1f) * 90f);
                item.mShown = distance < 1f;
            } else {
                float scale = Math.max(0f, 1f - distance * (mType == TYPE_CENTER_FOCUS ? 0.4f : 0.2f));
                view.setScale(scale, scale);
                view.setTranslate(offset * mSpacing + view.getWidth() * (1f - scale) / 2f, view.getHeight() * (1f - scale) / 2f);
                item.mShown = scale > 0f && distance < 3f;
            }
            view.setActive(settled && item.mIndex == mCurrent);
            view.invalidate();
        }
        // The nearest item is drawn last, on top.
        mDrawOrder = new Integer[mItems.size()];
        for (int i = 0; i < mDrawOrder.length; i++) {
            mDrawOrder[i] = i;
        }
        Arrays.sort(mDrawOrder, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Float.compare(Math.abs(offsetOf(b)), Math.abs(offsetOf(a)));
            }
        });
        invalidate();
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return i < mDrawOrder.length ? mDrawOrder[i] : i;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int index = indexOfChild(child);
        if (index >= 0 && index < mItems.size() && !mItems.get(index).mShown) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                // A touch catches a moving carousel where it is.
                if (mAnimator != null && mAnimator.isRunning()) {
                    mAnimator.cancel();
                    mIsDragging = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mIsDragging = true;
                    mLastX = ev.getX();
                    updateItems();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The gesture went to an item; only the tracker is left to let go.
                endTouch();
                break;
        }
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mIsDragging = true;
                }
                if (mIsDragging && mSpacing > 0) {
                    mPosition -= (ev.getX() - mLastX) / mSpacing;
                    if (mType != TYPE_CYCLIC) {
                        mPosition = Math.max(0f, Math.min(mPosition, mItems.size() - 1));
                    }
                    updateItems();
                }
                mLastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
                int target = Math.round(mPosition);
                if (mIsDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity && mSpacing > 0) {
                        target = Math.round(mPosition - velocity * FLING_TIME / mSpacing);
                    }
                } else if (mCurrent < mItems.size()) {
                    // A tap beside the current item moves one item toward the tapped side.
                    float x = ev.getX() - getWidth() / 2f;
                    float half = mItems.get(mCurrent).mView.getWidth() / 2f;
                    target = x < -half ? mCurrent - 1 : x > half ? mCurrent + 1 : mCurrent;
                }
                endTouch();
                settle(target);
                return true;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                settle(Math.round(mPosition));
                return true;
        }
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endTouch() {
        mIsDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Moves to the item at the target position (clamped to the items unless cyclic), then makes it
     * current.
     */
    private void settle(final int target) {
        int count = mItems.size();
        if (count == 0) {
            return;
        }
        final int end = mType == TYPE_CYCLIC ? target : Math.max(0, Math.min(target, count - 1));
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mPosition, end);
        mAnimator.setDuration(SETTLE_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPosition = (Float) animation.getAnimatedValue();
                updateItems();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCanceled) {
                    onSettled(end);
                }
            }
        });
        mAnimator.start();
    }

    private void onSettled(int target) {
        int count = mItems.size();
        int index = ((target % count) + count) % count;
        boolean changed = index != mCurrent;
        mCurrent = index;
        mPosition = index;
        updateItems();
        if (changed && mListener != null) {
            mListener.onItemChanged(index);
        }
    }

    /**
     * One item of the carousel, as its view knows it.
     */
    public class CoverFlowItem {
        private final CoverFlowItemView mView;
        private final int mIndex;
        private boolean mShown = true;

        CoverFlowItem(CoverFlowItemView view, int index) {
            mView = view;
            mIndex = index;
        }

        /**
         * A panel linked to this item moved to it: the carousel brings the item to the centre,
         * the shorter way round when cyclic.
         */
        public void onLinkedPanelChanged() {
            if (mIndex != mCurrent) {
                settle(Math.round(mPosition + offsetOf(mIndex)));
            }
        }
    }

    public interface OnItemChangeListener {
        void onItemChanged(int idx);
    }
}
