/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.one_item_view.ItemPagerAdapter, part of the ad SDK
 * that the tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views.one_item_view;

import org.json.JSONObject;

/**
 * Holds the listener type for clicks and other interactions on a feed page.
 */
public class ItemPagerAdapter {

    public interface OnItemClickListener {

        void onItemClick(int adapterPosition);

        void onItemInteraction(int adapterPosition, JSONObject event);
    }
}
