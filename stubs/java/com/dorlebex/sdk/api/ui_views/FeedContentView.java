/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.FeedContentView, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorlebex.sdk.api.general.utils.ViewUtils;
import com.dorlebex.sdk.api.structure.FeedModel;

import org.json.JSONObject;

/**
 * Content of the feed dialog: a ContentPanelView with the feed items and a close button in the
 * top right corner.
 */
public class FeedContentView extends FrameLayout {

    private final ContentPanelView contentPanel;
    private final ImageView closeButton;

    public FeedContentView(Activity activity, JSONObject properties) {
        super(activity);
        contentPanel = new ContentPanelView(activity, ContentPanelView.LayoutType.STAGGERED);
        addView(contentPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        closeButton = new ImageView(activity);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        int size = ViewUtils.dpToPx(activity, 48);
        addView(closeButton, new LayoutParams(size, size, Gravity.TOP | Gravity.END));
    }

    /**
     * In the initial state the feed has no data yet and shows the loading spinner.
     */
    public void setInitialState(boolean initial) {
        contentPanel.setLoading(initial);
    }

    public void setContentDataAndRefresh(FeedModel feedModel) {
        contentPanel.updateContent(feedModel);
    }

    public void setOnContentItemClickListener(AbstractContentPanel.ContentItemClickListener listener) {
        contentPanel.setOnContentItemClickListener(listener);
    }

    public void setOnCloseButtonClickListenr(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }
}
