/*
 * Handles the feed close button: it dismisses the feed view, tells EventTracker to flush its
 * events, then reports that the feed closed.
 */
package com.dorlebex.sdk.api;

import android.view.View;

import com.dorlebex.events.EventTracker;

class FeedCloseClickListener implements View.OnClickListener{

    final FeedView feedView;

    FeedCloseClickListener(FeedView feedView){
        this.feedView = feedView;
    }

    @Override
    public void onClick(View view){
        feedView.dismissView();

        EventTracker.getInstance(feedView.params.context).flushEvents();
        feedView.notifyClosed();
    }
}
