/*
 * Stand-in for com.dorlebex.sdk.api.general.enums.WidgetType, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.general.enums;

/**
 * The SDK widget an event comes from, with the name it is reported under.
 */
public enum WidgetType {
    WIDGET_TYPE_FEED("feed");

    private final String stringValue;

    WidgetType(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
