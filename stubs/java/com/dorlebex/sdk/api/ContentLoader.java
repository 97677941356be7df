/*
 * Stand-in for com.dorlebex.sdk.api.ContentLoader, part of the ad SDK that the tree lacks and no
 * registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api;

import com.dorlebex.sdk.api.structure.FeedModel;

/**
 * Loader of feed content; only its callback type is used.
 */
public class ContentLoader {

    /**
     * Told when feed content has loaded or could not be loaded.
     */
    public interface ContentLoaderCallback {

        void onContentLoaded(FeedModel feedData);

        void onLoadFailed();
    }
}
