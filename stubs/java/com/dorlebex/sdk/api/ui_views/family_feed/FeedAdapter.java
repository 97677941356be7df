/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.family_feed.FeedAdapter, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views.family_feed;

import com.dorlebex.sdk.api.structure.AdItem;
import com.dorlebex.sdk.api.ui_views.one_item_view.ItemPagerAdapter;

import java.util.ArrayList;

/**
 * The family feed's items and the listener of their clicks, read by FeedPagerAdapter.
 */
public class FeedAdapter {

    private ArrayList<AdItem> items = new ArrayList<>();
    private ItemPagerAdapter.OnItemClickListener itemClickListener;

    public FeedAdapter(boolean loop) {
    }

    public void setItems(ArrayList<AdItem> items) {
        this.items = items == null ? new ArrayList<AdItem>() : items;
    }

    public void setItemClickListener(ItemPagerAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public ItemPagerAdapter.OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public int getCount() {
        return items.size();
    }

    /**
     * The item at the position, or null outside the list.
     */
    public AdItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }
}
