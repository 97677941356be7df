/*
 * Stand-in for com.dorlebex.sdk.api.interfaces.IOnPanelViewEventListener, part of the ad SDK that
 * the tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.interfaces;

/**
 * Told when the ad panel is ready, expanded or collapsed.
 */
public interface IOnPanelViewEventListener {

    void onPanelReady();

    void onPanelViewExpanded();

    void onPanelViewCollapsed();
}
