/*
 * Shows one child container of a flipper node at a time and moves between them by dragging or by
 * animated flings. createViews builds one Item per container child and selects the starting page.
 * onDragStart picks the target item and the drag geometry, and onDrag moves the offset. onDragEnd
 * then either finishes at once or runs a ScrollThread animation that ends in onDragFinished, which
 * swaps the current and next items. Each page change saves the scroll state, notifies linked
 * panels and analytics, and re-arms the auto-play Handler. Edge glows appear when a non-cyclic
 * flipper is pulled past its end.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.EdgeEffect;

import androidx.core.view.ViewCompat;

import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeContainerFlipper;
import com.cybetec.ui.DragInfo;
import com.cybetec.ui.Environment;
import com.cybetec.ui.anim.AnimationListener;
import com.cybetec.ui.anim.AnimationThread;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.thread.BackgroundThread;

import java.util.ArrayList;
import java.util.List;

public class FlipperContainerView extends UIContainerView implements ILifeCycle {

    /**
     * These are gesture sides as passed to fling and onDragStart. DragInfo numbers sides
     * differently (0 left, 1 top, 2 right, 3 bottom), and onDragStart maps between the two.
     */
    public final static int FLIP_LEFT = 0;
    public final static int FLIP_RIGHT = 1;
    public final static int FLIP_TOP = 2;
    public final static int FLIP_BOTTOM = 3;
    /**
     * DRAG_CURRENT moves only the current page, brought to the front over the next one. DRAG_NEXT
     * moves only the next page, brought over the current one. DRAG_BOTH moves the two together.
     */
    private static final int DRAG_BOTH = 0;
    private static final int DRAG_CURRENT = 1;
    private static final int DRAG_NEXT = 2;
    private final UINodeContainerFlipper mNode;
    private final List<Item> mItems = new ArrayList<FlipperContainerView.Item>();
    private Item mCurrentItem;
    private int mItemsCount;
    private boolean mIsDeleted;
    private Item mNextItem;
    private boolean mCyclic;
    private DragInfo mDragInfo;
    /**
     * These are drag offsets in pixels along the drag axis. The previous values let onDragEnd
     * judge the direction of the last movement.
     */
    private int mDragX, mLastDragX;
    private int mDragY, mLastDragY;
    /**
     * True while a ScrollThread animation runs. onDragStart and the auto-play timer ignore
     * requests in the meantime.
     */
    private boolean mIsPageDragAnim;
    /**
     * Set while static images are loaded, so that each visibility change also refreshes the
     * on-screen state.
     */
    private boolean mNeedLoadImages;
    private EdgeEffect mEdgeGlowLeft;
    private EdgeEffect mEdgeGlowRight;
    private int mDragMode;
    private int mPageWidth, mPageHeight;
    private EdgeEffect mEdgeGlow;
    /**
     * Auto-play timer: onPageChanged sends message 0 after playTime seconds, and handling it
     * advances one page, wrapping from the last page to the first.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Skipped when deleted, while animating, or while a transition holds mNextItem, so an
            // auto-advance never starts on top of another flip.
            if (mIsDeleted || mIsPageDragAnim || mNextItem != null) {
                return;
            }
            boolean changeCyclic = mCyclic;
            // Cyclic mode is forced on for a moment so that the wrap from the last index to 0
            // takes the forward swipe direction; the flag is then restored.
            mCyclic = true;
            if (mCurrentItem.index == mItemsCount - 1) {
                displayChild(0);
            } else {
                displayChild(mCurrentItem.index + 1);
            }
            mCyclic = changeCyclic;
        }
    };

    public FlipperContainerView(Context context, UINodeContainerFlipper node, PageContainerView pageView) {
        super(context, node, pageView);
        mNode = node;
        // The page size comes from the node rectangle, not the measured view, and sets the drag
        // distance.
        mPageWidth = node.rect.width();
        mPageHeight = node.rect.height();
        mCyclic = node.cyclic;
        setMeasureAllChildren(true);

        mEdgeGlowLeft = new EdgeEffect(context);
        mEdgeGlowRight = new EdgeEffect(context);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void createViews() {
        super.createViews();
        int itemIndex = 0;
        final List<UINode> nodes = mNode.childs;
        for (final UINode node : nodes) {
            if (node instanceof UINodeContainer) {
                final UINodeContainer container = (UINodeContainer) node;
                // Only container children become pages, so item indexes count containers only.
                final UIContainerView containerView = new SimpleContainerView(mContext, container, mPageView);
                containerView.createViews();
                addView(containerView);
                mItems.add(new Item(itemIndex++, containerView, container.articleId));
            }
        }

        mItemsCount = mItems.size();
        if (mItemsCount > 0) {
            displayFirstChild();
        }
    }

    @Override
    public void onDelete() {
        mIsDeleted = true;
        mHandler.removeMessages(0);
    }

    public int getPanelId() {
        return mNode.panelId;
    }

    public String getPanelArticle() {
        return mNode.articleId;
    }

    public View getCurrentView() {
        if (mCurrentItem != null) {
            return mCurrentItem.view;
        }
        return null;
    }

    @Override
    public int getBaseline() {
        return getCurrentView() != null ? getCurrentView().getBaseline() : super.getBaseline();
    }

    private void displayFirstChild() {
        // A stored displayChild past the end falls back to the first page. The node field is
        // rewritten so that later reads agree.
        if (mNode.displayChild > mItemsCount - 1) {
            mNode.displayChild = 0;
        }
        mCurrentItem = mItems.get(mNode.displayChild);
        updatePageVisibility();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                onPageChanged();
            }
        }, 100);
    }

    private void displayChild(int newIndex) {
        // Ignored before the first page is set, or while another transition holds mNextItem.
        if (mCurrentItem == null || mNextItem != null) {
            return;
        }

        // Targets out of range are clamped; for example, 7 with 5 items becomes 4.
        if (newIndex < 0) {
            newIndex = 0;
        }
        if (newIndex >= mItemsCount) {
            newIndex = mItemsCount - 1;
        }
        if (mCurrentItem.index == newIndex) {
            return;
        }
        final boolean toNext = newIndex > mCurrentItem.index;
        int side = toNext ? 1 : 0;

        // In cyclic mode a jump between the two ends counts as one wrapping step. Last to first
        // (current - new == count - 1) swipes forward, and first to last swipes backward. With 5
        // items, 4→0 gives side 1.
        if (mCyclic) {
            final boolean reverseSwipe;
            if (mCurrentItem.index - newIndex == (mItemsCount - 1)) {
                reverseSwipe = true;
            } else if (newIndex - mCurrentItem.index == (mItemsCount - 1)) {
                reverseSwipe = false;
            } else
                reverseSwipe = toNext;

            side = reverseSwipe ? 1 : 0;
        }

        // Maps the forward/backward side to a physical FLIP_* side for each node type. Type 0
        // swaps left and right, type 1 keeps them, and type 2 and all other types turn them into
        // top and bottom in opposite senses. These match the directions read back in
        // getNextItemByDirection.
        switch (mNode.type) {
        case 0:
            side = (side == 0) ? 1 : 0;
            break;
        case 1:
            break;
        case 2:
            side = (side == FLIP_RIGHT) ? FLIP_TOP : FLIP_BOTTOM;
            break;
        default:
            side = (side == FLIP_RIGHT) ? FLIP_BOTTOM : FLIP_TOP;
            break;
        }

        fling(side, newIndex);
    }

    public void displayPageByNumber(int pageNumber) {
        displayChild(pageNumber - 1);
    }

    /**
     * Returns the neighbour's index for a gesture side. It returns -1 when the side doesn't apply
     * to this type or there is no neighbour, -2 at an end of a continuous horizontal flipper, and
     * -3 at an end of a non-cyclic horizontal one. Vertical types at an end fall through to -1.
     */
    private int getNextItemByDirection(int side) {
        final boolean isFirstIndex = mCurrentItem.index == 0;
        final boolean isLastIndex = mCurrentItem.index == (mItemsCount - 1);
        boolean nextPage = false;
        boolean previosPage = false;
        boolean isEndScrollableWindow = false;

        switch (mNode.type) {
        case 0:
            if (side == FLIP_RIGHT) {
                previosPage = true;
                isEndScrollableWindow = isFirstIndex;
            } else if (side == FLIP_LEFT) {
                nextPage = true;
                isEndScrollableWindow = isLastIndex;
            }
            break;
        case 1:
            if (side == FLIP_RIGHT) {
                nextPage = true;
                isEndScrollableWindow = isLastIndex;
            } else if (side == FLIP_LEFT) {
                previosPage = true;
                isEndScrollableWindow = isFirstIndex;
            }
            break;
        case 2:
            if (side == FLIP_BOTTOM) {
                previosPage = true;
            } else if (side == FLIP_TOP) {
                nextPage = true;
            }
            break;
        case 3:
            if (side == FLIP_BOTTOM) {
                nextPage = true;
            } else if (side == FLIP_TOP) {
                previosPage = true;
            }
            break;
        default:
            break;
        }

        if (isEndScrollableWindow) {
            // Continuous is checked first, so a continuous flipper returns -2 at an end even when
            // it is cyclic.
            if (mNode.continuous) {
                return -2;
            }
            if (!mNode.cyclic) {
                return -3;
            }
        }

        final int nextItemIndex;
        if (nextPage) {
            if (isLastIndex && mNode.cyclic) {
                nextItemIndex = 0;
            } else {
                nextItemIndex = mCurrentItem.index + 1;
            }
        } else if (previosPage) {
            if (isFirstIndex && mNode.cyclic) {
                nextItemIndex = mItemsCount - 1;
            } else {
                nextItemIndex = mCurrentItem.index - 1;
            }
        } else {
            nextItemIndex = -1;
        }

        // This also yields -1 when a one-item cyclic flipper would wrap onto itself.
        if (nextItemIndex < 0 || nextItemIndex >= mItemsCount || nextItemIndex == mCurrentItem.index) {
            return -1;
        } else
            return nextItemIndex;
    }

    @SuppressWarnings("unused")
    public void fling(int side) {
        fling(side, -1);
    }

    @SuppressWarnings("unused")
    public void fling(int side, int nextItemIndex) {
        // A fling is a drag that starts and is released at once. The last position is set one
        // pixel off the current one, on the side recorded in DragInfo, so onDragEnd has a
        // direction to judge from without real movement.
        int nextItem = onDragStart(side, nextItemIndex);
        // A -3 result comes back as 0, so a fling at a closed end still reaches onDragEnd, which
        // releases the glow.
        if (nextItem >= 0) {
            if (mDragInfo != null) {
                // DragInfo.side: 0 left, 1 top, 2 right, 3 bottom
                switch (mDragInfo.side) {
                case 0:
                    mLastDragX = mDragX - 1;
                    break;
                case 1:
                    mLastDragY = mDragY - 1;
                    break;
                case 2:
                    mLastDragX = mDragX + 1;
                    break;
                case 3:
                    mLastDragY = mDragY + 1;
                    break;
                }
            }
            onDragEnd();
        }
    }

    /**
     * Returns the chosen item index, 0 when an edge glow was started instead, or a negative code
     * when nothing can move. onDrag and onDragEnd rely on the state that a non-negative result
     * sets up.
     */
    public int onDragStart(int side, int nextItemIndex) {
        if (mCurrentItem != null && !mIsPageDragAnim) {
            if (nextItemIndex == -1)
                nextItemIndex = getNextItemByDirection(side);
            if (nextItemIndex == -3) {
                // Side 0 selects the right-hand glow, and any other side selects the left-hand
                // one.
                mEdgeGlow = (side == 0) ? mEdgeGlowRight : mEdgeGlowLeft;
                return 0;
            } else if (nextItemIndex >= 0) {
                mNextItem = mItems.get(nextItemIndex);
                updatePageVisibility();
                mDragInfo = new DragInfo();
                switch (side) {
                case 0:
                    mDragInfo.distance = mPageWidth;
                    mDragInfo.side = 0;
                    break;
                case 1:
                    mDragInfo.distance = mPageWidth;
                    mDragInfo.side = 2;
                    break;
                case 2:
                    mDragInfo.distance = mPageHeight;
                    mDragInfo.side = 1;
                    break;
                case 3:
                    mDragInfo.distance = mPageHeight;
                    mDragInfo.side = 3;
                    break;
                }

                // With page sliding, the drag side that matches the node type's forward direction
                // moves only the current page, and any other side moves only the next page.
                if (mNode.pageSliding) {
                    switch (mDragInfo.side) {
                    case 0:
                        mDragMode = (mNode.type == 0) ? 1 : 2;
                        break;
                    case 1:
                        mDragMode = (mNode.type == 2) ? 1 : 2;
                        break;
                    case 2:
                        mDragMode = (mNode.type == 1) ? 1 : 2;
                        break;
                    case 3:
                        mDragMode = (mNode.type == 3) ? 1 : 2;
                        break;
                    }
                } else {
                    mDragMode = 0;
                }

                if (mDragMode == DRAG_CURRENT) {
                    mCurrentItem.view.bringToFront();
                } else if (mDragMode == DRAG_NEXT) {
                    mNextItem.view.bringToFront();
                }

                mDragX = mDragY = 0;
                mLastDragX = mLastDragY = 0;

                // Draws the starting position, with the next page parked one full page beyond the
                // current one.
                onDragChanged();
            }
        }
        return nextItemIndex;
    }

    /**
     * For an edge glow, the pull is the horizontal delta as a fraction of the width, capped at 1;
     * for example, 300 px on a 600 px view pulls 0.5. Otherwise the deltas add up on the drag
     * axis, limited by DragInfo.checkValue.
     */
    public void onDrag(int deltaX, int deltaY) {
        if (mEdgeGlow != null) {
            float pullDistance = (float) Math.abs(deltaX) / getWidth();
            pullDistance = Math.min(pullDistance, 1.0f);
            mEdgeGlow.onPull(pullDistance);
            postInvalidate();
        } else if (mDragInfo.vertical()) {
            final int tempY = mDragY + deltaY;
            final int newY = mDragInfo.checkValue(tempY);
            // The previous value is replaced only when the limited position actually changes, so
            // the last direction survives a drag held at the limit.
            if (newY != mDragY) {
                mLastDragY = mDragY;
                mDragY = newY;
                onDragChanged();
            }
        } else {
            final int tempX = mDragX + deltaX;
            final int newX = mDragInfo.checkValue(tempX);
            if (newX != mDragX) {
                mLastDragX = mDragX;
                mDragX = newX;
                onDragChanged();
            }
        }
    }

    /**
     * The next page sits one page length beyond the current page on the drag side. For example,
     * dragging left with width 600 and mDragX 200 scrolls the current page to 200 and the next to
     * -400, so the next page's left edge is 400 px into view.
     */
    private void onDragChanged() {
        switch (mDragInfo.side) {
        case 0:
            if (mDragMode != DRAG_NEXT) {
                mCurrentItem.view.scrollTo(mDragX, 0);
            }
            if (mDragMode != DRAG_CURRENT) {
                mNextItem.view.scrollTo(mDragX - mPageWidth, 0);
            }
            break;
        case 1:
            if (mDragMode != DRAG_NEXT) {
                mCurrentItem.view.scrollTo(0, mDragY);
            }
            if (mDragMode != DRAG_CURRENT) {
                mNextItem.view.scrollTo(0, mDragY - mPageHeight);
            }
            break;
        case 2:
            if (mDragMode != DRAG_NEXT) {
                mCurrentItem.view.scrollTo(mDragX, 0);
            }
            if (mDragMode != DRAG_CURRENT) {
                mNextItem.view.scrollTo(mDragX + mPageWidth, 0);
            }
            break;
        case 3:
            if (mDragMode != DRAG_NEXT) {
                mCurrentItem.view.scrollTo(0, mDragY);
            }
            if (mDragMode != DRAG_CURRENT) {
                mNextItem.view.scrollTo(0, mDragY + mPageHeight);
            }
            break;
        }
    }

    /**
     * Chooses between completing and reverting from the final and previous positions. DragInfo
     * supplies the target and duration using the page's animation speed; a positive duration
     * animates, and zero finishes immediately.
     */
    public void onDragEnd() {
        if (mEdgeGlow != null) {
            mEdgeGlow.onRelease();
            mEdgeGlow = null;
        } else {
            int posX = !mDragInfo.vertical() ? mDragX : mDragY;
            int lastX = !mDragInfo.vertical() ? mLastDragX : mLastDragY;

            boolean reverse = mDragInfo.checkVisibilityOnFinish(posX, lastX);
            int animSpeed = getBasePageView().getPage().getAnimationSpeed();
            Pair<Integer, Integer> pair = mDragInfo.onDragEnd(posX, reverse, animSpeed);

            if (pair.second > 0) {
                if (mDragInfo.vertical()) {
                    new ScrollThread(false).start(mDragY, pair.first, pair.second);
                } else {
                    new ScrollThread(true).start(mDragX, pair.first, pair.second);
                }
                ViewCompat.postInvalidateOnAnimation(this);
            } else {
                onDragFinished();
            }
        }
    }

    /**
     * Feeds positions from an AnimationThread back to the UI thread through post, updating the
     * offset on one axis. The last frame runs onDragFinished and clears the animation flag.
     */
    private class ScrollThread implements AnimationListener {
        AnimationThread thread;
        boolean x;

        public ScrollThread(boolean x) {
            this.x = x;
        }

        @SuppressWarnings("synthetic-access")
        void start(int start, int finish, int deltaTime) {
            thread = new AnimationThread(deltaTime, start, finish, this);
            thread.start();
            mIsPageDragAnim = true;
        }

        @Override
        public void onProgress(final float value, final boolean finished) {
            post(new Runnable() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {
                    if (x) {
                        mDragX = (int) value;
                    } else {
                        mDragY = (int) value;
                    }
                    onDragChanged();
                    if (finished) {
                        onDragFinished();
                        mIsPageDragAnim = false;
                    }
                }
            });
        }
    }

    @SuppressWarnings("synthetic-access")
    private void onDragFinished() {
        // Both views go back to rest. An offset of zero on both axes means the drag ended where it
        // started, so the current page stays. Any other offset makes the next item current and
        // runs the page-change work.
        mNextItem.view.scrollTo(0, 0);
        mCurrentItem.view.scrollTo(0, 0);

        boolean needRefreshOnPageChanged;
        if (mDragX == 0 && mDragY == 0) {
            mNextItem = null;
            needRefreshOnPageChanged = false;
        } else {
            needRefreshOnPageChanged = needRefreshOnPageChanged(mCurrentItem.index, mNextItem.index);
            mCurrentItem = mNextItem;
            mNextItem = null;
            onPageChanged();
        }

        updatePageVisibility();
        // Offsets are reset after the visibility update so the next drag starts from zero.
        mDragX = mDragY = 0;

        if (needRefreshOnPageChanged) {
            getMagContainer().refreshNormalPage();
        }
    }

    private boolean needRefreshOnPageChanged(int currentItem, int nextItem) {
        boolean result = false;

        // True only for the move from the first page to the second when the page's plugin list
        // contains that plugin name.
        result |= nextItem == 1 && currentItem == 0
                && getPageContainer().getPage().m.containPlugin("GMPlugInDoGoodAmutot");

        return result;
    }

    private void onPageChanged() {
        saveScroll(mCurrentItem);
        linkedPanel(mCurrentItem.index);
        sendAnalytics(mCurrentItem);

        // Every page change restarts the auto-play countdown; for example, playTime 5 sends
        // message 0 after 5000 ms. A playTime of 0 turns it off.
        if (mNode.playTime != 0 && !mIsDeleted) {
            if (mHandler.hasMessages(0)) {
                mHandler.removeMessages(0);
            }
            mHandler.sendEmptyMessageDelayed(0, mNode.playTime * 1000);
        }

        if (getFocusedChild() != null) {
            requestFocus(FOCUS_FORWARD);
        }
    }

    private void saveScroll(Item item) {
        // The stored page number is 1-based, while lastScrollPage keeps the 0-based index.
        Environment.getInstance().getPageStack().saveScroll(mNode.pageId, mNode.panelId, mNode.articleId,
                item.index + 1, item.articleId);
        Environment.getInstance().lastScrollPage = item.index;
    }

    private void sendAnalytics(Item item) {
        if (mNode.analyticsScroll != null) {
            getMagContainer().trackEvent(mNode.analyticsScroll, mNode.articleId);
        }
        if (mNode.analyticsToEnd != null && item.index == mItemsCount - 1) {
            getMagContainer().trackEvent(mNode.analyticsToEnd, mNode.articleId);
        }
    }

    private void linkedPanel(int index) {
        int currentPage = index + 1;
        // For types 1 and 3 the end value counts from the other end. With 5 items at index 1,
        // currentPage is 2 and lastPage is 4; other types pass 2 for both.
        int lastPage = (mNode.type == 1 || mNode.type == 3)
                ? mItemsCount - index
                : currentPage;
        getPageContainer().linkedPanelChanged(getPanelId(), currentPage, lastPage, mNode.articleId);
        Environment.getInstance().onFlipperChanged(getPanelId(), currentPage, mItemsCount);
    }

    private void updatePageVisibility() {
        final int count = mItems.size();
        for (int i = 0; i < count; i++) {
            final Item item = mItems.get(i);
            // Only the current item and, during a transition, the next item stay visible. The
            // view's visibility and its node flag are kept in step.
            if (item != mCurrentItem && item != mNextItem) {
                item.view.setVisibility(View.GONE);
                item.view.getNode().visible = false;
            } else {
                item.view.setVisibility(View.VISIBLE);
                item.view.getNode().visible = true;
            }
        }

        if (mNeedLoadImages) {
            onScreenChanged(true);
        }
    }

    @Override
    public void loadStaticImages(BackgroundThread backgroundThread, CompleteListener cl) {
        super.loadStaticImages(backgroundThread, cl);
        mNeedLoadImages = true;
    }

    @Override
    public void unloadStaticImages() {
        super.unloadStaticImages();
        mNeedLoadImages = false;
    }

    public int getCurrentItemIndex() {
        // Returns a 1-based page number, or -1 before any page has been shown.
        return mCurrentItem != null ? (mCurrentItem.index + 1) : -1;
    }

    @Override
    public void draw(Canvas canvas) {
        // Glows are drawn over the children. The left glow is rotated 270° and shifted by the
        // height to lie along the left edge. The right glow is rotated 90° and shifted by the
        // width. Each keeps invalidating while its animation runs.
        super.draw(canvas);
        if (!mEdgeGlowLeft.isFinished()) {
            final int restoreCount = canvas.save();
            final int height = getHeight();

            canvas.rotate(270);
            canvas.translate(-height, 0);
            mEdgeGlowLeft.setSize(height, getWidth());
            if (mEdgeGlowLeft.draw(canvas)) {
                postInvalidate();
            }
            canvas.restoreToCount(restoreCount);
        }
        if (!mEdgeGlowRight.isFinished()) {
            final int restoreCount = canvas.save();
            final int width = getWidth();
            final int height = getHeight();

            canvas.rotate(90);
            canvas.translate(0, -width);
            mEdgeGlowRight.setSize(height, width);
            if (mEdgeGlowRight.draw(canvas)) {
                postInvalidate();
            }
            canvas.restoreToCount(restoreCount);
        }
    }

    @SuppressWarnings("unused")
    public boolean isHorizontal() {
        return mNode.type == 0 || mNode.type == 1;
    }

    /**
     * Links a 0-based position to its view and article id; all three are fixed at creation.
     */
    private class Item {
        final int index;
        final UIContainerView view;
        final String articleId;

        public Item(int index, UIContainerView view, String articleId) {
            this.index = index;
            this.view = view;
            this.articleId = articleId;
        }
    }

}
