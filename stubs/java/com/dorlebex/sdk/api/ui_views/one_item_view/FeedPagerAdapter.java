/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.one_item_view.FeedPagerAdapter, part of the ad SDK
 * that the tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views.one_item_view;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.dorlebex.sdk.api.ui_views.family_feed.FeedAdapter;

/**
 * One page per feed item. Ads are not drawn here: each page is a plain view that reports its
 * clicks to the feed's item listener.
 */
public class FeedPagerAdapter extends PagerAdapter {

    private final FeedAdapter feedAdapter;

    public FeedPagerAdapter(FeedAdapter feedAdapter) {
        this.feedAdapter = feedAdapter;
    }

    @Override
    public int getCount() {
        return feedAdapter.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View page = new View(container.getContext());
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (feedAdapter.getItemClickListener() != null) {
                    feedAdapter.getItemClickListener().onItemClick(position);
                }
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
