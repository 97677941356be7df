/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.ContentScrollListener, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the content panel's scrollPosition at the first item on screen, so the panel can scroll
 * back to it after a rotation.
 */
class ContentScrollListener extends RecyclerView.OnScrollListener {

    final ContentPanelView panel;

    ContentScrollListener(ContentPanelView panel) {
        this.panel = panel;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (recyclerView.getChildCount() > 0) {
            panel.scrollPosition = Math.max(0, recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)));
        }
    }
}
