/*
 * Stand-in for com.dorlebex.sdk.api.interfaces.IOnFeedViewEventListener, part of the ad SDK that
 * the tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.interfaces;

/**
 * Told when the feed view has its properties (onViewReady) and when its content has loaded
 * (onReadyToShow).
 */
public interface IOnFeedViewEventListener {

    void onViewReady();

    void onReadyToShow();
}
