/*
 * Turns a tap on a feed item into AdEventTracker.handleContentClick, passing the feed widget name
 * and the stored style id, and never in test mode.
 */
package com.dorlebex.sdk.api;

import com.dorlebex.sdk.api.general.database.DatabaseManager;
import com.dorlebex.sdk.api.general.enums.ContentType;
import com.dorlebex.sdk.api.general.enums.WidgetType;
import com.dorlebex.sdk.api.structure.AdItem;
import com.dorlebex.sdk.api.ui_views.AbstractContentPanel;

import org.json.JSONObject;

class FeedItemClickListener2 implements AbstractContentPanel.ContentItemClickListener {

    final FeedDialog feedView;

    FeedItemClickListener2(FeedDialog feedView) {
        this.feedView = feedView;
    }

    @Override
    public void onItemClick(AdItem newAdItem, int position) {

        // If its an empty item - do nothing
        if (newAdItem == null || newAdItem.getContentType() == null || newAdItem.getContentType() == ContentType.NONE) {
            return;
        }

        // Without stored feed properties, the tap is dropped.
        final JSONObject widgetView = DatabaseManager.getInstance(feedView.getContext()).getPropertiesTable().loadProperties(FeedView.TAG);

        if (widgetView != null) {
            // Only the first promoted tap since the dialog last reset its flag is sent as a
            // feature click. Every other tap, including non-promoted ones, passes false and leaves
            // the flag as it is.
            if (newAdItem.isPromoted() && feedView.firstClickPending) {
                AdEventTracker.handleContentClick(feedView.activity, newAdItem, WidgetType.WIDGET_TYPE_FEED.getStringValue(), widgetView.optString("style_id"), position, false, true);

                feedView.firstClickPending = false;
            } else {
                AdEventTracker.handleContentClick(feedView.activity, newAdItem, WidgetType.WIDGET_TYPE_FEED.getStringValue(), widgetView.optString("style_id"), position, false, false);
            }
        }
    }
}
