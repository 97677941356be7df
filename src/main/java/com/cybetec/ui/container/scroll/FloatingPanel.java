/*
 * Coordinates two views on one screen edge, chosen by align: an auto-hide view that slides in and
 * out, and a snap view that moves aside while the auto-hide view is shown. Once both views are
 * present, onViewAdded derives an offset rect for the snap view, shifted by the auto-hide view's
 * height or width, and then shows the auto-hide view without animation. hideAutoHideView and
 * showAutoHideView toggle the node's visible flag and move the snap view between its normal and
 * offset rects through its layout margins. Hiding always runs a 200 ms slide, while showing slides
 * only when animate is true. The visible flag turns each call into a no-op when the view is
 * already in the requested state.
 */
package com.cybetec.ui.container.scroll;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cybetec.R;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.util.CompleteListener;

class FloatingPanel {
    /**
     * Supplies the context for loading animations, and is asked to relayout after the snap view
     * moves.
     */
    private ViewGroup parent;
    /**
     * Set directly by FloatingPanels; while it is null, both hide and show return at once.
     */
    UIContainerView autoHideView;
    /**
     * Optional; when it is null, showing or hiding affects only the auto-hide view.
     */
    UIContainerView snapView;
    /**
     * The snap node's own rect object, which is written back to the node when the auto-hide view
     * hides.
     */
    private Rect snapNormalRect;
    /**
     * A copy of the normal rect, moved by the auto-hide view's size and written to the node while
     * the auto-hide view shows.
     */
    private Rect snapOffsetRect;
    /**
     * Edge code set by FloatingPanels; it also selects which slide animation is loaded.
     */
    private int align;

    FloatingPanel(ViewGroup parent, int align) {
        this.parent = parent;
        this.align = align;
    }

    /**
     * Does nothing until both views are set, so the two adds may happen in either order.
     */
    void onViewAdded() {
        if (autoHideView != null && snapView != null) {
            // Keeps the node's rect object itself rather than a copy.
            snapNormalRect = snapView.getNode().rect;
            // A copy, so that shifting the offset rect leaves the normal rect untouched.
            snapOffsetRect = new Rect(snapNormalRect);
            int autoHideViewWidth = autoHideView.getNode().rect.width();
            int autoHideViewHeight = autoHideView.getNode().rect.height();
            // align: 0 top, 1 bottom, 2 left, otherwise right
            switch (align) {
                // Example: a snap top of 100, a bottom of 150 and an auto-hide height of 40 give
                // an offset rect from 140 to 190.
                case 0:
                    snapOffsetRect.top = snapOffsetRect.top + autoHideViewHeight;
                    snapOffsetRect.bottom = snapOffsetRect.bottom + autoHideViewHeight;
                    break;
                // For a bottom panel the snap view moves up by the same height.
                case 1:
                    snapOffsetRect.top = snapOffsetRect.top - autoHideViewHeight;
                    snapOffsetRect.bottom = snapOffsetRect.bottom - autoHideViewHeight;
                    break;
                case 2:
                    snapOffsetRect.left = snapOffsetRect.left + autoHideViewWidth;
                    snapOffsetRect.right = snapOffsetRect.right + autoHideViewWidth;
                    break;
                default:
                    snapOffsetRect.left = snapOffsetRect.left - autoHideViewWidth;
                    snapOffsetRect.right = snapOffsetRect.right - autoHideViewWidth;
                    break;
            }
            // Clearing the flag first makes the next call actually show the view and move the snap
            // view to the offset rect; otherwise showAutoHideView would return early if the node
            // already started visible.
            autoHideView.getNode().visible = false;
            showAutoHideView(false);
        }
    }

    void hideAutoHideView() {
        if (autoHideView == null)
            return;
        // A second hide while already hidden, as during continued scrolling, starts no new
        // animation.
        if (autoHideView.getNode().visible) {
            int animid;
            switch (align) {
                case 0:
                    animid = R.anim.scroll_top_out;
                    break;
                case 1:
                    animid = R.anim.scroll_bottom_out;
                    break;
                case 2:
                    animid = R.anim.scroll_left_out;
                    break;
                default:
                    animid = R.anim.scroll_right_out;
                    break;
            }
            // The flag is cleared before the animation runs, so calls during the 200 ms slide are
            // ignored; the view stays laid out until the completion callback sets it GONE.
            autoHideView.getNode().visible = false;
            Animation anim = AnimationUtils.loadAnimation(parent.getContext(),
                    animid);
            anim.setDuration(200);
            PageAnimationLauncher.startAnimationForView(autoHideView, anim,
                    new CompleteListener() {
                        @Override
                        public void complete() {
                            autoHideView.setVisibility(View.GONE);
                        }
                    });
            if (snapView != null) {
                snapView.getNode().rect = snapNormalRect;
                // The cast requires FrameLayout.LayoutParams on the snap view; only the left and
                // top margins are reset, so its size is unchanged.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snapView
                        .getLayoutParams();
                params.leftMargin = snapNormalRect.left;
                params.topMargin = snapNormalRect.top;
                snapView.setLayoutParams(params);
                // Needed so that the new margins take effect.
                parent.requestLayout();
            }
        }
    }

    void showAutoHideView(boolean animate) {
        if (autoHideView == null)
            return;
        if (!autoHideView.getNode().visible) {
            // Made VISIBLE before the slide starts so that the animation is drawn; with animate
            // false the view simply appears.
            autoHideView.setVisibility(View.VISIBLE);
            autoHideView.getNode().visible = true;
            if (animate) {
                int animid;
                switch (align) {
                    case 0:
                        animid = R.anim.scroll_top_in;
                        break;
                    case 1:
                        animid = R.anim.scroll_bottom_in;
                        break;
                    case 2:
                        animid = R.anim.scroll_left_in;
                        break;
                    default:
                        animid = R.anim.scroll_right_in;
                        break;
                }
                Animation anim = AnimationUtils.loadAnimation(
                        parent.getContext(), animid);
                anim.setDuration(200);
                PageAnimationLauncher
                        .startAnimationForView(autoHideView, anim, null);
            }
            if (snapView != null) {
                // The snap view moves out by the auto-hide view's size, the reverse of the restore
                // in hideAutoHideView.
                snapView.getNode().rect = snapOffsetRect;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snapView
                        .getLayoutParams();
                params.leftMargin = snapOffsetRect.left;
                params.topMargin = snapOffsetRect.top;
                snapView.setLayoutParams(params);
                parent.requestLayout();
            }
        }
    }
}
