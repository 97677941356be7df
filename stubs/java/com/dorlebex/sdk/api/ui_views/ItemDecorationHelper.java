/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.ItemDecorationHelper, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the content panel's item decorations.
 */
public abstract class ItemDecorationHelper extends RecyclerView.ItemDecoration {
}
