/*
 * Stand-in for com.dorlebex.events.EventParams, part of the ad SDK that the tree lacks and no
 * registry serves; written from its callers in this tree.
 */
package com.dorlebex.events;

import java.util.HashMap;

/**
 * Extra named values that go with a tracked event.
 */
public class EventParams extends HashMap<String, Object> {

    public void addParameter(String name, Object value) {
        put(name, value);
    }
}
