/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.panel_view.HANDLE_POSITION, part of the ad SDK that
 * the tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views.panel_view;

/**
 * Where the panel's handle sits along its edge.
 */
public enum HANDLE_POSITION {
    CENTER, END
}
