/*
 * Handles the server answer for loading the feed. A successful true result loads the stored feed
 * properties and makes the feed view ready.
 */
package com.dorlebex.sdk.api;

import com.dorlebex.sdk.api.general.InitStateHolder;
import com.dorlebex.sdk.api.general.database.DatabaseManager;
import com.dorlebex.sdk.api.server_connect.ServerCallback;
import com.dorlebex.sdk.api.server_connect.ServerResponse;

import de.greenrobot.event.EventBus;

class FeedLoadCallback implements ServerCallback<Boolean> {
    final FeedView feedView;

    FeedLoadCallback(FeedView feedView) {
        this.feedView = feedView;
    }

    @Override
    public void onDataReady(ServerResponse<?> response) {
        if (response != null && response.getStatus() != null && response.getStatus().isSuccessful()) {
            // Null data ends here without calling onError. False data or a failed response fall
            // through to onError, which does nothing.
            if (response.getData() == null) return;
            if ((Boolean) response.getData()) {
                feedView.feedProperties = DatabaseManager.getInstance(feedView.params.context).getPropertiesTable().loadProperties(FeedView.TAG);
                // If no properties are stored, the method returns without marking the view ready.
                if (feedView.feedProperties != null) {
                    feedView.feedTag = feedView.feedProperties.optString(FeedView.TAG);
                    // Announces on the default EventBus that the feed button step of
                    // initialisation is done.
                    EventBus.getDefault().post(new InitStateHolder(InitStateHolder.InitStep.INIT_FEED_BUTTON));

                    // Static flag on FeedView, separate from FeedDialog's own field of the same
                    // name.
                    FeedView.firstClickPending = true;

                    if (feedView.listener != null) {
                        feedView.listener.onViewReady();
                    }

                    // The view is shown only after listeners have heard onViewReady.
                    if (feedView.showWhenReady) {
                        feedView.showView();
                    }
                }
                return;
            }
        }
        onError();
    }

    @Override
    public void onError() {

    }
}
