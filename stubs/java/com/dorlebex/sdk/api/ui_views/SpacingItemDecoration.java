/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.SpacingItemDecoration, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlebex.sdk.api.general.utils.ViewUtils;

/**
 * Puts the same space (given in dp) on every side of each item.
 */
class SpacingItemDecoration extends ItemDecorationHelper {

    private final int spacing;

    SpacingItemDecoration(ContentPanelView panel, int spacingDp) {
        this.spacing = ViewUtils.dpToPx(panel.getContext(), spacingDp);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
