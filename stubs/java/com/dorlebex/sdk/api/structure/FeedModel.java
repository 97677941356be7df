/*
 * Stand-in for com.dorlebex.sdk.api.structure.FeedModel, part of the ad SDK that the tree lacks
 * and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.structure;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A loaded feed: its items and its two styles.
 */
public class FeedModel implements Serializable {

    private ArrayList<AdItem> items = new ArrayList<>();
    private String primaryStyle;
    private String secondaryStyle;

    public ArrayList<AdItem> getItems() {
        return items;
    }

    public String getPrimaryStyle() {
        return primaryStyle;
    }

    public String getSecondaryStyle() {
        return secondaryStyle;
    }
}
