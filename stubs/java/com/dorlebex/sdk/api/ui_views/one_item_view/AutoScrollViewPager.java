/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.one_item_view.AutoScrollViewPager, part of the ad SDK
 * that the tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views.one_item_view;

import android.content.Context;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that moves on one page every interval while auto-scroll runs, going back to the first
 * page after the last.
 */
public class AutoScrollViewPager extends ViewPager {

    private int interval = 10000;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void startAutoScroll() {
        startAutoScroll(interval);
    }

    /**
     * Starts (or restarts) auto-scroll with the first move after the delay.
     */
    public void startAutoScroll(int delay) {
        removeCallbacks(scrollTask);
        postDelayed(scrollTask, delay);
    }

    public void stopAutoScroll() {
        removeCallbacks(scrollTask);
    }
}
