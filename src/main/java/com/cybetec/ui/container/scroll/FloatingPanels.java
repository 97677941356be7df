/*
 * Holds at most one FloatingPanel per align value in a SparseArray, creating it on first use when
 * either its auto-hide view or its snap view is added. Each add stores the view on the panel and
 * calls onViewAdded, which waits until both views exist. onScroll picks two panel keys from the
 * hor flag and turns the scroll delta into a hide (positive) or an unanimated show (negative) for
 * each panel found; a delta of zero changes nothing.
 */
package com.cybetec.ui.container.scroll;

import android.util.SparseArray;

import com.cybetec.ui.container.UIContainerView;

class FloatingPanels {

    private SparseArray<FloatingPanel> panels = new SparseArray<>();

    /**
     * Adding another auto-hide view for the same align replaces the earlier one on that panel.
     */
    void addAutoHideView(UIContainerView parent, UIContainerView view,
                         int align) {
        FloatingPanel panel = panels.get(align);
        if (panel == null) {
            panel = new FloatingPanel(parent, align);
            panels.put(align, panel);
        }
        panel.autoHideView = view;
        panel.onViewAdded();
    }

    /**
     * Uses the same lookup as addAutoHideView, so both views for one align land in the same panel.
     */
    void addSnapView(UIContainerView parent, UIContainerView view, int align) {
        FloatingPanel panel = panels.get(align);
        if (panel == null) {
            panel = new FloatingPanel(parent, align);
            panels.put(align, panel);
        }
        panel.snapView = view;
        panel.onViewAdded();
    }

    void onScroll(boolean hor, int scrollDy) {
        // top/bottom panels (0, 1) or left/right panels (2, 3)
        if (hor) {
            // Missing keys yield null, which the private overload skips.
            onScroll(panels.get(0, null), scrollDy);
            onScroll(panels.get(1, null), scrollDy);
        } else {
            onScroll(panels.get(2, null), scrollDy);
            onScroll(panels.get(3, null), scrollDy);
        }
    }

    private void onScroll(FloatingPanel panel, int scrollDy) {
        if (panel == null)
            return;
        // Example: a scrollDy of 12 hides the auto-hide view, -5 shows it again, and 0 leaves it
        // as it is.
        if (scrollDy > 0) {
            panel.hideAutoHideView();
        } else if (scrollDy < 0) {
            panel.showAutoHideView(false);
        }
    }
}
