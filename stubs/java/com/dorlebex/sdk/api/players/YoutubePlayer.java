/*
 * Stand-in for com.dorlebex.sdk.api.players.YoutubePlayer, part of the ad SDK that the tree lacks
 * and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.players;

import android.content.Context;

import com.dorlebex.sdk.api.structure.AdItem;

/**
 * Video player for feed items. Ads are not served here, so it plays nothing.
 */
public class YoutubePlayer {

    public YoutubePlayer(Context context, String widgetName, String styleId, boolean isTestMode) {
    }

    public void play(AdItem item) {
    }
}
