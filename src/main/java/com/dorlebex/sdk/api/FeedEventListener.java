/*
 * Receives loaded feed content and passes it to the dialog type named by feedView.feedTag, which
 * FeedLoadCallback reads from the stored properties.
 */
package com.dorlebex.sdk.api;

import com.dorlebex.sdk.api.structure.FeedModel;

class FeedEventListener implements ContentLoader.ContentLoaderCallback {
    final FeedView feedView;

    FeedEventListener(FeedView feedView) {
        this.feedView = feedView;
    }

    @Override
    public void onContentLoaded(FeedModel feedData) {
        if (feedView.feedTag.equals(FeedDialog.TAG)) {
            feedView.feedDialog.setFeedData(feedData);
        } else if (feedView.feedTag.equals(FamilyFeedDialog.TAG)) {
            feedView.familyFeedDialog.setFeedData(feedData);
        }

        // The listener hears onReadyToShow only while readyToShow is false. A failed load does
        // nothing.
        if(!feedView.readyToShow && feedView.listener != null){
            feedView.listener.onReadyToShow();
        }
    }

    @Override
    public void onLoadFailed() {

    }
}
