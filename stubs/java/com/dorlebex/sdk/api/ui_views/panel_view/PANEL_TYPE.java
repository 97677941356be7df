/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.panel_view.PANEL_TYPE, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views.panel_view;

/**
 * The screen edge a panel slides from.
 */
public enum PANEL_TYPE {
    LEFT, TOP, RIGHT, BOTTOM
}
