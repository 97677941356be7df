/*
 * Stand-in for com.dorlebex.sdk.api.ui_views.panel_view.ButtonType, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.ui_views.panel_view;

/**
 * The kinds of panel button.
 */
public enum ButtonType {
    EXIT, ABOUT_DORLEBEX, PARENTAL_LOCK, HANDLE_OPEN, HANDLE_CLOSE
}
