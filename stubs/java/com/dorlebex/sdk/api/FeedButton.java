/*
 * Stand-in for com.dorlebex.sdk.api.FeedButton, part of the ad SDK that the tree lacks and no
 * registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api;

import android.content.Context;
import android.view.View;

/**
 * The button that opens the feed. No feed is served here, so the button stays empty.
 */
public class FeedButton extends View {

    public FeedButton(Context context, int size) {
        super(context);
    }
}
