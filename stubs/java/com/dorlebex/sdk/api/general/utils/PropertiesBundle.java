/*
 * Stand-in for com.dorlebex.sdk.api.general.utils.PropertiesBundle, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.general.utils;

import org.json.JSONObject;

/**
 * The app properties as one JSON object.
 */
public class PropertiesBundle {

    private final JSONObject properties;

    public PropertiesBundle(JSONObject properties) {
        this.properties = properties;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
