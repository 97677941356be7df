/*
 * Stand-in for com.dorlebex.events.EventProperties, part of the ad SDK that the tree lacks and no
 * registry serves; written from its callers in this tree.
 */
package com.dorlebex.events;

import java.util.HashMap;

/**
 * Named values that go with a tracked event, filled with put.
 */
public class EventProperties extends HashMap<String, Object> {
}
